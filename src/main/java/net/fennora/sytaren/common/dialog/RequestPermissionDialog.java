/*
 * Shows a permission prompt with a message and cancel and confirm buttons; it cannot be cancelled
 * or closed by touching outside. onCreate inflates the layout with default parameters and binds
 * the views. Cancel dismisses and then notifies the OnActionListener. Confirm is detected through
 * a raw touch listener that reports each ACTION_UP with a flag taken from the event's device id.
 * The confirm path does not dismiss, so closing the dialog after confirmation is left to the
 * listener or other code.
 */
package net.fennora.sytaren.common.dialog;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class RequestPermissionDialog extends VirtualBaseDialog {

    protected TextView vContent;
    protected TextView vCancel;
    protected TextView vEnter;
    protected TextView vCenterEnter;

    private View rootView;
    private View contentLine;
    private View buttonLine;

    private OnActionListener actionListener;

    public RequestPermissionDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    @Override
    public boolean cancelable() {
        return false;
    }

    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    /**
     * This must run after setContentView in onCreate because every lookup targets the inflated
     * layout.
     */
    public void initView() {
        vContent = findViewById(R.id.tv_content);
        vCancel = findViewById(R.id.tv_cancel);
        vEnter = findViewById(R.id.tv_enter);
        vCenterEnter = findViewById(R.id.tv_center_enter);

        rootView = findViewById(R.id.v_root);
        contentLine = findViewById(R.id.v_line_content);
        buttonLine = findViewById(R.id.v_line_button);

        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
            }
        });

        // Being clickable lets the view track its pressed state from touches even though no click
        // listener is attached.
        vEnter.setClickable(true);
        vEnter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // This fires for every ACTION_UP the view receives; other actions pass through
                // untouched.
                if (action == MotionEvent.ACTION_UP) {
                    vEnter.setPressed(false);
                    // The flag is true only when the event's device id equals 34; any other id
                    // reports false.
                    boolean isFromKeyDevice = motionEvent.getDeviceId() == 34;
                    if (actionListener != null) {
                        actionListener.onEnterClick(isFromKeyDevice);
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // including pressed-state drawing, still runs.
                return false;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.dialog_request_permission);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // All views are used without null checks, so this relies on onCreate having bound them.
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        vCancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
        vCancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend));
        vCenterEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        vCenterEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
        vEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        vContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));

        contentLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        buttonLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * 设置提示内容的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setContent(int rid) {
        setContent(getResources().getString(rid));
    }

    /**
     * 设置提示内容的文字内容
     *
     * @param text 文字内容
     */
    public void setContent(String text) {
        vContent.setText(text);
    }

    /**
     * 设置确认事件的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setEnterText(int rid) {
        setEnterText(getResources().getString(rid));
    }

    /**
     * 设置确认事件的文字内容
     *
     * @param text 文字内容
     */
    public void setEnterText(String text) {
        vEnter.setText(text);
    }

    public static abstract class OnActionListener {
        public void onDismiss() {
        }

        public void onCancelClick() {
        }

        /**
         * This is the only callback a listener must implement; the others default to doing
         * nothing.
         */
        public abstract void onEnterClick(boolean isFromKeyDevice);
    }
}
