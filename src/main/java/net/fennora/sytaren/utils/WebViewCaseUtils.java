/*
 * Holds an in-memory current zoom factor and saves per-site zoom percentages in the "web_scale"
 * preferences file. Sites are keyed by URL host, falling back to the whole URL when it has no
 * host; an empty URL is neither saved nor looked up.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * 浏览器缩放：当前缩放倍数，以及按网站（host）记住的缩放百分比
 */
public class WebViewCaseUtils {
    private static final String FILE_NAME = "web_scale";
    private static final WebViewCaseUtils INSTANCE = new WebViewCaseUtils();
    /**
     * Kept only in memory; it is back to 1.0 after the process restarts.
     */
    private float mNewScale = 1.0f;

    private WebViewCaseUtils() {
    }

    public static WebViewCaseUtils getInstance() {
        return INSTANCE;
    }

    public float getNewScale() {
        return mNewScale;
    }

    public void setNewScale(float newScale) {
        mNewScale = newScale;
    }

    /**
     * @param percent 缩放百分比，100 为原始大小
     */
    public void setWebScale(String url, int percent) {
        String key = key(url);
        if (key != null) {
            sp().edit().putInt(key, percent).apply();
        }
    }

    /**
     * 该网站保存的缩放百分比，未保存为 100
     */
    public int getWebScale(String url) {
        String key = key(url);
        return key == null ? 100 : sp().getInt(key, 100);
    }

    private static String key(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        // Two URLs on the same host share one key, so zoom is remembered per site; a URL without a
        // host is keyed by its full text.
        return TextUtils.isEmpty(host) ? url : host;
    }

    private static SharedPreferences sp() {
        return MainApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
