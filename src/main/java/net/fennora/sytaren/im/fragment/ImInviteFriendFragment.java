/*
 * Acts as the view of an ImInviteFriendPresenter for inviting users into a room. User actions from
 * two child views, a group member view and a friend list view, go to the presenter, and each
 * presenter result is routed back to the matching child view. The presenter is created in
 * onViewCreated, given the room id and started loading in onActivityCreated, and torn down in
 * onDestroyView. The enter button is enabled whenever either child view reports an invitable
 * selection. Its visibility follows the load results.
 */
package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.presenter.ImInviteFriendPresenter;
import net.fennora.sytaren.im.view.FennoraGroupMemberView;
import net.fennora.sytaren.im.view.InviteFriendView;
import net.fennora.sytaren.im.view.i.ImInviteFriendView;
import net.fennora.sytaren.utils.L;

/**
 * 邀请朋友进入对讲
 *
 */
public final class ImInviteFriendFragment extends BaseFragment implements ImInviteFriendView {

    private RelativeLayout backLayout;
    private RelativeLayout enterLayout;
    private FennoraGroupMemberView groupMemberView;
    private InviteFriendView inviteFriendView;
    private ImInviteFriendPresenter presenter;

    /**
     * The flags are tracked separately and the enter button uses their OR; for example, group true
     * and friend false enables it, and then group false disables it.
     */
    private boolean friendEnterEnabled;
    private boolean fennoraEnterEnabled;

    private BaseActivity activity;

    /**
     * Comes from the "members" argument and is used only when the friend view retries loading; it
     * stays null without arguments.
     */
    private List<IUser> members;

    private OnSingleClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            activity.onBackPressed();
        }
    };

    private OnSingleClickListener enterClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Sends the selections from both child views in one call; the outcome comes back
            // through onInviteUsersSuccess.
            presenter.inviteFriend(inviteFriendView.getInviteFriends(), groupMemberView.getSearchMembers(), groupMemberView.getFennoraMembers());
        }
    };

    private FennoraGroupMemberView.OnActionListener memberActionListener = new FennoraGroupMemberView.OnActionListener() {
        @Override
        public void onSearchUser(String key) {
            presenter.searchUser(key);
        }

        @Override
        public void onLoadFennoraMembers(String roomId) {
            // Uses the room id supplied by the child view, whereas the retry below relies on the
            // id given to the presenter in onActivityCreated.
            presenter.loadFennoraMembers(roomId);
        }

        @Override
        public void onInviteEnterEnabled(boolean enabled) {
            fennoraEnterEnabled = enabled;
            enterLayout.setEnabled(fennoraEnterEnabled || friendEnterEnabled);
        }

        @Override
        public void onRetryClick() {
            presenter.loadFennoraMembers();
        }
    };

    private InviteFriendView.OnActionListener friendActionListener = new InviteFriendView.OnActionListener() {
        @Override
        public void onRetryClick() {
            // Retries with the member list taken from the arguments.
            presenter.loadFriends(members);
        }

        @Override
        public void onInviteEnterEnabled(boolean enabled) {
            friendEnterEnabled = enabled;
            enterLayout.setEnabled(friendEnterEnabled || fennoraEnterEnabled);
        }
    };
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backLayout = (RelativeLayout) view.findViewById(R.id.rl_back);
        enterLayout = (RelativeLayout) view.findViewById(R.id.rl_enter);
        groupMemberView = (FennoraGroupMemberView) view.findViewById(R.id.group_member_view);
        inviteFriendView = (InviteFriendView) view.findViewById(R.id.invite_friend_view);

        backLayout.setOnClickListener(backClickListener);
        enterLayout.setOnClickListener(enterClickListener);
        inviteFriendView.setOnActionListener(friendActionListener);
        groupMemberView.setOnActionListener(memberActionListener);

        // Starts disabled until a child view reports an invitable selection.
        enterLayout.setEnabled(false);
        // The presenter needs the activity, which onAttach has already stored by this point; every
        // listener above calls through this field.
        this.presenter = new ImInviteFriendPresenter(activity, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments, no room id is set and nothing loads, so both child views keep their
        // layout visibility.
        Bundle args = getArguments();
        if (args != null) {
            members = args.getParcelableArrayList("members");
            String roomId = args.getString("roomId");
            presenter.setRoomId(roomId);
            presenter.loadFennoraMembers();
            // Only the group member view is shown at first; the friend view stays hidden.
            inviteFriendView.setVisibility(View.GONE);//优先隐藏
            groupMemberView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public String getSelfTag() {
        return "ImInviteFriendFragment";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false; this screen adds no back handling of its own.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_im_invite_friend_new, container, false);
    }

    @Override
    public void onDestroyView() {
        // The child view and the presenter are released before the base teardown.
        groupMemberView.onViewDestroy();
        presenter.onViewDestroy();
        super.onDestroyView();
    }

    @Override
    public void onInviteUsersSuccess(int failedCount) {
        // With failedCount 2 the toast reads "2个用户邀请失败"; with 0 it keeps the default text. Either
        // way the screen is then closed through a back press.
        String toast = "已发送邀请";
        if (failedCount > 0) {
            toast = String.format("%s个用户邀请失败", failedCount);
        }
        CToast.show(toast);
        activity.onBackPressed();
    }

    @Override
    public void onLoadFriendListSuccess(List<FriendUser> friends) {
        L.d("ImInviteFriendFragment", "--------onLoadFriendListSuccess----------");
        inviteFriendView.onLoadFriendListSuccess(friends);
        // Shows the enter button once friends load; friend-list null or failure results leave its
        // visibility unchanged.
        enterLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFriendListFailure() {
        inviteFriendView.onLoadFriendListFailure();
    }

    @Override
    public void onSearchUserResp(List<IUser> users) {
        L.d("ImInviteFriendFragment", "--------onSearchUserResp----------");
        groupMemberView.onSearchUserResp(users);
        enterLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInviteUserList(IRoom room) {
        L.d("ImInviteFriendFragment", "--------onInviteUserList----------");
        groupMemberView.onInviteUserList(room);
    }

    @Override
    public void onSelfKick() {
        // Being removed from the room sends the activity back to its home screen.
        activity.back2Home();
    }

    @Override
    public void onLoadFennoraMembersSuccess(List<IRoom> rooms) {
        L.d("ImInviteFriendFragment", "--------onLoadFennoraMembersSuccess----------");
        groupMemberView.onLoadFennoraMembersSuccess(rooms);
        enterLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFennoraMembersNull() {
        groupMemberView.onLoadFennoraMembersNull();
        // With no group members to show, the enter button is hidden; a failed load below does the
        // same.
        enterLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFennoraMembersFailure() {
        groupMemberView.onLoadFennoraMembersFailure();
        enterLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFriendListNull() {
        inviteFriendView.onLoadFriendListNull();
    }

    @Override
    public void onNoHasInviteFriends() {
        inviteFriendView.onNoHasInviteFriends();
    }

    @Override
    public void onStartLoadingFennoraMembers() {
        groupMemberView.onStartLoadingFennoraMembers();
    }

    @Override
    public void onStartLoadingFriendList() {
        inviteFriendView.onStartLoadingFriendList();
    }
}
