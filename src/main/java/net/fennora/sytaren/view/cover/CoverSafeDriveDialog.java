package net.fennora.sytaren.view.cover;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;
import net.fennora.sytaren.common.view.MirrorSafeDriveDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.SafeDriverDialogInterface;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;

public class CoverSafeDriveDialog extends CoverStateView implements SafeDriverDialogInterface {

    /**
     * Set by onShow() and cleared by onHide(); isShowing() reports it.
     */
    private boolean showing; // View add and this View show

    private TextView tvKnown;
    CheckBox mirrorTypeCheckBox;
    private RelativeLayout mirrorTypeLayout;
    private RelativeLayout closeLayout;

    OnDialogActionListener actionListener;
    /**
     * Set only by the close button for the span of its own dismiss, so only that onDismiss
     * reports a user close.
     */
    boolean closedByUser = false;

    public CoverSafeDriveDialog(Context context) {
        super(context);
    }

    @Override
    public BaseCoverLayout.CoverPageType getPage() {
        return BaseCoverLayout.CoverPageType.PAGE_SAFE_DRIVER;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_safe_drive;
    }

    @Override
    protected void onCreate() {
        tvKnown = findViewById(R.id.tv_i_known);
        mirrorTypeCheckBox = findViewById(R.id.cb_mirror_type);
        closeLayout = findViewById(R.id.ll_close);
        mirrorTypeLayout = findViewById(R.id.rl_mirror_type);
        // The checkbox starts from the saved value, and the static flag is synced straight away so
        // it matches even if the user never toggles.
        mirrorTypeCheckBox.setChecked(OpenAndSafeDriveAppState.getInstance().isSafeDriveShowed());
        MirrorSafeDriveDialog.isChecked = mirrorTypeCheckBox.isChecked();
        OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int vid = v.getId();
                if (vid == R.id.tv_i_known) {
                    // Dismissing first means onDismiss(false, false) reaches the listener before
                    // onSure(), and only after both is the checkbox value saved.
                    dismiss();
                    if (actionListener != null) {
                        actionListener.onSure();
                    }
                    OpenAndSafeDriveAppState.getInstance().setSafeDriveShowed(mirrorTypeCheckBox.isChecked());
                } else if (vid == R.id.ll_close) {
                    // Set around dismiss, so only the onDismiss fired by this close reports a
                    // user close.
                    closedByUser = true;
                    dismiss();
                    closedByUser = false;
                    if (actionListener != null) {
                        actionListener.onCancel();
                    }
                } else if (vid == R.id.rl_mirror_type) {
                    // Tapping anywhere on the row toggles the checkbox through performClick(),
                    // which also fires checkedChangeListener.
                    mirrorTypeCheckBox.performClick();
                }
            }
        };

        tvKnown.setOnClickListener(onSingleClickListener);
        closeLayout.setOnClickListener(onSingleClickListener);
        mirrorTypeLayout.setOnClickListener(onSingleClickListener);
        // The listener is attached after the initial setChecked call, so loading the saved state
        // is neither logged nor reported.
        mirrorTypeCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * On each toggle it updates the shared static flag and logs an action named by the checkbox's
     * view path plus the new value, for example "<path>-true".
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
        MirrorSafeDriveDialog.isChecked = isChecked;
        MobclickAgent.onAction(NewMotion.GLOBAL_STATUS, OnSingleClickListener.getViewPath(buttonView) + "-"  + isChecked);
    };

    @Override
    public void show() {
        BaseCoverLayout coverLayout = mActivity.getCoverRoot();
        // With no cover root the view is not attached, but onShow() still runs and isShowing()
        // becomes true.
        if (coverLayout != null) {
            coverLayout.addCoverView(this);
        }

        invalidate();
        onShow();
    }

    @Override
    public void dismiss() {
        BaseCoverLayout coverLayout = mActivity.getCoverRoot();
        if (coverLayout != null) {
            coverLayout.removeView(this);
        }
        onHide();
    }

    @Override
    public void setActionListener(OnDialogActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void onShow() {
        showing = true;
        MirrorSafeDriveDialog.closeInstance();
    }

    @Override
    public void onHide() {
        showing = false;
        if (actionListener != null) {
            // The second argument is always false from this class; the first is true only during
            // the close button's dismiss.
            actionListener.onDismiss(closedByUser, false);
        }
    }

    @Override
    public String tag() {
        return "CoverSafeDriveDialog";
    }

    @Override
    public boolean onBackPressed() {
        // Every back press is reported as handled and nothing here dismisses the view, so the back
        // key leaves it open.
        return true;
    }
}
