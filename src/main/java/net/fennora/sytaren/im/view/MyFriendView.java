/*
 * Shows the user's friends in a grid and forwards friend actions to an outer listener. A
 * LoadingView covers the loading, failure and empty states. MyFriendPresenter does the loading and
 * answers through the start, success, failure and empty callbacks and the agree, reject and delete
 * callbacks. The view keeps the list it receives, and one adapter reads that list. Making the view
 * visible starts a load unless one is running. firstLoad decides whether the overlay states are
 * shown, so after one success, later reloads update the grid quietly.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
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

import androidx.fragment.app.Fragment;

import java.util.List;

import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.common.view.LoadingView;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.presenter.MyFriendPresenter;
import net.fennora.sytaren.im.view.i.IMyFriendView;
import net.fennora.sytaren.im.view.i.IWrcActionView;

public class MyFriendView extends FrameLayout implements IMyFriendView, IWrcActionView {

    public interface OnActionListener {

        /**
         * 存在消息
         */
        void onHasMessage(boolean has);

        /**
         * 私聊
         */
        void onSendPrivateChat(String[] userIds);

        /**
         * 发起群聊
         */
        void onPushGroup(String groupId, String groupName);
    }

    private Context context;
    private GridView gridView;
    private FriendAdapter friendAdapter;
    private List<FriendUser> friendUsers;
    private LoadingView loadingView;
    private MyFriendPresenter presenter;
    private OnActionListener actionListener;
    /**
     * loading is true from onStartLoading until any result callback, and it blocks the reload in
     * setVisibility. firstLoad stays true until a success, and a retry sets it again.
     */
    private boolean loading;
    private boolean firstLoad;
    private Fragment fragment;


    private OnItemSingleClickListener itemClickListener = new OnItemSingleClickListener() {
        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the same list the adapter reads, so the clicked cell and the
            // friend always match.
            FriendUser friendUser = friendUsers.get(position);
            presenter.showImUserDialog(friendUser);
        }
    };

    private LoadingView.OnActionListener retryClickListener = new LoadingView.OnActionListener() {
        @Override
        public void onRetryClick() {
            // Setting firstLoad again makes the retry show the loading, failure or empty overlay
            // again.
            firstLoad = true;
            presenter.loadFriendList();
        }
    };

    public MyFriendView(Context context) {
        super(context);
        initView(context);
    }

    public MyFriendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyFriendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.im_view_my_friend, this);
        gridView = findViewById(R.id.grid_view);
        loadingView = findViewById(R.id.loading_view);
        gridView.setOnItemClickListener(itemClickListener);
        loadingView.setOnActionListener(retryClickListener);
        loadingView.setLoadingNullHintMessage(R.string.no_has_friend);
        loading = false;
        firstLoad = true;
        // The presenter is created last, with this view as its callback target.
        presenter = new MyFriendPresenter(this.context, this);
    }

    @Override
    public void onStartLoading() {
        loading = true;
        if (firstLoad) {
            loadingView.show(LoadingView.Type.LOADING);
        }
    }

    @Override
    public void onLoadDataSuccess(List<FriendUser> resultList) {
        loading = false;
        // After the first success, later failures or empty results only clear loading and leave
        // the old list in the grid.
        firstLoad = false;
        loadingView.hide();
        this.friendUsers = resultList;
        refreshAdapter();
    }

    @Override
    public void onLoadDataFailure() {
        loading = false;
        if (firstLoad) {
            loadingView.show(LoadingView.Type.LOADING_FAILURE);
        }
    }

    @Override
    public void onLoadDataNull() {
        loading = false;
        if (firstLoad) {
            loadingView.show(LoadingView.Type.LOADING_NULL);
        }
    }

    @Override
    public void onAgreeSuccess(FriendUser model) {
        // The presenter returns the updated list. Whether any friend still has a message is worked
        // out again and passed on before the grid is redrawn.
        this.friendUsers = presenter.getAgreeResponse(this.friendUsers, model);
        onHasMessage(presenter.hasMessage(this.friendUsers));
        refreshAdapter();
    }

    @Override
    public void onRejectSuccess(FriendUser model) {
        this.friendUsers = presenter.getRejectResponse(this.friendUsers, model);
        onHasMessage(presenter.hasMessage(this.friendUsers));
        refreshAdapter();
    }

    @Override
    public void onDeleteSuccess(FriendUser model) {
        // Removes the first element equal to model from the current list in place.
        this.friendUsers.remove(model);
        refreshAdapter();
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onHasMessage(boolean has) {
        if (actionListener != null) {
            actionListener.onHasMessage(has);
        }
    }

    @Override
    public void onSendPrivateChat(String[] ids) {
        if (actionListener != null) {
            actionListener.onSendPrivateChat(ids);
        }
    }

    @Override
    public void onPushGroup(String groupId, String groupName) {
        if (actionListener != null) {
            actionListener.onPushGroup(groupId, groupName);
        }
    }

    /**
     * All four key callbacks return false.
     */
    @Override
    public boolean onLeftDown(int index) {
        return false;
    }

    @Override
    public boolean onLeftUp(int index) {
        return false;
    }

    @Override
    public boolean onRightDown(int index) {
        return false;
    }

    @Override
    public boolean onRightUp(int index) {
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // The load starts before super.setVisibility. It runs on every call with VISIBLE, even
        // when the view is already visible, unless a load is in progress.
        if (visibility == VISIBLE && !loading) {
            presenter.loadFriendList();
        }
        super.setVisibility(visibility);
    }

    /**
     * The first call creates and attaches the adapter, and later calls only notify it. The adapter
     * reads the friendUsers field each time, so a replaced list shows after the notify.
     */
    private void refreshAdapter() {
        if (friendAdapter == null) {
            friendAdapter = new FriendAdapter();
            gridView.setAdapter(friendAdapter);
        } else {
            friendAdapter.notifyDataSetChanged();
        }
    }

    public void onViewDestroy() {
        presenter.onViewDestroy();
    }

    public void loadFriendList() {
        presenter.loadFriendList();
    }

    private static class ViewHolder {
        ImageView iconView;
        ImageView messageView;
        TextView nameView;
    }

    private class FriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return friendUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return friendUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip
            // findViewById.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.view_item_friend, parent, false);
                holder.iconView = view.findViewById(R.id.iv_icon);
                holder.messageView = view.findViewById(R.id.iv_message);
                holder.nameView = view.findViewById(R.id.tv_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            FriendUser friendUser = friendUsers.get(position);
            // fragment is whatever setFragment last set, and it is null before that call.
            presenter.setFriendUserIcon(fragment, holder.iconView, friendUser.getUser_avatar(), friendUser.isOnline());
            // The message marker is shown only for friends whose isMessage is true.
            holder.messageView.setVisibility(friendUser.isMessage() ? VISIBLE : GONE);
            holder.nameView.setText(friendUser.getNick_name());
            return view;
        }
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
