/*
 * Builds the follow-mode map controls from one layout and forwards the taps, long press and
 * child-view callbacks it binds to a single OnActionListener, dropping them while none is set.
 * Callers push state in through the on* and set* methods. The view keeps inRoom, carLock, headUp
 * and microphoneState itself, so icons can be redrawn on a theme change and the isConsume* key
 * handlers can decide whether to act. The constructor starts the room state as not joined. The
 * talkie bar, setting panel, place card, traffic, zoom and notification views are children, and
 * this class only relays calls to and from them.
 */
package net.fennora.sytaren.navi.driver.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.driver.view.common.ImSmallNotificationView;
import net.fennora.sytaren.navi.driver.view.common.MapImSettingView;
import net.fennora.sytaren.navi.driver.view.common.MapPoiDisplayView;
import net.fennora.sytaren.navi.driver.view.common.MapTrafficView;
import net.fennora.sytaren.navi.driver.view.common.MapZoomControllerView;
import net.fennora.sytaren.navi.helper.ImHelper;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.theme.Theme;

/**
 * Controls of the phone map while following the car (FollowMapDriver): search, zoom, car mode,
 * traffic, voice, common destinations, the talkie bar (room, microphone, text chat with its unread
 * badge, setting panel) and the card of a place picked on the map. A tap on the map hides or
 * shows the controls (replaceMode).
 */
public class FollowDriverView extends FrameLayout {
    /** Microphone states shown by onUpdateMicrophoneState. */
    public static final int MIC_IDLE = 0;
    /**
     * Any value other than MIC_REQUESTING or MIC_SPEAKING is drawn with the normal microphone
     * icon.
     */
    public static final int MIC_REQUESTING = 1;
    public static final int MIC_SPEAKING = 2;

    private final boolean mirror;
    private OnActionListener actionListener;
    private View controlsLayout;
    private View talkieLayout;
    private TextView roomNameText;
    private TextView roomMemberText;
    private ImageView microphoneImage;
    private ImageView carModeImage;
    private ImageView voiceImage;
    private ImageView roomDestinationImage;
    private TextView textChatNumsText;
    private TextView scaleText;
    private View scaleLine;
    private View guideView;
    private View noticeRemindView;
    private MapTrafficView trafficView;
    private MapZoomControllerView zoomControllerView;
    private MapImSettingView imSettingView;
    private MapPoiDisplayView poiDisplayView;
    private ImSmallNotificationView notificationView;
    /**
     * Set by onJoinRoom and cleared by onNoJoinRoom. It gates the left-down and right-up keys and
     * whether the room destination icon may show.
     */
    private boolean inRoom;
    /**
     * True while the map is locked to the car. It picks the car mode icon, hides the resume button
     * and stops the right-down key from acting.
     */
    private boolean carLock;
    private boolean headUp;
    /**
     * Kept so updateMicrophoneIcon can redraw the icon after a theme change without the caller
     * resending the state.
     */
    private int microphoneState = MIC_IDLE;

    /**
     * The order matters: the layout must be inflated before initViews looks up children, and the
     * fields must be set before bindListeners and onNoJoinRoom use them. Without the final call
     * the room label would not show its no-room text.
     */
    public FollowDriverView(Context context, boolean mirror) {
        super(context);
        this.mirror = mirror;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(R.layout.driver_follow_view, this, true);
        initViews();
        bindListeners();
        onNoJoinRoom();
    }

    private void initViews() {
        controlsLayout = findViewById(R.id.rl_follow_controls);
        talkieLayout = findViewById(R.id.ll_follow_talkie);
        roomNameText = findViewById(R.id.tv_follow_room_name);
        roomMemberText = findViewById(R.id.tv_follow_room_member);
        microphoneImage = findViewById(R.id.iv_follow_microphone);
        carModeImage = findViewById(R.id.iv_car_mode);
        voiceImage = findViewById(R.id.iv_follow_voice);
        roomDestinationImage = findViewById(R.id.iv_follow_room_destination);
        textChatNumsText = findViewById(R.id.tv_text_chat_nums);
        scaleText = findViewById(R.id.tv_follow_scale);
        scaleLine = findViewById(R.id.v_follow_scale_line);
        guideView = findViewById(R.id.tv_follow_offline_guide);
        noticeRemindView = findViewById(R.id.tv_follow_notice_remind);
        trafficView = findViewById(R.id.traffic_view);
        zoomControllerView = findViewById(R.id.zoom_controller_view);
        imSettingView = findViewById(R.id.im_setting_view);
        poiDisplayView = findViewById(R.id.poi_display_view);
        notificationView = findViewById(R.id.im_small_notification_view);
    }

    private void bindListeners() {
        // One shared listener dispatches on the view id. The null check drops taps made before
        // setActionListener. Touch paths pass false as the flag argument, while the isConsume* key
        // handlers below pass true.
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener == null) return;
                int id = v.getId();
                if (id == R.id.tv_follow_search) {
                    actionListener.onSearchClick();
                } else if (id == R.id.iv_follow_back) {
                    actionListener.onBackClick();
                } else if (id == R.id.iv_car_mode) {
                    actionListener.onCarModeClick();
                } else if (id == R.id.iv_follow_voice) {
                    actionListener.onVoiceClick();
                } else if (id == R.id.iv_follow_navigation) {
                    actionListener.onNavigationClick(false);
                } else if (id == R.id.iv_follow_microphone) {
                    actionListener.onMicrophoneClick(false);
                } else if (id == R.id.iv_follow_text_chat) {
                    actionListener.onTextChatActionClick(getContext());
                } else if (id == R.id.iv_follow_group) {
                    actionListener.onGroupClick(false);
                } else if (id == R.id.iv_follow_room_setting) {
                    actionListener.onAddImSettingLayer();
                } else if (id == R.id.iv_follow_room_destination) {
                    actionListener.onRoomDestinationClick();
                } else if (id == R.id.iv_follow_see_all) {
                    actionListener.onSeeAllClick(false);
                } else if (id == R.id.tv_follow_resume) {
                    actionListener.onResumeMapClick(false);
                }
            }
        };
        // The same ids as the branches above. An id missing here never gets the listener, and its
        // branch never runs.
        int[] ids = {R.id.tv_follow_search, R.id.iv_follow_back, R.id.iv_car_mode, R.id.iv_follow_voice,
                R.id.iv_follow_navigation, R.id.iv_follow_microphone, R.id.iv_follow_text_chat,
                R.id.iv_follow_group, R.id.iv_follow_room_setting, R.id.iv_follow_room_destination,
                R.id.iv_follow_see_all, R.id.tv_follow_resume};
        for (int id : ids) {
            View v = findViewById(id);
            // Ids not found in the inflated layout are skipped rather than crashing.
            if (v != null) v.setOnClickListener(clickListener);
        }
        // Returning true consumes the long press, so Android does not also fire the normal click.
        microphoneImage.setOnLongClickListener(v -> {
            if (actionListener != null) actionListener.onMicrophoneLongClick(false);
            return true;
        });
        trafficView.setActionListener(enabled -> {
            if (actionListener != null) actionListener.onTrafficClick(enabled);
        });
        zoomControllerView.setActionListener(new MapZoomControllerView.OnActionListener() {
            @Override
            public void onZoomInClick() {
                if (actionListener != null) actionListener.onZoomInClick();
            }

            @Override
            public void onZoomOutClick() {
                if (actionListener != null) actionListener.onZoomOutClick();
            }
        });
        notificationView.setActionListener(user -> {
            if (actionListener != null) actionListener.onDisplaySpeakingUserCard(user);
        });
        // The isVia flag from the card is not passed on; the listener only gets the address.
        poiDisplayView.setActionListener(new MapPoiDisplayView.OnActionListener() {
            @Override
            public void onPoiNavigationClick(SearchAddress searchAddress, boolean isVia) {
                if (actionListener != null) actionListener.onPoiNavigationClick(searchAddress);
            }

            @Override
            public void onDismiss() {
                if (actionListener != null) actionListener.onMapPoiViewDismiss();
            }
        });
        imSettingView.setActionListener(new MapImSettingView.OnActionListener() {
            @Override
            public void onAddActionClick() {
                if (actionListener != null) actionListener.onSettingLayerAddActionClick();
            }

            @Override
            public void onAddMemberActionClick() {
                if (actionListener != null) actionListener.onAddMemberActionClick();
            }

            @Override
            public void onDestinationActionClick() {
                if (actionListener != null) actionListener.onSettingLayerDestinationActionClick();
            }

            @Override
            public void onMoreActionClick() {
                if (actionListener != null) actionListener.onSettingLayerMoreActionClick();
            }

            @Override
            public void onMuteActionClick(boolean mute) {
                if (actionListener != null) actionListener.onSettingLayerMuteActionClick(mute);
            }

            @Override
            public void onOfflineActionClick() {
                if (actionListener != null) actionListener.onSettingLayerOfflineActionClick();
            }

            @Override
            public void onRoomItemClick(IRoomSnapshot room) {
                if (actionListener != null) actionListener.onSettingLayerRoomItemClick(room);
            }

            @Override
            public void onRoomSettingActionClick() {
                if (actionListener != null) actionListener.onSettingLayerRoomSettingActionClick();
            }

            @Override
            public void onSeeAllActionClick() {
                if (actionListener != null) actionListener.onSettingLayerSeeAllActionClick();
            }

            @Override
            public void onShareActionClick() {
                if (actionListener != null) actionListener.onSettingLayerShareActionClick();
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Zero or a negative count hides the badge. Counts above 99 are capped in the text: 5 shows
     * "5", 150 shows "99+".
     */
    public void setTextChatNums(int nums) {
        if (nums <= 0) {
            ClearTextChatNums();
            return;
        }
        textChatNumsText.setText(nums > 99 ? "99+" : String.valueOf(nums));
        textChatNumsText.setVisibility(VISIBLE);
    }

    public void ClearTextChatNums() {
        textChatNumsText.setText("");
        textChatNumsText.setVisibility(GONE);
    }

    /**
     * The room list is handed over before display so the panel opens with current data.
     */
    public void onAddImSettingLayer(List<IRoomSnapshot> rooms) {
        imSettingView.onSetAllRooms(rooms);
        imSettingView.display();
    }

    public void dismissSettingLayer() {
        imSettingView.dismiss();
    }

    public void onSettingLayerSeeAllClick() {
        imSettingView.dismiss();
    }

    public boolean isMapPoiViewDisplay() {
        return poiDisplayView.isDisplay();
    }

    public void dismissMapPoiLayer() {
        poiDisplayView.dismiss();
    }

    public void onUpdatePoiItem(PoiItem poiItem) {
        poiDisplayView.onUpdatePoiItem(poiItem);
    }

    public void onUpdateLocationInfo(LocationInfo info) {
        poiDisplayView.onUpdateLocationInfo(info);
    }

    public void onUpdateRoomDestination(RoomDestination destination) {
        poiDisplayView.onUpdateRoomDestination(destination);
    }

    /** Tap on the map: hides the controls, or shows them again. */
    public void replaceMode() {
        // Only VISIBLE switches to GONE. Any other state, including INVISIBLE, switches to
        // VISIBLE.
        controlsLayout.setVisibility(controlsLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /** The wheel's centre key navigates to the place on the card when one is shown. */
    public boolean isConsumeCenter(int orientation) {
        // Consumes the key only when the card is open and holds an address. Otherwise it returns
        // false so the caller can handle the key itself.
        if (poiDisplayView.isDisplay() && poiDisplayView.getAddress() != null && actionListener != null) {
            actionListener.onPoiNavigationClick(poiDisplayView.getAddress());
            return true;
        }
        return false;
    }

    /** Left-down key: the talkie microphone while in a room. */
    public boolean isConsumeLeftDown(int orientation) {
        if (inRoom && actionListener != null) {
            actionListener.onMicrophoneClick(true);
            return true;
        }
        return false;
    }

    /** Left-up key: common destinations. */
    public boolean isConsumeLeftUp(int orientation) {
        // Whenever a listener is set this key is always consumed, whatever the room or lock state.
        if (actionListener != null) {
            actionListener.onNavigationClick(true);
            return true;
        }
        return false;
    }

    /** Right-down key: back to the car (lock). */
    public boolean isConsumeRightDown(int orientation) {
        // When the map is already locked to the car there is nothing to resume, so the key is left
        // unconsumed.
        if (!carLock && actionListener != null) {
            actionListener.onResumeMapClick(true);
            return true;
        }
        return false;
    }

    /** Right-up key: all room members on the map. */
    public boolean isConsumeRightUp(int orientation) {
        if (inRoom && actionListener != null) {
            actionListener.onSeeAllClick(true);
            return true;
        }
        return false;
    }

    public void onDisplayOfflineMapGuide(View anchorView) {
        guideView.setVisibility(VISIBLE);
    }

    public void onDismissOfflineMapGuide() {
        guideView.setVisibility(GONE);
    }

    public void onNoticeRemindShow(View anchorView) {
        noticeRemindView.setVisibility(VISIBLE);
    }

    public void onNoticeRemindHide() {
        noticeRemindView.setVisibility(GONE);
    }

    /**
     * While easy connect is on, the voice button is disabled and the setting panel is told of the
     * change too.
     */
    public void onEasyConnect(boolean connected) {
        imSettingView.onEasyConnect(connected);
        voiceImage.setEnabled(!connected);
    }

    /**
     * Shows the talkie bar and room destination icon and marks the view as in a room, which turns
     * on the left-down and right-up keys.
     */
    public void onJoinRoom(boolean isOwner) {
        inRoom = true;
        talkieLayout.setVisibility(VISIBLE);
        roomDestinationImage.setVisibility(VISIBLE);
        imSettingView.onJoinRoom();
    }

    /**
     * Resets the room label to its no-room text, clears the member text, hides the room
     * destination icon, clears the chat badge and removes pending notifications. The constructor
     * calls it to set the starting state.
     */
    public void onNoJoinRoom() {
        inRoom = false;
        roomNameText.setText(R.string.talkie_no_room);
        roomMemberText.setText("");
        roomDestinationImage.setVisibility(GONE);
        ClearTextChatNums();
        notificationView.onRemove();
        imSettingView.onNoJoinRoom();
    }

    public void onRoomDestinationViewVisibility(boolean visible) {
        // The icon shows only when asked for and in a room. A request to show it outside a room
        // hides it.
        roomDestinationImage.setVisibility(visible && inRoom ? VISIBLE : GONE);
    }

    /** Scale bar: the line is scalePx wide for the distance text[0]. */
    public void onPrintScalePx(float scalePx, String[] text) {
        // The width is the truncated pixel count, but never below 1. For example, 87.6 gives 87
        // and 0.4 gives 1. A null or empty text array leaves the label blank.
        ViewGroup.LayoutParams lp = scaleLine.getLayoutParams();
        lp.width = Math.max(1, (int) scalePx);
        scaleLine.setLayoutParams(lp);
        scaleText.setText(text != null && text.length > 0 ? text[0] : "");
    }

    /** Back closes the setting panel, then the place card. */
    public boolean onProcessBack() {
        // The setting panel is asked first, so when both are open one back press closes only the
        // panel. Returns false when neither child handled it.
        if (imSettingView.onProcessBack()) {
            return true;
        }
        if (poiDisplayView.onProcessBack()) {
            return true;
        }
        return false;
    }

    /**
     * Clears the place card's listener so no further callbacks reach this view after removal.
     */
    public void onRemove() {
        imSettingView.onDestroy();
        notificationView.onRemove();
        poiDisplayView.setActionListener(null);
    }

    /**
     * The children restyle themselves. The two icons are redrawn from the stored carLock, headUp
     * and microphoneState, so they keep their current meaning under the new theme.
     */
    public void onThemeChanged(Theme theme) {
        trafficView.onThemeChanged(theme);
        zoomControllerView.onThemeChanged(theme);
        imSettingView.onThemeChanged(theme);
        poiDisplayView.onThemeChanged(theme);
        notificationView.onThemeChanged(theme);
        roomNameText.setTextColor(theme.color(R.color.C_SysmodeText_Main));
        roomMemberText.setTextColor(theme.color(R.color.C_SysmodeText_Scend));
        scaleText.setTextColor(theme.color(R.color.C_SysmodeText_Main));
        updateCarModeIcon();
        updateMicrophoneIcon();
    }

    public void onTrafficEnabled(boolean enabled) {
        trafficView.setTrafficEnabled(enabled);
    }

    /**
     * Stores both flags for later icon redraws. The resume button shows only while the map is not
     * locked to the car.
     */
    public void onUpdateCarMode(boolean carLock, boolean headUp) {
        this.carLock = carLock;
        this.headUp = headUp;
        updateCarModeIcon();
        View resume = findViewById(R.id.tv_follow_resume);
        if (resume != null) resume.setVisibility(carLock ? GONE : VISIBLE);
    }

    private void updateCarModeIcon() {
        // When not locked the location icon is used whatever headUp says. When locked, headUp
        // picks head-up, otherwise north-up.
        int res = !carLock ? R.drawable.general_icon_car_mode_location
                : headUp ? R.drawable.general_icon_car_mode_head_up : R.drawable.general_icon_car_mode_north_up;
        carModeImage.setImageResource(res);
    }

    public void onUpdateGMute(boolean mute) {
        imSettingView.onUpdateGMute(mute);
    }

    public void onUpdateMicrophoneState(int state) {
        microphoneState = state;
        updateMicrophoneIcon();
    }

    private void updateMicrophoneIcon() {
        int res = microphoneState == MIC_SPEAKING ? R.drawable.general_icon_microphone_speaking
                : microphoneState == MIC_REQUESTING ? R.drawable.general_icon_microphone_requesting
                : R.drawable.general_icon_microphone_normal;
        microphoneImage.setImageResource(res);
    }

    public void onUpdateRoomId(String roomId) {
        imSettingView.onUpdateRoomId(roomId);
    }

    public void onUpdateRoomMember(String member) {
        // A null member keeps the label's old text, but the null is still passed to the setting
        // panel.
        if (member != null) roomMemberText.setText(member);
        imSettingView.onUpdateRoomMember(member);
    }

    public void onUpdateRoomName(String name) {
        // A null or empty name keeps the label's current text, for example the no-room text, while
        // the setting panel still gets the value.
        if (!TextUtils.isEmpty(name)) roomNameText.setText(name);
        imSettingView.onUpdateRoomName(name);
    }

    public void onUpdateRoomMessage(ImHelper imHelper, ImMessage message) {
        notificationView.onUpdateRoomMessage(message);
    }

    /**
     * Callbacks fired by this view. Where a method takes a boolean flag, this view passes false
     * from touches and true from the isConsume* key handlers.
     */
    public interface OnActionListener {
        void onAddImSettingLayer();

        void onAddMapPoiLayer();

        void onAddMemberActionClick();

        void onBackClick();

        void onCarModeClick();

        void onDisplaySpeakingUserCard(IUser user);

        void onGroupClick(boolean voice);

        void onMapPoiViewDismiss();

        void onMicrophoneClick(boolean voice);

        void onMicrophoneLongClick(boolean voice);

        void onNavigationClick(boolean voice);

        void onPoiNavigationClick(SearchAddress address);

        void onResumeMapClick(boolean voice);

        void onRoomDestinationClick();

        void onRoomGMuteClick(boolean isMute);

        void onRoomListClick();

        void onSearchClick();

        void onSeeAllClick(boolean voice);

        void onSettingLayerAddActionClick();

        void onSettingLayerDestinationActionClick();

        void onSettingLayerMoreActionClick();

        void onSettingLayerMuteActionClick(boolean mute);

        void onSettingLayerOfflineActionClick();

        void onSettingLayerRoomItemClick(IRoomSnapshot roomSnapshot);

        void onSettingLayerRoomSettingActionClick();

        void onSettingLayerSeeAllActionClick();

        void onSettingLayerShareActionClick();

        void onTextChatActionClick(Context context);

        void onTrafficClick(boolean traffic);

        void onVoiceClick();

        void onZoomInClick();

        void onZoomOutClick();
    }
}
