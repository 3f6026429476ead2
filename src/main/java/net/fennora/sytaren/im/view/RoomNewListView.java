/*
 * Shows the user's rooms in a ListView whose last row is always a "create room" entry, with a
 * LoadingView for the loading and failure states and a one-time guide overlay over the list. The
 * host pushes data in through onLoadSuccess, onLoadNull, onLeaveRoomResp, onRoomMemberChanged and
 * onOffline, and each of them rebinds rows through notifyRoomList and the adapter. Taps, long
 * presses, deletes, retries and create requests go back out through OnActionListener. The view
 * registers with EventBus when built; each posted IRoomSnapshot is merged into snapshotMap and
 * persisted into vipRoomIds.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.LoadingView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.ITalkieMainView;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomNewListView extends LinearLayout implements ITalkieMainView {
    private static final String TAG = RoomNewListView.class.getSimpleName();
    private ListView roomListView;
    private RoomAdapter adapter;
    private LoadingView loadingView;
    public static final String ROOM_NEW_LIST_ABOVE = "roomNewListAbove";
    Context context;
    OnActionListener actionListener;
    /**
     * Backing list for the adapter; the adapter shows one row per element plus the trailing create
     * row.
     */
    private ArrayList<IRoomSnapshot> rooms = new ArrayList<>();
    /**
     * Room snapshots keyed by an integer slot; isExist searches it for duplicates before an event
     * adds a room.
     */
    HashMap<Integer, IRoomSnapshot> snapshotMap = new HashMap<>();
    /**
     * Id of the room the user is in; rows whose id equals it are drawn as checked, and an empty
     * value checks none.
     */
    private String currentRoomId;
    /**
     * Makes onLoadSuccess scroll to the requested position only on its first non-empty load, so
     * later reloads keep the user's scroll.
     */
    private boolean initialSelectionDone = false;
    private int highlightColor;  // 高亮颜色
    private int normalColor;      // 普通文字颜色

    public static final String SP_VIP_HashMap = "vip_hashmap";
    /**
     * Persisted id map, read in init and saved again by each new EventBus room event;
     * removeRepeatRoom drops rooms whose id appears here.
     */
    LinkedHashMap<Integer, String> vipRoomIds;
    public static String specalIds = "001";

    ImageView aboveView;
    /**
     * Read by bindItem at bind time, so changing it shows nowhere until the list is rebound, as
     * isDeleteModeExit does.
     */
    boolean deleteMode;
    private View placeholderView;
    /**
     * Built lazily by the first delete-mode bind and then shared by every delete icon.
     */
    private Animation shakeAnimation;

    class CustomHolder {

    }

    /**
     * Forwards the LoadingView's retry tap to the host listener; nothing happens if no listener is
     * set.
     */
    private LoadingView.OnActionListener loadingActionListener = new LoadingView.OnActionListener() {
        @Override
        public void onRetryClick() {
            if (actionListener != null) {
                actionListener.onRetryClick();
            }
        }
    };

    /**
     * Fills one room row. Checked state comes from an exact id match with currentRoomId, and
     * applyItemTheme runs last so its theme colors are what the row finally shows.
     */
    static void bindItem(RoomNewListView roomNewListView, ViewHolder holder, IRoomSnapshot room, int orderPosition) {
        String roomId = room.getId();
        boolean isChecked = false;
        holder.iconView.setIconResources(room.getRoomIcon());
        if (!TextUtils.isEmpty(roomNewListView.currentRoomId) && roomId.equals(roomNewListView.currentRoomId)) {
            isChecked = true;
        }
        holder.nameView.setText(room.getName());
        holder.nameView.setTextColor(isChecked ? roomNewListView.highlightColor : roomNewListView.normalColor);

        // Strips parentheses from the formatted size, e.g. "(12)" becomes "12" and is shown after
        // the group_member_nums prefix; an empty result shows the nullstring resource instead.
        String count = room.getFormatMemberSize().replace("(", "").replace(")", "");
        if (TextUtils.isEmpty(count)) {
            holder.memberView.setText(R.string.nullstring);
        } else {
            String memberSize = roomNewListView.getContext().getString(R.string.group_member_nums) + count;
            holder.memberView.setText(memberSize);
        }

        String order = String.format("群号：%s", roomId);
        holder.orderView.setText(order);

        if (roomNewListView.deleteMode) {
            holder.deleteView.setVisibility(VISIBLE);
            if (roomNewListView.shakeAnimation == null) {
                // Swings between -2 and +2 degrees about the view's top-left corner; repeat count
                // -1 is infinite and REVERSE swings it back, so the icon jiggles every 100 ms
                // until clearAnimation.
                roomNewListView.shakeAnimation = new RotateAnimation(-2, +2);
                roomNewListView.shakeAnimation.setDuration(100);
                roomNewListView.shakeAnimation.setRepeatCount(-1);
                roomNewListView.shakeAnimation.setRepeatMode(Animation.REVERSE);
            }
            holder.deleteView.startAnimation(roomNewListView.shakeAnimation);
            holder.enterView.setVisibility(GONE);
        } else {
            holder.deleteView.setVisibility(GONE);
            holder.deleteView.clearAnimation();
            holder.enterView.setVisibility(VISIBLE);
        }
        holder.enterView.setVisibility(VISIBLE);

        holder.root.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (roomNewListView.actionListener != null) {
                    // Passes the room, its own check flag, and whether it is the current room
                    // using a case-sensitive id match.
                    roomNewListView.actionListener.onOnlineRoom(room, room.isCheck(), room.getId().equals(roomNewListView.currentRoomId));
                }
            }
        });
        // This only sets the flag and asks the listener to show the popup. Rows pick up delete
        // mode on their next bind. Returning true consumes the long click.
        holder.root.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (roomNewListView.actionListener != null) {
                    roomNewListView.deleteMode = true;
                    roomNewListView.actionListener.showPop();
                }
                return true;
            }
        });
        holder.deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roomNewListView.actionListener != null) {
                    roomNewListView.actionListener.onDeleteClick(room);
                }
            }
        });
        roomNewListView.applyItemTheme(holder, isChecked);
    }

    /**
     * Leaves delete mode and rebinds every row so the delete icons hide; returns whether delete
     * mode was active.
     */
    public boolean isDeleteModeExit() {
        if (deleteMode) {
            deleteMode = false;
            notifyRoomList();
            return true;
        }
        return false;
    }

    public boolean onBackPressed() {
        // Consumes Back only when the panel is visible and delete mode was on; otherwise the
        // caller handles Back itself.
        return getVisibility() == VISIBLE && isDeleteModeExit();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Swaps the overlay image for the new orientation, but only while the overlay is still
     * showing.
     */
    public void onOrientationChanged(boolean land) {
        if (aboveView.getVisibility() == View.VISIBLE) {
            aboveView.setImageResource(land ? R.drawable.im_room_list_blank_land_bg : R.drawable.im_room_list_blank_port_bg);
        }
    }

    public void dismissAbove() {
        if (aboveView.getVisibility() == View.VISIBLE) {
            aboveView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the host's loaded data. snapshotMap is replaced only when non-null, and currentRoomId
     * is stored before the empty check, so an empty load still clears the list through onLoadNull
     * with the new id kept.
     */
    public void onLoadSuccess(HashMap<Integer, IRoomSnapshot> snapshotMap, ArrayList<IRoomSnapshot> rooms, String currentRoomId, int positon, boolean needReset) {
        L.d(TAG, "-------onLoadSuccess----------" + positon);
        loadingView.hide();
        this.currentRoomId = currentRoomId;
        if (snapshotMap != null) {
            this.snapshotMap = snapshotMap;
        }
        if (rooms == null || rooms.size() == 0) {
            onLoadNull();
            return;
        }
        this.rooms = rooms;
        notifyRoomList();
        if (!initialSelectionDone) {
            roomListView.setSelection(positon);
            initialSelectionDone = true;
        }
    }

    /**
     * Linear scan comparing ids case-insensitively; returns the key of the first match, or -1 when
     * nothing matches or the map is empty.
     */
    public int isExist(HashMap<Integer, IRoomSnapshot> map, IRoomSnapshot room) {
        for (HashMap.Entry<Integer, IRoomSnapshot> entry : map.entrySet()) {
            if (entry.getValue().getId().equalsIgnoreCase(room.getId())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public interface OnActionListener {
        void onShowCreateDialog();

        void onDeleteClick(IRoomSnapshot room);

        void onOnlineRoom(IRoomSnapshot room, boolean isChecked, boolean isCurrectRoom);

        void showPop();

        void onRetryClick();
    }

    /**
     * Caches the row's child views in the convert view's tag so recycled rows skip findViewById;
     * root and addRoomLayout sit in one layout and only one of them is shown.
     */
    private static class ViewHolder {
        RoomIconView iconView;
        TextView nameView, memberView, orderView;
        ImageView enterView, deleteView;
        RelativeLayout root,
                addRoomLayout;
    }

    /**
     * Replaces the snapshot map only with a non-null, non-empty map, so an empty result keeps the
     * old one.
     */
    public void onLoadDefault001(HashMap<Integer, IRoomSnapshot> snapshotMap) {
        if (snapshotMap != null) {
            if (snapshotMap.size() != 0) {
                this.snapshotMap = snapshotMap;
            }
        }

    }

    private class RoomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // one extra row at the end for the "create room" entry
            return rooms.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The trailing create row has no backing room, so it maps to null.
            if (rooms.size() > position) {
                return rooms.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_im_room_list_new, parent, false);
                vh.root = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                vh.addRoomLayout = (RelativeLayout) convertView.findViewById(R.id.rl_room_add);
                vh.nameView = (TextView) convertView.findViewById(R.id.tv_room_name);
                vh.memberView = (TextView) convertView.findViewById(R.id.tv_room_member);
                vh.orderView = (TextView) convertView.findViewById(R.id.tv_room_order);
                vh.deleteView = (ImageView) convertView.findViewById(R.id.iv_delete);
                vh.enterView = (ImageView) convertView.findViewById(R.id.iv_enter);
                vh.iconView = (RoomIconView) convertView.findViewById(R.id.riv_icon);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();

            }

            if (rooms == null || position != rooms.size()) {
                vh.root.setVisibility(VISIBLE);
                vh.addRoomLayout.setVisibility(GONE);
                bindItem(RoomNewListView.this, vh, rooms.get(position), position);
            } else {
                vh.root.setVisibility(GONE);
                vh.addRoomLayout.setVisibility(VISIBLE);
                // The listener is set again on every bind of the create row, since recycling can
                // hand this row a view previously used for a room.
                vh.addRoomLayout.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (actionListener != null) {
                            actionListener.onShowCreateDialog();
                        }
                    }
                });
            }
            return convertView;
        }

    }

    public RoomNewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoomNewListView(Context context) {
        super(context);
        init(context);
    }

    public RoomNewListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All constructors end here. It inflates the layout, loads the saved id map, registers for
     * events, sets up the one-time overlay and reads the fallback text colors.
     */
    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.im_main_room_new_list_view, this);
        roomListView = (ListView) findViewById(R.id.lv_room_list);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        ImageView error = (ImageView) findViewById(R.id.iv_error);
        placeholderView = new RelativeLayout(this.context);
        placeholderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        vipRoomIds = Accounts.getMap(this.context, SP_VIP_HashMap);
        if (vipRoomIds == null) {
            vipRoomIds = new LinkedHashMap<>();
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.aboveView = (ImageView) findViewById(R.id.iv_above);
        // The preference is written as soon as the overlay is shown, so it appears on the first
        // construction only, even if never tapped.
        if (!SpUtil.getBoolean(this.context, ROOM_NEW_LIST_ABOVE, false)) {
            this.aboveView.setVisibility(View.VISIBLE);
            SpUtil.put(this.context, ROOM_NEW_LIST_ABOVE, true);
            this.aboveView.setImageResource(OrientationManager.get().isLand(this.context) ? R.drawable.im_room_list_blank_land_bg : R.drawable.im_room_list_blank_port_bg);
            this.aboveView.setBackgroundColor(getResources().getColor(R.color.black_0_8));
            this.aboveView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    RoomNewListView.this.aboveView.setVisibility(View.GONE);
                }
            });
        } else {
            this.aboveView.setVisibility(View.GONE);
        }
        loadingView.setOnActionListener(loadingActionListener);
        highlightColor = this.context.getResources().getColor(R.color.color_high_blue); // 高亮颜色
        normalColor = this.context.getResources().getColor(R.color.color_text_whiteA);    // 普通文字颜色
    }

    /**
     * For each saved id, removes the first room with that id, compared case-insensitively. The
     * break is needed because removing inside a for-each and then continuing would throw
     * ConcurrentModificationException.
     */
    public synchronized void removeRepeatRoom() {
        if (vipRoomIds != null && rooms != null) {
            for (Map.Entry<Integer, String> entry : vipRoomIds.entrySet()) {
                String key = entry.getValue();
                for (IRoomSnapshot room : rooms) {
                    if (key.equalsIgnoreCase(room.getId())) {
                        rooms.remove(room);
                        break;
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the spinner and shows an empty list, which leaves only the create row.
     */
    public void onLoadNull() {
        loadingView.hide();
        rooms = new ArrayList<>();
        notifyRoomList();
    }

    /**
     * Declared for Object so that, with EventBus's default event inheritance, every posted event
     * reaches it on the main thread; anything but an IRoomSnapshot is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (!(event instanceof IRoomSnapshot)) {
            return;
        }
        IRoomSnapshot room = (IRoomSnapshot) event;
        if (room == null) return;
        int num = isExist(snapshotMap, room);
        if (num != -1) {
            // The room is already in snapshotMap, so the user only sees a toast.
            CToast.show("已经加入...");
        } else {
            // Both maps store the new room at key 0, so a later event replaces what an earlier one
            // stored there.
            snapshotMap.put(0, room);
            if (vipRoomIds != null) {
                vipRoomIds.put(0, room.getId());
                Accounts.saveMap(context, SP_VIP_HashMap, vipRoomIds);
            }
        }
    }

    /**
     * The first call creates and attaches the adapter, which draws the rows; later calls only ask
     * the existing adapter to redraw.
     */
    public void notifyRoomList() {
        if (adapter == null) {
            adapter = new RoomAdapter();
            roomListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // While the flag is set, detaching skips both super and unregistering, so the event
        // subscription outlives the detach.
        if (BaseProjectableActivity.sSwitchingView.get()) {
            return;
        }
        super.onDetachedFromWindow();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onStartLoad() {
        loadingView.show(LoadingView.Type.LOADING);
    }

    public void onLoadFailure() {
        loadingView.show(LoadingView.Type.LOADING_FAILURE);
    }

    /**
     * Uses the iterator's remove so every room with the id can be dropped during the loop; the id
     * match is case-sensitive.
     */
    public void onLeaveRoomResp(String roomId) {
        if (rooms != null) {
            Iterator iter = rooms.iterator();
            while (iter.hasNext()) {
                if (((IRoomSnapshot) iter.next()).getId().equals(roomId)) {
                    iter.remove();
                }
            }
        }
        notifyRoomList();
    }

    public void onOffline() {
        // Clears the current room so no row is drawn as checked; the list redraws only if a room
        // had been set.
        if (!TextUtils.isEmpty(currentRoomId)) {
            currentRoomId = "";
            notifyRoomList();
        }

    }

    public void onRoomMemberChanged(IRoom room) {
        if (room != null && room.getId() != null) {
            // Updates online and total counts on the first snapshot with the same id and redraws;
            // a room not in the list changes nothing.
            for (IRoomSnapshot snapshot : rooms) {
                if (snapshot != null && room.getId().equals(snapshot.getId())) {
                    snapshot.setOnlineSize(room.getOnlineMember());
                    snapshot.setTotalSize(room.getTotalMember());
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.my_group;
    }

    /**
     * Checked rows take the theme's focus color on all three texts; other rows use the main color
     * for the name and the secondary color for the rest. A fresh background selector is set on
     * each bind.
     */
    private void applyItemTheme(ViewHolder vh, boolean isChecked) {
        Theme theme = ThemeManager.get().getPhoneTheme();
        if (isChecked) {
            vh.nameView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Focus));
            vh.memberView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Focus));
            vh.orderView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Focus));
        } else {
            vh.nameView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Main));
            vh.memberView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Scend));
            vh.orderView.setTextColor(theme.color(net.fennora.sytaren.speech.R.color.C_Text_Scend));
        }
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.theme_c_cardlist_bg_selector);
        vh.root.setBackground(drawable);

    }
}
