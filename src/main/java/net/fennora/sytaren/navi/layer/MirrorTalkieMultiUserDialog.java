/*
 * Shows a dialog listing several users, each row with a round avatar and a display name, and
 * reports the user picked. onCreate sets the layout and runs initView; setUsers then copies data
 * into the users field, sizes the list to at most four rows and creates or refreshes UsersAdapter,
 * which reads the same list. Tapping a row dismisses the dialog and then passes that user to the
 * OnActionListener, if one is set.
 */
package net.fennora.sytaren.navi.layer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.view.OnItemSingleClickListener;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * 多人选择。
 */

public class MirrorTalkieMultiUserDialog extends EcMirrorDialog {
    private View rootView;
    private ListView listView;
    private OnActionListener actionListener;
    private UsersAdapter usersAdapter;
    /**
     * Owned by the dialog: setUsers copies the caller's items into it, so later changes to the
     * caller's list do not show here.
     */
    private List<IUser> users = new ArrayList<>();

    public MirrorTalkieMultiUserDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    /**
     * Needs the content view to be set first, which onCreate does just before calling this.
     */
    public void initView() {
        rootView = findViewById(R.id.root_dialog_view);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(new OnItemSingleClickListener() {
            @Override
            public void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the callback; the user comes from the same list the adapter
                // draws from, so position matches the row.
                dismiss();
                if (null != actionListener) {
                    actionListener.onItemClick(users.get(position));
                }
            }
        });
        // Clips the list to rounded corners of radius r_3.
        OutlineProvider.clipRoundRect(listView, R.dimen.r_3);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.mirror_dialog_talkie_multi_user);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_round_c_popup_bg));
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Uses listView, so initView must have run. Height is one L_2 row per user, capped at four: 6
     * users give a 4-row list that scrolls, 2 users give 2 rows, and null or empty data gives
     * height 0. The adapter is created on the first call and only refreshed after that.
     */
    public synchronized void setUsers(List<IUser> data) {
        users.clear();
        if (data != null) {
            users.addAll(data);
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.L_2) * (users.size() > 4 ? 4 : users.size());
        listView.setLayoutParams(layoutParams);
        if (usersAdapter == null) {
            usersAdapter = new UsersAdapter();
            listView.setAdapter(usersAdapter);
        } else {
            usersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An abstract class, so onDismiss has an empty default and only onItemClick has to be written.
     */
    public static abstract class OnActionListener {
        public abstract void onItemClick(IUser user);

        public void onDismiss() {
        }

    }

    private class UsersAdapter extends BaseAdapter {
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
            // Ids are the row positions, matching the index into users.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none is recycled; reused rows keep their holder
            // in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_mirror_mulit_user_item, parent, false);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Row background and name colour come from the map theme on each bind, not from the
            // theme passed to onThemeChanged.
            Theme mapTheme = ThemeManager.get().getMapTheme();
            convertView.setBackground(mapTheme.drawable(getContext(), R.drawable.theme_c_popup_btn_selector));
            holder.nameView.setTextColor(mapTheme.color(R.color.c_t1));
            IUser item = users.get(position);
            // The avatar is shown as a circle through MapUtil's image loader.
            MapUtil.glideDisplayCircleIcon(convertView.getContext(), item.getAvatar(), holder.iconView, true);
            holder.nameView.setText(item.getDisplayName());
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
    }
}
