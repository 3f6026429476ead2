/*
 * A FrameLayout for choosing users to invite. It shows an expandable list of rooms with their
 * members, plus a search box whose results replace that list, and a LoadingView for progress,
 * empty and failure states. Data comes in through the public callbacks (room list loaded, room
 * members loaded, search results). User actions go out through OnActionListener. Rooms, search
 * results, the current keyword and each IUser's select flag are shared between the adapters and
 * click handlers. Toggling a user redraws its list and recomputes whether the invite button may be
 * enabled. The context must be an Activity, and onViewDestroy detaches the layout listener added
 * at construction.
 */
package net.fennora.sytaren.im.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.LoadingView;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;

/**
 * Description: 车机好友群组成员选择View.
 */

public class FennoraGroupMemberView extends FrameLayout {
    private static final String TAG = "FennoraGroupMemberView";

    /** 上下文. */
    private Context context;

    /** 上半部分视图: 搜索框; 下半部分视图: 车机成员组视图; 群组最下层为群内成员视图. */
    private EditText searchEditText;
    /**
     * Clicking this submits the search through the same steps as the keyboard send action.
     */
    private TextView enterTextView;
    /**
     * Shown after rooms load and hidden while a search is loading or its results are on screen.
     */
    private ExpandableListView groupMemberList;
    /** 搜索结果视图. */
    private RelativeLayout searchParentLayout;
    private ListView searchMemberList;
    private RelativeLayout searchNullLayout;
    /** 加载中视图. */
    private LoadingView loadingView;
    /** 车机成员列表群组成员适配器. */
    private FennoraMemberAdapter fennoraMemberAdapter;
    /** 搜索成员结果适配器. */
    private SearchMemberAdapter searchMemberAdapter;

    /** 所有车机成员群组列表; 搜索成员结果. */
    private List<IRoom> rooms;
    /**
     * Created on the first search response, then cleared and refilled so SearchMemberAdapter keeps
     * reading the same list object.
     */
    private List<IUser> searchUsers;

    /** 当前输入的搜索字. */
    private String searchKeyword;

    /**
     * Every outgoing call checks this for null, so without a listener the view still reacts
     * locally but reports nothing.
     */
    private OnActionListener actionListener;

    /**
     * 单击事件监听器.
     */
    private OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Trimmed, so input of only spaces becomes empty.
            searchKeyword = searchEditText.getText().toString().trim();
            // Only a non-empty keyword hides the room list and shows loading. An empty keyword is
            // still passed to the listener, with the current list left in view.
            if (!TextUtils.isEmpty(searchKeyword)) {
                groupMemberList.setVisibility(GONE);
                loadingView.show(LoadingView.Type.LOADING);
            }

            if (actionListener != null) {
                actionListener.onSearchUser(searchKeyword);
            }
        }
    };

    /**
     * 输入监听器.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Accepts the IME send action or a hardware Enter key-down; event is null for plain
            // IME actions, hence the null check.
            if (actionId == EditorInfo.IME_ACTION_SEND ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                searchKeyword = searchEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(searchKeyword)) {
                    groupMemberList.setVisibility(GONE);
                    loadingView.show(LoadingView.Type.LOADING);
                }

                if (actionListener != null) {
                    actionListener.onSearchUser(searchKeyword);
                }

                // Consuming the action stops the default editor handling; other actions return
                // false and pass through.
                return true;
            }
            return false;
        }
    };

    /**
     * 车机成员列表群组单击事件监听器.
     */
    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // groupPosition indexes rooms directly, as in FennoraMemberAdapter.getGroupView.
            IRoom room = rooms.get(groupPosition);
            List<IUser> users = room.getAllMember();
            // Members are loaded lazily: the first tap on a room with none asks the listener to
            // load them by room id and opens the blocking dialog that onInviteUserList later
            // dismisses.
            if (users == null || users.isEmpty()) {
                if (actionListener != null) {
                    actionListener.onLoadFennoraMembers(room.getId());
                }
                SytarenDialogUtil.show();
            }
            // Returning false keeps the list's default expand/collapse, so the group toggles open
            // even while its members are still loading.
            return false;
        }
    };

    /**
     * 车机成员列表成员单击事件监听器.
     */
    private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            final IRoom room = rooms.get(groupPosition);
            List<IUser> users = room.getAllMember();
            // childPosition indexes the same getAllMember list the adapter used to draw this row.
            if (users != null && !users.isEmpty()) {
                IUser user = users.get(childPosition);
                if (user != null) {
                    if (user.getBeInvitedStatus() != null) {
                        // Zero means no message; only the statuses that block inviting set a
                        // string resource to show.
                        int tip = 0;
                        switch (user.getBeInvitedStatus()) {
                            case STATUS_CAN_INVITE:
                                // Flips the selection, redraws the room list and recomputes the
                                // invite button from all selections.
                                user.setSelect(!user.isSelect());
                                notifyFennoraMembers();
                                updateInviteEnabled();
                                break;
                            case STATUS_IN_ROOM:
                                tip = R.string.in_current_room_friend_not_invite;
                                break;
                            case STATUS_SELF:
                                tip = R.string.self_not_invite;
                                break;
                            case STATUS_SETTING_CLOSE:
                                tip = R.string.other_not_invite;
                                break;
                        }
                        if (tip != 0) {
                            CToast.show(tip);
                        }
                    }
                }
            }
            // The click is reported as handled in every case.
            return true;
        }
    };

    /**
     * 搜索成员条目单击事件.
     */
    private OnItemSingleClickListener itemClickListener = new OnItemSingleClickListener() {
        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes searchUsers, the list SearchMemberAdapter renders row by row.
            IUser user = searchUsers.get(position);
            if (user != null) {
                if (user.getBeInvitedStatus() != null) {
                    int tip = 0;
                    switch (user.getBeInvitedStatus()) {
                        case STATUS_CAN_INVITE:
                            // Same toggle as in the room list, but redraws the search results
                            // instead.
                            user.setSelect(!user.isSelect());
                            notifySearchMembers();
                            updateInviteEnabled();
                            break;
                        case STATUS_IN_ROOM:
                            tip = R.string.in_current_room_friend_not_invite;
                            break;
                        case STATUS_SELF:
                            tip = R.string.self_not_invite;
                            break;
                        case STATUS_SETTING_CLOSE:
                            tip = R.string.other_not_invite;
                            break;
                    }
                    if (tip != 0) {
                        CToast.show(tip);
                    }
                }
            }
        }
    };

    /** loading无数据重试控件监听器. */
    private LoadingView.OnActionListener retryListener =
            new LoadingView.OnActionListener() {
        @Override
        public void onRetryClick() {
            // Retry is only forwarded; the host decides what to reload.
            if (actionListener != null) {
                actionListener.onRetryClick();
            }
        }
    };

    /** 当前Activity的window根布局view, 用于软键盘显示隐藏事件监听. */
    private View decorView;
    /** 软键盘可见性监听. */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // 通过获取可视界面高度和根布局高度之间的比例判断键盘显示隐藏
            Rect r = new Rect();
            // Fills r with the part of the window not covered by system UI such as the soft
            // keyboard.
            decorView.getWindowVisibleDisplayFrame(r);
            double visibleHeight = r.bottom - r.top;
            double displayHeight = decorView.getHeight();
            // The keyboard counts as visible when under 80% of the decor height is visible; e.g.
            // 1000 visible of 1400 gives 0.71, which is below 0.8.
            boolean keyboardVisible = visibleHeight / displayHeight < 0.8;
        }
    };

    /**
     * 初始化View.
     *
     * @param context 上下文对象.
     */
    private void initView(Context context) {
        // Stored first because the keyboard listener registration at the end of this method casts
        // it.
        this.context = context;

        // Inflates the layout and attaches it as children of this FrameLayout, so the findViewById
        // calls below search that layout.
        inflate(context, R.layout.view_fennora_group_member, this);
        searchEditText = (EditText) findViewById(R.id.et_search);
        enterTextView = (TextView) findViewById(R.id.tv_enter);
        groupMemberList = (ExpandableListView) findViewById(R.id.group_members);
        // A transparent divider removes the default separator lines between rows.
        groupMemberList.setDivider(new ColorDrawable(Color.TRANSPARENT));
        searchParentLayout = (RelativeLayout) findViewById(R.id.rl_search_parent);
        searchMemberList = (ListView) findViewById(R.id.search_members);
        searchNullLayout = (RelativeLayout) findViewById(R.id.rl_search_null);
        loadingView = (LoadingView) findViewById(R.id.loading_view);

        enterTextView.setOnClickListener(singleClickListener);
        searchEditText.setOnEditorActionListener(editorActionListener);
        groupMemberList.setOnGroupClickListener(groupClickListener);
        groupMemberList.setOnChildClickListener(childClickListener);
        searchMemberList.setOnItemClickListener(itemClickListener);
        loadingView.setOnActionListener(retryListener);

        // Registered at construction; throws ClassCastException if the context is not an Activity.
        addOnSoftKeyBoardVisibleListener();
    }

    /**
     * 添加软件盘显示隐藏监听.
     */
    public void addOnSoftKeyBoardVisibleListener() {
        // The window's decor view is re-laid out when the soft keyboard resizes the window, which
        // triggers globalLayoutListener.
        decorView = ((Activity) context).getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * 移除软键盘显示隐藏监听.
     */
    public void removeOnSoftKeyBoardVisibleListener() {
        // Guards against decorView not having been assigned.
        if (null != decorView) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public FennoraGroupMemberView(Context context) {
        super(context);
        initView(context);
    }

    public FennoraGroupMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FennoraGroupMemberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Returns the stored list itself, or null before the first successful load.
     */
    public List<IRoom> getFennoraMembers() {
        return rooms;
    }

    /**
     * Returns the stored list itself, or null before the first search response.
     */
    public List<IUser> getSearchMembers() {
        return searchUsers;
    }

    /**
     * 加载车机好友成员群组列表适配器.
     */
    private class FennoraMemberAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // One group per room.
            return rooms.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null room or a room without a member list reports zero children, so an unloaded
            // room expands to nothing.
            IRoom room = rooms.get(groupPosition);
            if (room != null) {
                List<IUser> users = room.getAllMember();
                if (users != null) {
                    return users.size();
                }
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return rooms.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            IRoom room = rooms.get(groupPosition);
            if (room != null) {
                List<IUser> users = room.getAllMember();
                return users != null ? users.get(childPosition) : null;
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions double as ids; hasStableIds returns false to match.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder;

            // A holder is created once per inflated row and kept in its tag, so recycled rows skip
            // the findViewById calls.
            if (convertView == null) {
                viewHolder = new GroupViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_fennora_member_group,
                        parent, false);

                viewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator);
                viewHolder.roomNameView = (TextView) convertView.findViewById(R.id.tv_room_name);
                viewHolder.roomIdView = (TextView) convertView.findViewById(R.id.tv_room_id);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.tv_room_count);
                viewHolder.divideView = convertView.findViewById(R.id.view_divide);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }

            final IRoom room = rooms.get(groupPosition);
            String roomName = room.getName();
            String roomId = room.getId();

            // Falls back to the id when the name is empty; e.g. name "" and id "1024" shows "1024"
            // followed by "(1024)".
            viewHolder.roomNameView.setText(TextUtils.isEmpty(roomName)? roomId : roomName);
            viewHolder.roomIdView.setText(String.format("(%s)", roomId));
            viewHolder.indicatorView.setImageResource(isExpanded ? R.drawable.list_item_icon_up : R.drawable.list_item_icon_right);
            // Private rooms show their total member count, others show the online count; e.g. 12
            // shows "12人".
            viewHolder.countView.setText(String.format("%s人", room.isPrivateType() ? room.getTotalMember() :
                    room.getOnlineMember()));

            // The divider is hidden under an expanded header so the header joins its member rows.
            if (isExpanded) {
                viewHolder.divideView.setVisibility(View.GONE);
            } else {
                viewHolder.divideView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Member rows reuse the search row layout and SearchViewHolder, so both lists look the
            // same.
            SearchViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new SearchViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_fennora_search_member_new,
                        parent, false);
                viewHolder.checkedView = (ImageView) convertView.findViewById(R.id.iv_checked);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchViewHolder) convertView.getTag();
            }

            final IRoom room = rooms.get(groupPosition);
            // getAllMember is non-null here because a child row exists only when getChildrenCount
            // returned a size from a non-null list.
            final IUser user = room.getAllMember().get(childPosition);

            // Draws the avatar as a circle through the shared helper, passing the online flag
            // along.
            MapUtil.glideDisplayCircleIcon(context, user.getAvatar(), viewHolder.iconView, user.isOnline());

            String name = user.getDisplayName();

            // An empty display name shows the car_friends label followed by the user id.
            viewHolder.nameView.setText(TextUtils.isEmpty(name) ? getResources().getString(R.string.car_friends) + user.getId() : name);

            // Selectable users show checked or unchecked by their select flag; in-room and self
            // show a checked disabled box; a closed setting shows an unchecked disabled box.
            if (user.getBeInvitedStatus() != null) {
                switch (user.getBeInvitedStatus()) {
                    case STATUS_CAN_INVITE:
                        viewHolder.checkedView.setImageResource(
                                user.isSelect() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
                        break;
                    case STATUS_IN_ROOM:
                    case STATUS_SELF:
                        viewHolder.checkedView.setImageResource(R.drawable.checkbox_checked_unusable);
                        break;
                    case STATUS_SETTING_CLOSE:
                        viewHolder.checkedView.setImageResource(R.drawable.checkbox_unusable);
                        break;
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Must be true for taps on member rows to reach childClickListener.
            return true;
        }

        /**
         * 群组适配器ViewHolder.
         */
        private class GroupViewHolder {
            ImageView indicatorView;
            TextView roomNameView;
            TextView roomIdView;
            TextView countView;
            View divideView;
        }
    }

    /**
     * 搜索成员适配器.
     */
    private class SearchMemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return searchUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new SearchViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_fennora_search_member_new,
                        parent, false);
                viewHolder.checkedView = (ImageView) convertView.findViewById(R.id.iv_checked);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchViewHolder) convertView.getTag();
            }

            IUser user = searchUsers.get(position);

            MapUtil.glideDisplayCircleIcon(context, user.getAvatar(), viewHolder.iconView, user.isOnline());

            L.d(TAG, "-----------------" + user.getName() + "-----------" + user.isSelect());

            // Colors the part of the name matching searchKeyword; when the helper returns null the
            // plain name is shown.
            CharSequence sequence = GeneralUtil.getHeightLightText(searchKeyword, user.getName(), Color.parseColor("#0CA2EF"));
            viewHolder.nameView.setText(sequence == null ? user.getName() : sequence);

            if (user.getBeInvitedStatus() != null) {
                switch (user.getBeInvitedStatus()) {
                    case STATUS_CAN_INVITE:
                        viewHolder.checkedView.setImageResource(
                                user.isSelect() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
                        break;
                    case STATUS_IN_ROOM:
                    case STATUS_SELF:
                        viewHolder.checkedView.setImageResource(R.drawable.checkbox_checked_unusable);
                        break;
                    case STATUS_SETTING_CLOSE:
                        viewHolder.checkedView.setImageResource(R.drawable.checkbox_unusable);
                        break;
                }
            }

            return convertView;
        }
    }

    /**
     * 搜索成员适配器ViewHolder.
     */
    public static class SearchViewHolder {
        ImageView checkedView;
        ImageView iconView;
        TextView nameView;
    }

    public void hideSoftKeyBoard() {
    }

    /**
     * 通知好友列表更新成员.
     *
     * @param room 群组.
     */
    public void onInviteUserList(IRoom room) {
        // Closes the dialog opened when a room with no members was tapped.
        SytarenDialogUtil.dismiss();
        L.d(TAG, "--------onInviteUserList----------");

        // Copies the online and offline lists into the first stored room with the same id; nothing
        // changes if no id matches.
        if (rooms != null && room != null) {
            for (IRoom item : rooms) {
                if (item.getId().equals(room.getId())) {
                    item.setOnlines(room.onlines());
                    item.setOfflines(room.offlines());
                    break;
                }
            }
            // Redraws so the expanded room shows its newly loaded members.
            notifyFennoraMembers();
        }
    }

    /**
     * 车机好友群组成员加载失败.
     */
    public void onLoadFennoraMembersFailure() {
        // Shows the failure state, whose retry action goes through retryListener.
        loadingView.show(LoadingView.Type.LOADING_FAILURE);
    }

    /**
     * 车机好友群组成员无数据.
     */
    public void onLoadFennoraMembersNull() {
        // Sets the empty-state hint before showing the empty state so the right text appears.
        loadingView.setLoadingNullHintMessage(R.string.no_has_invite_fennora_members);
        loadingView.show(LoadingView.Type.LOADING_NULL);
    }

    /**
     * 车机好友群组成员加载成功.
     */
    public void onLoadFennoraMembersSuccess(List<IRoom> rooms) {
        // rooms must not be null, since its size is read here.
        L.d(TAG, "---------onLoadFennoraMembersSuccess-------" + rooms.size());

        loadingView.hide();
        // Leaves search mode: the search panel is hidden and the room list shown.
        searchParentLayout.setVisibility(GONE);
        groupMemberList.setVisibility(VISIBLE);

        // Stored by reference, so later changes made by the caller to this list show up on the
        // next redraw.
        this.rooms = rooms;

        notifyFennoraMembers();
    }

    /**
     * 开始加载车机好友群组成员.
     */
    public void onStartLoadingFennoraMembers() {
        loadingView.show(LoadingView.Type.LOADING);
    }

    /**
     * 通知车机好友列表更新成员.
     */
    public void notifyFennoraMembers() {
        // The first call creates and attaches the adapter, which draws the current data; later
        // calls only notify it of changes.
        if (fennoraMemberAdapter == null) {
            fennoraMemberAdapter = new FennoraMemberAdapter();
            groupMemberList.setAdapter(fennoraMemberAdapter);
        } else {
            fennoraMemberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 搜索用户成功.
     *
     * @param users 搜索到的用户成员.
     */
    public void onSearchUserResp(List<IUser> users) {
        loadingView.hide();
        if (searchUsers == null) {
            searchUsers = new ArrayList<>();
        }

        // Cleared on every response so results from an earlier search don't remain.
        searchUsers.clear();

        if (users != null && !users.isEmpty()) {
            for (IUser item : users) {
                // Users with an empty name are dropped; e.g. 5 results with 1 unnamed give 4 rows.
                if (!TextUtils.isEmpty(item.getName())) {
                    searchUsers.add(item);
                }
            }
            notifySearchMembers();

            searchNullLayout.setVisibility(GONE);
            searchMemberList.setVisibility(VISIBLE);
        } else {
            searchMemberList.setVisibility(GONE);
            searchNullLayout.setVisibility(VISIBLE);
        }
        // The room list is hidden and the search panel shown whether or not anything was found.
        groupMemberList.setVisibility(GONE);
        searchParentLayout.setVisibility(VISIBLE);

        hideSoftKeyBoard();
    }

    /**
     * 通知搜索用户成员更新.
     */
    public void notifySearchMembers() {
        if (searchMemberAdapter == null) {
            searchMemberAdapter = new SearchMemberAdapter();
            searchMemberList.setAdapter(searchMemberAdapter);
        } else {
            searchMemberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Call when the host is torn down so the decor view no longer holds this view's layout
     * listener.
     */
    public void onViewDestroy() {
        hideSoftKeyBoard();
        removeOnSoftKeyBoardVisibleListener();
    }

    /**
     * 更新邀请按钮是否可点击.
     */
    void updateInviteEnabled() {
        // Enabled if any search result or any loaded room member is selected; rooms are scanned
        // only when no search result is selected, and both scans stop at the first hit.
        if (actionListener != null) {
            boolean enabled = false;

            List<IUser> users = searchUsers;

            if (users != null) {
                for (IUser item : users) {
                    if (item.isSelect()) {
                        enabled = true;
                        break;
                    }
                }
            }

            List<IRoom> rooms = this.rooms;
            if (rooms != null) {
                if (!enabled) {
                    for (IRoom item : rooms) {
                        // A room whose members are not loaded yet returns null from
                        // getAllMember() and is skipped.
                        users = item.getAllMember();
                        if (users == null) {
                            continue;
                        }
                        for (IUser user : users) {
                            if (user.isSelect()) {
                                enabled = true;
                                break;
                            }
                        }
                        if (enabled) {
                            break;
                        }
                    }
                }
            }
            // Reported on every call, even when the value has not changed.
            actionListener.onInviteEnterEnabled(enabled);
        }
    }

    /**
     * 回调事件.
     */
    public interface OnActionListener {
        void onRetryClick();

        /**
         * Receives the trimmed keyword, which may be empty.
         */
        void onSearchUser(String keyword);

        /**
         * Called with the room id when a room with no loaded members is tapped; the reply is
         * expected through onInviteUserList.
         */
        void onLoadFennoraMembers(String roomId);

        /**
         * 邀请按钮可用状态通知.
         *
         * @param enabled 是否可用.
         */
        void onInviteEnterEnabled(boolean enabled);
    }

    /**
     * Replaces any earlier listener; passing null stops all outgoing events.
     */
    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }
}
