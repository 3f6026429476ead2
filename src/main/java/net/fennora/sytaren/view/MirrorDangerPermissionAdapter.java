/*
 * Lists danger permissions, each row showing an icon, a title and a description from the resource
 * ids in permission.getTips()[1].getTips(), at indices 2, 0 and 1. When checkPermission() returns
 * 1, a row is highlighted and gets a success mark. When it returns 2, the row is highlighted,
 * activated and enabled only at the index given to setHighLightPosition, and is dimmed at any
 * other index. The row background is tagged with a resource id chosen by matching the title text.
 * The styling depends on a fixed child order in the row layout.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.permission.DangerPermission;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * 高危权限适配器
 */
class MirrorDangerPermissionAdapter
        extends RecyclerView.Adapter<MirrorDangerPermissionAdapter.ViewHolder> {

    private Context context;
    private ArrayList<DangerPermission> permissions;

    /**
     * The raw list is stored without a copy; each element must be a DangerPermission, or reading
     * it in onBindViewHolder throws ClassCastException.
     */
    MirrorDangerPermissionAdapter(Context context, ArrayList permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    @Override
    public int getItemCount() {
        return permissions.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHocker, int position) {

        DangerPermission permission = permissions.get(position);
        viewHocker.icon.setImageResource(permission.getTips()[1].getTips()[2]);
        String contentString = context.getString(permission.getTips()[1].getTips()[0]);
        viewHocker.content.setText(contentString);
        viewHocker.description.setText(context.getString(permission.getTips()[1].getTips()[1]));

        // The resolved title is compared with six known title strings; a title that matches none
        // sets no tag here.
        if (context.getString(R.string.d_permission_content_floatview).equals(contentString)) {
            viewHocker.itemBg.setTag(R.id.item_floatview_bg);
        } else if (context.getString(R.string.d_permission_content_notify).equals(contentString)) {
            viewHocker.itemBg.setTag(R.id.item_notify_bg);
        } else if (context.getString(R.string.d_permission_content_wechat_plugin).equals(contentString)) {
            viewHocker.itemBg.setTag(R.id.item_wechatplugin_bg);
        } else if (context.getString(R.string.d_permission_content_accessbility).equals(contentString)) {
            viewHocker.itemBg.setTag(R.id.item_accessibility_bg);
        } else if (context.getString(R.string.d_permission_content_screen).equals(contentString)) {
            viewHocker.itemBg.setTag(R.id.item_screen_bg);
        } else if (context.getString(R.string.d_permission_content_bluetooth).equals(contentString)) {
            viewHocker.itemBg.setTag(R.id.item_bluetooth_bg);
        }
        LinearLayout itemBg = viewHocker.itemBg;


        L.d("DangerPermissionAdapter", " refreshItem position: " + position);
        DangerPermission permissionBean = permissions.get(position);
        // Both states are cleared first so that a recycled row does not keep an earlier highlight.
        itemBg.setActivated(false);
        itemBg.setEnabled(false);
        // 1: 已授权, 2: 未授权
        if (permissionBean.checkPermission() == 1) {
            L.d("DangerPermissionAdapter", " refreshItem permission: " + permissionBean.getOderId());
            updatePermissionItem(itemBg, true, 1);
        } else if (permissionBean.checkPermission() == 2 && highLightPosition == position) {
            L.d("DangerPermissionAdapter", " refreshItem highLightPosition: " + highLightPosition);
            itemBg.setActivated(true);
            itemBg.setEnabled(true);
            updatePermissionItem(itemBg, true, 2);
        } else {
            updatePermissionItem(itemBg, false, 2);
        }
    }

    /**
     * Child 0 must be the icon, child 1 a LinearLayout holding the title and description
     * TextViews, and child 2 the status ImageView. highlight chooses colour c_t1 over c_t8 and
     * enables the icons. Status 1 shows the success mark; any other status shows the transparent
     * image.
     */
    private void updatePermissionItem(LinearLayout linearLayout, boolean highlight, int status) {
        try {
            linearLayout.getChildAt(0).setEnabled(highlight);
            LinearLayout textLayout = (LinearLayout) linearLayout.getChildAt(1);
            Theme theme = ThemeManager.get().getTheme();
            if (highlight) {
                ((TextView) textLayout.getChildAt(0)).setTextColor(theme.color(R.color.c_t1));
                ((TextView) textLayout.getChildAt(1)).setTextColor(theme.color(R.color.c_t1));
            } else {
                ((TextView) textLayout.getChildAt(0)).setTextColor(theme.color(R.color.c_t8));
                ((TextView) textLayout.getChildAt(1)).setTextColor(theme.color(R.color.c_t8));
            }
            linearLayout.getChildAt(2).setEnabled(highlight);
            if (status == 1) {
                ((ImageView) linearLayout.getChildAt(2))
                        .setImageResource(R.drawable.permission_success);
            } else {
                ((ImageView) linearLayout.getChildAt(2))
                        .setImageResource(R.drawable.transparent);
            }
        } catch (Exception e) {
            // A different child order makes a cast throw; the error is logged and the row is left
            // partly styled.
            L.w("DangerPermissionAdapter", e.getMessage());
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mirror_item_danger_permission, viewGroup, false);
        return new ViewHolder(view);
    }

    private int highLightPosition = -1;

    /**
     * This only stores the index; notify the adapter so rows rebind with the new highlight.
     */
    public void setHighLightPosition(int highLightPosition) {
        this.highLightPosition = highLightPosition;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemBg;
        private ImageView icon;
        private TextView content;
        private TextView description;
        private ImageView more;

        ViewHolder(View itemView) {
            super(itemView);
            itemBg = itemView.findViewById(R.id.ll_item_bg);
            icon = itemView.findViewById(R.id.img_icon);
            content = itemView.findViewById(R.id.tv_content);
            description = itemView.findViewById(R.id.tv_description);
            more = itemView.findViewById(R.id.img_more);
        }
    }
}
