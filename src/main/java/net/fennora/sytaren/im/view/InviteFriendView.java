/*
 * Grid for choosing friends to invite, driven by a loading flow. onStartLoadingFriendList shows
 * the spinner, and then the success, empty or failure callback replaces it with the grid or a
 * message. A tap toggles the selection flag stored on the FriendUser object itself. After each
 * toggle the listener is told whether any friend is selected. getInviteFriends returns the whole
 * list with those flags, and the loading view's retry button is passed on to the same listener.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.LoadingView;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.utils.MapUtil;

public class InviteFriendView extends FrameLayout {

    private Context context;
    private GridView gridView;
    private LoadingView loadingView;
    private List<FriendUser> friends;
    private FriendAdapter adapter;
    private OnActionListener actionListener;

    /**
     * Friends who cannot be invited are never toggled; a toast is shown instead. The position
     * indexes the current list directly, matching the adapter's item order.
     */
    private OnItemSingleClickListener itemClickListener = new OnItemSingleClickListener() {
        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            FriendUser friend = friends.get(position);
            if (friend.isCanInvite()) {
                friend.setSelect(!friend.isSelect());
                adapter.notifyDataSetChanged();
                refreshInviteEnterEnabled();
            } else {
                CToast.show(R.string.in_current_room_friend_not_invite);
            }
        }
    };

    private LoadingView.OnActionListener retryListener = new LoadingView.OnActionListener() {
        @Override
        public void onRetryClick() {
            if (actionListener != null) {
                actionListener.onRetryClick();
            }
        }
    };

    /**
     * Host callbacks: onInviteEnterEnabled follows every selection toggle, and onRetryClick
     * follows the loading view's retry button.
     */
    public interface OnActionListener {

        void onInviteEnterEnabled(boolean enabled);

        void onRetryClick();

    }

    public InviteFriendView(Context context) {
        super(context);
        initView(context);
    }

    public InviteFriendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public InviteFriendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.view_invite_friend, this);
        gridView = findViewById(R.id.grid_view);
        loadingView = findViewById(R.id.loading_view);
        gridView.setOnItemClickListener(itemClickListener);
        loadingView.setOnActionListener(retryListener);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void onStartLoadingFriendList() {
        loadingView.show(LoadingView.Type.LOADING);
    }

    /**
     * The adapter is built on the first success and reads the friends field on every call, so
     * later successes only swap the list and notify. The list must be non-null, since getCount
     * calls size on it.
     */
    public void onLoadFriendListSuccess(List<FriendUser> friends) {
        loadingView.hide();
        gridView.setVisibility(VISIBLE);
        this.friends = friends;
        if (adapter == null) {
            adapter = new FriendAdapter();
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This method and onNoHasInviteFriends both use the empty state and differ only in the message
     * shown.
     */
    public void onLoadFriendListNull() {
        loadingView.setLoadingNullHintMessage(R.string.no_has_friend);
        loadingView.show(LoadingView.Type.LOADING_NULL);
    }

    public void onLoadFriendListFailure() {
        loadingView.show(LoadingView.Type.LOADING_FAILURE);
    }

    /**
     * Returns the same list the grid shows, including unselected friends; selection is read from
     * each friend's isSelect flag.
     */
    public List<FriendUser> getInviteFriends() {
        return friends;
    }

    public void onNoHasInviteFriends() {
        loadingView.setLoadingNullHintMessage(R.string.no_has_invite_friend);
        loadingView.show(LoadingView.Type.LOADING_NULL);
    }

    /**
     * The result becomes true at the first selected friend. With three friends where only the
     * second is selected, the loop stops at the second and reports true; with none selected it
     * reports false. Nothing is computed when no listener is set.
     */
    private void refreshInviteEnterEnabled() {
        if (actionListener != null) {
            boolean selectEnabled = false;
            for (FriendUser friend : friends) {
                if (friend.isSelect()) {
                    selectEnabled = true;
                    break;
                }
            }
            actionListener.onInviteEnterEnabled(selectEnabled);
        }
    }

    private class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendViewHolder viewHolder;
            // Rows are recycled through the holder kept in the tag. The checkbox visibility and
            // the hidden message icon are set only when a row is first inflated, and recycled rows
            // keep those settings.
            if (convertView == null) {
                viewHolder = new FriendViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_friend, parent, false);
                viewHolder.avatarView = convertView.findViewById(R.id.iv_icon);
                viewHolder.checkedView = convertView.findViewById(R.id.iv_checked);
                viewHolder.nameView = convertView.findViewById(R.id.tv_name);
                viewHolder.checkedView.setVisibility(VISIBLE);
                convertView.findViewById(R.id.iv_message).setVisibility(GONE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FriendViewHolder) convertView.getTag();
            }
            FriendUser friend = friends.get(position);
            MapUtil.glideDisplayCircleIcon(context, friend.getUser_avatar(), viewHolder.avatarView, friend.isOnline());
            // Three icon states: disabled for friends who cannot be invited, and otherwise
            // selected or unselected according to the friend's flag.
            if (friend.isCanInvite()) {
                viewHolder.checkedView.setImageResource(friend.isSelect() ? R.drawable.icon_invite_friend_select : R.drawable.icon_invite_friend_unselect);
            } else {
                viewHolder.checkedView.setImageResource(R.drawable.icon_invite_friend_disabled);
            }
            viewHolder.nameView.setTextColor(Color.WHITE);
            viewHolder.nameView.setText(friend.getNick_name());
            return convertView;
        }

    }

    private static class FriendViewHolder {

        ImageView avatarView;
        ImageView checkedView;
        TextView nameView;

    }

}
