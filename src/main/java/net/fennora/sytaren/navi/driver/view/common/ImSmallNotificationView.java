/*
 * Shows a talkie banner from room messages. A speaking message keeps the banner up; online, join
 * and leave notes hide it after NOTE_SHOW_TIME; any other type hides it at once. Each update first
 * cancels the pending hide, so an older timer cannot hide a newer note. The last member shown is
 * kept, and a tap hands that member to the listener for the user card.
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
import net.fennora.sytaren.theme.Theme;

/**
 * Small talkie banner on the map: who is speaking right now, and short notes when a member joins,
 * leaves or comes online. A tap asks for that member's card.
 */
public class ImSmallNotificationView extends LinearLayout {
    /**
     * Milliseconds for postDelayed, so three seconds.
     */
    private static final long NOTE_SHOW_TIME = 3000;
    private final ImageView avatarImage;
    private final TextView contentText;
    private IUser user;
    private OnActionListener actionListener;
    /**
     * A single instance, so removeCallbacks can cancel the exact Runnable that was posted.
     */
    private final Runnable hideRunnable = () -> setVisibility(GONE);

    public ImSmallNotificationView(Context context) {
        this(context, null);
    }

    public ImSmallNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImSmallNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_im_small_notification, this, true);
        avatarImage = findViewById(R.id.iv_notification_avatar);
        contentText = findViewById(R.id.tv_notification_content);
        // Hidden until the first message arrives.
        setVisibility(GONE);
        setOnClickListener(v -> {
            if (user != null && actionListener != null) {
                actionListener.onDisplayUserCard(user);
            }
        });
    }

    public void onUpdateRoomMessage(ImMessage message) {
        if (message == null || message.getType() == null) return;
        // Without this, a join note at 0 s followed by a speaking message at 1 s would be hidden
        // at 3 s while the member is still speaking.
        removeCallbacks(hideRunnable);
        IUser who = message.getUser();
        switch (message.getType()) {
            // No hide timer here; the banner stays until another message or onRemove.
            case MEMBER_SPEAKING:
                show(who, R.string.text_chat_member_speaking);
                break;
            case MEMBER_ONLINE:
                show(who, R.string.text_chat_member_online);
                postDelayed(hideRunnable, NOTE_SHOW_TIME);
                break;
            case MEMBER_JOIN:
                show(who, R.string.im_member_join);
                postDelayed(hideRunnable, NOTE_SHOW_TIME);
                break;
            case MEMBER_LEAVE:
                show(who, R.string.im_member_leave);
                postDelayed(hideRunnable, NOTE_SHOW_TIME);
                break;
            default:
                // The stored member is cleared so no stale card can be requested.
                user = null;
                setVisibility(GONE);
                break;
        }
    }

    private void show(IUser who, int format) {
        // A message without a member hides the banner instead of showing an empty note.
        if (who == null) {
            setVisibility(GONE);
            return;
        }
        user = who;
        contentText.setText(getContext().getString(format, who.getDisplayName()));
        // The default avatar shows while the image loads and if it fails.
        Glide.with(getContext()).load(who.getAvatar()).placeholder(R.drawable.im_default_avatar)
                .error(R.drawable.im_default_avatar).into(avatarImage);
        setVisibility(VISIBLE);
    }

    public void onThemeChanged(Theme theme) {
        contentText.setTextColor(theme.color(R.color.C_SysmodeText_Main));
    }

    public void onRemove() {
        // Cancels the pending hide before resetting, so it cannot fire on a removed banner.
        removeCallbacks(hideRunnable);
        user = null;
        setVisibility(GONE);
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public interface OnActionListener {
        void onDisplayUserCard(IUser user);
    }
}
