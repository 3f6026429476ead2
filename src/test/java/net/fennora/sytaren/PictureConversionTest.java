/*
 * Checks the Java RGBA to YUV 4:2:0 converter against BT.601 limited-range values in both chroma
 * layouts. It also checks that the converter skips row padding when the stride is wider than the
 * picture, refuses short buffers, and that a byte stream is cut into fixed-size packages.
 * convertRGBFormatToYUV returns 0 on success and -1 on refusal. Its last argument picks the
 * layout: 0 gives planar U then V, 4 gives interleaved chroma. Within a test the YUV buffer is
 * reused, and each call overwrites it.
 */
package net.fennora.sytaren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The app's picture for the car: the encoder's RGBA -> YUV 4:2:0 conversion (JAdbd, BT.601
 * limited range, I420 and NV12 layouts, stride), the fixed-size packaging of a byte stream
 * (RepackageByte) and the USB ADB link's refusal without its native library.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureConversionTest {

    /**
     * Builds an RGBA buffer of stride × height pixels, filling only the first width pixels of each
     * row with the colour and opaque alpha. Pixels past width stay zero, so a caller can paint
     * them to show they are skipped. For width 4, height 2 and stride 6 it makes 48 bytes, 16 of
     * them padding.
     */
    private static byte[] rgba(int width, int height, int stride, int r, int g, int b) {
        byte[] data = new byte[stride * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * stride + x) * 4;
                data[p] = (byte) r;
                data[p + 1] = (byte) g;
                data[p + 2] = (byte) b;
                data[p + 3] = (byte) 0xFF;
            }
        }
        return data;
    }

    @Test
    public void whiteBlackAndRedGiveTheBt601Values() {
        // 24 bytes for a 4×4 picture: 16 luma bytes, then in I420 four U bytes at 16..19 and four
        // V bytes at 20..23.
        byte[] yuv = new byte[4 * 4 * 3 / 2];
        assertEquals(0, JAdbd.convertRGBFormatToYUV(4, 4, 4, rgba(4, 4, 4, 255, 255, 255), 1, yuv, 0));
        // White gives the top of the limited luma range, 16 + 219 = 235, and neutral chroma of
        // 128.
        assertEquals(235, yuv[0] & 0xFF);
        assertEquals(128, yuv[16] & 0xFF);
        assertEquals(128, yuv[20] & 0xFF);

        assertEquals(0, JAdbd.convertRGBFormatToYUV(4, 4, 4, rgba(4, 4, 4, 0, 0, 0), 1, yuv, 0));
        assertEquals(16, yuv[0] & 0xFF);

        assertEquals(0, JAdbd.convertRGBFormatToYUV(4, 4, 4, rgba(4, 4, 4, 255, 0, 0), 1, yuv, 0));
        // For red, Y = 16 + 219 × 0.299 ≈ 81.5, rounded to 82; U = 128 − 224 × 0.1687 ≈ 90; V =
        // 128 + 224 × 0.5 = 240. Index 5 is the pixel at row 1, column 1.
        assertEquals(82, yuv[5] & 0xFF);   // Y of pure red
        assertEquals(90, yuv[16] & 0xFF);  // U plane (I420)
        assertEquals(240, yuv[20] & 0xFF); // V plane (I420)
    }

    @Test
    public void nv12InterleavesChromaAndStrideIsSkipped() {
        // A 4×2 picture needs 8 luma bytes and one chroma row for two 2×2 blocks, 12 bytes in all;
        // in NV12 the chroma is U, V, U, V at 8..11.
        byte[] yuv = new byte[4 * 2 * 3 / 2];
        // stride 6 pixels: the two extra pixels of each row are not part of the picture
        byte[] picture = rgba(4, 2, 6, 255, 0, 0);
        for (int y = 0; y < 2; y++) {
            for (int x = 4; x < 6; x++) {
                picture[(y * 6 + x) * 4 + 1] = (byte) 0xFF; // green outside the picture
            }
        }
        // If the green padding were read, the luma would move away from 82 and the chroma away
        // from 90 and 240.
        assertEquals(0, JAdbd.convertRGBFormatToYUV(4, 2, 6, picture, 1, yuv, 4));
        for (int i = 0; i < 8; i++) {
            assertEquals(82, yuv[i] & 0xFF);
        }
        assertEquals(90, yuv[8] & 0xFF);
        assertEquals(240, yuv[9] & 0xFF);
        assertEquals(90, yuv[10] & 0xFF);
        assertEquals(240, yuv[11] & 0xFF);
    }

    @Test
    public void tooSmallBuffersAreRefused() {
        // Each call is refused for one reason: an RGBA buffer of 10 bytes where 4 × 4 × 4 = 64 are
        // needed, a YUV buffer of 10 where 24 are needed, and a stride of 2 pixels narrower than
        // the width of 4.
        assertEquals(-1, JAdbd.convertRGBFormatToYUV(4, 4, 4, new byte[10], 1, new byte[24], 0));
        assertEquals(-1, JAdbd.convertRGBFormatToYUV(4, 4, 4, rgba(4, 4, 4, 0, 0, 0), 1, new byte[10], 0));
        assertEquals(-1, JAdbd.convertRGBFormatToYUV(4, 4, 2, rgba(4, 4, 4, 0, 0, 0), 1, new byte[24], 0));
    }

    @Test
    public void usbAdbLinkNeedsTheNativeLibrary() {
        // Without the native library the link fails to start and reports -1; release is still
        // called after that failed start and must not throw.
        assertEquals(-1, JAdbd.getInstance().initJAdbd(null, null, null));
        JAdbd.getInstance().releaseJAdbd();
    }

    @Test
    public void streamIsCutIntoWholePackages() {
        List<byte[]> packages = new ArrayList<>();
        // Packages are 4 bytes long. Each full package goes to onOnePackageFinished, and the
        // remainder is held for the next append.
        RepackageByte repack = new RepackageByte(4) {
            @Override
            public void onOnePackageFinished(byte[] data) {
                packages.add(data);
            }
        };
        byte[] stream = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        repack.appendData(stream, 0, 3);
        assertEquals(0, packages.size());
        // Bytes 4..9 join the three held ones: nine bytes make two packages and leave byte 9
        // pending.
        repack.appendData(stream, 3, 6);
        assertEquals(2, packages.size());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, packages.get(0));
        assertArrayEquals(new byte[]{5, 6, 7, 8}, packages.get(1));
        // Byte 10 makes two pending bytes, still short of a package.
        repack.appendData(stream, 9, 1);
        assertEquals(2, packages.size());
        // Two pending bytes plus three new make five, so one package 9, 10, 11, 12 goes out and 13
        // stays pending.
        repack.appendData(new byte[]{11, 12, 13}, 0, 3);
        assertArrayEquals(new byte[]{9, 10, 11, 12}, packages.get(2));
    }
}
