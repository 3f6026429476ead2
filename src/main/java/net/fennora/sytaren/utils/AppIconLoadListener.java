package net.fennora.sytaren.utils;

import android.graphics.Bitmap;

/**
 * 应用图标加载完成回调，bitmap 为 null 表示未找到
 */
public interface AppIconLoadListener {
    void onAppIconLoad(Bitmap bitmap);
}
