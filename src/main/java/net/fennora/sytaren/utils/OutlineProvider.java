/*
 * Clips views to outlines built from their own size: a rounded rectangle with a fixed radius, a
 * pill whose radius is half the height, or an oval. Each provider reads the view's width and
 * height when the outline is requested rather than fixing them at setup.
 */
package net.fennora.sytaren.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 用 Outline 裁剪 View 为圆角矩形或圆形
 */
public class OutlineProvider {

    /**
     * @param radiusRes 圆角半径的 dimen 资源
     */
    public static void clipRoundRect(View view, int radiusRes) {
        // getDimension returns pixels; e.g. a 12dp resource at density 2 gives 24.
        clipRoundRect(view, view.getResources().getDimension(radiusRes));
    }

    /**
     * @param radius 圆角半径 px，0 取消圆角裁剪
     */
    public static void clipRoundRect(View view, final float radius) {
        if (view == null) {
            return;
        }
        // A radius of zero or less turns clipping off and restores the default outline taken from
        // the background.
        if (radius <= 0) {
            view.setClipToOutline(false);
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            return;
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * 半径为高度的一半（两端半圆）
     */
    public static void clipRoundRectByHeight(View view) {
        if (view == null) {
            return;
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // For example, a view 40px high gets a radius of 20, giving semicircular ends.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
            }
        });
        view.setClipToOutline(true);
    }

    public static void clipOval(View view) {
        if (view == null) {
            return;
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        view.setClipToOutline(true);
    }
}
