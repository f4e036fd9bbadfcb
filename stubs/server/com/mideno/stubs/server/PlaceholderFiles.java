/*
 * Stands in for the art of the app's content zips, served by MideNoServer: plain placeholder files in
 * the layout the animation stand-in reads (stubs/android/com/esotericsoftware/spine/FORMAT.md): the stick
 * skeleton, one solid region per cloth, and actions that swing the stick's arms. Solid-colour PNGs.
 */
package com.mideno.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds placeholder files for each kind of zip in place of drawn art. files reads the item's JSON
 * to choose a skeleton, a clothes item, or one or two actions. The small helpers assemble the
 * Spine-style JSON, and addSet adds an atlas and a PNG whose regions are flat colours derived from
 * each region name's hash rather than images. Skeleton items get a boy_ and a girl_ skin for each
 * short id, all with the same stick attachments. Action types 1 and 3 give one file and the others
 * give _a and _b files, with a right-hand prop for type 3, for types 4 and 6 in _a, and for type 5
 * in _b.
 */
final class PlaceholderFiles {

    static final MideNoServer.ZipContent DEFAULT = PlaceholderFiles::files;

    private static final String[] STICK_SLOTS = {"body:body", "head:head", "hair:head", "top:body", "bottom:body",
            "shoes:root", "hat:hat", "right_hand_object_1:right_hand", "left_hand_object_1:left_hand", "effect_1:root"};

    private PlaceholderFiles() {
    }

    /** Files of one zip by kind (animation, clothes, skeleton); a skeleton item carries "skins" (short ids). */
    static Map<String, byte[]> files(String kind, JsonObject item) {
        String f = item.get("file_name").getAsString();
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (kind.equals("skeleton")) {
            JsonObject skins = new JsonObject();
            for (JsonElement shortId : item.getAsJsonArray("skins")) {
                skins.add("boy_" + shortId.getAsString(), stickSkin());
                skins.add("girl_" + shortId.getAsString(), stickSkin());
            }
            JsonArray slots = new JsonArray();
            for (String slot : STICK_SLOTS)
                slots.add(slot(slot.split(":")[0], slot.split(":")[1], slot.startsWith("body") || slot.startsWith("head") ? slot.split(":")[0] : null));
            JsonObject json = skeleton(800, bones("root", null, 0, 0, 0, 0, "body", "root", 0, 300, 90, 250,
                    "head", "body", 250, 0, 0, 0, "hat", "head", 180, 0, 0, 0,
                    "right_hand", "body", 200, -60, -150, 150, "left_hand", "body", 200, 60, 150, 150), slots, skins);
            addSet(files, f, json, Arrays.asList("body", "head"));
        } else if (kind.equals("clothes")) {
            String category = item.has("category_name") ? item.get("category_name").getAsString() : "";
            String slot = category.equals("hair") || category.equals("hat") ? category : "top";
            JsonArray slots = new JsonArray();
            slots.add(slot(slot, "root", f));
            JsonObject skin = new JsonObject();
            skin.add(slot, attachment(f, f, 140, 140));
            JsonObject skins = new JsonObject();
            skins.add("default", skin);
            // Hair carries the hat bone the character's hat moves to.
            JsonArray bones = category.equals("hair") ? bones("root", null, 0, 0, 0, 0, "hat", "root", 200, 0, 0, 0)
                    : bones("root", null, 0, 0, 0, 0);
            addSet(files, f, skeleton(200, bones, slots, skins), Arrays.asList(f));
        } else {
            int type = item.has("animation_type") ? item.get("animation_type").getAsInt() : 1;
            if (type == 1 || type == 3) {
                addAction(files, f, type == 3);
            } else {
                addAction(files, f + "_a", type == 4 || type == 6);
                addAction(files, f + "_b", type == 5);
            }
        }
        return files;
    }

    // An action JSON with an animation named like the file, with a prop in the right hand when asked.
    private static void addAction(Map<String, byte[]> files, String name, boolean withProp) {
        JsonArray slots = new JsonArray();
        JsonObject skins = new JsonObject();
        JsonObject skin = new JsonObject();
        if (withProp) {
            slots.add(slot("right_hand_object_1", "right_hand", name + "_prop"));
            skin.add("right_hand_object_1", attachment(name + "_prop", name + "_prop", 60, 60));
        }
        skins.add("default", skin);
        JsonObject json = skeleton(800, bones("root", null, 0, 0, 0, 0, "body", "root", 0, 300, 90, 250,
                "right_hand", "body", 200, -60, -150, 150, "left_hand", "body", 200, 60, 150, 150), slots, skins);
        JsonObject animation = new JsonObject();
        JsonObject boneTimelines = new JsonObject();
        boneTimelines.add("right_hand", rotate(0, 0, 0.5, 60, 1.0, 0));
        boneTimelines.add("left_hand", rotate(0, 0, 0.5, -60, 1.0, 0));
        animation.add("bones", boneTimelines);
        JsonObject animations = new JsonObject();
        animations.add(name, animation);
        json.add("animations", animations);
        if (withProp)
            addSet(files, name, json, Arrays.asList(name + "_prop"));
        else
            files.put(name + ".json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // <name>.json, <name>.atlas and its page <name>.png with one 16x16 block per region.
    private static void addSet(Map<String, byte[]> files, String name, JsonObject json, List<String> regions) {
        files.put(name + ".json", json.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder atlas = new StringBuilder("\n" + name + ".png\nsize: 64,64\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n");
        int[] colours = new int[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            atlas.append(regions.get(i)).append("\n  rotate: false\n  xy: ").append(i % 4 * 16).append(", ").append(i / 4 * 16)
                    .append("\n  size: 16, 16\n  orig: 16, 16\n  offset: 0, 0\n  index: -1\n");
            colours[i] = regions.get(i).hashCode();
        }
        files.put(name + ".atlas", atlas.toString().getBytes(StandardCharsets.UTF_8));
        files.put(name + ".png", png(colours));
    }

    /** A 64x64 PNG: block i (16x16, row by row) in an opaque colour from seeds[i]. */
    static byte[] png(int... seeds) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < seeds.length; i++) {
            // Masking each channel to 0x00..0x7F and adding 0x40 keeps it within 0x40..0xBF with
            // no carry into the next channel. Alpha is forced to 0xFF. For example, a seed of
            // 0xFFFFFFFF gives 0xFFBFBFBF and a seed of 0 gives 0xFF404040, so no block is fully
            // dark or fully light.
            int colour = 0xFF000000 | (seeds[i] & 0x7F7F7F) + 0x404040;
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    image.setRGB(i % 4 * 16 + x, i / 4 * 16 + y, colour);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static JsonObject skeleton(int height, JsonArray bones, JsonArray slots, JsonObject skins) {
        JsonObject json = new JsonObject();
        JsonObject skeleton = new JsonObject();
        skeleton.addProperty("height", height);
        json.add("skeleton", skeleton);
        json.add("bones", bones);
        json.add("slots", slots);
        json.add("skins", skins);
        return json;
    }

    // Groups of six: name, parent, x, y, rotation, length.
    private static JsonArray bones(Object... values) {
        JsonArray bones = new JsonArray();
        for (int i = 0; i < values.length; i += 6) {
            JsonObject bone = new JsonObject();
            bone.addProperty("name", (String) values[i]);
            if (values[i + 1] != null)
                bone.addProperty("parent", (String) values[i + 1]);
            String[] keys = {"x", "y", "rotation", "length"};
            for (int k = 0; k < 4; k++)
                if (((Number) values[i + 2 + k]).doubleValue() != 0)
                    bone.addProperty(keys[k], (Number) values[i + 2 + k]);
            bones.add(bone);
        }
        return bones;
    }

    private static JsonObject slot(String name, String bone, String attachment) {
        JsonObject slot = new JsonObject();
        slot.addProperty("name", name);
        slot.addProperty("bone", bone);
        if (attachment != null)
            slot.addProperty("attachment", attachment);
        return slot;
    }

    // {"<name>": {"type":"region", ...}} as a slot's entry in a skin.
    private static JsonObject attachment(String name, String region, int width, int height) {
        JsonObject attachment = new JsonObject();
        attachment.addProperty("type", "region");
        attachment.addProperty("width", width);
        attachment.addProperty("height", height);
        attachment.addProperty("path", region);
        JsonObject entry = new JsonObject();
        entry.add(name, attachment);
        return entry;
    }

    private static JsonObject stickSkin() {
        JsonObject skin = new JsonObject();
        skin.add("body", attachment("body", "body", 60, 250));
        skin.add("head", attachment("head", "head", 120, 120));
        return skin;
    }

    // Key pairs of time and angle.
    private static JsonObject rotate(double... keys) {
        JsonArray frames = new JsonArray();
        for (int i = 0; i < keys.length; i += 2) {
            JsonObject frame = new JsonObject();
            frame.addProperty("time", keys[i]);
            frame.addProperty("angle", keys[i + 1]);
            frames.add(frame);
        }
        JsonObject timeline = new JsonObject();
        timeline.add("rotate", frames);
        return timeline;
    }
}
