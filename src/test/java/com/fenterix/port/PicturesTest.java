/*
 * Adds a picture through PicturesActivity's own file browser: a large JPEG on the phone is found
 * in the Photos folder, stored in the screen's folder as a smaller PNG under a name with odd
 * characters replaced, and then removed again with the Remove button.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    @Test
    public void bigPictureIsCopiedSmallAndRemoveDeletesIt() throws IOException {
        File photos = new File(Screens.phone(true), "Photos");
        photos.mkdirs();
        // A 600×300 red JPEG whose name has a space, a "!" and an upper-case extension.
        Bitmap big = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(new File(photos, "my shot!.JPG"))) {
            big.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        Activity a = Robolectric.buildActivity(PicturesActivity.class).setup().get();
        Screens.click(Screens.button(Screens.content(a), "Add pictures"));
        Screens.click(Screens.button(Screens.dialogView(), "Photos"));
        Screens.click(Screens.button(Screens.dialogView(), "my shot!.JPG"));
        // Traced: "my shot!.JPG" becomes "my_shot_.png"; the space and the "!" each turn into "_",
        // and the extension is replaced by png.
        Screens.until(() -> Screens.shown(Screens.content(a)).contains("Done: my_shot_.png"));
        File saved = new File(PicturesActivity.folder(a), "my_shot_.png");
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertEquals("PNG", ImportTest.read(saved).substring(1, 4));
        Bitmap got = BitmapFactory.decodeFile(saved.getPath());
        // The 600×300 picture comes back 256×128, keeping its 2:1 shape.
        assertEquals(256, got.getWidth());
        assertEquals(128, got.getHeight());
        Screens.click(Screens.button(Screens.content(a), "Remove"));
        assertFalse(saved.exists());
        assertTrue(Screens.shown(Screens.content(a)).contains("(none yet)"));
    }
}
