/*
 * RecyclerView adapter that lists DangerPermission rows and highlights one row at a time for the
 * user to act on. Each bind fills icon, title and description from the first tip's int array, then
 * refreshItem picks the state look. The first row found not enabled while no highlight is set
 * becomes the highlighted one, and the listener is told. click forwards that highlighted
 * permission to itemClick. highLightPosition survives later binds until resetHighLightPos sets it
 * back to -1, so a caller resets it before rebinding to let a new row be chosen.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

class DangerPermissionAdapter extends RecyclerView.Adapter<DangerPermissionAdapter.ViewHolder> {
    private static final String TAG = "DangerPermissionAdapter";
    /**
     * setDisplayPermission swaps this reference without notifying RecyclerView, so the caller must
     * trigger the rebind.
     */
    private ArrayList<DangerPermission> displayPermissions = new ArrayList<>();
    private Context context;
    /**
     * -1 means no row is highlighted. refreshItem only assigns it while it is still -1.
     */
    private int highLightPosition = -1;
    private PermissionAdapterListener listener;


    DangerPermissionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DangerPermissionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_danger_permission, parent, false);
        DangerPermissionAdapter.ViewHolder viewHolder = new DangerPermissionAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The array is read as index 0 title string id, index 1 description string id, index 2
        // drawable id. It needs at least three entries, and getTips() must be non-empty.
        int[] strIds = displayPermissions.get(position).getTips()[0].getTips();
        String title = context.getString(strIds[0]);

        // Rows are tagged by comparing the localized title text against known strings. A title
        // matching none of them leaves whatever tag the recycled layout already had.
        if (context.getString(R.string.d_permission_content_floatview).equals(title)) {
            holder.layout.setTag(R.id.item_floatview_bg);
        } else if (context.getString(R.string.d_permission_content_notify).equals(title)) {
            holder.layout.setTag(R.id.item_notify_bg);
        } else if (context.getString(R.string.d_permission_content_wechat_plugin).equals(title)) {
            holder.layout.setTag(R.id.item_wechatplugin_bg);
        } else if (context.getString(R.string.d_permission_content_accessbility).equals(title)) {
            holder.layout.setTag(R.id.item_accessibility_bg);
        } else if (context.getString(R.string.d_permission_content_screen).equals(title)) {
            holder.layout.setTag(R.id.item_screen_bg);
        } else if (context.getString(R.string.d_permission_content_bluetooth).equals(title)) {
            holder.layout.setTag(R.id.item_bluetooth_bg);
        } else if (context.getString(R.string.d_permission_content_notifybar).equals(title)) {
            holder.layout.setTag(R.id.item_notifybar_bg);
        }

        holder.icon.setImageResource(strIds[2]);
        holder.content.setText(title);
        holder.description.setText(context.getString(strIds[1]));
        holder.layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
            }
        });

        // Colors are re-read from the phone theme on every bind, so a theme change shows up after
        // a rebind.
        Theme theme = ThemeManager.get().getPhoneTheme();
        holder.content.setTextColor(theme.color(R.color.C_Text_Main));
        holder.description.setTextColor(theme.color(R.color.C_Text_Scend));

        refreshItem(position, holder.layout);

    }


    /**
     * Example with states [1, 2, 2] and highlight -1, bound in order 0, 1, 2: row 0 gets the
     * success icon, row 1 becomes highlighted (position 1), and row 2 falls to the else branch
     * because the highlight is already taken.
     */
    private void refreshItem(int position, LinearLayout layout) {
        L.d(TAG, " refreshItem position: " + position);
        DangerPermission permission = displayPermissions.get(position);
        // Recycled layouts keep their earlier activated and enabled flags, so both are cleared
        // before the state decides again.
        layout.setActivated(false);
        layout.setEnabled(false);
        if (permission.checkPermission() == 1) {//已开启
            updateItemState(layout, true, 1);
        } else if (permission.checkPermission() == 2 && highLightPosition == -1) {//未开启
            highLightPosition = position;
            if (listener != null) {
                listener.onHighLightChanged(position);
            }
            layout.setActivated(true);
            layout.setEnabled(true);
            updateItemState(layout, true, 2);
        } else {//无需开启
            updateItemState(layout, false, 2);
        }
    }

    /**
     * Relies on the item layout's shape: child 0 is a view, child 1 is a LinearLayout with two
     * children, and child 2 is an ImageView. A different shape throws; the exception is caught and
     * any remaining steps are skipped. Results 0 and 2 show the transparent image, and result 1
     * shows the success image.
     */
    private void updateItemState(LinearLayout layout, boolean enable, int result) {
        try {
            layout.getChildAt(0).setEnabled(enable);
            LinearLayout linear = (LinearLayout) layout.getChildAt(1);
            linear.getChildAt(0).setEnabled(enable);
            linear.getChildAt(1).setEnabled(enable);
            layout.getChildAt(2).setEnabled(enable);
            if (result == 0) {
                ((ImageView) layout.getChildAt(2)).setImageResource(R.drawable.transparent);
            } else if (result == 1) {
                ((ImageView) layout.getChildAt(2)).setImageResource(R.drawable.permission_success);
            }
            if (result == 2) {
                ((ImageView) layout.getChildAt(2)).setImageResource(R.drawable.transparent);
            }
        } catch (Exception e) {
            L.w(TAG, e.getMessage());
        }
    }

    /**
     * The permission comes from highLightPosition, not the holder's position; the holder only
     * supplies the view passed on. The bounds check makes this do nothing while the highlight is
     * -1 or beyond a shrunken list.
     */
    public void click(ViewHolder holder) {
        if (highLightPosition < displayPermissions.size() && highLightPosition >= 0) {
            DangerPermission permission = displayPermissions.get(highLightPosition);
            L.d(TAG, " click next: position" + highLightPosition + " permission : " + permission.getOderId());
            if (listener != null) {
                listener.itemClick(holder.layout, permission);
            }
        }
    }

    @Override
    public int getItemCount() {
        return displayPermissions.size();
    }

    public int getPosition() {
        return highLightPosition;
    }

    public void resetHighLightPos() {
        highLightPosition = -1;
    }

    public void setDisplayPermission(ArrayList<DangerPermission> displayPermissions) {
        this.displayPermissions = displayPermissions;
    }

    public void setItemClickListener(PermissionAdapterListener listener) {
        this.listener = listener;
    }


    public interface PermissionAdapterListener {
        void onHighLightChanged(int position);
        void itemClick(View view, DangerPermission permission);
    }


    /**
     * The casts require ll_item_bg to be a LinearLayout and the icon views to be ImageViews in
     * item_danger_permission.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView icon;
        private TextView content;
        private TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.ll_item_bg);
            icon = (ImageView) itemView.findViewById(R.id.img_icon);
            content = (TextView) itemView.findViewById(R.id.tv_content);
            description = (TextView) itemView.findViewById(R.id.tv_description);
            ImageView more = (ImageView) itemView.findViewById(R.id.img_more);
        }
    }
}
