/*
 * Checks that BitmapCompressUtils shrinks a large JPEG so that the longest side of the result is
 * exactly 1280 pixels. The test writes a source photo to the cache directory, gets a destination
 * from getCompressFile and runs compress. It then decodes only the bounds of the output to measure
 * it.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A picture picked for the chat is compressed before it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCompressUtilsTest {

    @Test
    public void compressedPhotoKeepsItsLongestSideWithin1280() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(source)) {
            // The NATIVE graphics mode on the class lets this encode a real JPEG that decodeFile
            // can read back later. At 3000 x 2000 the longest side is well above 1280, so the
            // check can only pass if compress scales the picture down.
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        File dest = BitmapCompressUtils.getCompressFile(context, source);

        assertTrue(BitmapCompressUtils.compress(context, source, dest));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dest.getAbsolutePath(), bounds);
        // Math.max picks the longest side in either orientation. Because the check uses equals, a
        // result shrunk below 1280 fails as well.
        assertEquals(1280, Math.max(bounds.outWidth, bounds.outHeight));
    }
}
