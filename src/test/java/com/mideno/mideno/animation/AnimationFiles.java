package com.mideno.mideno.animation;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Action and cloth files as the server's zips unpack them (format in /work/coord/animation-format.md),
 * written next to the character that assets.zip unpacked.
 */
final class AnimationFiles {

    static final String PACKAGE_DIR = "Android/data/com.mideno.mideno/";
    static final float DURATION = 0.5f;

    private AnimationFiles() {
    }

    static File dir(String sub) {
        File dir = new File(Environment.getExternalStorageDirectory(), PACKAGE_DIR + sub);
        dir.mkdirs();
        return dir;
    }

    /** An action file with no attachments, playing DURATION seconds. */
    static void plainAction(String name) throws IOException {
        write(new File(dir("Actions"), name + ".json"), "{\"skeleton\":{\"height\":800},\"bones\":[{\"name\":\"root\"}],"
                + "\"animations\":{\"" + name + "\":{\"bones\":{\"root\":{\"rotate\":[{\"time\":0,\"angle\":0},{\"time\":"
                + DURATION + ",\"angle\":15}]}}}}}");
    }

    /** An action file with a prop in right_hand_object_1 and a text_a/text_b sign in effect_1. */
    static void propAction(String name) throws IOException {
        File dir = dir("Actions");
        atlas(dir, name, "prop", "text_a", "text_b");
        write(new File(dir, name + ".json"), "{\"skeleton\":{\"height\":800},\"bones\":[{\"name\":\"root\"}],"
                + "\"slots\":[{\"name\":\"right_hand_object_1\",\"bone\":\"root\",\"attachment\":\"prop\"},"
                + "{\"name\":\"effect_1\",\"bone\":\"root\",\"attachment\":\"text_a\"}],"
                + "\"skins\":{\"default\":{\"right_hand_object_1\":{\"prop\":{\"width\":40,\"height\":40}},"
                + "\"effect_1\":{\"text_a\":{\"width\":80,\"height\":30},\"text_b\":{\"width\":80,\"height\":30}}}},"
                + "\"animations\":{\"" + name + "\":{\"slots\":{\"effect_1\":{\"attachment\":[{\"time\":0,\"name\":\"text_a\"},"
                + "{\"time\":" + DURATION + ",\"name\":null}]}}}}}");
    }

    /** A cloth in slot hat (or hair) carrying its own height. */
    static void cloth(String name, String slot, int height) throws IOException {
        File dir = dir("Clothes");
        atlas(dir, name, name);
        write(new File(dir, name + ".json"), "{\"skeleton\":{\"height\":" + height + "},\"bones\":[{\"name\":\"root\"},"
                + "{\"name\":\"hat\",\"parent\":\"root\",\"y\":140}],\"slots\":[{\"name\":\"" + slot
                + "\",\"bone\":\"root\",\"attachment\":\"" + name + "\"}],\"skins\":{\"default\":{\"" + slot + "\":{\""
                + name + "\":{\"width\":200,\"height\":" + height + "}}}}}");
    }

    /** An atlas whose page is a copy of the character's page, with 8x8 regions of these names. */
    private static void atlas(File dir, String name, String... regions) throws IOException {
        copy(new File(dir("Character"), "stick.png"), new File(dir, name + ".png"));
        StringBuilder atlas = new StringBuilder("\n" + name + ".png\nsize: 64,32\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n");
        for (String region : regions) {
            atlas.append(region).append("\n  rotate: false\n  xy: 0, 0\n  size: 8, 8\n  orig: 8, 8\n  offset: 0, 0\n  index: -1\n");
        }
        write(new File(dir, name + ".atlas"), atlas.toString());
    }

    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
