/*
 * Loads the two saved addresses and the two VIP contacts and pushes each one to the view as
 * display text, slot by slot. init registers for EventBus events and shows the current values;
 * destroy unregisters, so the two should be paired with the page's life. Edits write to the
 * address store or to the shared preference and then update the view, and events from elsewhere
 * trigger a full refresh.
 */
package net.fennora.sytaren.system.view.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.phone.CustomContactFragment;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.inter.InCommonUseView;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Home (type 0) and company (type 1) addresses, kept by UserDestinationsDao, and the two VIP
 * contacts, kept under "vip_contacts" ({"0": {name, number}, "1": ...}).
 */
public class InCommUsePresenter {
    private static final String TAG = "InCommUsePresenter";
    protected final Context context;
    protected final InCommonUseView view;
    /**
     * When false, editAddress leaves an address that is already saved untouched.
     */
    private boolean canBeRepeatedly = true;

    public InCommUsePresenter(Context context, InCommonUseView view) {
        this.context = context;
        this.view = view;
    }

    public void init() {
        // EventBus throws when the same object registers twice, so the check lets init run more
        // than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refresh();
    }

    /**
     * Shows the stored addresses and contacts again.
     */
    public void refresh() {
        for (int type = 0; type < 2; type++) {
            Destination destination = UserDestinationsDao.get().queryItem(context, type);
            view.onDestinationChanged(type, destination == null ? "" : destination.getDest_name());
        }
        JSONObject vips = vipContacts(context);
        for (int index = 0; index < 2; index++) {
            JSONObject contact = vips.optJSONObject(String.valueOf(index));
            // A contact without a name shows its number: {"0": {"number": "123"}} shows "123" in
            // slot 0, and a missing slot shows an empty string.
            view.onVipChanged(index, contact == null ? "" : contact.optString("name", contact.optString("number")));
        }
    }

    static JSONObject vipContacts(Context context) {
        String json = SpUtil.getString(context, "vip_contacts", "");
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
        return new JSONObject();
    }

    public void setCanbeRepeatedly(boolean canBeRepeatedly) {
        this.canBeRepeatedly = canBeRepeatedly;
    }

    /**
     * Sets the address to where the phone is now.
     */
    public void editAddress(int type) {
        if (!canBeRepeatedly && UserDestinationsDao.get().queryItem(context, type) != null) {
            return;
        }
        LocationProviderProxy location = LocationProviderProxy.get();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // A latitude or longitude of zero or below is taken as no location fix yet, and nothing is
        // saved.
        if (latitude <= 0 || longitude <= 0) {
            CToast.show(R.string.location_not_ready);
            return;
        }
        String address = location.getAddress();
        // Falls back to the city name when the location has no street address.
        UserDestinationsDao.get().update(context, type, latitude, longitude, TextUtils.isEmpty(address) ? location.getCityName() : address);
        refresh();
    }

    public void clearDestination(int type) {
        UserDestinationsDao.get().delete(context, type);
        view.onDestinationChanged(type, "");
    }

    /**
     * Picks the contact of VIP slot index from the phone's contacts.
     */
    public void editVip(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", index);
        // The slot index reaches the contact picker under "position"; this method stores nothing
        // itself.
        ActivityBridge.getImpl().addFragment(new CustomContactFragment(), bundle);
    }

    public void clearVipPhone(int index) {
        // Reads, edits and writes back the whole JSON object, so the other slot is kept.
        JSONObject vips = vipContacts(context);
        vips.remove(String.valueOf(index));
        SpUtil.put(context, "vip_contacts", vips.toString());
        view.onVipChanged(index, "");
    }

    /**
     * Home (1100) or company (1101) was set elsewhere (e.g. on the map).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventCenter<?> event) {
        if (event.getEventCode() == 1100 || event.getEventCode() == 1101) {
            refresh();
        }
    }

    /**
     * Unregistering only when registered lets destroy run even if init never did.
     */
    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
