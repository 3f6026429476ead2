/*
 * A settings panel for a talkie room: it inflates its layout, gathers seven action items and three
 * room slots, and routes every tap to one OnActionListener. Action and text taps share a listener
 * that dispatches by view id, while each room slot reports its own room to onRoomItemClick. Room
 * name, id, member count, mute and the room list arrive through the onUpdate calls and
 * setAllRooms. The mute flag is the only state it keeps, used both to choose the mute icon and to
 * ask for the opposite state on a tap.
 */
package net.fennora.sytaren.navi.fragment.navi;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.common.MapImSettingRoomItemView;
import net.fennora.sytaren.navi.driver.view.common.MapImSettingView;
import net.fennora.sytaren.navi.driver.view.common.MapLayerActionItemView;
import net.fennora.sytaren.theme.Theme;

/**
 * The talkie tab of the guidance settings panel: the room (name, id, members), its actions
 * (see all, mute, destination, share, offline, invite, settings) and up to three private rooms to
 * switch to. The same actions as the map's talkie panel.
 */
public class TalkieSettingLayer extends FrameLayout {
    private final TextView roomNameText;
    private final TextView roomIdText;
    private final TextView roomMemberText;
    private final MapLayerActionItemView muteItem;
    private final MapLayerActionItemView shareItem;
    /**
     * All seven action items in one array, used to attach the click listener and to recolour them
     * together.
     */
    private final MapLayerActionItemView[] actionItems;
    /**
     * The three room slots, filled in order by setAllRooms.
     */
    private final MapImSettingRoomItemView[] roomItems;
    private final TextView moreText;
    private final TextView addText;
    private OnActionListener actionListener;
    /**
     * Last mute state given to onUpdateGMute; a tap does not change it.
     */
    private boolean muted;

    public TalkieSettingLayer(Context context) {
        this(context, null);
    }

    public TalkieSettingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkieSettingLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layer_talkie_setting, this, true);
        roomNameText = findViewById(R.id.tv_talkie_room_name);
        roomIdText = findViewById(R.id.tv_talkie_room_id);
        roomMemberText = findViewById(R.id.tv_talkie_room_member);
        muteItem = findViewById(R.id.ll_talkie_mute);
        shareItem = findViewById(R.id.ll_talkie_share);
        actionItems = new MapLayerActionItemView[]{findViewById(R.id.ll_talkie_see_all), muteItem,
                findViewById(R.id.ll_talkie_destination), shareItem, findViewById(R.id.ll_talkie_offline),
                findViewById(R.id.ll_talkie_add_member), findViewById(R.id.ll_talkie_setting)};
        roomItems = new MapImSettingRoomItemView[]{findViewById(R.id.tv_talkie_room_1),
                findViewById(R.id.tv_talkie_room_2), findViewById(R.id.tv_talkie_room_3)};
        moreText = findViewById(R.id.tv_talkie_more);
        addText = findViewById(R.id.tv_talkie_add);
        OnSingleClickListener clickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Taps made before a listener is set are dropped.
                if (actionListener == null) return;
                int id = v.getId();
                if (id == R.id.ll_talkie_see_all) {
                    actionListener.onSeeAllActionClick();
                } else if (id == R.id.ll_talkie_mute) {
                    // Asks for the opposite of the stored state; muted and the icon change only
                    // when onUpdateGMute reports the result.
                    actionListener.onMuteActionClick(!muted);
                } else if (id == R.id.ll_talkie_destination) {
                    actionListener.onDestinationActionClick();
                } else if (id == R.id.ll_talkie_share) {
                    actionListener.onShareActionClick();
                } else if (id == R.id.ll_talkie_offline) {
                    actionListener.onOfflineActionClick();
                } else if (id == R.id.ll_talkie_add_member) {
                    actionListener.onAddMemberActionClick();
                } else if (id == R.id.ll_talkie_setting) {
                    actionListener.onRoomSettingActionClick();
                } else if (id == R.id.tv_talkie_more) {
                    actionListener.onMoreActionClick();
                } else if (id == R.id.tv_talkie_add) {
                    actionListener.onAddActionClick();
                }
            }
        };
        for (MapLayerActionItemView item : actionItems) {
            item.setOnClickListener(clickListener);
        }
        moreText.setOnClickListener(clickListener);
        addText.setOnClickListener(clickListener);
        for (MapImSettingRoomItemView item : roomItems) {
            // Room slots have their own listener that passes the slot's room, so they bypass the
            // id dispatch above.
            item.setActionListener(room -> {
                if (actionListener != null) actionListener.onRoomItemClick(room);
            });
        }
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void onEasyConnect(boolean connected) {
        // Share is disabled while connected and enabled again when the connection ends.
        shareItem.setEnabled(!connected);
    }

    public void onUpdateGMute(boolean mute) {
        muted = mute;
        muteItem.onUpdateDrawable(mute ? R.drawable.general_icon_im_setting_mute_on : R.drawable.general_icon_im_setting_mute_off);
    }

    public void onUpdateRoomId(String roomId) {
        // Empty or null ids keep the previous text; a room id of 8 shows as (8).
        if (!TextUtils.isEmpty(roomId)) roomIdText.setText(String.format("(%s)", roomId));
    }

    public void onUpdateRoomName(String name) {
        // Empty or null names keep the previous name.
        if (!TextUtils.isEmpty(name)) roomNameText.setText(name);
    }

    public void onUpdateRoomMember(String member) {
        // Only null is skipped here, so an empty string does clear the member text.
        if (member != null) roomMemberText.setText(member);
    }

    /** Up to three private rooms, in list order. */
    public void setAllRooms(List<IRoomSnapshot> rooms) {
        // Every slot is cleared first, so rooms from an earlier call never linger, and a null list
        // leaves all three empty.
        for (MapImSettingRoomItemView item : roomItems) item.clear();
        if (rooms == null) return;
        int slot = 0;
        for (IRoomSnapshot room : rooms) {
            // For example, with [public A, private B, null, private C, private D, private E] the
            // slots get B, C and D. The slot index only moves on a fill, so skipped entries use no
            // slot, and E is never reached.
            if (slot >= roomItems.length) break;
            if (room == null || !room.isPrivateType()) continue;
            roomItems[slot++].setRoom(room);
        }
    }

    public void onThemeChanged(Theme theme) {
        int main = theme.color(R.color.C_SysmodeText_Main);
        roomNameText.setTextColor(main);
        roomIdText.setTextColor(main);
        roomMemberText.setTextColor(main);
        moreText.setTextColor(main);
        addText.setTextColor(main);
        for (MapLayerActionItemView item : actionItems) item.onUpdateTextColor(main);
        for (MapImSettingRoomItemView item : roomItems) {
            item.setTextColor(theme.color(R.color.C_SysmodeText_Scend));
        }
        // Re-applies the mute icon from the stored state along with the new colours.
        onUpdateGMute(muted);
    }

    /** The same actions as the map's talkie panel. */
    public interface OnActionListener extends MapImSettingView.OnActionListener {
    }
}
