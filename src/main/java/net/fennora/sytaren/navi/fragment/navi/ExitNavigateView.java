/*
 * A three-button bar: exit, continue and settings all route through one shared
 * OnSingleClickListener. It compares the tapped view against the three fields and calls the
 * matching listener method. Taps are ignored while no listener is set, and onThemeChanged
 * recolours the background and the labels.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;

/**
 * Bottom bar of the phone's guidance screen in the complex mode: 退出导航 | 继续导航 | 设置.
 */
public class ExitNavigateView extends LinearLayout {
    /**
     * Looked up once after inflation and never replaced, so the identity checks in the shared
     * click listener stay valid.
     */
    private final TextView exitText;
    private final TextView continueText;
    private final TextView settingText;
    private OnActionListener actionListener;

    public ExitNavigateView(Context context) {
        this(context, null);
    }

    public ExitNavigateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExitNavigateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.driver_exit_navigate_view, this, true);
        exitText = findViewById(R.id.tv_exit_navigate);
        continueText = findViewById(R.id.tv_continue_navigate);
        settingText = findViewById(R.id.tv_navigate_setting);
        // Dispatch is by view identity, not id, so it only matches the three views found in this
        // layout.
        OnSingleClickListener listener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener == null) return;
                if (v == exitText) {
                    actionListener.onExitClick();
                } else if (v == continueText) {
                    actionListener.onContinueNavigateClick();
                } else if (v == settingText) {
                    actionListener.onSettingClick();
                }
            }
        };
        // All three views get the same listener instance, and its branches pick the callback.
        exitText.setOnClickListener(listener);
        continueText.setOnClickListener(listener);
        settingText.setOnClickListener(listener);
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Sysmode_Bg));
        // Exit alone takes the c_t14 colour; continue and settings share the main text colour.
        exitText.setTextColor(theme.color(R.color.c_t14));
        continueText.setTextColor(theme.color(R.color.C_SysmodeText_Main));
        settingText.setTextColor(theme.color(R.color.C_SysmodeText_Main));
    }

    public interface OnActionListener {
        void onSettingClick();

        void onExitClick();

        void onContinueNavigateClick();
    }
}
