package net.sytaren.baidumap.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips views of the Baidu map pages to rounded corners.
 */
public class OutlineProvider {

    private OutlineProvider() {
    }

    /**
     * Rounds the corners by radiusDp.
     */
    public static void clipRoundRect(View view, int radiusDp) {
        // The radius is converted to pixels once, at call time. The outline reads the width and
        // height on each call, so it follows resizing.
        final float radius = DisplayUtil.dp2Px(view.getContext(), radiusDp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without this the outline only shapes shadows, and the content is not clipped.
        view.setClipToOutline(true);
    }
}
