/*
 * A FrameLayout that insets its content by the safe area reported by EngineBaiduBridge. The safe
 * area is read once, when the view is constructed.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.model.SafeAreaConfig;
import net.fennora.sytaren.utils.L;

/**
 * 安全区域显示
 */
public class SafeAreaView extends FrameLayout {
    private static final String TAG = "SafeAreaView";

    public SafeAreaView(@NonNull Context context) {
        this(context, null);
    }

    public SafeAreaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SafeAreaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSafeArea();
    }

    /**
     * 按安全区域配置叠加上下左右内边距
     */
    private void initSafeArea() {
        SafeAreaConfig config = EngineBaiduBridge.getImpl().getSafeAreaConfig();
        L.d(TAG, "SafeAreaConfig=" + config);
        if (config != null) {
            int paddingLeft = config.getPaddingLeft();
            int paddingTop = config.getPaddingTop();
            int paddingRight = config.getPaddingRight();
            int paddingBottom = config.getPaddingBottom();
            // The configured padding is added to the padding that super already applied from XML.
            // For example, an XML left padding of 10 and a configured left of 24 give 34. With a
            // null config, the padding stays as it was. Because this runs only in the constructor,
            // later config changes are not picked up.
            setPadding(paddingLeft + getPaddingLeft(), paddingTop + getPaddingTop(),
                    paddingRight + getPaddingRight(), paddingBottom + getPaddingBottom());
        }
    }
}
