/*
 * Builds the home-screen talkie card. It shows the room name and whoever is speaking, with their
 * avatar. HomeTalkBackPresenter takes the card as its view and pushes room name and room message
 * updates into it. The card also acts as an OnImPlayingListener: it turns playback start and end
 * into ImMessage objects and passes them to onUpdateRoomMessage, so both sources share one display
 * path. Taps go to MirrorTalkieCard. The avatar is rounded with a radius measured at the first
 * layout pass.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.mirror.MirrorTalkieCard;
import net.fennora.sytaren.navi.driver.view.i.IHomeTalkBackView;
import net.fennora.sytaren.navi.driver.view.p.HomeTalkBackPresenter;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GlideRoundTransform;

public class TalkieCard extends AbstractHomeCardView implements IHomeCard, IHomeTalkBackView, OnImPlayingListener {

    private View cardBg;
    private ImageView reqSpeakIcon, offlineIcon;

    private ImageView speakerIcon;
    private TextView speakerNameView, roomNameView;

    private int avatarRadius;

    private View lineView;

    public TalkieCard(Context context) {
        this(context, null);
    }

    public TalkieCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkieCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.IM;
    }

    @Override
    public float getViewHeight() {
        // A fixed 110 dp height, in pixels for the current density; at a density of 1.5 this is
        // 165 px.
        final float height = 110f;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
    }

    private void initView(Context context) {
        inflate(context, R.layout.card_talkie, this);

        cardBg = findViewById(R.id.view_card_bg);
        reqSpeakIcon = findViewById(R.id.iv_reqspeak);
        offlineIcon = findViewById(R.id.iv_offline);

        ImageView rightIcon = findViewById(R.id.iv_bottom_talkie_right);

        speakerIcon = findViewById(R.id.iv_speaker);
        speakerNameView = findViewById(R.id.tv_name);
        roomNameView = findViewById(R.id.tv_room_name);
        lineView = findViewById(R.id.view_line);

        // The presenter field is declared further down without an initializer, so this
        // constructor-time assignment stays in place.
        presenter = new HomeTalkBackPresenter(getContext(), this);

        bindListeners();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh is passed to the presenter, which resets the talkie state.
        presenter.resetTalkie();
    }

    @Override
    public void onResume() {
    }

    /**
     * Routes a tap by view id. The background opens the talkie screen, the request-speak icon
     * passes the fixed value 2 to the microphone action, and the offline icon runs the offline
     * action.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (R.id.view_card_bg == id) {
                MirrorTalkieCard.performTopClick(getContext());
            } else if (R.id.iv_reqspeak == id) {
                MirrorTalkieCard.performMicrophoneClick(getContext(), 2);
            } else if (R.id.iv_offline == id) {
                MirrorTalkieCard.performOfflineClick(getContext());
            }
        }
    };

    private void bindListeners() {
        cardBg.setOnClickListener(clickListener);
        reqSpeakIcon.setOnClickListener(clickListener);
        offlineIcon.setOnClickListener(clickListener);

        // A long press on the request-speak icon does the same as a tap. Returning true consumes
        // the event, so no click fires after it.
        reqSpeakIcon.setOnLongClickListener(view -> {
            MirrorTalkieCard.performMicrophoneClick(getContext(), 2);
            return true;
        });

        // The avatar's width is known only after layout. The listener removes itself on its first
        // call, so it runs once and sets the radius to half the width; a 48 px wide icon gives 24.
        // Until then avatarRadius is 0.
        speakerIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                speakerIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                avatarRadius = (int) (speakerIcon.getWidth() / 2.0f);
            }
        });
    }

    private HomeTalkBackPresenter presenter;

    @Override
    public void onJoinRoom() {

    }

    @Override
    public void onNoJoinRoom() {
        // Without a room, the card shows a fixed label and reports mute as true. onUpdateGMute is
        // empty in this class.
        roomNameView.setText("对讲");
        onUpdateGMute(true);
    }

    @Override
    public void onUpdateGMute(boolean isMute) {

    }

    @Override
    public void onUpdateMicrophoneState(int state) {

    }

    @Override
    public void topClick() {
        cardBg.performClick();
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    @Override
    public void onUpdateRoomName(String roomName) {
        // The room name is left unchanged when isMotorGy() is true.
        if (Config.isMotorGy()) {
            return;
        }
        roomNameView.setText(roomName);
    }

    @Override
    public void onUpdateRoomMessage(ImMessage imMessage) {
        // A speaking message needs a user. With one, the name and avatar are shown, and Glide
        // loads the avatar with all disk caching on and rounds it by avatarRadius. A speaking
        // message with a null user changes nothing.
        if (imMessage.getType() == ImMessage.Type.MEMBER_SPEAKING) {
            if (imMessage.getUser() != null) {
                speakerNameView.setText(imMessage.getUser().getDisplayName());
                speakerNameView.setVisibility(View.VISIBLE);
                speakerIcon.setVisibility(View.VISIBLE);
                RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                requestOptions = requestOptions.transform(new GlideRoundTransform(getContext(), avatarRadius));
                Glide.with(getContext()).load(imMessage.getUser().getAvatar()).apply(requestOptions).into(speakerIcon);
            }
        } else if (imMessage.getType() == ImMessage.Type.MEMBER_SPEAK_FINISH) {
            // Speaking has finished: the name is cleared and both the name and the avatar are
            // hidden.
            speakerNameView.setText(R.string.nullstring);
            speakerNameView.setVisibility(View.GONE);
            speakerIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdateRoomMember(String members) {

    }

    @Override
    public void onPlayImStart(String userId) {
        // Only a user that ImDispatcher can resolve is shown. An unknown id is ignored.
        IUser user = ImDispatcher.get().getSpeakingUser(userId);
        if (user != null) {
            onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user));
        }
    }

    @Override
    public void onPlayImEnd() {
        onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAK_FINISH));
    }

    @Override
    public void onPlayImPause() {

    }

    /**
     * Uses GONE, so the hidden controls, speaker views and divider line also give up their layout
     * space.
     */
    public void setGyDefault() {
        reqSpeakIcon.setVisibility(GONE);
        offlineIcon.setVisibility(GONE);
        speakerIcon.setVisibility(GONE);
        speakerNameView.setVisibility(GONE);
        lineView.setVisibility(GONE);
    }

    /**
     * Goes through the presenter's static microphoneClick with the caller's mic value, whereas a
     * tap on the card goes through MirrorTalkieCard with a fixed 2.
     */
    public void speechTalkie(int mic) {
        HomeTalkBackPresenter.microphoneClick(getContext(), mic);
    }

    public void speechTalkieTopClick() {
        MirrorTalkieCard.performTopClick(getContext());
    }
}
