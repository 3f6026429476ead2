/*
 * A date-of-birth picker shown as a bottom sheet inside a VirtualDialogLayer. onCreate inflates
 * the layout and calls initView, which looks up the views and wires the cancel and enter buttons.
 * Each button dismisses the dialog and then notifies the OnActionListener; enter passes the
 * picker's date as a yyyy-MM-dd string. The BLE left and right down keys press those same buttons.
 * setBirthdayStr, the key handlers and onThemeChanged read fields that initView assigns, so they
 * need onCreate to have run first.
 */
package net.fennora.sytaren.system.dialogs;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.ble.listener.OnBleLeftDownKeyListener;
import net.fennora.sytaren.ble.listener.OnBleRightDownKeyListener;
import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.wheel_picker.WheelDatePicker;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class AgeDialog extends VirtualBaseDialog implements OnBleLeftDownKeyListener, OnBleRightDownKeyListener {
    private static final String TAG = "AgeDialog";
    /**
     * Abstract class with empty default methods, so a caller overrides only the callbacks it
     * needs.
     */
    public abstract static class OnActionListener {
        public void onCancelClick() {}
        public void onEnterClick(String date) {}
    }

    private OnActionListener mActionListener;
    protected WheelDatePicker vDatePicker;
    protected TextView vCancel, vEnter;
    protected TextView vTitle;
    protected View vRoot;
    protected View vActionLine;
    public AgeDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Full width, height sized to the content, and Gravity.BOTTOM pin the content to the
        // bottom edge of the layer.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        setContentView(R.layout.dialog_user_age,params);
        initView();
    }

    public void initView() {
        vDatePicker = findViewById(R.id.wheel_date_picker);
        vCancel = findViewById(net.fennora.sytaren.common.R.id.tv_cancel);
        vEnter = findViewById(net.fennora.sytaren.common.R.id.tv_enter);
        vTitle = findViewById(R.id.tv_title);
        vRoot = findViewById(R.id.v_root);
        vActionLine = findViewById(R.id.line_action);
        // This pattern fixes the string that onEnterClick receives. It matches the dash-separated,
        // three-part form that setBirthdayStr parses.
        vDatePicker.setFormatPattern("yyyy-MM-dd");
        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dismiss call comes before the callback, so the listener runs after the
                // dialog has begun dismissing.
                dismiss();
                if (mActionListener != null) {
                    mActionListener.onCancelClick();
                }
            }
        });

        vEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (mActionListener != null) {
                    // The date is read from the wheel when the button is clicked, not cached from
                    // earlier scrolling.
                    mActionListener.onEnterClick(vDatePicker.getFormatTime());
                }
            }
        });
    }

    /**
     * Parses "year-month-day" into ints, for example "1990-05-12" becomes 1990, 5 and 12. Null or
     * empty input, or a string that does not split into exactly three parts, is ignored. A
     * non-numeric part is logged and leaves the picker unchanged.
     */
    public void setBirthdayStr(String birth) {
        try {
            if (!TextUtils.isEmpty(birth)) {
                String[] strs = birth.split("-");
                if (strs.length == 3) {
                    int year = Integer.parseInt(strs[0]);
                    int month = Integer.parseInt(strs[1]);
                    int day = Integer.parseInt(strs[2]);
                    vDatePicker.setDefaultDate(year, month, day);
                }
            }
        } catch (NumberFormatException e) {
            L.e(TAG, e);
        }
    }

    public void setActionListener(OnActionListener l) {
        mActionListener = l;
    }

    /**
     * performClick sends the key press through the same OnSingleClickListener as a tap, so
     * dismissal and the callback behave the same. The method returns false in every case.
     */
    @Override
    public boolean onLeftDownKey(int keyCode) {
        vCancel.performClick();
        return false;
    }

    /**
     * Same as the left key, but it confirms through the enter button.
     */
    @Override
    public boolean onRightDownKey(int keyCode) {
        vEnter.performClick();
        return false;
    }

    @Override
    public void runShowAnimator() {
        // Applies the shade color when showing; runDismissAnimator resets it to transparent.
        vShade.setBackgroundColor(getBackgroundShaderColor());
        Rect contentSize = getContainerSize();
        // If the container size is still empty, no animation runs and the content keeps its
        // current translation.
        if (!contentSize.isEmpty()) {
            // Animates translationY from the container height down to 0 over 200 ms. For example,
            // with a height of 600 px the content starts 600 px lower and slides up into place.
            ValueAnimator anim = ValueAnimator.ofObject(new FloatEvaluator(), contentSize.height(), 0);
            anim.setDuration(200L);
            anim.addUpdateListener(animation -> contentView().setTranslationY((float) animation.getAnimatedValue()));
            anim.start();
        }
    }

    @Override
    public void runDismissAnimator(Runnable r) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        r.run();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The base class handles its part first, then this dialog's own views are recolored,
        // including the wheel picker.
        super.onThemeChanged(theme);
        vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        vActionLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        vCancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        vEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        vDatePicker.onThemeChanged(theme);
    }
}
