/*
 * Shows a room's members in a grid and hands every user action to MemberManagePresenter, which
 * reports back through the IMemberManageView callbacks. The presenter is created with this
 * fragment as its view, and presenter.init(room) starts the load. Loading, failure, empty and
 * finish states are mirrored on the LoadingView, whose retry button calls the presenter again.
 * onNotify replaces the shared users list and deleteMode flag, which both the tap handler and the
 * adapter read, so taps act on the rows as last drawn. A bus event 1001 carrying an IUser opens
 * that member's card.
 */
package net.fennora.sytaren.im.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.view.LoadingView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.presenter.MemberManagePresenter;
import net.fennora.sytaren.im.utils.UserInfoCardshower;
import net.fennora.sytaren.im.view.i.IMemberManageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The room's members (argument "room", title "title"): a tap opens a member's card, or in delete
 * mode asks to kick the member; the manage button offers invite and delete.
 */
public final class MemberManageFragment extends ImBaseFragment implements IMemberManageView {
    private MemberManagePresenter presenter;
    private IRoom room;
    private String title;
    private View backView;
    private TextView titleView;
    private View manageView;
    private GridView gridView;
    private LoadingView loadingView;
    /**
     * Written only in onNotify and read by both the adapter and the item-click handler, so a grid
     * position always indexes the list the adapter last rendered.
     */
    private final List<IUser> users = new ArrayList<>();
    /**
     * Comes from the presenter through onNotify. When true, a tap asks to kick the member instead
     * of opening the card, and rows may show the delete icon.
     */
    private boolean deleteMode;
    private final MemberAdapter adapter = new MemberAdapter();

    @Override
    public String getSelfTag() {
        return "MemberManageFragment";
    }

    @Override
    protected int getRootViewLayoutId() {
        return R.layout.fragment_im_member_manage;
    }

    @Override
    protected void initBundleArguments(Bundle args) {
        // With no arguments, room and title stay null, so presenter.init receives a null room and
        // the title text is null.
        if (args != null) {
            room = args.getParcelable("room");
            title = args.getString("title");
        }
    }

    @Override
    protected void initView(View rootView) {
        backView = rootView.findViewById(R.id.rl_back);
        titleView = rootView.findViewById(R.id.tv_title);
        manageView = rootView.findViewById(R.id.iv_manage);
        gridView = rootView.findViewById(R.id.grid_view);
        loadingView = rootView.findViewById(R.id.loading_view);
        titleView.setText(title);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        backView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        manageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                presenter.showMemberManageDialog();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IUser user = users.get(position);
                if (deleteMode) {
                    // These are the same checks that decide the delete icon in getView, so the
                    // kick dialog opens only on rows that show the icon. Taps on yourself or on
                    // members without permission do nothing.
                    if (presenter.isNoSelf(user) && presenter.hasPermission2User(user)) {
                        presenter.showDeleteMemberDialog(user);
                    }
                } else {
                    presenter.showUserInfoDialog(user);
                }
            }
        });
        loadingView.setOnActionListener(new LoadingView.OnActionListener() {
            @Override
            public void onRetryClick() {
                presenter.retry();
            }
        });
    }

    @Override
    protected void initPresenter() {
        presenter = new MemberManagePresenter(mActivity, this);
        // Undone in onViewDestroy; the two calls must stay paired so the bus does not keep
        // delivering to a destroyed view.
        EventBus.getDefault().register(this);
        presenter.init(room);
    }

    /** Event 1001: the card of the member tapped (MemberManagePresenter). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventCenter<?> event) {
        // Any other code, or a payload that is not an IUser, is ignored.
        if (event.getEventCode() == 1001 && event.getData() instanceof IUser) {
            new UserInfoCardshower(mActivity).showUserDialog((IUser) event.getData());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Before initPresenter has run, this returns false, so the back press is not consumed
        // here.
        return presenter != null && presenter.onBackPressed();
    }

    @Override
    protected void onViewDestroy() {
        EventBus.getDefault().unregister(this);
        presenter.onDestroyView();
    }

    @Override
    public void onStartLoad() {
        loadingView.show(LoadingView.Type.LOADING);
    }

    @Override
    public void onLoadFailure() {
        loadingView.show(LoadingView.Type.LOADING_FAILURE);
    }

    @Override
    public void onLoadNull() {
        loadingView.show(LoadingView.Type.LOADING_NULL);
    }

    @Override
    public void onLoadFinish() {
        loadingView.hide();
    }

    @Override
    public void onNotify(List<IUser> list, boolean deleteMode) {
        this.deleteMode = deleteMode;
        users.clear();
        if (list != null) users.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSilenceUser(String userId) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelSilenceUser(String userId) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setManageActionVisibility(int visibility) {
        manageView.setVisibility(visibility);
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across onNotify.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused. Inflating with attachToRoot false leaves it to the
            // GridView to add the row.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_im_member, parent, false);
            }
            IUser user = users.get(position);
            TextView name = view.findViewById(R.id.tv_name);
            ImageView delete = view.findViewById(R.id.iv_delete);
            name.setText(user.getDisplayName());
            // Set in both branches because a recycled row may still be VISIBLE from an earlier
            // bind. For example, leaving delete mode must hide icons on reused views.
            delete.setVisibility(deleteMode && presenter.isNoSelf(user) && presenter.hasPermission2User(user) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
