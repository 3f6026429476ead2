/*
 * Caches app icon bitmaps in a process-wide LRU cache, loading installed apps' icons from
 * PackageManager and virtual-machine apps' icons from a file path. Lookups are synchronous: the
 * bitmap is returned and also passed to an optional listener on the caller's thread. Memory
 * callbacks shrink or empty the cache.
 */
package net.fennora.sytaren.utils;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;

/**
 * 应用图标缓存：手机应用取自 PackageManager，虚拟机应用取自图标文件
 */
public class AppIconCacheContainer {
    private static final String TAG = "AppIconCacheContainer";
    private static final int ICON_SIZE = 144;
    private static volatile AppIconCacheContainer sInstance;
    private static Bitmap sDownloadDefaultIcon;
    /**
     * Bounded at 8 MiB of pixel bytes; a 144x144 ARGB_8888 icon takes 82,944 bytes, so about 101
     * of them fit.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private AppIconCacheContainer() {
    }

    public static AppIconCacheContainer getInstance() {
        // Double-checked locking; sInstance is volatile so another thread never sees a half-built
        // instance.
        if (sInstance == null) {
            synchronized (AppIconCacheContainer.class) {
                if (sInstance == null) {
                    sInstance = new AppIconCacheContainer();
                }
            }
        }
        return sInstance;
    }

    /**
     * 待下载应用的默认图标（灰色方块）
     */
    public static synchronized Bitmap getAppDownloadDefaultIcon() {
        // Created once under the class lock and shared by every caller.
        if (sDownloadDefaultIcon == null) {
            sDownloadDefaultIcon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            sDownloadDefaultIcon.eraseColor(Color.GRAY);
        }
        return sDownloadDefaultIcon;
    }

    /**
     * Loads the icon now and hands it to the listener as well as returning it.
     */
    public Bitmap getLocalAppIconWithBitmap(Context context, String packageName, AppIconLoadListener listener) {
        return getLocalAppIconWithBitmap(context, packageName, listener, false, null);
    }

    /**
     * @param isVmApp  虚拟机应用：图标从 iconPath 文件读取
     * @param iconPath 虚拟机应用图标文件路径
     */
    public Bitmap getLocalAppIconWithBitmap(Context context, String packageName, boolean isVmApp, String iconPath) {
        return getLocalAppIconWithBitmap(context, packageName, null, isVmApp, iconPath);
    }

    public Bitmap getLocalAppIconWithBitmap(Context context, String packageName, AppIconLoadListener listener,
                                            boolean isVmApp, String iconPath) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(packageName)) {
            // The "vm:" prefix keeps a virtual-machine app's icon apart from an installed app's
            // icon with the same package name.
            String key = (isVmApp ? "vm:" : "") + packageName;
            bitmap = mCache.get(key);
            if (bitmap == null) {
                bitmap = isVmApp ? loadFile(iconPath) : loadInstalled(context, packageName);
                // Failed loads are not cached, so the next request tries again.
                if (bitmap != null) {
                    mCache.put(key, bitmap);
                }
            }
        }
        // The listener is called even when no icon was found, with null, including for an empty
        // package name.
        if (listener != null) {
            listener.onAppIconLoad(bitmap);
        }
        return bitmap;
    }

    private static Bitmap loadFile(String iconPath) {
        if (TextUtils.isEmpty(iconPath) || !new File(iconPath).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(iconPath);
    }

    private static Bitmap loadInstalled(Context context, String packageName) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            // A bitmap drawable's own bitmap is returned as is; other drawables are drawn into a
            // new bitmap at their intrinsic size, or 144 px per side where that is not positive.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : ICON_SIZE;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : ICON_SIZE;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            L.w(TAG, "icon not found: " + packageName);
            return null;
        }
    }

    public void onTrimMemory(int level) {
        // Moderate pressure or above clears everything; background level halves the cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            mCache.evictAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            // size() is the current total in bytes, so 6 MiB cached is trimmed to 3 MiB.
            mCache.trimToSize(mCache.size() / 2);
        }
    }

    public void onLowMemory() {
        mCache.evictAll();
    }

    public void release() {
        mCache.evictAll();
    }
}
