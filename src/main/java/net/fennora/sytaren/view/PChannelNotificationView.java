/*
 * Shows a small banner for a room member who is speaking, with an avatar, a name, an owner badge
 * and a state icon chosen by the channel message type style attribute. onUpdateRoomMessage drives
 * it: a speaking message fills in and shows the banner, and a speak-finish message queues
 * hideRunnable, which hides the banner and clears the avatar. With message type 0, a tap asks the
 * action listener to show the current user's card. With any other type, every touch is consumed,
 * and a press or move hides the banner at once. While attached, the banner is registered with
 * PChildViewManager, so configuration changes reset the name's maximum width.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.presenter.PChildViewManager;
import net.fennora.sytaren.im.view.i.ConfigChangeListener;
import net.fennora.sytaren.navi.driver.view.common.ImSmallNotificationView;
import net.fennora.sytaren.navi.glide.ImCircleImageViewTarget;
import net.fennora.sytaren.navi.helper.bean.ImMessage;

public class PChannelNotificationView extends FrameLayout implements ConfigChangeListener {

    private Context context;

    // === widget
    private FrameLayout flIconContainer;
    private ImageView ivIcon;
    private ImageView ivOwner;
    private TextView tvName;
    private ImageView ivHintState;

    /**
     * Avatar target, created during construction in updateStateIcon, so it exists before any
     * message arrives and is reused for every load and clear.
     */
    private ImCircleImageViewTarget imageTarget;

    // === listener

    private ImSmallNotificationView.OnActionListener actionListener;

    // === data

    private IUser currentUser;

    // === mode

    private int channelMessageType = -1;

    public PChannelNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PChannelNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, net.fennora.sytaren.navi.R.styleable.PChannelNotificationView, defStyleAttr, 0);
        // Defaults to -1 when the attribute is absent, which selects the touch mode and sets no
        // state icon.
        this.channelMessageType = ta.getInt(net.fennora.sytaren.navi.R.styleable.PChannelNotificationView_notification_channel_message_type, -1);
        ta.recycle();

        init(context);
    }

    private void init(Context context) {
        this.context = context;
        FrameLayout.inflate(context, R.layout.view_pchannel_notification, this);
        findViews();

        // Type 0 makes the banner and its icon container clickable; other types get the touch
        // listener instead, which consumes touches so no click is delivered.
        if (channelMessageType == 0) {
            setOnClickListener(clickListener);
            flIconContainer.setOnClickListener(clickListener);
        } else {
            setOnTouchListener(touchListener);
        }

        updateStateIcon();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PChildViewManager.getInstance().addConfigListener(this);
        onConfigChange();
    }

    @Override
    public void onConfigChange() {
        int width = (int)context.getResources().getDimension(R.dimen.x460);
        tvName.setMaxWidth(width);
    }

    @Override
    protected void onDetachedFromWindow() {
        // While BaseProjectableActivity reports a view switch in progress, this returns early:
        // super is not called and the config listener stays registered.
        if (BaseProjectableActivity.sSwitchingView.get()) return;
        super.onDetachedFromWindow();
        PChildViewManager.getInstance().removeConfigListener(this);
    }

    /**
     * Cancels any queued hide and clears the avatar target.
     */
    public void onRemove() {
        removeCallbacks(hideRunnable);
        Glide.with(context).clear(imageTarget);
    }

    public synchronized void onUpdateRoomMessage(ImMessage message) {
        // Cancelling a queued hide first stops a finish message followed quickly by a new speaker
        // from hiding the new speaker's banner.
        removeCallbacks(hideRunnable);
        switch (message.getType()) {
            case MEMBER_SPEAKING:
                currentUser = message.getUser();
                if (currentUser != null) {
                    String estimatedName = currentUser.getDisplayName();
                    // Falls back to the user id when the display name is null or empty.
                    tvName.setText(TextUtils.isEmpty(estimatedName) ? currentUser.getId() : estimatedName);
                    ivOwner.setVisibility(currentUser.isOwner() ? VISIBLE : GONE);

                    RequestOptions options;
                    String iconUrl = currentUser.getAvatar();
                    // A load starts only when the target accepts the URL; otherwise the name and
                    // badge still update but no avatar load is started.
                    if (imageTarget != null && imageTarget.isUrlLegal(iconUrl)) {
                        options = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context.getApplicationContext())
                            .asBitmap().load(iconUrl).apply(options).into(imageTarget);
                    }
                    setVisibility(View.VISIBLE);
                }
                break;
            case MEMBER_SPEAK_FINISH:
                currentUser = null;
                // Posting runs the hide on a later pass of the UI thread's queue rather than
                // inside this call.
                post(hideRunnable);
                break;
            default:
                break;
        }
    }

    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (actionListener != null) actionListener.onDisplayUserCard(currentUser);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                resetHideTimer();
            }
            return true;
        }
    };

    private void hide() {
        setVisibility(View.GONE);
        Glide.with(context).clear(imageTarget);
    }

    /**
     * Drops any queued hide and hides at once, so no delayed hide is left to run afterwards.
     */
    private void resetHideTimer() {
        removeCallbacks(hideRunnable);
        hide();
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private void updateStateIcon() {
        // Created before hide is called below, so the clear in hide has a target.
        imageTarget = new ImCircleImageViewTarget(ivIcon, 1);

        switch (channelMessageType) {
            case 0:
                ivHintState.setImageResource(net.fennora.sytaren.navi.R.drawable.general_icon_im_notification_state_speaking_small);
                break;

            case 1:
                ivHintState.setImageResource(net.fennora.sytaren.navi.R.drawable.general_icon_im_notification_state_online_small);
                break;
        }

        // The banner starts hidden until the first speaking message.
        hide();
    }

    private void findViews() {
        flIconContainer = findViewById(net.fennora.sytaren.navi.R.id.fl_icon_container);
        ivIcon = findViewById(net.fennora.sytaren.navi.R.id.iv_icon);
        ivOwner = findViewById(net.fennora.sytaren.navi.R.id.iv_owner);
        tvName = findViewById(net.fennora.sytaren.navi.R.id.tv_name);
        ivHintState = findViewById(net.fennora.sytaren.navi.R.id.iv_hint_state);
    }

    // === define for listener

    public interface OnActionListener {

        void onDisplayUserCard(IUser user);

    }

    public void setActionListener(ImSmallNotificationView.OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

}
