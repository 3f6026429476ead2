/*
 * A debug panel card that shows the app's formatted version information, produced by DebugManager
 * from the context, in a single text view. The text is filled once in the constructor right after
 * the layout is inflated, and an OnActionListener can be stored through setActionListener.
 */
package net.fennora.sytaren.system.view.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;

import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.system.R;

/**
 * App信息
 */
public class DebugAppInfoItem extends ConstraintLayout {

    private final TextView vAppInfo;

    private OnActionListener actionListener;

    public DebugAppInfoItem(Context context) {
        this(context, null);
    }

    public DebugAppInfoItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugAppInfoItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.debug_app_info_item, this);
        vAppInfo = findViewById(R.id.tv_app_info);
        initText();
    }

    public interface OnActionListener {
        void onOpenMoreClick();
        void shareFile(File file);
    }


    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Called only from the constructor, so the version text is not refreshed while the view lives.
     */
    private void initText() {
        vAppInfo.setText(DebugManager.getFormatVersionInfo(getContext()));
    }

}
