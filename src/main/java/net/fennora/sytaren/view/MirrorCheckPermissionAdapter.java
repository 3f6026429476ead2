/*
 * Lists the titles of permission checks in a RecyclerView and marks at most one row, chosen by
 * index, as enabled. Each bind reapplies the current theme's colour state list and background
 * drawable, and the row's enabled state decides which state of those resources applies. The index
 * starts at -1, which matches no position, so no row is enabled until setHighLightPosition gets a
 * valid index.
 */
package net.fennora.sytaren.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.DangerPermission;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * 前置条件检测adapter
 */
class MirrorCheckPermissionAdapter
        extends RecyclerView.Adapter<MirrorCheckPermissionAdapter.ViewHolder> {

    private final List<CheckingPermission> permissions;

    /**
     * The caller's list is kept by reference, so changes to it appear here once the adapter is
     * notified.
     */
    MirrorCheckPermissionAdapter(ArrayList<CheckingPermission> permissions) {
        this.permissions = permissions;
    }

    @Override
    public int getItemCount() {
        return permissions.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String content = permissions.get(position).getPermissionTittle();
        viewHolder.textView.setText(content);
        Theme theme = ThemeManager.get().getTheme();
        viewHolder.textView.setTextColor(theme.colorStateList(R.color.selector_item_checking_permission_text));
        viewHolder.textView.setBackground(theme.drawable(viewHolder.textView.getContext(),
                R.drawable.selector_item_checking_permission_bg));
        L.d("MirrorCheckPermissionAdapter", " refreshItem highLightPosition: "
                + highLightPosition + ", position = " + position);
        viewHolder.textView.setEnabled((position == highLightPosition ? true : false));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mirror_item_checking_permission, viewGroup, false);
        return new ViewHolder(view);
    }

    private int highLightPosition = -1;

    /**
     * This only stores the index; the caller must notify the adapter so bound rows rebind and show
     * the change.
     */
    public void setHighLightPosition(int highLightPosition) {
        this.highLightPosition = highLightPosition;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_content);
        }
    }

    public interface CheckPermissionAdapterListener {

        void itemClick(View root, DangerPermission permission);

        void onHighLightChanged(int position);
    }
}
