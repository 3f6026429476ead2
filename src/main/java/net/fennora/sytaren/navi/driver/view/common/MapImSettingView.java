/*
 * Slide-in settings sheet for an intercom group on the map. It inflates a layout with a title
 * block (room name, id and members), a row of action items and up to three private-room shortcuts,
 * and hides itself right after construction. Callers push state in through the onUpdate methods,
 * onSetAllRooms, onJoinRoom, onNoJoinRoom and onOrientationChanged. Each tap goes to one
 * OnActionListener, and most taps first dismiss the sheet. The displayed flag is shared by
 * display, dismiss and onProcessBack and changes only in animation end callbacks. The ThemeManager
 * registration made in the constructor is undone by onDestroy.
 */
package net.fennora.sytaren.navi.driver.view.common;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.view.AverageLayout;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.AnimatorUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * 对讲群组设置页面
 */
public class MapImSettingView extends RelativeLayout implements OnThemeChangedListener {

    private RelativeLayout titleLayout;
    private TextView roomNameView;
    private TextView roomMemberView;
    private TextView roomIdView;
    private View titleDivider;
    private AverageLayout actionParent;
    private MapLayerActionItemView seeAllItem;
    private MapLayerActionItemView destinationItem;
    private MapLayerActionItemView settingItem; // 房间设置
    private MapLayerActionItemView shareItem;
    private MapLayerActionItemView offlineItem;
    private MapLayerActionItemView muteItem;
    private MapLayerActionItemView addMemberItem;
    private View dividerView;
    private TextView myRoomListView;
    private TextView addView;
    private TextView moreView;
    private MapImSettingRoomItemView[] roomItems;
    private View bottomDivider;

    private View spaceView;
    private LinearLayout settingLayout;
    private OnActionListener actionListener;
    /**
     * Starts true so that the dismiss() in the constructor runs its animation and leaves the sheet
     * hidden. It only changes inside the animation end callbacks, so while a slide is running it
     * still holds the old value.
     */
    private boolean displayed = true;
    /**
     * Last value given to onUpdateGMute. The mute item hands this value back to the listener, so
     * the listener gets the state before the tap, not a toggled one.
     */
    private boolean muted;

    public MapImSettingView(Context context) {
        this(context, null);
    }


    /**
     * Animates the whole view on Y by the portrait-height dimension. Only when the animation ends
     * does it mark the sheet hidden, remove the shadow and click catching from spaceView and set
     * settingLayout to GONE. Because the flag flips only at the end, a second call made during the
     * animation passes the check and starts another animation.
     */
    public void dismiss() {
        if (displayed) {
            float translationY = getResources().getDimension(R.dimen.general_map_im_setting_main_port_height);
            AnimatorUtil.getTranslationAnimator(0, 0, 0, translationY,0, this, () -> {
                displayed = false;
                spaceView.setBackgroundResource(R.drawable.transparent);
                spaceView.setClickable(false);
                settingLayout.setVisibility(View.GONE);
            }).start();
        }
    }

    /**
     * Makes settingLayout visible before animating so it is drawn while it slides in. The shadow
     * backdrop and its tap-to-dismiss become active only when the animation ends.
     */
    public void display() {
        if (!displayed) {
            float translationY = getResources().getDimension(R.dimen.driver_navigation_setting_view_main_port_height);
            settingLayout.setVisibility(View.VISIBLE);
            AnimatorUtil.getTranslationAnimator(-0f, 0, translationY, 0, 200, this, () -> {
                displayed = true;
                spaceView.setBackgroundResource(R.drawable.map_layer_shadow);
                spaceView.setClickable(true);
            }).start();
        }
    }

    public boolean isDisplay() {
        return displayed;
    }

    public void onDestroy() {
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    /**
     * The share action is disabled while easy connecting is in progress, and passing false enables
     * it again.
     */
    public void onEasyConnect(boolean easyConnecting) {
        if (shareItem != null) {
            shareItem.setEnabled(!easyConnecting);
        }
    }

    /**
     * Shows the room title, action row and divider. onNoJoinRoom hides the same three views, so
     * only the room list part stays visible.
     */
    public void onJoinRoom() {
        titleLayout.setVisibility(VISIBLE);
        actionParent.setVisibility(VISIBLE);
        dividerView.setVisibility(VISIBLE);
    }

    public void onNoJoinRoom() {
        titleLayout.setVisibility(GONE);
        actionParent.setVisibility(GONE);
        dividerView.setVisibility(GONE);
    }

    /**
     * Landscape makes settingLayout a fixed-width column of full height with spaceView to its
     * right. Portrait makes it a full-width strip of fixed height at the bottom with spaceView
     * above it. addRule with 0 removes a rule, which is how each branch clears the rule the other
     * branch set. Any other orientation value leaves the params unchanged.
     */
    public void onOrientationChanged(int orientation) {
        LayoutParams spaceViewLayoutParams = (LayoutParams) spaceView.getLayoutParams();
        LayoutParams settingLayoutParams = (LayoutParams) settingLayout.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                float width = getResources().getDimension(R.dimen.general_map_im_setting_main_land_width);
                settingLayoutParams.width = (int) width;
                settingLayoutParams.height = LayoutParams.MATCH_PARENT;
                settingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                spaceViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.ll_setting);
                spaceViewLayoutParams.addRule(RelativeLayout.ABOVE, 0);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                settingLayoutParams.width = LayoutParams.MATCH_PARENT;
                float height = getResources().getDimension(R.dimen.general_map_im_setting_main_port_height);
                settingLayoutParams.height = (int) height;
                settingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                spaceViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                spaceViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.ll_setting);
                break;
        }
    }

    /**
     * Returns true when the back press was used to close the sheet. Returns false when the sheet
     * was already hidden, so the caller should handle back itself.
     */
    public boolean onProcessBack() {
        if (displayed) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Clears all three slots first, so a null or empty list leaves them empty. It then walks the
     * list in order, skips null and non-private rooms, and fills slots until three are used.
     * Example: [public A, private B, null, private C, private D, private E] fills the slots with
     * B, C and D, and E is dropped.
     */
    public void onSetAllRooms(List<IRoomSnapshot> rooms) {
        for (MapImSettingRoomItemView roomItem : roomItems) {
            roomItem.clear();
        }
        if (rooms == null || rooms.isEmpty()) {
            return;
        }
        int lastCount = 0;
        for (int i = 0; i < rooms.size(); i++) {
            // lastCount is both the number of filled slots and the next slot index, so the limit 3
            // matches the length of roomItems.
            if (lastCount >= 3){
                break;
            }
            IRoomSnapshot room = rooms.get(i);
            if (room == null || !room.isPrivateType()) {
                continue;
            }
            roomItems[lastCount].setRoom(room);
            roomItems[lastCount].setActionListener(roomItemListener);
            lastCount++;
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        settingLayout.setBackgroundColor(theme.color(R.color.C_Sysmode_Bg));
        int textColor = theme.color(R.color.C_SysmodeText_Main);
        int textColor2 = theme.color(R.color.C_SysmodeText_Scend);

        //title view
        roomNameView.setTextColor(textColor);
        roomIdView.setTextColor(textColor);
        roomMemberView.setTextColor(textColor);
        titleDivider.setBackgroundColor(theme.color(R.color.C_Sysmode_Line));

        //item
        seeAllItem.onUpdateTextColor(textColor);
        muteItem.onUpdateTextColor(textColor);
        destinationItem.onUpdateTextColor(textColor);
        shareItem.onUpdateTextColor(textColor);
        offlineItem.onUpdateTextColor(textColor);
        addMemberItem.onUpdateTextColor(textColor);
        settingItem.onUpdateTextColor(textColor);
        dividerView.setBackgroundColor(theme.color(R.color.C_Sysmode_Line));

        // bottom view
        myRoomListView.setTextColor(textColor);
        moreView.setTextColor(textColor);
        addView.setTextColor(textColor);
        bottomDivider.setBackgroundColor(theme.color(R.color.C_Sysmode_Line));
        // Room items are TextView subclasses, so they can be themed here with the secondary text
        // color and a themed background.
        for (TextView textView : roomItems) {
            textView.setTextColor(textColor2);
            textView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_talkie_setting_room));
        }
    }

    /**
     * Only records the state and swaps the mute icon. Reacting to a tap is left to the listener.
     */
    public void onUpdateGMute(boolean mute) {
        muted = mute;
        int drawableResId;
        if (muted) {
            drawableResId = R.drawable.general_icon_im_setting_mute_on;
        }else {
            drawableResId = R.drawable.general_icon_im_setting_mute_off;
        }
        muteItem.onUpdateDrawable(drawableResId);
    }

    /**
     * A non-empty id such as 1234 is shown as (1234). A null or empty id leaves the previous text.
     */
    public void onUpdateRoomId(String roomId) {
        if (!TextUtils.isEmpty(roomId)) {
            roomIdView.setText(String.format("(%s)", roomId));
        }
    }

    /**
     * Unlike name and id, an empty string is accepted and clears the member text. Only null is
     * ignored.
     */
    public void onUpdateRoomMember(String memberString) {
        if (memberString != null) {
            roomMemberView.setText(memberString);
        }
    }

    /**
     * A null or empty name keeps the previously shown name.
     */
    public void onUpdateRoomName(String roomName) {
        if (!TextUtils.isEmpty(roomName)) {
            roomNameView.setText(roomName);
        }
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Order matters here. Views must be inflated and looked up before listeners are bound and
     * before dismiss runs, because its end callback touches spaceView and settingLayout. The click
     * listener fields are initialized before this body runs, so bindClickListeners never attaches
     * nulls.
     */
    public MapImSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.general_map_im_setting_layer_port, this);
        initViews();
        bindClickListeners();
        ThemeManager.get().addMapThemeChangeListener(this);
        dismiss();
    }

    private void bindClickListeners() {
        // Tapping the area outside the panel closes the sheet. dismiss and display switch whether
        // this area is clickable.
        spaceView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });
        seeAllItem.setOnClickListener(seeAllClickListener);
        muteItem.setOnClickListener(muteClickListener);
        destinationItem.setOnClickListener(destinationClickListener);
        shareItem.setOnClickListener(shareClickListener);
        settingItem.setOnClickListener(roomSettingClickListener);
        offlineItem.setOnClickListener(offlineClickListener);
        addView.setOnClickListener(addClickListener);
        moreView.setOnClickListener(moreClickListener);
        addMemberItem.setOnClickListener(addMemberClickListener);
    }
    private void initViews() {
        spaceView = findViewById(R.id.rl_space);
        settingLayout = findViewById(R.id.ll_setting);
        titleLayout = findViewById(R.id.ll_title);
        roomNameView = findViewById(R.id.tv_room_name);
        roomMemberView = findViewById(R.id.tv_room_member);
        roomIdView = findViewById(R.id.tv_room_id);
        titleDivider = findViewById(R.id.v_title_divider);
        actionParent = findViewById(R.id.action_parent);
        seeAllItem = findViewById(R.id.ll_action_see_all);
        destinationItem = findViewById(R.id.ll_action_destination);
        settingItem = findViewById(R.id.ll_action_setting);
        shareItem = findViewById(R.id.ll_action_share);
        muteItem = findViewById(R.id.ll_action_mute);
        offlineItem = findViewById(R.id.ll_action_offline);
        addMemberItem = findViewById(R.id.ll_action_addMember);
        dividerView = findViewById(R.id.view_divider);
        myRoomListView = findViewById(R.id.tv_my_room_list);
        addView = findViewById(R.id.tv_action_add);
        moreView = findViewById(R.id.tv_action_more);
        bottomDivider = findViewById(R.id.v_bottom_divider);
        roomItems = new MapImSettingRoomItemView[]{
                findViewById(R.id.room_item_1),
                findViewById(R.id.room_item_2),
                findViewById(R.id.room_item_3)
        };
        // Decided once, at construction. The more entry is hidden if navigation is running at that
        // moment, and nothing here updates it later.
        if (NaviDataManager.isOnNavigation()) {
            moreView.setVisibility(GONE);
        } else {
            moreView.setVisibility(VISIBLE);
        }
    }
    private OnSingleClickListener offlineClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onOfflineActionClick();
            }
        }
    };

    private OnSingleClickListener seeAllClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onSeeAllActionClick();
            }
        }
    };


    /**
     * Unlike most actions, this one does not dismiss the sheet. It passes the current muted value
     * rather than a toggled one.
     */
    private OnSingleClickListener muteClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (actionListener != null) {
                actionListener.onMuteActionClick(muted);
            }
        }
    };

    /**
     * Also leaves the sheet open.
     */
    private OnSingleClickListener destinationClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (actionListener != null) {
                actionListener.onDestinationActionClick();
            }
        }
    };

    private OnSingleClickListener shareClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onShareActionClick();
            }
        }
    };

    private OnSingleClickListener roomSettingClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onRoomSettingActionClick();
            }
        }
    };

    private OnSingleClickListener addClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onAddActionClick();
            }
        }
    };

    private OnSingleClickListener moreClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onMoreActionClick();
            }
        }
    };

    private OnSingleClickListener addMemberClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            dismiss();
            if (actionListener != null) {
                actionListener.onAddMemberActionClick();
            }
        }
    };

    /**
     * Attached to each filled room slot by onSetAllRooms. It closes the sheet and forwards the
     * tapped room.
     */
    private MapImSettingRoomItemView.OnActionListener roomItemListener = new MapImSettingRoomItemView.OnActionListener() {
        @Override
        public void onRoomItemClick(IRoomSnapshot room) {
            dismiss();
            if (actionListener != null) {
                actionListener.onRoomItemClick(room);
            }
        }
    };

    /**
     * Callbacks for the sheet's taps. Each tap is ignored while no listener is set.
     */
    public interface OnActionListener {

        void onAddActionClick();

        void onAddMemberActionClick();

        void onDestinationActionClick();

        void onMoreActionClick();

        void onMuteActionClick(boolean mute);

        void onOfflineActionClick();

        void onRoomItemClick(IRoomSnapshot room);

        void onRoomSettingActionClick();

        void onSeeAllActionClick();

        void onShareActionClick();
    }
}
