/*
 * Sends a cover bitmap as a binary payload: a first int field of 1, then an int giving the length
 * of the PNG bytes that follow, or 0 with nothing following when the cover is null. setBitmap
 * prepares the bytes, downscaling large images first, and preRequest hands the prepared array to
 * mCmdBaseReq; until setBitmap is called the payload is empty.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.utils.ByteUtils;
import net.fennora.sytaren.utils.L;

public class ECP_P2C_NOTIFY_MUSIC_INFO_COVER extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_NOTIFY_MUSIC_INFO_COVER";
    public static final int CMD = 0x00020450;
    protected byte[] data = new byte[0];

    public ECP_P2C_NOTIFY_MUSIC_INFO_COVER(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap cover) {
        if (cover == null) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.put(ByteUtils.getIntBytes(intBytes, 1));
            buffer.put(ByteUtils.getIntBytes(intBytes, 0));
            this.data = buffer.array();
        } else {
            int width = cover.getWidth();
            int height = cover.getHeight();
            // Images wider or taller than 128 are scaled to width 128 with the aspect ratio kept,
            // e.g. 512x256 becomes 128x64.
            if (width > 128 || height > 128) {
                Bitmap scaled = Bitmap.createScaledBitmap(cover, 128, (int) (height * 128f / width), false);
                setResultData(scaled);
                // createScaledBitmap can return the source itself, so only a newly made bitmap is
                // recycled and the caller's cover stays usable.
                if (scaled != cover) {
                    scaled.recycle();
                }
            } else {
                setResultData(cover);
            }
        }
    }

    private void setResultData(Bitmap cover) {
        L.d(TAG, "cover:" + cover.getByteCount() + " size:" + cover.getWidth() + "," + cover.getHeight());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        cover.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] coverBytes = bos.toByteArray();
        try {
            bos = new ByteArrayOutputStream(coverBytes.length + 8);
            bos.write(ByteUtils.getIntBytes(intBytes, 1));
            bos.write(ByteUtils.getIntBytes(intBytes, coverBytes.length));
            bos.write(coverBytes);
            this.data = bos.toByteArray();
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    @Override
    protected int preRequest() {
        mCmdBaseReq.setByteData(data);
        return 0;
    }

    @Override
    public int getCMD() {
        return ECP_P2C_NOTIFY_MUSIC_INFO_COVER.CMD;
    }


    private static final byte[] intBytes = new byte[4];
}
