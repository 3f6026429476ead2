/*
 * Shows the user's group talk rooms as a tab view: a ListView of room snapshots followed by one
 * trailing "add room" row. Loading starts in lazyInitView through the presenter, which reports
 * back through onLoadSuccess, onLoadFailure or onLoadNull, so initPresenter has to be called
 * before lazyInitView for the first load to happen. The roomSnapshots list is shared by the
 * adapter and by the update callbacks (leave, member change, sort), and each change reaches the
 * screen through notifyRoomList or notifyDataSetChanged. An editMode flag shows shaking delete
 * icons on every row, and taps outside a row, taps on a row, back presses and recoverNormal all
 * turn it off. User actions go to an OnActionListener, which the IActionListener overload builds
 * so that entering a room reaches the caller and deleting or retrying reaches the presenter.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fennora.sytaren.common.base.BaseProjectableActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.mirror.presenter.ImMirrorRoomListPresenter;
import net.fennora.sytaren.music.widget.CppRelativeLayout;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.im.mirror.MirrorTalkieCreateOrJoinLayer;
import android.os.Bundle;

/**
 * Implements EditRecoverView so a host can ask isEditState and reset the list through
 * recoverNormal, and OnThemeChangedListener so visible rows are rebound with the new theme colors.
 */
public class MirrorNewRoomListView extends ImTabView implements CppRelativeLayout.EditRecoverView, OnThemeChangedListener {
    public final static String TAG = "MirrorNewRoomListView";
    private View placeholderView;
    private ListView roomListView;
    private MirrorCommonEmptyView emptyView;
    /**
     * Id of the room whose row is highlighted; null or empty means no row is highlighted.
     */
    private String currentRoomId;
    private RoomAdapter adapter;
    /**
     * May stay null; every place that calls it checks for null first, so actions are silently
     * dropped until a listener is set.
     */
    OnActionListener actionListener;
    /**
     * One animation instance shared by all delete icons, created lazily in bindRoomItem and
     * cancelled and dropped in onDestroy.
     */
    private Animation rotateAnimation;
    private Context context;
    /**
     * When true, every room row shows its delete icon, and a tap on a row leaves edit mode instead
     * of entering the room.
     */
    boolean editMode;
    private ImMirrorRoomListPresenter presenter;

    /**
     * Backing list read by RoomAdapter on each call; onLoadNull replaces it with a new list, so
     * the adapter never keeps its own reference.
     */
    private List<IRoomSnapshot> roomSnapshots = new ArrayList<>();
	/**
	 * Makes onLoadSuccess scroll to the requested position only on the first non-empty load, so
	 * later reloads keep the user's scroll position.
	 */
	private boolean initialSelectionDone = false;
    /**
     * Must run before lazyInitView, otherwise the initial loadPageData call there is skipped.
     */
    public void initPresenter(ImMirrorRoomListPresenter presenter){
        this.presenter = presenter;
    }


    @Override
    public void lazyInitView() {
        this.roomListView = (ListView) findViewById(R.id.lv_room_list);
        emptyView = (MirrorCommonEmptyView) findViewById(R.id.loading_view);
        placeholderView = new RelativeLayout(context);
        placeholderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // A tap on the view's own background, outside the list rows, leaves edit mode while the
        // view is visible.
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (MirrorNewRoomListView.this.isVisible() && editMode) {
                    editMode = false;
                    notifyRoomList();
                }
            }
        });

        emptyView.setClickListener(noNetworkListener);

        // On ACTION_DOWN in edit mode, pointToPosition gives -1 when no row lies under the touch,
        // so touching empty list space leaves edit mode; returning false lets the ListView still
        // handle the event normally.
        roomListView.setOnTouchListener(new View.OnTouchListener() {
            private boolean upPending = true;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && editMode) {
                    //在编辑模式下点击的不是item
                    if (((ListView) view).pointToPosition((int) event.getX(), (int) event.getY()) == -1) {
                        editMode = false;
                        notifyRoomList();
                    }
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (upPending) {
                            upPending = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        upPending = true;
                        break;
                }
                return false;
            }
        });

        roomListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			 @Override
			 public void onScrollStateChanged(AbsListView view, int scrollState) {
				 switch (scrollState) {
					 // 当不滚动时
					 case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						 int position = roomListView.getFirstVisiblePosition();
						 if (position == roomSnapshots.size()) {
							position++;
					 	 }
						 break;
						 case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							 break;
						 // 滚动时
						 case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							 break;
					 }
				 }
				 @Override
				 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				 }
			
			 });

		int selectCor = context.getResources().getColor(R.color.color_high_blue);
		int selectCorFont = context.getResources().getColor(R.color.color_text_whiteA);
		// Without a presenter nothing is loaded here; the list stays empty until a load callback
		// arrives.
		if(null != presenter){
			presenter.loadPageData();
		}
	}


    /**
     * The empty view's retry click is forwarded to the action listener, which in the
     * IActionListener setup calls presenter.loadPageData again.
     */
    private MirrorCommonEmptyView.NoNetWorkListener noNetworkListener = new MirrorCommonEmptyView.NoNetWorkListener() {
        @Override
        public void clickCallBack() {
            if (actionListener != null) {
                actionListener.onRetryClick();
            }
        }
    };

    public MirrorNewRoomListView(Context context) {
        super(context);
        initContext(context);
    }

    public MirrorNewRoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    public MirrorNewRoomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContext(context);
    }

    private void initContext(Context context) {
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mirror_room_list;
    }

    /**
     * Re-reads the current room from ImDispatcher for highlighting and lets the presenter sort
     * roomSnapshots in place. It returns early before the first load creates the adapter, and if
     * there is no current room the previous highlight id is kept.
     */
    public void changeRoom() {
        if(presenter == null || adapter == null){
            return;
        }
        IRoom room = ImDispatcher.get().getCurrentRoom();
        if (room != null) {
            currentRoomId = room.getId();
        }
        presenter.sortIRoomSnapshot(roomSnapshots);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when it consumed a back press by leaving edit mode, and false otherwise so the
     * caller can handle back itself.
     */
    public boolean isDeleteModeExit() {
        if (editMode) {
            editMode = false;
            notifyRoomList();
            if (adapter.getCount() == 0) {
            }
            return true;
        }
        return false;
    }

    /**
     * Linear scan comparing ids case-insensitively; returns the map key of the first match found
     * in HashMap iteration order, or -1. For example, with {5: "Ab"} and a new value with id "aB",
     * it returns 5.
     */
    public int isExist(HashMap<Integer, IRoomSnapshot> origin, IRoomSnapshot newValue) {
        for (Map.Entry<Integer, IRoomSnapshot> snapshotEntry : origin.entrySet()) {
            IRoomSnapshot snapshot = snapshotEntry.getValue();
            if (snapshot.getId().equalsIgnoreCase(newValue.getId())) {
                return snapshotEntry.getKey();
            }
        }
        return -1;
    }

    /**
     * The first call creates the adapter and attaches it to the list, and later calls only ask it
     * to rebind, so both first display and refreshes go through here.
     */
    public void notifyRoomList() {
        if (adapter == null) {
            adapter = new RoomAdapter();
            roomListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes every snapshot whose id equals roomId exactly (case-sensitive, unlike isExist),
     * refreshes the list, and switches the empty view to the "not added" text once none remain.
     */
    public void onLeaveRoomResp(String roomId) {
        if (roomSnapshots != null) {
            Iterator<IRoomSnapshot> it = roomSnapshots.iterator();
            while (it.hasNext()) {
                IRoomSnapshot snapshot = it.next();
                if (snapshot.getId().equals(roomId)) {
                    it.remove();
                }
            }
            notifyRoomList();
        }
        if(roomSnapshots.size() == 0){
            emptyView.setContent(R.string.not_add_group, 3);
        }
    }

    private class RoomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Gives one extra row for the add-room entry, but only when there are rooms: 3
            // snapshots give 4 rows with the add row at position 3, and 0 snapshots give 0 rows.
            return roomSnapshots == null || roomSnapshots.isEmpty() ? 0 : roomSnapshots.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for the trailing add row, since its position equals the list size.
            if (roomSnapshots.size() > position) {
                return roomSnapshots.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // The row layout is chosen by orientation only when a row is inflated; recycled
                // rows keep the layout they were first inflated with.
                convertView = LayoutInflater.from(context).inflate(OrientationManager.get().isPort(getContext()) ?
                                R.layout.view_mirror_item_im_room_list_prot : R.layout.view_mirror_item_im_room_list_land,
                        parent, false);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
                holder.addRoomLayout = (RelativeLayout) convertView.findViewById(R.id.rl_room_add);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_room_name);
                holder.memberText = (TextView) convertView.findViewById(R.id.tv_room_member);
                holder.orderText = (TextView) convertView.findViewById(R.id.tv_room_order);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
                holder.enterIcon = (ImageView) convertView.findViewById(R.id.iv_enter);
                holder.iconView = (RoomIconView) convertView.findViewById(R.id.riv_icon);
                holder.groupAddText = (TextView) convertView.findViewById(R.id.tv_group_add);
                holder.groupAddIcon = (ImageView) convertView.findViewById(R.id.iv_group_add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Theme theme = ThemeManager.get().getTheme();

            // The position just past the last snapshot is the add-room row; the normal item part
            // of a recycled row is hidden and the add part shown.
            if (roomSnapshots != null && position == roomSnapshots.size()) {
                holder.itemLayout.setVisibility(View.GONE);
                holder.addRoomLayout.setVisibility(View.VISIBLE);
                // The click listener is set again on every bind because recycled rows switch
                // between the add role and the room role.
                holder.addRoomLayout.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (actionListener != null) {
                            actionListener.onShowCreateDialog();
                        }
                    }
                });
                if (theme != null) {
                    holder.addRoomLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
                    holder.groupAddIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_talk_list_ic_add));
                    holder.groupAddText.setTextColor(theme.color(R.color.c_t12));
                }
            } else {
                holder.itemLayout.setVisibility(View.VISIBLE);
                holder.addRoomLayout.setVisibility(View.GONE);
                // A null snapshot or id skips binding, so a recycled row would keep the texts of
                // its previous room.
                IRoomSnapshot roomSnapshot = roomSnapshots.get(position);
                if (roomSnapshot != null && roomSnapshot.getId() != null) {
                    String roomId = roomSnapshot.getId();
                    boolean isSelected = false;
                    // A row is highlighted only when its id equals currentRoomId; an empty
                    // currentRoomId highlights nothing.
                    if (!TextUtils.isEmpty(currentRoomId) && roomId.equals(currentRoomId)) {
                        isSelected = true;
                    }
                    bindRoomItem(holder, roomSnapshot, isSelected);

                    // Theme colors are applied after binding on every bind, and the name color
                    // depends on whether the row is selected.
                    if (theme != null) {
                        holder.iconView.setmBackgroundColor(theme.color(R.color.c_n));
                        holder.itemLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
                        holder.nameText.setTextColor(theme.color(isSelected ? R.color.c_t17 : R.color.c_t12));
                        holder.orderText.setTextColor(theme.color(R.color.c_t13));
                        holder.memberText.setTextColor(theme.color(R.color.c_t13));
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * Fills one room row and sets its click handlers; the handlers capture this snapshot, so each
     * rebind replaces them with ones for the row's current room.
     */
    private void bindRoomItem(ViewHolder holder, final IRoomSnapshot snapshot, boolean isSelected) {
        holder.iconView.setIconResources(snapshot.getRoomIcon());
        holder.nameText.setText(snapshot.getName());
        String formatMemberSize = snapshot.getFormatMemberSize();
        // Brackets are stripped before display, for example "(3/10)" becomes "3/10", which is then
        // shown after the group_member_num string.
        formatMemberSize = formatMemberSize.replace("(", "");
        formatMemberSize = formatMemberSize.replace(")", "");

        if (TextUtils.isEmpty(formatMemberSize)) {
            holder.memberText.setText(R.string.nullstring);
        } else {
            holder.memberText.setText(getContext().getString(R.string.group_member_num) + formatMemberSize);
        }

        // Shows the room id after a fixed prefix written as a literal rather than a string
        // resource.
        holder.orderText.setText(String.format("\u7fa4\u53f7\uff1a%s", snapshot.getId()));

        //DeleteIcon
        if (editMode) {
            // In edit mode the delete icon rocks between -2 and 2 degrees around the view's
            // top-left corner (RotateAnimation's default pivot), 100 ms per sweep, reversing
            // without end.
            holder.deleteIcon.setVisibility(View.VISIBLE);
            if (rotateAnimation == null) {
                rotateAnimation = new RotateAnimation(-2, 2);
                rotateAnimation.setDuration(100);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.REVERSE);
            }
            holder.deleteIcon.startAnimation(rotateAnimation);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.deleteIcon.clearAnimation();
        }

        holder.enterIcon.setVisibility(View.GONE);
        if (editMode) {
            holder.enterIcon.setVisibility(View.GONE);
        }

        // In edit mode a row tap only leaves edit mode; otherwise it reports the room to be
        // entered, and both cases apply only while the view is visible.
        holder.itemLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (MirrorNewRoomListView.this.isVisible()) {
                    if (editMode) {
                        editMode = false;
                        notifyRoomList();
                    } else {
                        if (actionListener != null) {
                            actionListener.onOnlineRoom(snapshot);
                        }
                    }
                }
            }
        });

        // The delete tap is forwarded without checking editMode; the icon is only visible in edit
        // mode.
        holder.deleteIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (MirrorNewRoomListView.this.isVisible()) {
                    if (actionListener != null) {
                        actionListener.onDeleteClick(snapshot);
                    }
                }
            }
        });
    }

    /**
     * Hides the loading and empty views, and copies the new list into the existing roomSnapshots
     * with clear and addAll. The position argument is used only for the first successful
     * selection.
     */
    public void onLoadSuccess(List<IRoomSnapshot> list, String roomId, int position) {
        L.d(TAG,"-------onLoadSuccess----------" + position);
        MirrorLoadingUtils.dismiss();
        emptyView.setVisible(GONE);
        roomListView.setVisibility(View.VISIBLE);
        currentRoomId = roomId;

        // A null or empty result is handled exactly like onLoadNull.
        if (list == null || list.size() == 0) {
            onLoadNull();
        } else {

            roomSnapshots.clear();
            roomSnapshots.addAll(list);
            notifyRoomList();
			if(!initialSelectionDone){
				roomListView.setSelection(position);
				initialSelectionDone = true;
			}
        }
    }

    /**
     * Hides the list and shows the no-network content, whose click goes through noNetworkListener
     * to the retry action.
     */
    public void onLoadFailure() {
        MirrorLoadingUtils.dismiss();
        roomListView.setVisibility(View.GONE);
        emptyView.switchNoNetworkContent();
    }

    /**
     * Swaps in a fresh empty list so getCount returns 0, then hides the list and shows the "not
     * added" text.
     */
    public void onLoadNull() {
        MirrorLoadingUtils.dismiss();
        roomSnapshots = new ArrayList<>();
        notifyRoomList();
        roomListView.setVisibility(View.GONE);
        emptyView.setContent(R.string.not_add_group , 3);
    }

    /**
     * Clears the highlight, and refreshes only when one was actually set, so repeated offline
     * events don't rebind the list.
     */
    public void onOffline() {


        if (!TextUtils.isEmpty(currentRoomId)) {
            currentRoomId = "";
            notifyRoomList();
        }
    }

    /**
     * Updates the online and total counts of the first snapshot with the room's id in place, then
     * rebinds and stops; null entries in the list are skipped.
     */
    public void onRoomMemberChanged(IRoom room) {
        if (room == null || room.getId() == null)
            return;
        Iterator<IRoomSnapshot> iterator = roomSnapshots.iterator();
        while (iterator.hasNext()) {
            IRoomSnapshot next = iterator.next();
            if (next == null)
                continue;
            if (room.getId().equals(next.getId())) {
                next.setOnlineSize(room.getOnlineMember());
                next.setTotalSize(room.getTotalMember());
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void onStartLoad() {

    }

    /**
     * Leaves edit mode and rebinds so the delete icons are hidden and their animation is cleared.
     */
    @Override
    public void recoverNormal() {
        editMode = false;
        notifyRoomList();
    }

    @Override
    public boolean isEditState() {
        return editMode;
    }

    /**
     * Cancels and drops the shared animation; entering edit mode again later creates a new one in
     * bindRoomItem.
     */
    @Override
    public void onDestroy(){
        if(rotateAnimation != null){
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        BaseProjectableActivity.sSwitchingView.get();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /** The car layer's listener: entering a room goes to it, the rest to the presenter. */
    public void setActionListener(final IActionListener listener) {
        // The presenter is checked at click time, so it may be set after this listener. Create
        // opens a MirrorTalkieCreateOrJoinLayer through LayerManager with an empty Bundle.
        setActionListener(new OnActionListener() {
            @Override public void onShowCreateDialog() {
                LayerManager.get().add(new MirrorTalkieCreateOrJoinLayer(), new Bundle());
            }
            @Override public void onDeleteClick(IRoomSnapshot snapshot) {
                if (presenter != null) presenter.onDeleteClick(snapshot.getId());
            }
            @Override public void onOnlineRoom(IRoomSnapshot snapshot) {
                listener.onEnterChannel(snapshot);
            }
            @Override public void onRetryClick() {
                if (presenter != null) presenter.loadPageData();
            }
        });
    }

    /**
     * Of these callbacks, only onEnterChannel is called in this class, from the listener built in
     * setActionListener.
     */
    public interface IActionListener {
        void onEnterChannel(IRoomSnapshot roomSnapshot);

        void dismissRoomList();

        void onJoinSuccess();

        void dismissProgressDialog();
    }

    /**
     * Rebinding is enough, because getView reads the current theme on every bind.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public interface OnActionListener {
        void onShowCreateDialog();

        void onDeleteClick(IRoomSnapshot snapshot);

        void onOnlineRoom(IRoomSnapshot snapshot);

        void onRetryClick();
    }

    /**
     * Reports the on-screen visible area of the list itself, not of the whole tab view.
     */
    @Override
    public void getDisplayRect(Rect rect) {
        roomListView.getGlobalVisibleRect(rect);
    }

    /**
     * Visibility here is also what isVisible checks before click handlers act, so clicks are
     * ignored while the tab is hidden.
     */
    @Override
    public void onViewVisible() {
        this.setVisibility(VISIBLE);
    }

    @Override
    public void onViewInvisible() {
        this.setVisibility(GONE);
    }

    /**
     * Back first leaves edit mode; only when not in edit mode is the press left to the host.
     */
    @Override
    public boolean onBackPressed() {
        return isDeleteModeExit();
    }

    /**
     * Holds the child views found once per inflated row so getView doesn't search for them on
     * every bind.
     */
    private static class ViewHolder {
        RoomIconView iconView;
        RelativeLayout itemLayout;
        TextView nameText;
        ImageView enterIcon;
        ImageView deleteIcon;
        TextView memberText;
        TextView orderText;
        RelativeLayout addRoomLayout;
        TextView groupAddText;
        ImageView groupAddIcon;
    }
}
