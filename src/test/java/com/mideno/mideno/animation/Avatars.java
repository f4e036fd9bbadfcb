/*
 * Builds Spine action and cloth files on emulated external storage beside the unpacked character,
 * and drives and inspects the animation layer. The file writers share dir, which creates the
 * folder under PACKAGE_DIR, and atlas, which copies Character/stick.png as the texture page. So
 * the character must already be unpacked before any prop or cloth is written. The layer helpers
 * advance the main looper's clock with frames, poll until both skeletons are loaded and clothes
 * applied, then read slot regions or scan the framebuffer for drawn pixels.
 */
package com.mideno.mideno.animation;

import android.os.Environment;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.ScreenUtils;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.attachments.Attachment;
import com.mideno.mideno.model.Action;
import com.mideno.mideno.model.Cloth;
import com.mideno.mideno.model.ClothCategory;
import com.mideno.mideno.storage.nonpersistent.MideNoApplication;
import com.mideno.mideno.ui.fragments.AnimationFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Action and cloth files as the server's zips unpack them (format in stubs/android/com/esotericsoftware/spine/FORMAT.md),
 * written next to the character that assets.zip unpacked, and helpers that run and read the layer.
 */
final class Avatars {

    /**
     * Relative to the external storage root; dir appends sub-folders such as Actions, Clothes and
     * Character.
     */
    static final String PACKAGE_DIR = "Android/data/com.mideno.mideno/";
    /**
     * Default play time in seconds for plainAction, and the time at which propAction clears its
     * effect_1 sign.
     */
    static final float DURATION = 0.5f;

    private Avatars() {
    }

    static void frames(long millis) {
        // Advances the main looper's clock by millis and runs everything due in that span, so
        // frames(16) stands for one frame at roughly 60 per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs frames until both skeletons are read (on the layer's own thread) and dressed. */
    static AnimationLayer startLayer(AnimationFragment fragment) throws InterruptedException {
        // Up to 2000 rounds of 16 ms looper time plus 5 ms of real sleep, giving the loading
        // thread wall-clock time; after that the caller fails with an AssertionError.
        for (int i = 0; i < 2000; i++) {
            frames(16);
            // Read again each round because the listener can still be null early on.
            AnimationLayer layer = (AnimationLayer) fragment.getApplicationListener();
            // All of these must hold: the partner skeleton, the own skeleton and at least one own
            // cloth.
            if (layer != null && layer.partnerCharacter != null && layer.partnerCharacter.getSkeleton() != null
                    && layer.ownCharacter.getSkeleton() != null && !layer.getOwnClothes().isEmpty()) {
                // One more frame after loading, so the loaded state has passed through a frame
                // before the caller inspects it.
                frames(16);
                return layer;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the character did not load");
    }

    /** The atlas region the slot shows, or null. */
    static String region(Skeleton skeleton, String slot) {
        Attachment attachment = skeleton.findSlot(slot).getAttachment();
        // The cast expects region attachments backed by a TextureAtlas, as the atlas helper writes
        // them.
        return attachment == null ? null : ((TextureAtlas.AtlasRegion) attachment.getRegion()).name;
    }

    static Action action(String name, int type, int who) {
        // The file name equals the name, matching the files plainAction and propAction write as
        // name.json.
        Action action = new Action(name, who);
        action.setFileName(name);
        action.setActionType(type);
        return action;
    }

    /** The leftmost column of the layer's surface that holds a drawn pixel. */
    static int leftmostDrawnColumn() {
        // Reads back the whole framebuffer; a pixel value of 0 is fully transparent black, so any
        // non-zero value counts as drawn.
        Pixmap surface = ScreenUtils.getFrameBufferPixmap(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Column by column from x 0, so the first hit is the smallest x; -1 when nothing is drawn.
        for (int x = 0; x < surface.getWidth(); x++) {
            for (int y = 0; y < surface.getHeight(); y++) {
                if (surface.getPixel(x, y) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** The lowest row of the layer's surface that holds a drawn pixel, counted from the bottom. */
    static int lowestDrawnRow() {
        Pixmap surface = ScreenUtils.getFrameBufferPixmap(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Row by row from y 0; the first row with any non-zero pixel wins, and -1 means nothing is
        // drawn.
        for (int y = 0; y < surface.getHeight(); y++) {
            for (int x = 0; x < surface.getWidth(); x++) {
                if (surface.getPixel(x, y) != 0) {
                    return y;
                }
            }
        }
        return -1;
    }

    /** The hat category (group 5) and the cap worn from it, as synced content stores them. */
    static void storeCap() throws IOException {
        // The cap's files, in slot hat with height 120, are written before the database rows so
        // the stored cloth names files that exist.
        cloth("cap", "hat", 120);
        ClothCategory hats = new ClothCategory();
        hats.setId(3);
        hats.setName("hat");
        hats.setCategoryGroup("5");
        MideNoApplication.sDatabaseManager.insertOrUpdateClothCategories(Arrays.asList(hats));
        // Cloth id 11 points at category id 3 set above, and its file name matches the files
        // written first.
        MideNoApplication.sDatabaseManager.insertOrUpdateCloth(storedCloth(11, "cap", 3));
    }

    /** A released, downloaded cloth of the category. */
    static Cloth storedCloth(int id, String fileName, int categoryId) {
        Cloth cloth = new Cloth();
        cloth.setId(id);
        cloth.setFileName(fileName);
        cloth.setCategoryId(categoryId);
        cloth.setReleased(true);
        cloth.setDownloaded(true);
        return cloth;
    }

    static File dir(String sub) {
        // Called on every write; mkdirs' result is ignored, so an existing folder is simply
        // reused.
        File dir = new File(Environment.getExternalStorageDirectory(), PACKAGE_DIR + sub);
        dir.mkdirs();
        return dir;
    }

    /** An action file with no attachments, playing DURATION seconds. */
    static void plainAction(String name) throws IOException {
        plainAction(name, DURATION);
    }

    /** An action file with no attachments, playing the given seconds. */
    static void plainAction(String name, float seconds) throws IOException {
        // Minimal Spine JSON: one root bone turning from 0 to 15 degrees between time 0 and
        // seconds, so the animation lasts seconds. For example, plainAction("wave") plays 0.5 s
        // under the animation name wave.
        write(new File(dir("Actions"), name + ".json"), "{\"skeleton\":{\"height\":800},\"bones\":[{\"name\":\"root\"}],"
                + "\"animations\":{\"" + name + "\":{\"bones\":{\"root\":{\"rotate\":[{\"time\":0,\"angle\":0},{\"time\":"
                + seconds + ",\"angle\":15}]}}}}}");
    }

    /** An action file with a prop in right_hand_object_1 and a text_a/text_b sign in effect_1. */
    static void propAction(String name) throws IOException {
        File dir = dir("Actions");
        // Regions prop, text_a and text_b all map to the same 8x8 square of the copied page.
        atlas(dir, name, "prop", "text_a", "text_b");
        // effect_1 shows text_a from time 0 and is cleared at DURATION; text_b is only declared in
        // the skin.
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
        // A hat bone at y 140 is declared, but the slot hangs on root; both the skeleton height
        // and the attachment height equal height.
        write(new File(dir, name + ".json"), "{\"skeleton\":{\"height\":" + height + "},\"bones\":[{\"name\":\"root\"},"
                + "{\"name\":\"hat\",\"parent\":\"root\",\"y\":140}],\"slots\":[{\"name\":\"" + slot
                + "\",\"bone\":\"root\",\"attachment\":\"" + name + "\"}],\"skins\":{\"default\":{\"" + slot + "\":{\""
                + name + "\":{\"width\":200,\"height\":" + height + "}}}}}");
    }

    /** An atlas whose page is a copy of the character's page, with 8x8 regions of these names. */
    private static void atlas(File dir, String name, String... regions) throws IOException {
        // Copies the character's page, so the character must be unpacked first or the
        // FileInputStream constructor throws.
        copy(new File(dir("Character"), "stick.png"), new File(dir, name + ".png"));
        // Libgdx atlas text: a leading blank line, then the page name and its header for a 64x32
        // page, then one entry per region, each at xy 0,0 with size 8x8.
        StringBuilder atlas = new StringBuilder("\n" + name + ".png\nsize: 64,32\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n");
        for (String region : regions) {
            atlas.append(region).append("\n  rotate: false\n  xy: 0, 0\n  size: 8, 8\n  orig: 8, 8\n  offset: 0, 0\n  index: -1\n");
        }
        write(new File(dir, name + ".atlas"), atlas.toString());
    }

    private static void write(File file, String text) throws IOException {
        // Overwrites any existing file; try-with-resources closes the stream even if write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read signals end of stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
