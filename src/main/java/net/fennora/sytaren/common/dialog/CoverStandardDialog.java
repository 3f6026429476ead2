/*
 * A full-width, bottom-anchored confirmation view shown inside the activity's cover layer, with a
 * title, a content message and cancel, enter and center-enter buttons. Each button click dismisses
 * the dialog first and then calls the matching StandardOnActionListener callback, and remote-key
 * callbacks map onto those buttons or onto a plain dismiss. show adds the view to the cover root
 * and registers for theme changes, while dismiss unregisters and pops the cover root. The showing
 * flag is kept only by onShow and onHide. Setters and onThemeChanged touch the views found in
 * onCreate, so they need onCreate to have run.
 */
package net.fennora.sytaren.common.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 标准弹框
 */
public class CoverStandardDialog extends CoverStateView implements CoverStateView.Dialog, OnWrcKeyListener, OnThemeChangedListener {

    protected View vRoot;
    protected TextView vTitle;
    protected TextView vContent;
    protected LinearLayout vTwoButtonParent;
    protected TextView vCancel;
    protected TextView vEnter;
    protected TextView vCenterEnter;
    protected View vActionLine;
    private boolean showing;
    /**
     * One listener serves all three buttons; while it is null, clicks only dismiss. It is
     * package-private, so code in this package can also set it directly.
     */
    StandardOnActionListener actionListener;

    public CoverStandardDialog(Context context) {
        super(context);
        // A clickable view consumes touches on its own area, so taps on empty parts of the dialog
        // are not passed to views beneath it.
        setClickable(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_standard;
    }

    @Override
    protected void onCreate() {
        vRoot = findViewById(R.id.ll_root);
        vTitle = (TextView) findViewById(R.id.tv_title);
        vContent = (TextView) findViewById(R.id.tv_content);
        vTwoButtonParent = (LinearLayout) findViewById(R.id.ll_two_button_layout);
        vCancel = (TextView) findViewById(R.id.tv_cancel);
        vEnter = (TextView) findViewById(R.id.tv_enter);
        vCenterEnter = (TextView) findViewById(R.id.tv_center_enter);
        vActionLine = findViewById(R.id.line_action);
        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dismissing before the callback means the listener runs after dismiss has been
                // called, so it can open another cover view from its callback.
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
            }
        });
        vEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });
        vCenterEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCenterEnterClick();
                }
            }
        });
    }

    public void setTitle(String title) {
        // Setting any title, even an empty one, makes the title view visible; setContent changes
        // no visibility.
        vTitle.setVisibility(VISIBLE);
        vTitle.setText(title);
    }

    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    public void setContent(String content) {
        vContent.setText(content);
    }

    public void setContent(int resId) {
        setContent(getResources().getString(resId));
    }

    public void setCancelText(String text) {
        vCancel.setText(text);
    }

    public void setCancelText(int resId) {
        setCancelText(getResources().getString(resId));
    }

    public void setEnterText(String text) {
        vEnter.setText(text);
    }

    public void setEnterText(int resId) {
        setEnterText(getResources().getString(resId));
    }

    public void setCenterEnterText(String text) {
        vCenterEnter.setText(text);
    }

    public void setCenterEnterText(int resId) {
        setCenterEnterText(getResources().getString(resId));
    }

    public void setActionListener(StandardOnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Adapter with empty bodies for all three callbacks, so a caller overrides only the buttons it
     * cares about; it declares no abstract methods itself.
     */
    public abstract static class OnActionListener extends StandardOnActionListener {
        @Override
        public void onEnterClick() {
        }

        @Override
        public void onCenterEnterClick() {
        }

        @Override
        public void onCancelClick() {
        }
    }

    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_DIALOG;
    }

    @Override
    protected int getGravity() {
        // With full width and wrap-content height, this places the dialog as a sheet along the
        // bottom of the cover root.
        return Gravity.BOTTOM;
    }

    @Override
    public int getViewWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getViewHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press without dismissing the dialog.
        return true;
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void show() {
        ThemeManager.get().addPhoneThemeChangeListener(this);
        BaseCoverLayout layout = mActivity.getCoverRoot();
        if (layout != null) {
            layout.addCoverView(this);
            // onShow is called right after the view is added, which sets showing so a later
            // dismiss takes effect.
            onShow();
        }
    }

    @Override
    public void dismiss() {
        // Only a dialog marked showing is removed; popTop acts on the cover root's top entry
        // rather than on this view by reference, and showing itself is cleared only through
        // onHide.
        if (showing) {
            ThemeManager.get().removePhoneThemeChangeListener(this);
            BaseCoverLayout layout = mActivity.getCoverRoot();
            if (layout != null) {
                layout.popTop();
            }
        }
    }

    @Override
    public void onShow() {
        showing = true;
    }

    @Override
    public void onHide() {
        showing = false;
    }

    @Override
    public boolean onLeftDownKey(int keyCode) {
        // The left-down key acts as a cancel click, so it dismisses and then calls onCancelClick.
        vCancel.performClick();
        return false;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        return false;
    }

    @Override
    public int onCenterKey(int keyCode) {
        // Center and mini keys dismiss without calling any action callback.
        dismiss();
        return 0;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        // The right-down key acts as an enter click, dismissing and then calling onEnterClick.
        vEnter.performClick();
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onMiniLeftKey(int keyCode) {
        dismiss();
        return false;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        dismiss();
        return 0;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        dismiss();
        return false;
    }

    @Override
    public String tag() {
        return "CoverStandardDialog";
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Re-applies every themed background and text color; all these views come from onCreate,
        // so this must not run before it.
        vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        vCancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        vCancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        vCenterEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        vCenterEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        vEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        vContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        vActionLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
    }
}
