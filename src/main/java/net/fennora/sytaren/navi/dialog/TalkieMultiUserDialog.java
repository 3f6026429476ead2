/*
 * Shows a dialog that lists users and reports which one was tapped. setUsers copies the given list
 * into the dialog's own list, resizes the panel to fit, and creates the adapter on first use or
 * refreshes it on later calls. The adapter draws each row's avatar and name from that list. A tap
 * closes the dialog and passes the user at that position to the OnActionListener, while
 * onThemeChanged restyles the panel and list and redraws the rows so their text color follows the
 * theme.
 */
package net.fennora.sytaren.navi.dialog;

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

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class TalkieMultiUserDialog extends VirtualBaseDialog {

    private ListView listView;
    /**
     * The dialog's own copy, filled by setUsers. The adapter and the click handler both index into
     * it, and it stays null until setUsers is first called.
     */
    private List<IUser> users;
    private RelativeLayout parentLayout;
    private UsersAdapter adapter;
    private OnActionListener actionListener;

    public TalkieMultiUserDialog(VirtualDialogLayer parentLayer) {
        super(parentLayer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.dialog_im_multi_user);
        initView();
    }

    public void initView() {
        parentLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        listView = (ListView) findViewById(R.id.list_view);
        // The clicked position indexes users, which matches the adapter's rows because both read
        // the same list.
        listView.setOnItemClickListener(new OnItemSingleClickListener() {
            @Override
            public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (actionListener != null) actionListener.onItemClick(users.get(position));
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        parentLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        listView.setDivider(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        listView.setSelector(theme.drawable(getContext(), R.drawable.theme_phone_selector_list_item_bg));
        // Redraws the rows so getView applies the text color again; before setUsers is first
        // called there is no adapter yet.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public void setOnActionListener(OnActionListener listener) {
        actionListener = listener;
    }

    /**
     * Synchronized on the dialog. It clears and refills the list in place, so the adapter keeps
     * pointing at the same list object. A null argument leaves the list empty.
     */
    public synchronized void setUsers(List<IUser> users) {
        if (this.users == null) {
            this.users = new ArrayList<>();
        } else {
            this.users.clear();
        }
        if (users != null) this.users.addAll(users);

        ViewGroup.LayoutParams layoutParams = parentLayout.getLayoutParams();
        // Default panel size, kept for five or more users; the ListView scrolls inside this fixed
        // height.
        layoutParams.width = (int) getResources().getDimension(R.dimen.x970);
        layoutParams.height = (int) getResources().getDimension(R.dimen.x960);
        int count = this.users.size();
        // With fewer than five users the height shrinks to fit the rows exactly. With row height r
        // and divider d, three users give 3r + 2d, one divider fewer than rows.
        if (count < 5) {
            int mHeight = (int) getResources().getDimension(R.dimen.x192);
            int mDivide = (int) getResources().getDimension(R.dimen.x1);
            layoutParams.height = mHeight * count + mDivide * (count - 1);
        }
        parentLayout.setLayoutParams(layoutParams);

        // The adapter is created only on the first call; later calls just notify it, because it
        // reads the shared list directly.
        if (adapter == null) {
            adapter = new UsersAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private class UsersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return TalkieMultiUserDialog.this.users.size();
        }

        @Override
        public Object getItem(int position) {
            return TalkieMultiUserDialog.this.users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and caches its icon and name
            // views in the tag so reused rows skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_list_item_user, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            IUser user = users.get(position);
            MapUtil.glideDisplayCircleIcon(convertView.getContext(), user.getAvatar(), holder.icon, true);
            holder.name.setText(user.getDisplayName());
            // The color comes from the map theme held by ThemeManager, not from the theme passed
            // to onThemeChanged.
            holder.name.setTextColor(ThemeManager.get().getMapTheme().color(R.color.C_Pop_Text_Main));

            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }

    public static abstract class OnActionListener {

        public abstract void onItemClick(IUser user);

        /**
         * Optional hook with an empty default, so callers need to implement only onItemClick.
         */
        public void onDismiss() {
        }
    }

}
