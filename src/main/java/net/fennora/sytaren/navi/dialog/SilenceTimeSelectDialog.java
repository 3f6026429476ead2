/*
 * Shows a centered dialog with three radio choices for a do-not-disturb duration and reports the
 * chosen length in minutes. onCreate inflates the layout and binds the views. The radio group's
 * change callback maps the checked button to 15, 60 or 1440 minutes, and notifyTimeSelected closes
 * the dialog before passing that value to the listener. onThemeChanged recolors the background,
 * separator lines and buttons from the active theme.
 */
package net.fennora.sytaren.navi.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.SilenceTimeSelectRadioButton;
import net.fennora.sytaren.common.view.SilenceTimeSelectRadioGroup;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;

/**
 * 打开免打扰时，选择时长
 */
public class SilenceTimeSelectDialog extends VirtualBaseDialog {

    private SilenceTimeSelectRadioGroup radioGroup;
    private View rootView;
    private View line1, line2, line3;
    private SilenceTimeSelectRadioButton rb15Minute, rb1Hour, rb24Hour;
    /**
     * Optional; when it is null, a selection still closes the dialog but nothing is reported.
     */
    private OnSelectTimeListener selectTimeListener;

    public SilenceTimeSelectDialog(VirtualDialogLayer parentLayer) {
        super(parentLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Wrap-content size with centered gravity keeps the dialog at its content size, in the
        // middle of the parent frame.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        setContentView(R.layout.dialog_silence_time_select, layoutParams);
        // Views are bound only here, so onThemeChanged relies on onCreate having run first.
        initView();
    }

    public void initView() {
        radioGroup = (SilenceTimeSelectRadioGroup) findViewById(R.id.rg_time_select);
        radioGroup.setOnCheckedChangeListener(new SilenceTimeSelectRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SilenceTimeSelectRadioGroup radioGroup, int id) {
                // Ids not listed here are ignored and the dialog stays open. The 24-hour choice is
                // computed as 60 × 24 = 1440 minutes.
                if (id == R.id.rb_15_minute) {
                    notifyTimeSelected(SilenceTimeSelectDialog.this, 15f);
                } else if (id == R.id.rb_1_hour) {
                    notifyTimeSelected(SilenceTimeSelectDialog.this, 60f);
                } else if (id == R.id.rb_24_hour) {
                    notifyTimeSelected(SilenceTimeSelectDialog.this, 60f * 24f);
                }
            }
        });

        rootView = findViewById(R.id.v_root);
        line1 = findViewById(R.id.v_line1);
        line2 = findViewById(R.id.v_line2);
        line3 = findViewById(R.id.v_line3);
        rb15Minute = (SilenceTimeSelectRadioButton) findViewById(R.id.rb_15_minute);
        rb1Hour = (SilenceTimeSelectRadioButton) findViewById(R.id.rb_1_hour);
        rb24Hour = (SilenceTimeSelectRadioButton) findViewById(R.id.rb_24_hour);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        line1.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        line2.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        line3.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        rb15Minute.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        rb15Minute.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        rb1Hour.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        rb1Hour.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        rb24Hour.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        rb24Hour.setTextColor(theme.color(R.color.C_Pop_Text_Main));
    }

    /**
     * Dismisses before notifying, so the listener runs after the dialog has closed; the duration
     * is a float in minutes, for example 15f for the first choice.
     */
    static void notifyTimeSelected(SilenceTimeSelectDialog dialog, float select_minutes) {
        dialog.dismiss();
        if (dialog.selectTimeListener != null) dialog.selectTimeListener.onSelectTime(select_minutes);
    }

    public void setSelectTimeListener(OnSelectTimeListener listener) {
        this.selectTimeListener = listener;
    }

    public interface OnSelectTimeListener {
        void onSelectTime(float minutes);
    }
}
