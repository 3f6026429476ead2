/*
 * List adapter that shows each update item as a row with icon, name, version and formatted size.
 * The two dialogs fill it through addItem or addItems and read the list back with getItems when
 * the user confirms. Rows are recycled through a view holder stored in each view's tag, and theme
 * colours are applied again on every bind.
 */
package net.fennora.sytaren.common.ftp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;

public class MirrorOtaItemAdapter extends BaseAdapter {

    private final List<CheckUpdateOtaUpdateData> items = new ArrayList<>();

    /**
     * Returns the backing list itself, so callers see later additions and any changes they make
     * affect the adapter.
     */
    List<CheckUpdateOtaUpdateData> getItems() {
        return items;
    }

    /**
     * Appends and does not replace; calling it twice keeps both batches.
     */
    void addItems(List<CheckUpdateOtaUpdateData> items) {
        this.items.addAll(items);
    }

    void addItem(CheckUpdateOtaUpdateData item) {
        this.items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Positions double as ids, so ids are not stable if items are ever reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder;
        // Inflates and looks up the child views only for a new row; recycled rows reuse the holder
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item_mirror_ota_transfer, parent, false);
            holder = new MyHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.versionView = (TextView) convertView.findViewById(R.id.tv_version);
            holder.sizeView = (TextView) convertView.findViewById(R.id.tv_size);

            convertView.setTag(holder);
        } else {
            holder = (MyHolder) convertView.getTag();
        }

        CheckUpdateOtaUpdateData otaItem = items.get(position);
        // Glide loads the icon asynchronously into the recycled ImageView.
        Glide.with(parent.getContext()).load(otaItem.getIcon()).into(holder.icon);
        holder.nameView.setText(otaItem.getName());
        holder.versionView.setText(String.format("版本号：%s",otaItem.getVersionCodeDesc()));
        // Size text comes from OtaUtil.formatFileSize applied to the package size.
        holder.sizeView.setText(String.format("大小：%s",OtaUtil.formatFileSize(otaItem.getPkgSize())));

        // Theme is read per bind, so rows created before a theme change get the current colours
        // when reused.
        Theme theme = ThemeManager.get().getTheme();
        holder.nameView.setTextColor(theme.color(R.color.c_t1));
        holder.versionView.setTextColor(theme.color(R.color.c_t2));
        holder.sizeView.setTextColor(theme.color(R.color.c_t2));

        return convertView;
    }

    private static class MyHolder {
        ImageView icon;
        TextView nameView;
        TextView versionView;
        TextView sizeView;
    }
}
