/*
 * Pads this frame so its children sit inside the safe area reported by MediaProjectService, adding
 * the insets to any padding already set. The configuration is read once, in the constructor, and
 * padding is left unchanged when the configuration, its safe area or the device size is missing.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.utils.Protocol;

public class SafeAreaView extends FrameLayout {

    public SafeAreaView(Context context) {
        this(context, null);
    }

    public SafeAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SafeAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applySafeAreaPadding();
    }

    private void applySafeAreaPadding() {
        Protocol.ViewAreaConfig config = MediaProjectService.getInstance().getViewAreaConfig();
        Protocol.ReqConfigCapture dimension = MediaProjectService.getInstance().getReqConfigCapture();

        if (config == null) {
            return;
        }
        Protocol.ViewArea safeArea = config.getSafeArea();
        if (safeArea == null) {
            return;
        }
        if (dimension == null) {
            return;
        }
        int x = safeArea.getOriginX();
        int y = safeArea.getOriginY();
        int width = safeArea.getWidth();
        int height = safeArea.getHeight();

        // 设备宽高减去安全区域得到右侧和底部边距
        int paddingRight = dimension.getDeviceWidth() - x - width;
        int paddingBottom = dimension.getDeviceHeight() - y - height;
        // Example: device width 1080 with a safe area at x 40 and width 1000 gives left padding 40
        // and right padding 1080 - 40 - 1000 = 40, each added to the existing padding.
        setPadding(x + getPaddingLeft(), y + getPaddingTop(), paddingRight + getPaddingRight(), paddingBottom + getPaddingBottom());
    }
}
