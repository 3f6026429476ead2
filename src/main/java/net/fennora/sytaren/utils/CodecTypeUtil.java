package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * 投屏编码方式：硬件编码或软件编码。未设置过时由车机能力决定（getCodecMode 为 -1）。
 */
public class CodecTypeUtil {
    private static final String FILE_NAME = "codec_type";
    private static final String KEY_HARD_CODED = "HARD_CODED";
    private static final String KEY_FIX_BITRATE = "FIX_BITRATE";
    private static final int CODEC_MODE_UNSET = -1;
    private static final int CODEC_MODE_HARD = 1;
    private static final int CODEC_MODE_SOFT = 2;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setHardCoded(Context context, boolean hard) {
        sp(context).edit().putBoolean(KEY_HARD_CODED, hard).apply();
    }

    /**
     * 默认硬件编码
     */
    public static boolean isHardCoded(Context context) {
        return sp(context).getBoolean(KEY_HARD_CODED, true);
    }

    /**
     * -1 未设置，1 硬件编码，2 软件编码
     */
    public static int getCodecMode(Context context) {
        SharedPreferences sp = sp(context);
        if (!sp.contains(KEY_HARD_CODED)) {
            return CODEC_MODE_UNSET;
        }
        return sp.getBoolean(KEY_HARD_CODED, true) ? CODEC_MODE_HARD : CODEC_MODE_SOFT;
    }

    /**
     * 编码器是否固定码率（调试设置，默认否）
     */
    public static boolean useFixBitrate() {
        return sp(MainApplication.getInstance()).getBoolean(KEY_FIX_BITRATE, false);
    }
}
