/*
 * Shows a centred three-option dialog and reports the choice through two listeners. Take-photo
 * calls onUpClick, pick-from-album calls onDownClick, and both set chosen before dismissing.
 * show() clears chosen, and onDismiss then tells the cancel listener only when no option set it.
 * Both listeners are optional.
 */
package net.fennora.sytaren.navi.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;

/**
 * 文字聊天发图片：拍照 / 从相册选择 / 取消。
 * Closing it without a choice (cancel button or a tap outside) tells the cancel listener.
 */
public class AddPictureDialog extends VirtualBaseDialog {

    private View rootView;
    private TextView takePhotoText;
    private TextView pickPhotoText;
    private TextView cancelText;
    private OnActionListener actionListener;
    private OnCancelListener cancelListener;
    /**
     * True from an option click until the next show(). onDismiss reads it to tell a choice from a
     * cancel.
     */
    private boolean chosen;

    public AddPictureDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        setContentView(R.layout.dialog_add_picture, lp);
        rootView = findViewById(R.id.ll_add_picture_root);
        takePhotoText = findViewById(R.id.tv_take_photo);
        pickPhotoText = findViewById(R.id.tv_pick_photo);
        cancelText = findViewById(R.id.tv_add_picture_cancel);
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_take_photo) {
                    // Set before dismiss(), so that onDismiss sees this close as a choice and
                    // skips the cancel listener. The action listener runs after the dialog has
                    // closed.
                    chosen = true;
                    dismiss();
                    if (actionListener != null) actionListener.onUpClick();
                } else if (id == R.id.tv_pick_photo) {
                    chosen = true;
                    dismiss();
                    if (actionListener != null) actionListener.onDownClick();
                } else {
                    // Only the cancel text reaches this branch among the wired views. It closes
                    // the dialog without setting chosen, so the cancel listener is told.
                    dismiss();
                }
            }
        };
        takePhotoText.setOnClickListener(clickListener);
        pickPhotoText.setOnClickListener(clickListener);
        cancelText.setOnClickListener(clickListener);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // A theme can arrive before onCreate has built the views. In that case nothing is styled.
        if (rootView == null) return;
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        int textColor = theme.color(R.color.C_Pop_Text_Main);
        takePhotoText.setTextColor(textColor);
        pickPhotoText.setTextColor(textColor);
        cancelText.setTextColor(textColor);
    }

    @Override
    public void show() {
        // Cleared on each showing, so a choice from an earlier showing cannot hide a later cancel.
        chosen = false;
        super.show();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        // With no cancel listener set, closing without a choice has no further effect.
        if (!chosen && cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public interface OnActionListener {
        /** 拍照 */
        void onUpClick();

        /** 从相册选择 */
        void onDownClick();
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
