package net.fennora.sytaren.phone.adapter;

import android.content.Context;

import java.util.List;

import net.fennora.sytaren.phone.model.CustomContact;

/**
 * Contacts found by the phone's dial pad; a tap calls.
 */
public class DialSearchAdapter extends LayerPhoneContactAdapter {
    public DialSearchAdapter(Context context, List<CustomContact> contacts) {
        // true means a tap on a row calls the contact.
        super(context, contacts, true);
    }
}
