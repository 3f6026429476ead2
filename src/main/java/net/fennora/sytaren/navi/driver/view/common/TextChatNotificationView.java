/*
 * A banner driven by room messages. A speaking message shows the member until another message
 * arrives, an online message shows the member and hides after ONLINE_SHOW_TIME, and any other type
 * hides it. The member shown is kept so a tap can hand it to the listener. A single hideRunnable
 * carries the timed hide, and it is cancelled on each handled message and on onRemove.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

/**
 * Banner on top of the text chat: "xx 正在讲话" while a member speaks, "xx 上线了" for a few
 * seconds when a member comes online. A tap on it opens that member's card.
 */
public class TextChatNotificationView extends LinearLayout {
    /**
     * Milliseconds an online notice stays up.
     */
    private static final long ONLINE_SHOW_TIME = 3000;

    private ImageView avatarImage;
    private TextView contentText;
    private IUser user;
    private OnActionListener actionListener;
    private final Runnable hideRunnable = () -> setVisibility(View.GONE);

    public TextChatNotificationView(Context context) {
        this(context, null);
    }

    public TextChatNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextChatNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_text_chat_notification, this, true);
        avatarImage = findViewById(R.id.iv_notification_avatar);
        contentText = findViewById(R.id.tv_notification_content);
        setVisibility(View.GONE);
        setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onClick(user);
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void onUpdateRoomMessage(ImMessage message) {
        // Null messages or types return before the pending hide is cancelled, so a running timer
        // still fires.
        if (message == null || message.getType() == null) return;
        // Cancels an earlier online timer, so it cannot hide a speaking banner that replaced it
        // within the three seconds.
        removeCallbacks(hideRunnable);
        switch (message.getType()) {
            case MEMBER_SPEAKING:
                show(message.getUser(), R.string.text_chat_member_speaking);
                break;
            case MEMBER_ONLINE:
                show(message.getUser(), R.string.text_chat_member_online);
                postDelayed(hideRunnable, ONLINE_SHOW_TIME);
                break;
            default:
                user = null;
                setVisibility(View.GONE);
                break;
        }
    }

    private void show(IUser who, int format) {
        // Without a member the banner is hidden, and the stored member is left unchanged.
        if (who == null) {
            setVisibility(View.GONE);
            return;
        }
        user = who;
        contentText.setText(getContext().getString(format, who.getDisplayName()));
        // Glide shows the default avatar while loading and if the load fails.
        Glide.with(getContext()).load(who.getAvatar()).placeholder(R.drawable.im_default_avatar)
                .error(R.drawable.im_default_avatar).into(avatarImage);
        setVisibility(View.VISIBLE);
    }

    public void onRemove() {
        // Drops the timer, the member and the listener, so nothing fires or reports after removal.
        removeCallbacks(hideRunnable);
        user = null;
        actionListener = null;
        setVisibility(View.GONE);
    }

    public interface OnActionListener {
        void onClick(IUser user);
    }
}
