/*
 * List adapter for contact search results on the car. Each row shows a name and a number, and the
 * part that matched is coloured in whichever field the contact was found by. The static mark
 * helper does the colouring and is shared with PhoneSelectAdapter. A tap may call the contact and
 * then runs the optional clear-input callback.
 */
package net.fennora.sytaren.phone.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.theme.ThemeManager;

/**
 * Contacts found by the dial pad search; the matched part of the name or number is marked.
 * Tapping a row calls the contact (and clears the input, when asked to).
 */
public class LayerPhoneContactAdapter extends BaseAdapter {
    private final Context context;
    private final List<CustomContact> contacts;
    /**
     * When false, a tap only clears the input; DialSearchAdapter passes true.
     */
    private final boolean callOnClick;
    private Runnable clearInputListener;

    public LayerPhoneContactAdapter(Context context, List<CustomContact> contacts, boolean callOnClick) {
        this.context = context;
        this.contacts = contacts;
        this.callOnClick = callOnClick;
    }

    public void setClearInputListener(Runnable clearInputListener) {
        this.clearInputListener = clearInputListener;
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

    /**
     * Colours length characters starting at start. For example, "Alice" with start 1 and length 3
     * colours "lic". Null text becomes empty. A negative start, a length of zero or less, or a
     * range past the end returns the text unmarked instead of throwing.
     */
    static CharSequence mark(String text, int start, int length, int color) {
        if (text == null) {
            return "";
        }
        if (start < 0 || length <= 0 || start + length > text.length()) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(color), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_layer_contact, parent, false);
        CustomContact contact = contacts.get(position);
        TextView name = view.findViewById(R.id.tv_item_name);
        TextView number = view.findViewById(R.id.tv_item_number);
        int mark = ThemeManager.get().getTheme().color(R.color.color_4caf50);
        // The search type decides which field is marked. At most one of the two flags is true, and
        // when neither is, both fields stay plain.
        boolean byName = contact.getmSearchByType() == CustomContact.SearchByType.SearchByName;
        boolean byNumber = contact.getmSearchByType() == CustomContact.SearchByType.SearchByPhoneNumber;
        name.setText(byName ? mark(contact.getName(), contact.getmMatchStartIndex(), contact.getmMatchLength(), mark) : contact.getName());
        number.setText(byNumber ? mark(contact.getNumber(), contact.getmMatchStartIndex(), contact.getmMatchLength(), mark) : contact.getNumber());
        // The call comes first, then the clear. The clear listener is read at click time, so it
        // can be set after the rows are built.
        view.setOnClickListener(v -> {
            if (callOnClick) {
                PhoneUtils.clickCallPhone(context, contact.getName(), contact.getNumber(), 0);
            }
            if (clearInputListener != null) {
                clearInputListener.run();
            }
        });
        return view;
    }
}
