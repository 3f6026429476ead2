package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 车机渠道：握手时车机上报的渠道号（ECP_C2P_CLIENT_INFO），保存后用于按渠道区分功能。
 */
public class ChannelUtil {
    private static final String TAG = "ChannelUtil";
    private static final String FILE_NAME = "link_channel";
    private static final String KEY_LINK_CHANNEL = "LINK_CHANNEL";

    public static final String CHANNEL_GWM05 = "GWM05";
    public static final String CHANNEL_JSBD28 = "JSBD28";
    public static final String CHANNEL_JSBD30 = "JSBD30";
    public static final String CHANNEL_YF08 = "YF08";
    public static final String CHANNEL_YQHQ02 = "YQHQ02";
    public static final String CHANNEL_AHJH01 = "AHJH01";
    public static final String CHANNEL_AHJH03 = "AHJH03";
    public static final String CHANNEL_APFU02 = "APFU02";
    private static final String PREFIX_APFU = "APFU";
    private static final String PREFIX_WL = "WL";
    private static final String PREFIX_JIEDA = "JD";
    private static final String PREFIX_FORD = "CAFT";

    private static volatile String sCachedLinkChannel;

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the channel the car reported; true when it differs from the one saved before.
     */
    public static boolean initLinkChannel(Context context, String channel) {
        String value = channel == null ? "" : channel;
        String old = getLinkChannel(context);
        sCachedLinkChannel = value;
        if (TextUtils.equals(old, value)) {
            return false;
        }
        sp(context).edit().putString(KEY_LINK_CHANNEL, value).apply();
        L.d(TAG, "initLinkChannel() " + old + " -> " + value);
        return true;
    }

    /**
     * 最近一次连接的车机渠道，未连接过为 ""
     */
    public static String getLinkChannel(Context context) {
        String cached = sCachedLinkChannel;
        if (cached != null) {
            return cached;
        }
        if (context == null) {
            return "";
        }
        String stored = sp(context).getString(KEY_LINK_CHANNEL, "");
        sCachedLinkChannel = stored;
        return stored;
    }

    /**
     * 内存中的车机渠道（本进程未读取过时为 ""）
     */
    public static String getCachedLinkChannel() {
        String cached = sCachedLinkChannel;
        return cached == null ? "" : cached;
    }

    /**
     * 是否连接过车机（已知渠道）
     */
    public static boolean isLinked(Context context) {
        return !TextUtils.isEmpty(getLinkChannel(context));
    }

    /**
     * QQ 音乐在 APFU 渠道不可用
     */
    public static boolean isQQMusicEnable(Context context) {
        return !isAPFUChannel(context);
    }

    public static boolean isAPFUChannel(Context context) {
        return startsWith(getLinkChannel(context), PREFIX_APFU);
    }

    public static boolean isAPFU02Channel(String channel) {
        return CHANNEL_APFU02.equalsIgnoreCase(channel);
    }

    public static boolean isWLChannel(String channel) {
        return startsWith(channel, PREFIX_WL);
    }

    public static boolean isWLChannel(Context context) {
        return isWLChannel(getLinkChannel(context));
    }

    public static boolean isJieDaChannel(String channel) {
        return startsWith(channel, PREFIX_JIEDA);
    }

    public static boolean isFordChannel(String channel) {
        return startsWith(channel, PREFIX_FORD);
    }

    public static boolean isFordChannel(Context context) {
        return isFordChannel(getLinkChannel(context));
    }

    public static boolean isGWM05Channel() {
        return CHANNEL_GWM05.equalsIgnoreCase(getCachedLinkChannel());
    }

    public static boolean isJSBD28Channel() {
        return CHANNEL_JSBD28.equalsIgnoreCase(getCachedLinkChannel());
    }

    public static boolean isJSBD30Channel() {
        return CHANNEL_JSBD30.equalsIgnoreCase(getCachedLinkChannel());
    }

    public static boolean isYF08Channel() {
        return CHANNEL_YF08.equalsIgnoreCase(getCachedLinkChannel());
    }

    public static boolean isYQHQ02Channel() {
        return CHANNEL_YQHQ02.equalsIgnoreCase(getCachedLinkChannel());
    }

    public static boolean isAHJH01Channel() {
        return CHANNEL_AHJH01.equalsIgnoreCase(getCachedLinkChannel());
    }

    public static boolean isAHJH03Channel() {
        return CHANNEL_AHJH03.equalsIgnoreCase(getCachedLinkChannel());
    }

    private static boolean startsWith(String channel, String prefix) {
        return channel != null && channel.toUpperCase().startsWith(prefix);
    }
}
