/*
 * Loads navigation alert sounds from the app's assets. Four ring types (1, 100, 101, 102) map to
 * asset paths in two tables. getRingData picks the table and the audio parameters according to
 * EngineManager.isTxz(), then reads the whole file into a RingData. Unknown types and read
 * failures yield null.
 */
package net.fennora.sytaren.navi.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.utils.L;

public class NaviRingPlayUtil {
    private final SparseArray<String> ringPaths = new SparseArray<>();
    private final SparseArray<String> txzRingPaths;

    /**
     * Plain holder returned to callers: channel count, an AudioFormat encoding constant, sample
     * rate, and the asset file's bytes as stored.
     */
    public static class RingData{
        public int channel;
        public int format;
        public int sample;
        public byte[] data;
    }

    public NaviRingPlayUtil() {
        ringPaths.put(1, "pcm/autoreroute.mp3");
        ringPaths.put(100, "pcm/navi_warning.mp3");
        ringPaths.put(101, "pcm/camera.mp3");
        ringPaths.put(102, "pcm/edog_dingdong.mp3");

        txzRingPaths = new SparseArray<>();
        txzRingPaths.put(1, "txzpcm/autoreroute.mp3");
        txzRingPaths.put(100, "txzpcm/navi_warning.mp3");
        txzRingPaths.put(101, "txzpcm/camera.mp3");
        txzRingPaths.put(102, "txzpcm/edog_dingdong.mp3");
    }

    /**
     * Both branches set two channels. The isTxz branch uses 22000 Hz and 8-bit encoding, the other
     * 16000 Hz and 16-bit. SparseArray.get returns null for a type missing from the table, and the
     * check below turns that into a null result.
     */
    public RingData getRingData(Context context, int type) {
        RingData ringData = new RingData();
        ringData.channel = 2;
        ringData.format = AudioFormat.ENCODING_PCM_16BIT;
        String assetRingPath;
        if (EngineManager.isTxz()) {
            ringData.sample = 22000;
            ringData.channel = 2;
            ringData.format = AudioFormat.ENCODING_PCM_8BIT;
            assetRingPath = txzRingPaths.get(type);
        } else {
            ringData.sample = 16000;
            assetRingPath = ringPaths.get(type);
        }
        if (assetRingPath == null || assetRingPath.length() <= 0) {
            return null;
        }
        InputStream inputStream = null;

        try {
            AssetManager assets = context.getAssets();
            inputStream = assets.open(assetRingPath);
            // Copies the asset in 4 KiB chunks until read returns -1, so data holds the full file
            // whatever its size.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer,0,length);
            }
            ringData.data = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            L.e("NaviRingPlayUtil", e);
            return null;
        }finally {
            // Close runs on both success and failure; a close error is only logged and does not
            // change the returned value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    L.e("NaviRingPlayUtil", e);
                }
            }
        }
        return ringData;
    }
}
