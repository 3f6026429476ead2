/*
 * Shows a focusable popup above a chat message's anchor view, offering copy and delete for that
 * message. Building the window measures its content, then places and shows it at once. Both
 * buttons share one click listener, which forwards the action to the registered
 * PopWindowActionListener and then dismisses the popup.
 */
package net.fennora.sytaren.navi.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.utils.L;

public class TextChatPopWindow extends PopupWindow {

    static String TAG = "TextChatPopWindow";
    View anchorView;
    View contentView;
    PopWindowActionListener listener;

    ITalkieMessage message;

    public TextChatPopWindow(View contentView, int width, int height, View anchor, ITalkieMessage message) {
        super(contentView, width, height, true);
        this.anchorView = anchor;
        this.message = message;
        this.contentView = contentView;
        setupView();
    }

    private void setupView() {
        try {
            // Measuring with unspecified specs fills in the measured width and height that
            // initRelativePosition uses; a failure is only logged.
            contentView.measure(0, 0);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
        // A background drawable is set so that outside-touch dismissal takes effect.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        initRelativePosition();
        setFocusable(true);
        RelativeLayout copy = (RelativeLayout) contentView.findViewById(R.id.rl_textchat_copy);
        RelativeLayout delete = (RelativeLayout) contentView.findViewById(R.id.rl_textchat_del);
        PopupWindowClickListener listener = new PopupWindowClickListener(message);
        copy.setOnClickListener(listener);
        delete.setOnClickListener(listener);
    }

    public void initRelativePosition() {
        int popWidth = contentView.getMeasuredWidth();
        int popHeight = contentView.getMeasuredHeight();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Centres the popup horizontally over the anchor and puts its bottom at the anchor's top.
        // An anchor at (100, 500) that is 200 px wide, with a 120 × 60 popup, gives x 140 and y
        // 440.
        showAtLocation(anchorView, Gravity.NO_GRAVITY,
                location[0] + anchorView.getWidth() / 2 - (popWidth / 2),
                location[1] - popHeight);
    }

    /**
     * Must be set before either button is tapped, since clicks call it directly.
     */
    public void setPopWindowActionListener(PopWindowActionListener listener) {
        this.listener = listener;
    }

    public interface PopWindowActionListener {
        void copy(ITalkieMessage message);

        void delete(ITalkieMessage message);
    }

    class PopupWindowClickListener extends OnSingleClickListener {

        private ITalkieMessage message;

        public PopupWindowClickListener(ITalkieMessage message) {
            this.message = message;
        }

        @Override
        public void onSingleClick(View v) {
            // The view id picks the action. The popup is dismissed after either action, and also
            // after a click on any other view.
            if (v.getId() == R.id.rl_textchat_del) {
                listener.delete(message);
            } else if (v.getId() == R.id.rl_textchat_copy) {
                listener.copy(message);
            }
            dismiss();
        }
    }

}
