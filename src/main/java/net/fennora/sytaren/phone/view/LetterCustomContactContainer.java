/*
 * Shows the contacts as a ListView of letter headings and contact rows. invalidContacts rebuilds
 * the row list through CustomContactsHelper.getLetterContactLists and refreshes the adapter. The
 * adapter reads that shared list directly, using two view types so that heading and contact
 * layouts are recycled separately. Each contact row dials its number when tapped.
 */
package net.fennora.sytaren.phone.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.model.LetterCustomContact;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.theme.Theme;

/**
 * The car's contact list grouped by first letter (a heading row per letter); tapping a contact
 * calls it.
 */
public class LetterCustomContactContainer {
    private final Context context;
    private final ListView listView;
    /**
     * Shared with the adapter, which reads it on every getCount and getView, so changes must be
     * followed by notifyDataSetChanged.
     */
    private final List<LetterCustomContact> rows = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private boolean firstLoad = true;
    /**
     * Number of contacts last given, not the number of rows, which also include headings.
     */
    private int contactSize;

    public LetterCustomContactContainer(Context context, ListView listView, int width, int height) {
        this.context = context;
        this.listView = listView;
        // The adapter is attached at once, but the list stays empty until invalidContacts runs.
        listView.setAdapter(adapter);
    }

    /**
     * True until contacts were given once.
     */
    public boolean isFirstLoad() {
        return firstLoad;
    }

    public int getContactSize() {
        return contactSize;
    }

    /**
     * Replaces all rows. contacts must not be null because its size is read. Example: 3 contacts
     * under two letters give 5 rows but contactSize 3.
     */
    public void invalidContacts(List<CustomContact> contacts) {
        firstLoad = false;
        rows.clear();
        rows.addAll(CustomContactsHelper.getLetterContactLists(contacts));
        contactSize = contacts.size();
        adapter.notifyDataSetChanged();
    }

    public void showView() {
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Only redraws the rows by notifying the adapter.
     */
    public void onThemeChanged(Theme theme) {
        adapter.notifyDataSetChanged();
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep ListView from handing a heading view to a contact row or the other
            // way round.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a heading (no contact), type 1 a contact; this must match the check in
            // getView.
            return rows.get(position).isHeading() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LetterCustomContact row = rows.get(position);
            if (row.isHeading()) {
                // Because of the view types, a recycled view here is always a heading layout.
                View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_letter_heading, parent, false);
                ((TextView) view.findViewById(R.id.tv_letter)).setText(row.getLetter());
                return view;
            }
            View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_layer_contact, parent, false);
            CustomContact contact = row.getCustomContact();
            ((TextView) view.findViewById(R.id.tv_item_name)).setText(contact.getName());
            ((TextView) view.findViewById(R.id.tv_item_number)).setText(contact.getNumber());
            // The listener is set again on every bind, so a recycled row never dials the contact
            // it showed before.
            view.setOnClickListener(v -> PhoneUtils.clickCallPhone(context, contact.getName(), contact.getNumber(), 0));
            return view;
        }
    }
}
