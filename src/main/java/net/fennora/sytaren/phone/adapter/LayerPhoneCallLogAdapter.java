/*
 * List adapter for the car screen's call log: it binds each CallLogUnit of the given list to a row
 * and makes the row place a call. The list is held by reference, so the owner's changes show once
 * the list view is told to refresh.
 */
package net.fennora.sytaren.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.model.CallLogUnit;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * The call log on the car's phone page: name, number and time of each call; a missed call in the
 * warning colour. Tapping a row calls back.
 */
public class LayerPhoneCallLogAdapter extends BaseAdapter {
    private final Context context;
    private final List<CallLogUnit> units;

    public LayerPhoneCallLogAdapter(Context context, List<CallLogUnit> units) {
        this.context = context;
        this.units = units;
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Object getItem(int position) {
        // A position out of range gives null instead of throwing.
        return position >= 0 && position < units.size() ? units.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field below is set again on each call,
        // including the colour and the click listener.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_layer_call_log, parent, false);
        CallLogUnit unit = units.get(position);
        TextView name = view.findViewById(R.id.tv_item_name);
        TextView number = view.findViewById(R.id.tv_item_number);
        TextView time = view.findViewById(R.id.tv_item_time);
        name.setText(unit.getName());
        number.setText(unit.getNumber());
        time.setText(unit.getTime());
        // Only type "3" counts as missed; every other call uses the normal text colour.
        name.setTextColor(ThemeManager.get().getTheme().color(unit.isMissed() ? R.color.c_warning : R.color.c_t1));
        // The listener captures this row's unit, so a recycled row calls the number it now shows.
        view.setOnClickListener(v -> PhoneUtils.clickCallPhone(context, unit.getName(), unit.getNumber(), 0));
        return view;
    }
}
