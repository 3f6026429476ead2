package net.fennora.sytaren.phone.listener;

import org.json.JSONObject;

/**
 * The two favourite (VIP) contacts of the phone card changed.
 */
public interface PhoneVipListener {
    /**
     * position picks which of the two favourite places changed.
     */
    void onVipChanged(int position, JSONObject contact);

    void onVipRemoved(int position);
}
