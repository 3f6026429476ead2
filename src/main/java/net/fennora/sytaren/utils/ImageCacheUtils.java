/*
 * Eager singleton holding the current page URL in a volatile field, so a value set on one thread
 * is seen by others; stopImageURL resets it to null.
 */
package net.fennora.sytaren.utils;

/**
 * 浏览器当前页面的网址（网页图层标题栏显示）
 */
public class ImageCacheUtils {
    private static final ImageCacheUtils INSTANCE = new ImageCacheUtils();
    private volatile String mUrlPath;

    private ImageCacheUtils() {
    }

    public static ImageCacheUtils getInstance() {
        return INSTANCE;
    }

    public void setUrlPath(String urlPath) {
        mUrlPath = urlPath;
    }

    public String getUrlPath() {
        return mUrlPath;
    }

    /**
     * 网页关闭时清除
     */
    public void stopImageURL() {
        mUrlPath = null;
    }
}
