/*
 * Shows the safe-driving notice as a non-cancellable dialog with a don't-show-again check box, a
 * confirm button and a close button. The static showing field points at the last shown instance
 * until that instance's own dismissal clears it, so closeInstance and getShowing can reach it from
 * anywhere. The confirm and close paths set closedByUser, and confirm also sets sure, before
 * dismissing. onDismiss then passes both flags to the listener.
 */
package net.fennora.sytaren.common.view;

import android.view.View;
import android.widget.CheckBox;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;

/**
 * The safe-driving notice on the car screen. Only one is up at a time (getShowing); isChecked,
 * the "don't show again" box, is shared with the phone cover version.
 */
public class MirrorSafeDriveDialog extends EcMirrorDialog implements SafeDriverDialogInterface {
    public static boolean isChecked;
    /**
     * Set by show and cleared in onDismiss only if it still points at that dialog, so a newer
     * dialog's reference survives an older one closing.
     */
    private static MirrorSafeDriveDialog showing;

    private CheckBox checkBox;
    private OnDialogActionListener actionListener;
    private boolean closedByUser;
    private boolean sure;

    public MirrorSafeDriveDialog(DialogContainer container) {
        super(container);
    }

    public static SafeDriverDialogInterface getShowing() {
        return showing;
    }

    /**
     * Dismisses the one shown, if any.
     */
    public static void closeInstance() {
        MirrorSafeDriveDialog dialog = showing;
        if (dialog != null && dialog.isShowing()) {
            // Passes false, so the listener sees this as a close by the app rather than by the
            // user.
            dialog.dismiss(false);
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_safe_drive);
        checkBox = findViewById(R.id.cb_mirror_type);
        // The box starts from the stored preference, and isChecked follows every change, so other
        // code can read the current choice without holding this dialog.
        checkBox.setChecked(OpenAndSafeDriveAppState.getInstance().isSafeDriveShowed());
        isChecked = checkBox.isChecked();
        checkBox.setOnCheckedChangeListener((buttonView, checked) -> isChecked = checked);
        findViewById(R.id.rl_mirror_type).setOnClickListener(v -> checkBox.performClick());
        findViewById(R.id.tv_i_known).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // sure is set before dismissing, so onDismiss reports a confirm. The check box
                // choice is saved only on this path.
                sure = true;
                dismiss(false);
                if (actionListener != null) {
                    actionListener.onSure();
                }
                OpenAndSafeDriveAppState.getInstance().setSafeDriveShowed(checkBox.isChecked());
            }
        });
        findViewById(R.id.ll_close).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Closing does not save the check box state; only the confirm button does.
                dismiss(true);
                if (actionListener != null) {
                    actionListener.onCancel();
                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        View root = contentView();
        if (root != null) {
            root.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        }
    }

    @Override
    public void setActionListener(OnDialogActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void show() {
        showing = this;
        super.show();
    }

    /**
     * @param byUser closed by the user (close button) rather than by the app
     */
    public void dismiss(boolean byUser) {
        closedByUser = byUser;
        super.dismiss();
    }

    @Override
    public void onDismiss(int type) {
        super.onDismiss(type);
        if (showing == this) {
            showing = null;
        }
        if (actionListener != null) {
            actionListener.onDismiss(closedByUser, sure);
        }
    }
}
