/*
 * Shows the device contacts in a list and, when one is tapped, stores it as a VIP contact for the
 * slot given by the layer's "position" argument. onCreate builds the list over a shared contacts
 * list and calls refreshContacts. That method either shows the empty view when contacts permission
 * is missing, or registers this layer with CustomContactsHelper and starts a load. The helper
 * answers through loadContactsSuccess or loadContactsFail, which dismiss the loading indicator and
 * switch the ViewAnimator between the list (child 0) and the empty view (child 1). Taps go to
 * executeSelectData, which updates the JSON map kept in preferences under "vip_contacts" and
 * passes it to CustomUtils.saveVip.
 */
package net.fennora.sytaren.phone.layer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.adapter.LayerVipContactAdapter;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.listener.LoadCustomContactsListener;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.CustomUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorCommonEmptyView;

import org.json.JSONException;
import org.json.JSONObject;

public class MirrorContactsLayer extends BaseLayer implements LoadCustomContactsListener {
    private ViewAnimator viewAnimator;
    private ListView contactListView;
    private LayerVipContactAdapter contactAdapter;
    List<CustomContact> contacts;
    private Context context;
    private MirrorCommonEmptyView emptyView;
    /**
     * VIP slot this layer fills. It is read from the arguments in refreshContacts, stays 0 when
     * none were given, and is used as the key in the stored map.
     */
    int position;

    /**
     * Adds the tapped contact to the stored VIP map under the current slot. If a stored entry
     * already has the same number, ignoring case, a toast is shown and nothing is saved. Example:
     * with {"0":{"number":"123",...}} stored and position 1, picking number 456 gives
     * {"0":...,"1":{"name":...,"number":"456"}}, while picking 123 stops at the toast.
     */
    public void executeSelectData(CustomContact customContact, int position) {
        if(customContact == null) {
            return;
        }
        String a_vip_map = SpUtil.getString(context, "vip_contacts", "");
        JSONObject aVipMap = null;
        L.e("executeSelectData", "vipJson = " + a_vip_map);
        // An empty or unparseable stored value leaves aVipMap null. The else branch below then
        // starts a new map holding only this contact, which replaces the stored value.
        if (!TextUtils.isEmpty(a_vip_map)) {
            try {
                aVipMap = new JSONObject(a_vip_map);
            } catch (Exception e) {
                L.e("executeSelectData", "Exception Exception");
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("name", customContact.getName());
            object.put("number", customContact.getNumber());
            L.e("executeSelectData", "new JSONObject object=" + object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (aVipMap != null) {
            boolean isContainsKey = false;

            Iterator<String> itKey = aVipMap.keys();
            while (itKey.hasNext()) {
                String a_vip_map_key = itKey.next();
                // An entry that is not an object or has no number throws here; it is skipped and
                // the scan continues.
                try {
                    JSONObject customContactObject = aVipMap.getJSONObject(a_vip_map_key);
                    if (customContactObject == null) continue;
                    String a_vip_map_object_number = customContactObject.getString("number");
                    if (a_vip_map_object_number.equalsIgnoreCase(customContact.getNumber())) {
                        MToast.show(getContext(), R.string.contact_already_exists);
                        isContainsKey = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (isContainsKey) return;
            try {
                // Putting under an existing slot key replaces that slot's previous contact.
                aVipMap.put(String.valueOf(position), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The map is persisted only when a context is set, but saveVip below is called either
            // way.
            if (context != null) {
                String value = aVipMap.toString();
                SpUtil.put(context, "vip_contacts", value);
                L.e("executeSelectData", "aVipMap ！= null" + aVipMap);
            }
        } else {
            aVipMap = new JSONObject();
            try {
                aVipMap.put(String.valueOf(position), object);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (context != null) {
                String vipMapStr = aVipMap.toString();
                SpUtil.put(context, "vip_contacts", vipMapStr);
                L.e("executeSelectData", "vip_contacts=GsonUtils.toJson" + aVipMap);
            }
        }
        CustomUtils.getInstance().saveVip(aVipMap);

    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        this.context = MainApplication.getInstance();
        // When the permission check reports a grant, the contact list is reloaded.
        PermissionCheck.startCheckPermission(4, grant -> {
            if (grant)
                refreshContacts();
        });
        viewAnimator = view.findViewById(R.id.view_animator_contact);
        contactListView = view.findViewById(R.id.layer_lv_call_contact);
        LinearLayout llRoot = view.findViewById(R.id.ll_root);
        emptyView = view.findViewById(R.id.tv_empty);
        contacts = new ArrayList<>();
        // The adapter shares this list, so loadContactsSuccess refills it in place and only needs
        // notifyDataSetChanged.
        contactAdapter = new LayerVipContactAdapter(context, contacts);
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int positionArg, long id) {
                // positionArg picks the contact row; the VIP slot comes from the position field,
                // not from the row.
                executeSelectData(contacts.get(positionArg), position);
            }
        });

        refreshContacts();
    }

    private void refreshContacts() {
        Bundle arg = getArguments();
        if (arg != null)
            position = arg.getInt("position");
        // Without contacts permission no load starts, and the empty view shows text that depends
        // on Config.isLHU().
        if (!PermissionCheck.checkPermissionGrant("android.permission.READ_CONTACTS")) {
            viewAnimator.setDisplayedChild(1);
            int res = Config.isLHU() ? R.string.contact_null_lhu : R.string.contact_null;
            emptyView.setContent(res, 3);
        } else {
            MirrorLoadingUtils.show(getContext());
            // Registering before loading lets the result callbacks reach this layer; onDestroy
            // clears the registration.
            CustomContactsHelper.getInstance().setSearchListener(this);
            CustomContactsHelper.getInstance().loadContacts(context, "");
        }
    }

    @Override
    public String TAG() {
        return "MirrorContactsLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_contacts;
    }

    @Override
    public void loadContactsFail() {
        MirrorLoadingUtils.dismiss();
        viewAnimator.setDisplayedChild(1);
        // A failure is explained as missing permission when that is the case, and otherwise as
        // having no contacts.
        if (!PermissionCheck.checkPermissionGrant("android.permission.READ_CONTACTS")) {
            int res = Config.isLHU() ? R.string.contact_null_lhu : R.string.contact_null;
            emptyView.setContent(res, 3);
        } else {
            emptyView.setContent(R.string.phone_no_contact, 3);
        }
    }

    @Override
    public void loadContactsSuccess(List<CustomContact> list) {
        MirrorLoadingUtils.dismiss();
        // Contents are replaced only for a non-empty list. An empty list shows the no-contact
        // view, while a null list keeps the previous contents and shows the list.
        if (list != null && list.size() > 0) {
            if (contacts != null) {
                contacts.clear();
            }
            if (contacts != null) {
                contacts.addAll(list);
            }
        }
        if (list != null && list.size() == 0) {
            viewAnimator.setDisplayedChild(1);
            emptyView.setContent(R.string.phone_no_contact, 3);
        } else {
            viewAnimator.setDisplayedChild(0);
        }

        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further contact-load results from reaching this layer after it is destroyed.
        CustomContactsHelper.getInstance().setSearchListener(null);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        contactAdapter.notifyDataSetChanged();
    }
}
