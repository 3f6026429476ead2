/*
 * Lets the user pick one group room from a list passed in the fragment arguments, then sends an
 * invitation into that room through the presenter. onAttach creates the presenter. onViewCreated
 * wires the back, list and enter controls and starts with enter disabled. onActivityCreated reads
 * "userId" and "rooms" from the arguments, initialises the presenter and fills the list. The
 * shared rooms list holds the selection flags that the adapter, the enter button state and the
 * enter click all read, and a successful invite pops the fragment via the host's back handling.
 */
package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.im.bean.IRoomSnapshot;
import net.fennora.sytaren.im.presenter.SelectGroupPresenter;
import net.fennora.sytaren.im.view.i.SelectGroupView;

/**
 * @desc 选择群组fragment
 */
public final class SelectGroupFragment extends BaseFragment implements SelectGroupView {

    /**
     * Created in onAttach, so it already exists by the time onActivityCreated and onDestroyView
     * use it.
     */
    private SelectGroupPresenter presenter;
    /**
     * Created lazily by refreshAdapter on its first call; later calls only notify it.
     */
    private GroupAdapter adapter;

    private BaseActivity activity;

    private RelativeLayout backLayout;
    private ListView listView;
    private RelativeLayout enterLayout;

    /**
     * Starts empty and is only ever replaced by a non-null list from the arguments; each
     * IRoomSnapshot carries its own selection flag.
     */
    private List<IRoomSnapshot> rooms = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, otherwise this cast throws ClassCastException.
        this.activity = (BaseActivity) activity;
        this.presenter = new SelectGroupPresenter(this.activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_group, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.backLayout = view.findViewById(R.id.rl_back);
        this.listView = view.findViewById(R.id.list_view);
        this.enterLayout = view.findViewById(R.id.rl_enter);

        this.backLayout.setOnClickListener(backClickListener);
        this.listView.setOnItemClickListener(itemClickListener);
        this.enterLayout.setOnClickListener(enterClickListener);
        // Stays disabled until a room is selected; updateEnterButton re-evaluates it after every
        // item click.
        this.enterLayout.setEnabled(false);
    }

    @Override
    public String getSelfTag() {
        return "SelectGroupFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments the presenter is not initialised and no adapter is attached to the
        // list.
        Bundle bundle = getArguments();
        if(bundle != null) {
            String userId = bundle.getString("userId");
            presenter.init(userId);

            List<IRoomSnapshot> rooms = bundle.getParcelableArrayList("rooms");
            if(rooms != null) {
                // The bundle's list is used as is, so later selection changes are made on the same
                // snapshot objects it returned.
                this.rooms = rooms;
            } else {
                // Clearing the existing list rather than nulling it lets the adapter report zero
                // rows.
                this.rooms.clear();
            }

            // Relies on listView, which onViewCreated set before onActivityCreated runs.
            refreshAdapter();
        }
    }

    private View.OnClickListener backClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            activity.onBackPressed();
        }
    };

    private OnItemSingleClickListener itemClickListener = new OnItemSingleClickListener(0) {
        @Override
        public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
            // only one room can be selected at a time; clicking the selected one toggles it off
            for(int i = 0; i < rooms.size(); i++) {
                IRoomSnapshot snapshot = rooms.get(i);
                // Example: with rooms A, B, C and B selected, clicking C (position 2) clears B and
                // sets C; clicking C again unsets it, leaving nothing selected, which disables
                // enter.
                if(i == position) {
                    snapshot.setSelected(!snapshot.isSelected());
                } else {
                    snapshot.setSelected(false);
                }
            }
            refreshAdapter();
            // Called after the flags change so the button reflects the new selection.
            updateEnterButton(SelectGroupFragment.this);
        }
    };

    private View.OnClickListener enterClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Only the first selected snapshot's id is sent; if none is selected the click does
            // nothing.
            for(IRoomSnapshot snapshot : rooms) {
                if(snapshot.isSelected()) {
                    presenter.inviteUsers(snapshot.getId());
                    break;
                }
            }
        }
    };

    /**
     * Enables enter only when at least one snapshot is selected, and disables it when rooms is
     * null.
     */
    static void updateEnterButton(SelectGroupFragment fragment) {
        if(fragment.rooms != null) {
            boolean enable = false;
            for(IRoomSnapshot snapshot : fragment.rooms) {
                if(snapshot.isSelected()) {
                    enable = true;
                    break;
                }
            }
            fragment.enterLayout.setEnabled(enable);
        } else {
            fragment.enterLayout.setEnabled(false);
        }
    }

    /**
     * Reads the fragment's rooms field on every call, so replacing or clearing the list shows up
     * after notifyDataSetChanged.
     */
    private class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(rooms != null) {
                return rooms.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if(rooms != null) {
                return rooms.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row once and caches its child views in the tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_fragment_select_group, parent, false);
                viewHolder.checkView = convertView.findViewById(R.id.iv_checked);
                viewHolder.nameView = convertView.findViewById(R.id.tv_name);
                viewHolder.idView = convertView.findViewById(R.id.tv_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // If the position is out of range, a recycled row keeps whatever it showed before.
            if(rooms != null && rooms.size() > position) {
                IRoomSnapshot snapshot = rooms.get(position);
                String name = snapshot.getName();
                String id = snapshot.getId();

                // An empty name falls back to the id. For example, name "" and id "r1" show "r1"
                // with "(r1)" beneath.
                viewHolder.nameView.setText(TextUtils.isEmpty(name) ? id : name);
                viewHolder.idView.setText(String.format("(%s)", id));
                viewHolder.checkView.setImageResource(snapshot.isSelected() ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        private ImageView checkView;
        private TextView nameView;
        private TextView idView;
    }

    /**
     * The first call creates and attaches the adapter; later calls only ask the list to redraw.
     */
    private void refreshAdapter() {
        if(adapter == null) {
            adapter = new GroupAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInviteUserSuccess() {
        // Leaves the screen once the presenter reports the invitation succeeded.
        activity.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        // The presenter is told before super tears down the view.
        presenter.onViewDestroy();
        super.onDestroyView();
    }
}
