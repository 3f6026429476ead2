/*
 * Adapts a list of update entries to rows that show icon, name, version and formatted package
 * size, styled with the phone theme. Rows are recycled through a holder kept in the view tag.
 * Theme background and colors are reapplied on every bind.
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

class PhoneOtaItemAdapter extends BaseAdapter {
    private final List<CheckUpdateOtaUpdateData> items = new ArrayList<>();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyHolder holder;
        // Inflates and looks up child views only for a new row; a recycled row reuses the holder
        // stored by setTag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_item_phone_ota_transfer, parent, false);
            holder = new MyHolder();
            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.name = convertView.findViewById(R.id.tv_name);
            holder.version = convertView.findViewById(R.id.tv_version);
            holder.size = convertView.findViewById(R.id.tv_size);
            holder.line = convertView.findViewById(R.id.v_line);
            convertView.setTag(holder);
        } else {
            holder = (MyHolder)convertView.getTag();
        }

        CheckUpdateOtaUpdateData item = items.get(position);
        Glide.with(parent.getContext()).load(item.getIcon()).into(holder.icon);
        // The package size goes through formatFileSize, so 5242880 bytes shows as "5.00M" after
        // the label.
        holder.size.setText(String.format("大小:%s", OtaUtil.formatFileSize(item.getPkgSize())));
        holder.name.setText(item.getName());
        holder.version.setText(String.format("版本号:%s", item.getVersionCodeDesc()));

        // The theme is applied on every bind rather than at inflation, so a recycled row takes the
        // theme in effect when it is bound.
        Theme phoneTheme = ThemeManager.get().getPhoneTheme();
        convertView.setBackground(phoneTheme.drawable(
                convertView.getContext(), R.drawable.theme_selector_round_c_popup_bg));
        holder.name.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Main));
        holder.size.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Scend));
        holder.version.setTextColor(phoneTheme.color(R.color.C_Pop_Text_Scend));
        holder.line.setBackgroundColor(phoneTheme.color(R.color.C_Pop_Line));

        return convertView;
    }

    /**
     * Caches child view references so a recycled row skips repeated findViewById calls.
     */
    private static class MyHolder {
        ImageView icon;
        TextView name;
        TextView version;
        TextView size;
        View line;
    }

}
