/*
 * Shows a small notification card for a room member, with name, owner badge, avatar and a state
 * icon, driven by ImMessage updates and hidden on a timer, on touch or on tap. The
 * notification_type XML attribute, read once in the constructor, picks both the state icon and the
 * input handling: type 0 gets separate avatar and info tap targets, any other type dismisses on
 * touch. onUpdateRoomMessage shows the card and posts or schedules hideRunnable, and every hide
 * path goes through hide(), which also cancels any avatar load into avatarTarget. onRemove cancels
 * the pending hide and avatar load.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.glide.ImCircleImageViewTarget;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class NaviTalkieNotificationView extends FrameLayout implements OnThemeChangedListener {
    private LinearLayout rootLayout;
    private FrameLayout iconContainer;
    private ImageView iconView;
    private ImageView ownerView;
    private LinearLayout infoContainer;
    private TextView nameView;
    private ImageView hintStateView;

    private ImCircleImageViewTarget avatarTarget;
    private OnActionListener actionListener;
    /**
     * Stays -1 when the attribute is absent, which falls to the default branches: touch-to-dismiss
     * and no state icon set.
     */
    private int notificationType = -1;
    /**
     * The user last shown by the ordinal-0 branch; an avatar tap hands it to the listener, and the
     * ordinal-1 branch sets it to null, so the listener can receive null.
     */
    private IUser currentUser;

    private OnSingleClickListener cardClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) {
                actionListener.onDisplayUserCard(currentUser);
            }
        }
    };

    private OnSingleClickListener infoClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            dismissNow();
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // down/move时关闭提示
                dismissNow();
            }
            // Returning true consumes the touch, so nothing beneath the card receives it; the card
            // closes on the first down or move event.
            return true;
        }
    };

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public NaviTalkieNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviTalkieNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attribute is read and the array recycled before inflation; notificationType must be
        // set before bindClickListeners and initView, which both branch on it.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImNotificationView, defStyleAttr, 0);
        notificationType = a.getInt(R.styleable.ImNotificationView_notification_type, -1);
        a.recycle();
        inflate(context, R.layout.view_navi_talkie_notification_port, this);
        bindViews();
        bindClickListeners();
        initView();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void onOrientationChanged(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            default:
                break;
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackground(theme.drawable(getContext(), R.drawable.theme_bg_click_select_map_address));
        nameView.setTextColor(theme.color(R.color.C_SysmodeText_Main2));
    }

    public synchronized void onUpdateRoomMessage(ImMessage message) {
        // Any pending hide is cancelled first, so each new message overrides an earlier timed
        // hide. Branches go by the enum ordinal of the message type: 0 shows the sender and stays
        // up, 1 clears the user and hides on the next pass of the queue, 4 shows the sender only
        // in a private room and hides after 2000 ms, and any other ordinal only cancels the
        // pending hide. Reordering that enum changes which branch runs.
        removeCallbacks(hideRunnable);
        switch (message.getType().ordinal()) {
            case 0:
                currentUser = message.getUser();
                // A null user leaves the card as it was, with the earlier pending hide already
                // cancelled above.
                if (currentUser != null) {
                    String displayName = currentUser.getDisplayName();
                    // Falls back to the user id when the display name is null or empty.
                    nameView.setText(TextUtils.isEmpty(displayName) ? currentUser.getId() : displayName);
                    ownerView.setVisibility(currentUser.isOwner() ? VISIBLE : GONE);
                    loadAvatar(currentUser.getAvatar());
                    setVisibility(VISIBLE);
                }
                break;
            case 1:
                currentUser = null;
                // Posted rather than called directly, so the hide runs after the current message
                // is handled.
                post(hideRunnable);
                break;
            case 4:
                // Whether the room is private comes from ImDispatcher's current room at message
                // time, not from the message.
                IRoom room = ImDispatcher.get().getCurrentRoom();
                if (room != null && room.isPrivateType()) {
                    IUser user = message.getUser();
                    if (user != null) {
                        String displayName = user.getDisplayName();
                        nameView.setText(TextUtils.isEmpty(displayName) ? user.getId() : displayName);
                        ownerView.setVisibility(user.isOwner() ? VISIBLE : GONE);
                        loadAvatar(user.getAvatar());
                        setVisibility(VISIBLE);
                        // 小窗口自动关闭
                        removeCallbacks(hideRunnable);
                        postDelayed(hideRunnable, 2000);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels a pending hide and any avatar load without changing the card's visibility.
     */
    public void onRemove() {
        removeCallbacks(hideRunnable);
        Glide.with(getContext()).clear(avatarTarget);
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.ll_root);
        iconContainer = findViewById(R.id.fl_icon_container);
        iconView = findViewById(R.id.iv_icon);
        ownerView = findViewById(R.id.iv_owner);
        infoContainer = findViewById(R.id.ll_info_container);
        nameView = findViewById(R.id.tv_name);
        hintStateView = findViewById(R.id.iv_hint_state);
    }

    private void bindClickListeners() {
        // Type 0 splits taps: the avatar area opens the user card and the info area dismisses;
        // every other type, including the default -1, dismisses on touch instead.
        switch (notificationType) {
            case 0:
                iconContainer.setOnClickListener(cardClickListener);
                infoContainer.setOnClickListener(infoClickListener);
                break;
            default:
                setOnTouchListener(touchListener);
                break;
        }
    }

    private void initView() {
        // One target is kept for the view's life so a later load into it replaces an earlier one
        // and clear can cancel it.
        avatarTarget = new ImCircleImageViewTarget(iconView, 1);
        switch (notificationType){
            case 0:
                hintStateView.setImageResource(R.drawable.general_icon_im_notification_state_speaking_small);
                break;
            case 1:
                hintStateView.setImageResource(R.drawable.general_icon_im_notification_state_online_small);
                break;
            default:
                break;
        }
        // The card starts GONE until a message shows it.
        hide();
    }

    private void loadAvatar(String avatarUrl) {
        // A URL that isUrlLegal rejects skips loading and leaves the avatar view untouched.
        if (avatarTarget != null && avatarTarget.isUrlLegal(avatarUrl)) {
            RequestOptions options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL);
            // The request uses the application context so it is not tied to an activity's
            // lifecycle; images are fit-centered and cached on disk in every form.
            Glide.with(getContext().getApplicationContext()).asBitmap().load(avatarUrl).apply(options).into(avatarTarget);
        }
    }

    private void hide() {
        setVisibility(GONE);
        // Clearing the target cancels an in-flight avatar load so a late result cannot land on the
        // hidden card.
        Glide.with(getContext()).clear(avatarTarget);
    }

    private void dismissNow() {
        removeCallbacks(hideRunnable);
        hide();
    }

    public interface OnActionListener {
        void onDisplayUserCard(IUser user);
    }
}
