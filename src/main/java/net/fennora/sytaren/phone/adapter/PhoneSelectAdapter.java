/*
 * List adapter for choosing favourite contacts on the phone. Each row shows a name, a number and a
 * tick, and the current filter text is coloured inside the name through
 * LayerPhoneContactAdapter.mark.
 */
package net.fennora.sytaren.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * Contacts to choose a favourite from on the phone; the chosen one is ticked and the typed
 * filter is marked in the name.
 */
public class PhoneSelectAdapter extends BaseAdapter {
    private final Context context;
    private final List<CustomContact> contacts;
    /**
     * Never null, since setKeywords turns null into an empty string; this lets getView call
     * isEmpty and length directly.
     */
    private String keywords = "";

    public PhoneSelectAdapter(Context context, List<CustomContact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords == null ? "" : keywords;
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
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_phone_select_contact, parent, false);
        CustomContact contact = contacts.get(position);
        TextView name = view.findViewById(R.id.tv_item_name);
        TextView number = view.findViewById(R.id.tv_item_number);
        ImageView check = view.findViewById(R.id.iv_item_check);
        String text = contact.getName();
        // Only the first occurrence is marked, and the match is case-sensitive. For example, the
        // name "Bob Li" with keywords "Li" gives start 4 and colours the last two characters. An
        // empty filter or a missing name gives -1, which mark leaves unmarked.
        int start = keywords.isEmpty() || text == null ? -1 : text.indexOf(keywords);
        name.setText(LayerPhoneContactAdapter.mark(text, start, keywords.length(), ThemeManager.get().getTheme().color(R.color.color_4caf50)));
        number.setText(contact.getNumber());
        // Only the exact string "true" shows the tick; INVISIBLE keeps the tick's space in the
        // row.
        check.setVisibility("true".equals(contact.getChecked()) ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
