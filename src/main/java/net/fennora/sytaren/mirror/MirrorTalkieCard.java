/*
 * Builds the talkie card's views and keeps them in step with a MirrorTalkiePresenter, which calls
 * back through the IHomeTalkBackView methods to set the room name, the member line, the mute
 * dimming and the microphone state. The OnImPlayingListener callbacks put the speaker's name on
 * the subtitle when a voice starts and ask the presenter to refresh when it ends. The static click
 * handlers touch no card views, so they can be called without a card instance. Each handler checks
 * login first and the current room second.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.mirror.mirrorview.RoomListLayer;
import net.fennora.sytaren.mirror.presenter.MirrorTalkiePresenter;
import net.fennora.sytaren.navi.driver.view.i.IHomeTalkBackView;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.system.layer.MirrorLoginLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Card of the talkie (intercom): shows the current room and its members; a click opens the room
 * list (login first), the microphone asks to speak in the room.
 */
public class MirrorTalkieCard extends IMirrorCard implements IHomeTalkBackView, OnImPlayingListener {

    private static final String TAG = "MirrorTalkieCard";

    private View block;
    private TextView titleText;
    private TextView subTitleText;
    private ImageView iconView;
    private ImageView micView;
    /**
     * Created in onCreate and nulled in onDestroy. The null checks in onResume and onPlayImEnd
     * cover calls outside that window.
     */
    private MirrorTalkiePresenter presenter;

    public MirrorTalkieCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.IM;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Because the root is this card and the layout attaches to it, the findViewById calls
        // below search the inflated layout.
        inflate(getContext(), R.layout.mirror_talkie_card, this);
        block = findViewById(R.id.v_block);
        titleText = findViewById(R.id.tv_title);
        subTitleText = findViewById(R.id.tv_sub_title);
        iconView = findViewById(R.id.iv_icon);
        micView = findViewById(R.id.iv_mic);
        block.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                performTopClick(getContext());
            }
        });
        micView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                performMicrophoneClick(getContext(), 2);
            }
        });
        // The presenter is created only after every view is looked up, because its callbacks write
        // to these views. The theme is then applied once so the card starts in the current theme
        // instead of waiting for the next change.
        presenter = new MirrorTalkiePresenter(getContext(), this);
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.resetTalkie();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
            // Nulling the presenter turns later onResume and onPlayImEnd calls into no-ops instead
            // of calls on a destroyed presenter.
            presenter = null;
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_home_ic_voice));
        titleText.setTextColor(theme.color(R.color.c_t1));
        subTitleText.setTextColor(theme.color(R.color.c_t2));
        block.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
    }

    @Override
    public void onJoinRoom() {
        // Only the microphone is shown here. The title and subtitle come from the separate
        // onUpdateRoomName and onUpdateRoomMember calls.
        micView.setVisibility(VISIBLE);
    }

    @Override
    public void onNoJoinRoom() {
        titleText.setText(R.string.palace_talkie);
        subTitleText.setText(R.string.not_in_group);
        micView.setVisibility(GONE);
    }

    @Override
    public void onUpdateRoomName(String roomName) {
        titleText.setText(roomName);
    }

    @Override
    public void onUpdateRoomMember(String memberSize) {
        subTitleText.setText(memberSize);
    }

    @Override
    public void onUpdateGMute(boolean isGMute) {
        // Mute dims the microphone to 40% opacity rather than hiding it. Alpha does not disable
        // the click listener.
        micView.setAlpha(isGMute ? 0.4f : 1f);
    }

    @Override
    public void onUpdateMicrophoneState(int state) {
        // Any non-zero state, for example 1 or 2, selects the microphone view, and 0 clears the
        // selection.
        micView.setSelected(state != 0);
    }

    @Override
    public void onUpdateRoomMessage(ImMessage message) {
        // Only MEMBER_SPEAKING messages that carry a user change the subtitle. A null message or
        // any other type is ignored, so the subtitle keeps its previous text.
        if (message != null && message.getType() == ImMessage.Type.MEMBER_SPEAKING && message.getUser() != null) {
            subTitleText.setText(message.getUser().getName());
        }
    }

    /**
     * A member's voice plays: the card shows who speaks.
     */
    @Override
    public void onPlayImStart(String userId) {
        // The speaker is looked up by id. An id that ImDispatcher does not resolve leaves the card
        // unchanged.
        IUser user = ImDispatcher.get().getSpeakingUser(userId);
        if (user != null) {
            onUpdateRoomMessage(new ImMessage(ImMessage.Type.MEMBER_SPEAKING, user));
        }
    }

    @Override
    public void onPlayImPause() {
    }

    @Override
    public void onPlayImEnd() {
        // When playback ends, the presenter gets the same resetTalkie call that onResume makes.
        if (presenter != null) {
            presenter.resetTalkie();
        }
    }

    /**
     * Opens the room list; without a login the talkie login opens first.
     */
    public static void performTopClick(Context context) {
        L.d(TAG, "performTopClick()");
        MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "对讲");
        // Login is checked before anything else. The bundle asks for page 0 with login action 1,
        // and this method does not open the room list afterwards.
        if (!SpUtil.isOnLogin(context)) {
            Bundle bundle = new Bundle();
            bundle.putInt("show_page", 0);
            bundle.putInt("KEY_LOGIN_ACTION", 1);
            toLoginLayer(bundle);
            return;
        }
        // The replace is skipped when the room list is already the top layer (not counting
        // speech), so repeated taps do not rebuild it.
        if (!(LayerManager.get().getTopExcludeSpeech() instanceof RoomListLayer)) {
            LayerManager.get().replaceAll(new RoomListLayer());
        }
    }

    /**
     * Asks to speak in the current room (type: how the request was made, 2 = card button).
     */
    public static void performMicrophoneClick(Context context, int type) {
        if (!SpUtil.isOnLogin(context)) {
            // Without a login, the microphone click falls back to the top click, which opens the
            // login layer.
            performTopClick(context);
            return;
        }
        // With a login but no room, only a toast appears. reqSpeak is reached only when a current
        // room exists.
        if (ImDispatcher.get().getCurrentRoom() == null) {
            MToast.show(context.getString(R.string.not_in_group));
            return;
        }
        ImDispatcher.get().reqSpeak(type);
    }

    /**
     * Goes offline in the current room.
     */
    public static void performOfflineClick(Context context) {
        // Unlike the microphone click, going offline without a login opens no layer and only shows
        // a toast.
        if (!SpUtil.isOnLogin(context)) {
            MToast.show(R.string.please_disconnect_and_login);
            return;
        }
        if (ImDispatcher.get().getCurrentRoom() == null) {
            MToast.show(context.getString(R.string.not_in_group));
            return;
        }
        ImDispatcher.get().offline(ImDispatcher.get().getCurrentRoom().getId());
    }

    /**
     * Opens the login layer with the talkie login arguments (show_page, KEY_LOGIN_ACTION).
     */
    public static void toLoginLayer(Bundle bundle) {
        // The login layer goes through add with the bundle, whereas performTopClick hands the room
        // list to replaceAll.
        LayerManager.get().add(new MirrorLoginLayer(), bundle);
    }
}
