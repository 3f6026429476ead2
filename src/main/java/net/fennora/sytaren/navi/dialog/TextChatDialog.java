/*
 * Shows a two-row popup offering copy and delete for one chat message, hands the chosen action and
 * the message to a PopWindowActionListener, and then dismisses. A single PopupWindowClickListener
 * serves both rows and tells them apart by the clicked view's id. The message is held in both the
 * dialog and that listener: setTextChatData updates both, and initView seeds the listener from the
 * dialog's field. Because of this, a message set either before or after onCreate reaches the click
 * handler.
 */
package net.fennora.sytaren.navi.dialog;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;

public class TextChatDialog extends VirtualBaseDialog {

    private View blankView;
    private View rootView;

    private RelativeLayout copyLayout;

    private RelativeLayout deleteLayout;

    private TextView copyText;

    private TextView deleteText;

    private PopupWindowClickListener clickListener;

    /**
     * Each copy or delete click calls this without a null check, so it must be set before the user
     * taps a row.
     */
    PopWindowActionListener actionListener;

    ITalkieMessage message;

    public TextChatDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    public void initView() {
        copyLayout = (RelativeLayout) findViewById(R.id.rl_textchat_copy);
        deleteLayout = (RelativeLayout) findViewById(R.id.rl_textchat_del);
        rootView = findViewById(R.id.v_root);
        blankView = findViewById(R.id.v_blank);
        copyText = (TextView) findViewById(R.id.tv_textchat_copy);
        deleteText = (TextView) findViewById(R.id.tv_textchat_del);

        // Built from whatever message is stored at this point, which is null unless
        // setTextChatData ran before onCreate.
        clickListener = new PopupWindowClickListener(message);
        copyLayout.setOnClickListener(clickListener);
        deleteLayout.setOnClickListener(clickListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.pop_window_text_chat);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        copyLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        deleteLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        blankView.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        copyText.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        deleteText.setTextColor(theme.color(R.color.C_Pop_Text_Main));
    }

    public void setPopWindowActionListener(PopWindowActionListener listener) {
        this.actionListener = listener;
    }

    public void setTextChatData(ITalkieMessage message) {
        this.message = message;
        // Before onCreate clickListener is still null, so only the field is set, and initView
        // passes it on later.
        if (clickListener != null) {
            clickListener.setTextChatData(message);
        }
    }

    class PopupWindowClickListener extends OnSingleClickListener {
        private ITalkieMessage message;

        public PopupWindowClickListener(ITalkieMessage message) {
            this.message = message;
        }

        @Override
        public void onSingleClick(View v) {
            // dismiss runs after either branch, and also for any other view this listener is
            // attached to.
            if (v.getId() == R.id.rl_textchat_del) {
                actionListener.delete(message);
            } else if (v.getId() == R.id.rl_textchat_copy) {
                actionListener.copy(message);
            }
            dismiss();
        }

        public void setTextChatData(ITalkieMessage message) {
            this.message = message;
        }
    }

    public interface PopWindowActionListener {

        void copy(ITalkieMessage message);

        void delete(ITalkieMessage message);
    }
}
