/*
 * Keeps up to four favourite contacts, slots 0 to 3, as JSON objects stored under the preference
 * key vip_contacts and mirrored in four fields. The single instance loads the stored map on first
 * use and drops any slot whose number no longer appears in the custom contact list. saveVip
 * replaces the map and tells registered listeners, slot by slot, what changed or was removed.
 * clearVip empties one slot and writes the map back to preferences. Listener callbacks are posted
 * to the main thread through the shared handler.
 */
package net.fennora.sytaren.phone.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.listener.PhoneVipListener;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomUtils {

    private static CustomUtils instance;
    /**
     * Keys are the slot indexes as strings, "0" to "3". It stays null when nothing is stored or
     * the stored text fails to parse as JSON.
     */
    private JSONObject vipMap;
    /**
     * Cached copies of the four slots; null means the slot is empty.
     */
    private JSONObject vipContact0, vipContact1, vipContact2, vipContact3;
    private List<PhoneVipListener> listeners = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * No listener can be registered yet at this point, so the clearVip calls made during
     * construction update fields and preferences but notify nobody.
     */
    private CustomUtils() throws JSONException {
        String vipMapStr = SpUtil.getString(MainApplication.getInstance(), "vip_contacts", "");
        if (!TextUtils.isEmpty(vipMapStr)) {
            try {
                vipMap = new JSONObject(vipMapStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each flag turns true once the matching slot's number is found in the custom contact
        // list. Any slot still false is cleared below, including slots that were already empty.
        boolean has0 = false, has1 = false, has2 = false, has3 = false;
        if (vipMap != null) {
            if (vipMap.has(String.valueOf(0)))
                vipContact0 = vipMap.getJSONObject(String.valueOf(0));
            if (vipMap.has(String.valueOf(1)))
                vipContact1 = vipMap.getJSONObject(String.valueOf(1));
            if (vipMap.has(String.valueOf(2)))
                vipContact2 = vipMap.getJSONObject(String.valueOf(2));
            if (vipMap.has(String.valueOf(3)))
                vipContact3 = vipMap.getJSONObject(String.valueOf(3));

            if (vipContact0 != null || vipContact1 != null || vipContact2 != null || vipContact3 != null) {
                List<CustomContact> list = CustomContactsHelper.getInstance().getCustomContactList();
                try {
                    for (int i = 0; i < list.size(); i++) {
                        CustomContact iter = list.get(i);
                        if (vipContact0 != null && iter.getNumber().equals(vipContact0.get("number"))) {
                            has0 = true;
                        }
                        if (vipContact1 != null && iter.getNumber().equals(vipContact1.get("number"))) {
                            has1 = true;
                        }
                        if (vipContact2 != null && iter.getNumber().equals(vipContact2.get("number"))) {
                            has2 = true;
                        }
                        if (vipContact3 != null && iter.getNumber().equals(vipContact3.get("number"))) {
                            has3 = true;
                        }
                        // Stops scanning as soon as every filled slot has been matched. For
                        // example, with only slot 0 filled, the loop ends at the first contact
                        // whose number equals slot 0's number.
                        if ((vipContact0 == null || has0) && (vipContact1 == null || has1) && (vipContact2 == null || has2) && (vipContact3 == null || has3)) {
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!has0)
                clearVip(0);
            if (!has1)
                clearVip(1);
            if (!has2)
                clearVip(2);
            if (!has3)
                clearVip(3);
        }
    }

    /**
     * Each listener call is posted, so it runs later on the main thread rather than inside this
     * synchronized block.
     */
    private synchronized void notifyVipRemoved(int vipIndex) {
        for (PhoneVipListener listener : listeners) {
            if (listener != null) {
                handler.post(() -> listener.onVipRemoved(vipIndex));
            }
        }
    }

    private synchronized void notifyVipChanged(int vipIndex, JSONObject jsonObject) {
        for (PhoneVipListener listener : listeners) {
            if (listener != null) {
                handler.post(() -> listener.onVipChanged(vipIndex, jsonObject));
            }
        }
    }

    /**
     * If the constructor throws JSONException, instance stays null and null is returned; the next
     * call tries construction again.
     */
    public static CustomUtils getInstance() {
        synchronized (CustomUtils.class) {
            if (instance == null) {
                synchronized (CustomUtils.class) {
                    if (instance == null) {
                        try {
                            instance = new CustomUtils();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return instance;
        }
    }

    public synchronized void addListener(PhoneVipListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Expects vipMap to be non-null. An index outside 0 to 3 changes no field, but it still
     * reaches the map lookup and the removal notification.
     */
    public void clearVip(int vipIndex) {
        switch (vipIndex) {
            case 0:
                vipContact0 = null;
                break;
            case 1:
                vipContact1 = null;
                break;
            case 2:
                vipContact2 = null;
                break;
            case 3:
                vipContact3 = null;
                break;
        }
        // Preferences are rewritten only when the key was present, so clearing an already empty
        // slot causes no write.
        if (vipMap.has(String.valueOf(vipIndex))) {
            vipMap.remove(String.valueOf(vipIndex));
            SpUtil.put(MainApplication.getInstance(), "vip_contacts", vipMap.toString());
        }
        notifyVipRemoved(vipIndex);
    }

    /**
     * Returns null when no map is loaded or the slot key is absent, since getJSONObject throws for
     * a missing key and the exception is caught here.
     */
    public JSONObject getContact(int i) {
        if (vipMap != null) {
            try {
                return vipMap.getJSONObject(String.valueOf(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public JSONObject getMap() {
        return vipMap;
    }

    public synchronized void removeListener(PhoneVipListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * The passed object becomes the map itself, so later clearVip calls modify it in place; this
     * method writes nothing to preferences. For each slot, a present object that differs from the
     * cached one replaces it and fires onVipChanged. A missing key makes getJSONObject throw,
     * which leaves the local null and fires onVipRemoved only if the slot was filled before.
     */
    public synchronized void saveVip(JSONObject object) {
        vipMap = object;
        JSONObject j_0 = null;
        try {
            j_0 = object.getJSONObject(String.valueOf(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (j_0 != null) {
            if (!j_0.equals(vipContact0)) {
                vipContact0 = j_0;
                notifyVipChanged(0, vipContact0);
            }
        } else {
            if (vipContact0 != null) {
                notifyVipRemoved(0);
            }
            vipContact0 = null;
        }
        JSONObject j_1 = null;
        try {
            j_1 = object.getJSONObject(String.valueOf(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (j_1 != null) {
            if (!j_1.equals(vipContact1)) {
                vipContact1 = j_1;
                notifyVipChanged(1, vipContact1);
            }
        } else {
            if (vipContact1 != null) {
                notifyVipRemoved(1);
            }
            vipContact1 = null;
        }
        JSONObject j_2 = null;
        try {
            j_2 = object.getJSONObject(String.valueOf(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (j_2 != null) {
            if (!j_2.equals(vipContact2)) {
                vipContact2 = j_2;
                notifyVipChanged(2, vipContact2);
            }
        } else {
            if (vipContact2 != null) {
                notifyVipRemoved(2);
            }
            vipContact2 = null;
        }
        JSONObject j_3 = null;
        try {
            j_3 = object.getJSONObject(String.valueOf(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (j_3 != null) {
            if (!j_3.equals(vipContact3)) {
                vipContact3 = j_3;
                notifyVipChanged(3, vipContact3);
            }
        } else {
            if (vipContact3 != null) {
                notifyVipRemoved(3);
            }
            vipContact3 = null;
        }
    }
}
