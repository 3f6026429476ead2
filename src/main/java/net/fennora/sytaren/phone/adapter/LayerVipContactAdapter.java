/*
 * Plain list adapter for picking a favourite on the car: it shows each contact's name and number
 * in the shared contact row layout and sets no click handling of its own.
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
import net.fennora.sytaren.phone.model.CustomContact;

/**
 * Contacts to choose a favourite from on the car (the layer handles the click).
 */
public class LayerVipContactAdapter extends BaseAdapter {
    private final Context context;
    private final List<CustomContact> contacts;

    public LayerVipContactAdapter(Context context, List<CustomContact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both texts are set on every call, so values from an earlier
        // contact never remain.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_layer_contact, parent, false);
        CustomContact contact = contacts.get(position);
        ((TextView) view.findViewById(R.id.tv_item_name)).setText(contact.getName());
        ((TextView) view.findViewById(R.id.tv_item_number)).setText(contact.getNumber());
        return view;
    }
}
