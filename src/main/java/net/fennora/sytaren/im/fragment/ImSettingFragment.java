/*
 * Settings screen for one chat room, acting as the ImSettingView that ImSettingPresenter drives.
 * onAttach must create the presenter first, because onViewCreated queries it and onActivityCreated
 * calls presenter.init with the room id taken from the arguments. Each tap is forwarded to the
 * presenter, which answers through the setters and success callbacks below to fill rows or replace
 * the member list. The members and selfUser fields are shared with the inner MemberAdapter, which
 * rebuilds its cells whenever refreshMembers runs. onEasyConnect disables several rows while that
 * connection is active.
 */
package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.LoadingView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.constants.ItemType;
import net.fennora.sytaren.im.presenter.ImSettingPresenter;
import net.fennora.sytaren.im.view.MemberParentLayout;
import net.fennora.sytaren.im.view.NoAutoScrollScrollView;
import net.fennora.sytaren.im.view.SettingGridView;
import net.fennora.sytaren.im.view.i.ImSettingView;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.MTextView;

public final class ImSettingFragment extends BaseFragment implements ImSettingView {

    /**
     * Cast in onAttach, so the host activity must be a BaseActivity or attaching throws
     * ClassCastException.
     */
    private BaseActivity activity;
    /**
     * Created in onAttach, before any view callback runs, since onViewCreated and the listeners
     * call it directly.
     */
    private ImSettingPresenter presenter;

    private NoAutoScrollScrollView scrollView;
    private RelativeLayout backLayout;
    private TextView exitRoomText;

    private RelativeLayout noticeLayout;
    private RelativeLayout roomNoticeLayout;
    private ImageView noticeUpdateRemind;
    private RelativeLayout nameLayout;
    private ImageView nameArrow;
    private RelativeLayout idLayout;
    private RelativeLayout activeMemberLayout;
    private MemberParentLayout memberParentLayout;
    private RelativeLayout destinationLayout;

    private RelativeLayout nickNameLayout;
    private RelativeLayout complaintLayout;

    private TextView nameText;
    private TextView idText;
    private TextView activeMemberText;
    private TextView noticeContent;
    private TextView nickNameText;
    private TextView destinationText;
    private TextView complaintText;

    // Shown only when the presenter allows editing the notice
    private ImageView noticeArrow;
    /**
     * Its tag holds the current share state as a Boolean, written by setLocationShare and read
     * back by its click listener.
     */
    private ImageView locationShareView;
    private SettingGridView memberView;
    private LoadingView loadingView;

    private MemberAdapter memberAdapter;
    /**
     * Full member list from the presenter; each presenter callback replaces the reference instead
     * of editing it here, and MemberAdapter copies from it on every rebuild.
     */
    private List<IUser> members;
    /**
     * When non-null, MemberAdapter keeps the last cell for this user and shows at most seven other
     * members.
     */
    private IUser selfUser;
    /**
     * While true, the back key and the exit button only clear it and redraw the members, instead
     * of leaving or exiting the room.
     */
    private boolean inEditMode;

    public ImSettingFragment() {
    }

    @Override
    public String getSelfTag() {
        return "ImSettingFragment";
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backLayout = view.findViewById(R.id.rl_back);
        noticeLayout = view.findViewById(R.id.rl_notice);
        noticeUpdateRemind = view.findViewById(R.id.img_notice_update_remind);
        scrollView = view.findViewById(R.id.scroll_view);
        nameLayout = view.findViewById(R.id.rl_name);
        nameText = view.findViewById(R.id.tv_name);
        idLayout = view.findViewById(R.id.rl_id);
        idText = view.findViewById(R.id.tv_id);
        activeMemberLayout = view.findViewById(R.id.rl_active_member);
        activeMemberText = view.findViewById(R.id.tv_active_member);
        memberParentLayout = view.findViewById(R.id.rl_member_parent);
        TextView memberTitleView = view.findViewById(R.id.tv_member);
        memberView = view.findViewById(R.id.member_view);
        destinationLayout = view.findViewById(R.id.rl_destination);
        destinationText = view.findViewById(R.id.tv_destination);
        nickNameLayout = view.findViewById(R.id.rl_nick_name);
        nickNameText = view.findViewById(R.id.tv_nick_name);
        complaintLayout = view.findViewById(R.id.rl_complaint);
        complaintText = view.findViewById(R.id.tv_complaint);
        locationShareView = view.findViewById(R.id.iv_location_share);
        exitRoomText = view.findViewById(R.id.tv_exit_room);
        loadingView = view.findViewById(R.id.loading_view);
        nameArrow = view.findViewById(R.id.iv_name_arrow);
        roomNoticeLayout = view.findViewById(R.id.rl_room_notice);
        noticeContent = view.findViewById(R.id.tv_notice_content);
        noticeArrow = view.findViewById(R.id.iv_notice_arrow);
        // Listeners are attached only after every view lookup, so no handler can see a field that
        // is still null.
        backLayout.setOnClickListener(backClickListener);
        noticeLayout.setOnClickListener(noticeClickListener);
        nameLayout.setOnClickListener(roomNameClickListener);
        idLayout.setOnClickListener(shareClickListener);
        activeMemberLayout.setOnClickListener(memberManageClickListener);
        destinationLayout.setOnClickListener(destinationClickListener);
        nickNameLayout.setOnClickListener(nickNameClickListener);
        complaintLayout.setOnClickListener(complaintClickListener);
        locationShareView.setOnClickListener(locationShareClickListener);
        exitRoomText.setOnClickListener(exitClickListener);
        loadingView.setOnActionListener(loadingActionListener);
        // The room-notice row and its arrow may be absent from the inflated layout, so both are
        // null-checked here and in the setters.
        if (roomNoticeLayout != null) {
            roomNoticeLayout.setOnClickListener(noticeEditListener);
        }
        // Four columns, so the adapter's maximum of eight cells fills exactly two rows.
        memberView.setNumColumns(4);
        if (noticeArrow != null){
            // Evaluated once at creation, so noticeEditListener checks the same condition again on
            // each tap.
            noticeArrow.setVisibility(presenter.allowEditNotice() ? View.VISIBLE : View.INVISIBLE);
        }
        // Applies the current connection state right away, so the rows start disabled if already
        // connected instead of waiting for the next callback.
        onEasyConnect(activity.notVirtualMapModeConnected());
    }

    private OnSingleClickListener noticeEditListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (presenter.allowEditNotice()) {
                presenter.onNoticeClick();
            }
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing bundle or a missing or empty "roomId" throws, so this fragment must be created
        // with that argument; "from" may be null.
        Bundle bundle = getArguments();
        String roomId = "";
        String from = "";
        if (bundle != null) {
            roomId = bundle.getString("roomId");
            from = bundle.getString("from");
        }
        if (TextUtils.isEmpty(roomId)) {
            throw new NullPointerException("roomId is null");
        }
        presenter.init(roomId, from);
    }

    @Override
    public void onAgreeSuccess(IUser requestUser) {
        // The presenter returns the updated list from the current one; refreshMembers then
        // rebuilds the adapter cells from it.
        members = presenter.getAgreeResponse(members, requestUser);
        refreshMembers();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
        presenter = new ImSettingPresenter(this.activity, this);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key to leave edit mode; false lets the host handle
        // back.
        if (inEditMode) {
            inEditMode = false;
            refreshMembers();
            return true;
        }
        return false;
    }

    @Override
    public void onChangeNickNameFinish(String result) {
        nickNameText.setText(result);
    }

    @Override
    public void onChangeRoomNameFinish(String newName) {
        nameText.setText(newName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_im_setting, container, false);
    }

    @Override
    public void onDeleteSuccess(IUser user) {
        members = presenter.getDeleteResponse(members, user);
        refreshMembers();
    }

    @Override
    public void onDestroyView() {
        // The presenter is told before the views are torn down by super.
        presenter.onViewDestroy();
        super.onDestroyView();
    }

    @Override
    public void onEasyConnect(boolean connected) {
        super.onEasyConnect(connected);
        // The rows can be edited only while not connected; setGroupEnabled reaches each layout and
        // its direct children only.
        boolean available = !connected;
        setGroupEnabled(nameLayout, available);
        setGroupEnabled(idLayout, available);
        setGroupEnabled(nickNameLayout, available);
        setGroupEnabled(complaintLayout, available);
    }

    @Override
    public void onGetRoomDetailFailure() {
        loadingView.show(LoadingView.Type.LOADING_FAILURE);
    }

    @Override
    public void onGetRoomDetailSuccess(String status) {
        loadingView.hide();
        if (!TextUtils.isEmpty(status)) {
            switch (status) {
                case "invite":
                    // Posted so the scroll runs after pending layout; a ScrollView clamps scrollTo
                    // to its laid-out content, so a scroll made before layout could stay at the
                    // top.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo( 0,
                                    (int) activity.getResources().getDimension(R.dimen.y1350));
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onKickUserSuccess(String kickedUserId) {
        members = presenter.getKickUserResult(members, kickedUserId);
        refreshMembers();
    }

    @Override
    public void onLeaveRoomFinish() {
        activity.onBackPressed();
    }

    @Override
    public void onMemberKicked(IUser user) {
        // A kick reported for another user reuses the same presenter helper, keyed by the user's
        // id.
        members = presenter.getKickUserResult(members, user.getId());
        refreshMembers();
    }

    @Override
    public void onRefuseSuccess(IUser requestUser) {
        members = presenter.getRefuseResponse(members, requestUser);
        refreshMembers();
    }

    @Override
    public void onRequestAddSuccess(IUser requestUser) {
        members = presenter.getRequestAddResponse(members, requestUser);
        refreshMembers();
    }

    @Override
    public void onSelfKick() {
        activity.back2Home();
    }

    @Override
    public void onStartGetRoomDetail() {
        loadingView.show(LoadingView.Type.LOADING);
    }

    @Override
    public void setDestination(String destination) {
        destinationText.setText(destination);
    }

    @Override
    public void setDestinationEnabled(boolean enabled) {
    }

    @Override
    public void setExitType(boolean offline) {
        // The same button reads as going offline or leaving the group, depending on the
        // presenter's flag.
        exitRoomText.setText(offline ? activity.getString(R.string.im_offline_group)
                : activity.getString(R.string.im_exit_group));
    }

    @Override
    public void setLocationShare(boolean open) {
        locationShareView.setTag(open);
        // The tag and the icon are updated together, so the next tap reports the state the user
        // currently sees.
        locationShareView.setImageResource(open
                ? R.drawable.system_setting_on : R.drawable.system_setting_off);
    }

    @Override
    public void setNickName(String nickName) {
        nickNameText.setText(nickName);
    }

    @Override
    public void setNoticeRemindStatus(boolean isVisible) {
        noticeUpdateRemind.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setNoticeContent(String notice) {
        if (noticeContent != null) {
            // An MTextView gets its text through setMText and is given an explicit colour and a
            // pixel size from the x42 dimension, then redrawn; a plain TextView only gets setText.
            if (noticeContent instanceof MTextView) {
                ((MTextView) noticeContent).setMText(notice);
                noticeContent.setTextColor(activity.getResources().getColor(R.color.white_0_6));
                noticeContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,activity.getResources().getDimension(R.dimen.x42));
                noticeContent.invalidate();
            } else {
                noticeContent.setText(notice);
            }
        }
    }

    @Override
    public void setRoomId(String roomId) {
        // Prefixes the id with the label "群号", for example "1234" becomes "群号1234".
        idText.setText(String.format("群号%s", roomId));
    }

    @Override
    public void setRoomMember(List<IUser> memberList, IUser selfUser) {
        members = memberList;
        this.selfUser = selfUser;
        refreshMembers();
    }

    @Override
    public void setRoomName(String roomName) {
        nameText.setText(roomName);
    }

    @Override
    public void setRoomNameEnabled(boolean enabled) {
        // The row is clickable only if the presenter allows it and the connection is off, while
        // the arrow follows the presenter's flag alone; INVISIBLE keeps its space in the row.
        nameLayout.setEnabled(enabled && !activity.notVirtualMapModeConnected());
        if (enabled) {
            nameArrow.setVisibility(View.VISIBLE);
        } else {
            nameArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setRoomType(int groupType) {
        // groupType goes to setText(int), so it is a string resource id, not a count.
        activeMemberText.setText(groupType);
    }

    @Override
    public void setSettingType(boolean isCommonRoom){
        // A common room shows the notice and destination rows; any other room shows the
        // room-notice row and hides the notice, id, destination and active-member rows. The common
        // branch does not make the id and active-member rows visible again.
        if (isCommonRoom){
            noticeLayout.setVisibility(View.VISIBLE);
            if (roomNoticeLayout != null){
                roomNoticeLayout.setVisibility(View.GONE);
            }
            destinationLayout.setVisibility(View.VISIBLE);
        }else {
            noticeLayout.setVisibility(View.GONE);
            if (roomNoticeLayout != null) {
                roomNoticeLayout.setVisibility(View.VISIBLE);
            }
            idLayout.setVisibility(View.GONE);
            destinationLayout.setVisibility(View.GONE);
            activeMemberLayout.setVisibility(View.GONE);
        }
    }

    private OnSingleClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            activity.onBackPressed();
        }
    };

    private OnSingleClickListener noticeClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            presenter.onNoticeClick();
        }
    };

    private OnSingleClickListener roomNameClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The name currently shown, trimmed, is handed to the presenter as the starting value
            // for editing.
            String roomName = nameText.getText().toString().trim();
            presenter.editRoomName(roomName);
        }
    };

    private OnSingleClickListener shareClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            presenter.onShareClick();
        }
    };

    private OnSingleClickListener memberManageClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            String name = activeMemberText.getText().toString().trim();
            presenter.addMemberManagePage(name);
        }
    };

    private OnSingleClickListener nickNameClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            String name = nickNameText.getText().toString().trim();
            presenter.editNickName(name);
        }
    };

    private OnSingleClickListener complaintClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            String name = complaintText.getText().toString().trim();
            presenter.addComplaintPage(name);
        }
    };

    private OnSingleClickListener destinationClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            presenter.onDestinationClick();
        }
    };

    private OnSingleClickListener locationShareClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Unboxes the tag that setLocationShare stored.
            presenter.onLocationShareClick((Boolean) locationShareView.getTag());
        }
    };

    private OnSingleClickListener exitClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // The exit button also serves to leave edit mode; only outside edit mode does it reach
            // the network check and the exit request.
            if (inEditMode) {
                inEditMode = false;
                refreshMembers();
            } else {
                //网络检查
                if (GeneralUtil.isNetworkConnectToast(activity)) {
                    presenter.onExitRoomClick();
                }
            }
        }
    };

    private LoadingView.OnActionListener loadingActionListener = new LoadingView.OnActionListener() {
        @Override
        public void onRetryClick() {
            presenter.retryClick();
        }
    };

    /**
     * The first call builds the adapter, whose constructor copies the members. Later calls go
     * through the overridden notifyDataSetChanged, which copies again first; the adapter is
     * reattached if the grid holds a different one.
     */
    private void refreshMembers() {
        if (memberAdapter == null) {
            memberAdapter = new MemberAdapter();
            memberView.setAdapter(memberAdapter);
        } else {
            memberAdapter.notifyDataSetChanged();
            if (memberView.getAdapter() != memberAdapter) {
                memberView.setAdapter(memberAdapter);
            }
        }
    }

    /**
     * A null group is ignored; only the group and its direct children change, deeper descendants
     * keep their state.
     */
    private void setGroupEnabled(ViewGroup group, boolean enabled) {
        if (group == null) {
            return;
        }
        group.setEnabled(enabled);
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child != null) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Groups the three views looked up for one cell; getView creates a new one for every call.
     */
    private static class ViewHolder {
        ImageView iconView;
        ImageView ownerView;
        TextView nameView;
    }

    /**
     * Shows a capped snapshot of the outer members and selfUser in items, which only rebuildItems
     * changes.
     */
    private class MemberAdapter extends BaseAdapter {

        private List<IUser> items;

        MemberAdapter() {
            rebuildItems();
        }

        void rebuildItems() {
            if (items == null) {
                items = new ArrayList<>();
            } else {
                items.clear();
            }
            // Example: with selfUser set and 10 members, the first 7 members plus self give 8
            // cells; with selfUser null and 3 members, there are 3 cells.
            int maxMemberCount = selfUser == null ? 8 : 7;
            int count = members != null ? members.size() : 0;
            // The loop runs over every member but adds only those below the cap.
            for (int i = 0; i < count; i++) {
                if (i < maxMemberCount) {
                    items.add(members.get(i));
                }
            }
            if (selfUser != null) {
                items.add(selfUser);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // convertView is always replaced by a fresh inflation, so no state from an earlier
            // item carries over.
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_im_setting,
                    parent, false);
            holder.iconView = convertView.findViewById(R.id.iv_icon);
            holder.ownerView = convertView.findViewById(R.id.iv_owner);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.iconView.clearColorFilter();
            holder.ownerView.setVisibility(View.GONE);
            IUser item = items.get(position);
            L.p("ImSettingFragment", "getView()->>>position:" + position);
            // A null item type leaves the inflated defaults with no click handler.
            ItemType itemType = item.getItemType();
            if (itemType != null) {
                switch (itemType) {
                    case TYPE_USER:
                        holder.ownerView.setVisibility(item.isOwner() ? View.VISIBLE : View.GONE);
                        presenter.setUserIcon(ImSettingFragment.this, holder.iconView,
                                item.getAvatar(), item.isOnline());
                        String name = item.getDisplayName();
                        // An empty display name falls back to "车友" plus the id, for example id
                        // "42" becomes "车友42".
                        holder.nameView.setText(TextUtils.isEmpty(name) ? "车友" + item.getId() : name);
                        convertView.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View view) {
                                // Tapping a member cell runs whatever click handling
                                // memberParentLayout has.
                                memberParentLayout.performClick();
                            }
                        });
                        break;
                    case TYPE_ADD_MEMBER:
                        holder.iconView.setImageResource(R.drawable.icon_setting_add_member);
                        holder.nameView.setText(R.string.setting_add_member);
                        convertView.setOnClickListener(new OnSingleClickListener() {
                            @Override
                            public void onSingleClick(View view) {
                                // Passes the full member list, not the capped items shown in the
                                // grid.
                                presenter.onInviteFriendClick(members);
                            }
                        });
                        break;
                }
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds items before notifying, so getCount and getView already see the new members
            // when the grid queries them again.
            rebuildItems();
            super.notifyDataSetChanged();
        }
    }
}
