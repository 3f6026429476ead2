/*
 * Shows a searchable, letter-indexed list of contacts and stores the one the user taps as a VIP
 * contact in a numbered slot. onCreateView builds the views, reads the slot index from the
 * arguments and, once READ_CONTACTS is granted, asks CustomContactsHelper to load contacts with
 * this fragment as listener. The load callbacks fill allContacts and shownContacts, and the
 * adapter draws shownContacts. The search watcher refills shownContacts from allContacts, and the
 * side letter bar scrolls to the first match in it. A tap passes the chosen contact to
 * executeSelectData, which saves it under "vip_contacts", uploads and hands the result to
 * CustomUtils.
 */
package net.fennora.sytaren.phone;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.bridge.HttpSyncBridge;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.phone.adapter.PhoneSelectAdapter;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.listener.LoadCustomContactsListener;
import net.fennora.sytaren.phone.listener.LoadSelectContactsListener;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.model.PinyinBaseUnit;
import net.fennora.sytaren.phone.model.PinyinUnit;
import net.fennora.sytaren.phone.utils.CustomUtils;
import net.fennora.sytaren.phone.view.VerPhoneContactSideView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for both contact-load paths of CustomContactsHelper and for letter touches on
 * the side bar.
 */
public final class CustomContactFragment extends BaseFragment implements LoadCustomContactsListener,
        LoadSelectContactsListener, VerPhoneContactSideView.OnTouchingLetterChangedListener {
    private Context context;
    private LinearLayout backLayout;
    private TextView titleView;
    private ListView listView;
    private PhoneSelectAdapter adapter;
    private VerPhoneContactSideView sideView;
    private TextView slideTextView;
    private TextView saveView;
    private TextView emptyView;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private PhonePermissionView permissionView;

    /**
     * The same instance is handed to PhoneSelectAdapter and is only changed in place with clear
     * and addAll, followed by notifyDataSetChanged, so the list and the tapped index stay in step.
     */
    List<CustomContact> shownContacts;
    /**
     * Full loaded set that search filters from; it is only appended to, in loadContactsSuccess,
     * and never shown directly.
     */
    private List<CustomContact> allContacts;
    /**
     * VIP slot index taken from the "position" argument; it stays 0 when no arguments are given
     * and becomes the JSON key in executeSelectData.
     */
    int position;

    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            L.i("CustomContactFragment","beforeTextChanged"+start+"---"+count+"---"+after);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text replaces the shown list with matches from allContacts; cleared text
            // restores every loaded contact, e.g. typing "Li" and then deleting it brings the
            // whole list back.
            if (!TextUtils.isEmpty(s.toString())) {
                List<CustomContact> contacts = SearchContacts.search(s.toString(), allContacts);
                shownContacts.clear();
                shownContacts.addAll(contacts);
                // The shown list is already updated at this point; only the keyword and redraw are
                // skipped when no adapter exists yet.
                if(adapter == null){
                    return;
                }
                adapter.setKeywords(s.toString());
            } else {
                shownContacts.clear();
                shownContacts.addAll(allContacts);
                if(adapter == null){
                    return;
                }
                adapter.setKeywords("");
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * The listener is set before loadContacts so the results reach loadContactsSuccess or
     * loadContactsFail on this fragment; without the permission it goes straight to the failure
     * view.
     */
    final void requestContacts(){
        if (PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
            SytarenDialogUtil.show();
            //如果有读取联系人权限
            CustomContactsHelper.getInstance().setListener(this);
            //读取联系人
            if (context != null) {
                CustomContactsHelper.getInstance().loadContacts(context, "");
            }
        } else {
            loadContactsFail();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.view_phone_select_contact, null);
        backLayout = view.findViewById(R.id.ll_psc_back);
        backLayout.setOnClickListener(clickListener);
        titleView = view.findViewById(R.id.tv_psc_title);
        listView = view.findViewById(R.id.lv_psc_contact);
        emptyView = view.findViewById(R.id.tv_no_contact);
        slideTextView = (TextView) view.findViewById(R.id.tv_phone_slide_show);
        sideView = (VerPhoneContactSideView) view.findViewById(R.id.view_slide);
        sideView.setTextView(slideTextView);
        sideView.setOnTouchingLetterChangedListener(this);
        sideView.setShow(true);
        saveView = (TextView) view.findViewById(R.id.tv_psc_save);
        saveView.setOnClickListener(clickListener);
        TextView sizeView = (TextView) view.findViewById(R.id.tv_psc_size);
        searchEdit = (EditText) view.findViewById(R.id.et_search_contacts);
        searchEdit.addTextChangedListener(searchWatcher);
        permissionView = view.findViewById(R.id.ppv_view);
        searchLayout = view.findViewById(R.id.ll_search);
        searchLayout.setVisibility(View.GONE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("number");
            position = bundle.getInt("position");
        }
        shownContacts = new ArrayList<>();
        allContacts = new ArrayList<>();
        titleView.setText(getString(R.string.phone_custom_title_vip));
        adapter = new PhoneSelectAdapter(context, shownContacts);
        listView.setAdapter(adapter);
        // A fully transparent drawable, so tapped rows show no selection highlight.
        listView.setSelector(new ColorDrawable(0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click's position indexes shownContacts, so a tap in a filtered list picks
                // the right contact, while the field of the same name supplies the VIP slot.
                CustomContact contact = shownContacts.get(position);
                executeSelectData(contact, CustomContactFragment.this.position);
            }
        });
        if (context != null) {
            // When the permission is missing, a request runs whose result either loads contacts or
            // shows the failure view; the requestContacts call below still runs at once and in
            // that case shows the permission notice until the user answers.
            if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
                PermissionCheck.startCheckPermissionRunnable(mActivity,
                        new PermissionCheck.PermissionsCache(getString(R.string.please_open_read_contacts_permission),
                                new String[]{Manifest.permission.READ_CONTACTS}, new PermissionCheck.RequestResultListener() {
                            @Override
                            public void onResult(boolean isPermission) {
                                if(isPermission){
                                    requestContacts();
                                }else{
                                    loadContactsFail();
                                }
                            }
                        }));
            }
            requestContacts();
        }
        // Applies the current projection state to the new views, disabling search if projection is
        // already connected.
        onEasyConnect(MediaProjectService.getInstance().isProjectionConnected());
        return view;
    }


    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.ll_psc_back:
                    mActivity.onBackPressed();
                    break;
            }
        }
    };

    /**
     * 将选中的联系人保存到VIP联系人的指定位置，号码已存在时提示并返回
     */
    public void executeSelectData(CustomContact item, int position) {
        // Stored value is a JSON object keyed by slot number, each entry holding "name" and
        // "number"; if the string is empty or fails to parse, a new object with just this entry is
        // written.
        if (item == null) {
            return;
        }
        String json = SpUtil.getString(context, "vip_contacts", "");
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                jsonObject = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Built before the duplicate check so both branches below store the same entry.
        JSONObject newobject = new JSONObject();
        try {
            newobject.put("name", item.getName());
            newobject.put("number", item.getNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            JSONObject temp;
            boolean isCurrentListItem = false;
            // Checks every slot, the target slot included, for the same number ignoring case: with
            // {"0":{"number":"123",...}} saved, choosing 123 for slot 1 shows a toast and returns
            // without saving or uploading.
            for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                try {
                    temp = jsonObject.getJSONObject(key);
                    // An entry without "number" makes getString throw; the exception is caught and
                    // the loop moves on to the next key.
                    if (temp != null && temp.getString("number").equalsIgnoreCase(item.getNumber())) {
                        CToast.show(R.string.contact_already_exists);
                        isCurrentListItem = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (isCurrentListItem) {
                return;
            }
            try {
                // Overwrites whatever sat at this slot, e.g. choosing 456 for slot 1 yields
                // {"0":{...123},"1":{"name":...,"number":"456"}}.
                jsonObject.put("" + position, newobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (context != null) {
                SpUtil.put(context, "vip_contacts", jsonObject.toString());
            }
        } else {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("" + position, newobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (context != null) {
                SpUtil.put(context, "vip_contacts", jsonObject.toString());
            }
        }
        // Upload and refresh follow both the merge and the new-object branch, but never the
        // duplicate return.
        HttpSyncBridge.getImpl().uploadExtraDataToServer();
        refresh(jsonObject);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only for request code 20 does it repeat the load steps of requestContacts, here without
        // checking the permission again.
        if(requestCode == 20){
            SytarenDialogUtil.show();
            CustomContactsHelper.getInstance().setListener(this);
            //读取联系人
            if (context != null) {
                CustomContactsHelper.getInstance().loadContacts(context, "");
            }
        }
    }

    /**
     * 获取选中字母对应联系人的位置
     */
    public int getSelectPosition(String s) {
        int position = -1;
        if (shownContacts != null && shownContacts.size() != 0) {
            if (TextUtils.isEmpty(s)) {
                return -1;
            }
            if (VerPhoneContactSideView.LETTERS[0].equals(s)) {
                return 0;
            } else {
                for (int i = 0; i < shownContacts.size(); i++) {
                    CustomContact item = shownContacts.get(i);
                    if ("-1".equals(s)) {
                        continue;
                    }
                    if ("#".equals(s)) {
                        if (item.getName() != null && Character.isDigit(item.getName().charAt(0))) {
                            return i;
                        }
                    } else {
                        List<PinyinUnit> pinyinUnitList = item.getPinyinUnitList();
                        if (pinyinUnitList != null && pinyinUnitList.size() > 0) {
                            List<PinyinBaseUnit> firstLetters = pinyinUnitList.get(0).getPinyinBaseUnitIndex();
                            if (firstLetters != null && firstLetters.size() > 0) {
                                String firstLetter = firstLetters.get(0).getPinyin();
                                if (firstLetter != null && firstLetter.toLowerCase().startsWith(s.toLowerCase())) {
                                    return i;
                                }
                            }
                        }
                    }
                }
            }
        }

        return position;
    }

    @Override
    public String getSelfTag() {
        return "CustomContactFragment";
    }

    /**
     * The empty view is shown first; if the permission is still missing it is swapped for the
     * permission notice and the search bar is hidden.
     */
    @Override
    public void loadContactsFail() {
        SytarenDialogUtil.dismiss();
        emptyView.setVisibility(View.VISIBLE);
        sideView.setShow(false);
        if(!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)){
            emptyView.setText(R.string.phone_no_contact_no_permission);
            permissionView.setVisibility(View.VISIBLE);
            permissionView.setDesc(getString(R.string.permission_phone_notice_contact));
            emptyView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadContactsSuccess(List<CustomContact> list) {
        searchLayout.setVisibility(View.GONE);
        permissionView.setVisibility(View.GONE);
        SytarenDialogUtil.dismiss();
        // A null or empty result leaves both lists as they are, but the adapter is still redrawn
        // with the keyword cleared.
        if (list != null && list.size() > 0) {
            if (shownContacts != null) {
                shownContacts.clear();
            }
            if (shownContacts != null) {
                shownContacts.addAll(list);
            }
            // Appended, not replaced, so each successful load adds to the set that search filters.
            allContacts.addAll(list);
        }
        if (adapter != null) {
            adapter.setKeywords("");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadSelectContactsFail() {
        SytarenDialogUtil.dismiss();
        emptyView.setVisibility(View.VISIBLE);
        sideView.setShow(false);
    }

    /**
     * Only the shown list changes here; allContacts keeps the earlier set, so later searches still
     * filter that set.
     */
    @Override
    public void loadSelectContactsSuccess(List<CustomContact> list) {
        SytarenDialogUtil.dismiss();
        if (list != null && list.size() > 0) {
            if (shownContacts != null) {
                shownContacts.clear();
            }
            if (shownContacts != null) {
                shownContacts.addAll(list);
            }
        }
        if (adapter != null) {
            adapter.setKeywords("");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    @Override
    public void onEasyConnect(boolean isEasyConnected) {
        super.onEasyConnect(isEasyConnected);
        // Posted so the side bar clears its chosen letter on a later pass of the UI queue rather
        // than during this callback.
        sideView.post(()->sideView.onCancelChoose());
        if(searchEdit != null){
            // Search is disabled while projection is connected and enabled again when it ends.
            searchEdit.setEnabled(!isEasyConnected);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Only the title colour is set directly; rows pick up the theme when the adapter redraws
        // them.
        titleView.setTextColor(theme.color(R.color.C_Text_Main));
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        int position = getSelectPosition(s);
        if (position >= 0) {
            // A non-negative index scrolls the list; -1 clears the side bar's highlight instead,
            // as when no contact starts with that letter.
            listView.setSelection(position);
        } else {
            sideView.setPartHighLight(-1);
        }
    }

    public void refresh(JSONObject jsonObject) {
        // Passes the object already saved under "vip_contacts" to CustomUtils.saveVip.
        CustomUtils.getInstance().saveVip(jsonObject);
    }

    static class SearchContacts {

        /**
         * One shared list reused by every call: search clears it and returns this same instance,
         * so callers must copy it, as the watcher does with addAll, before the next search.
         */
        private static ArrayList<CustomContact> result = new ArrayList<>();

        public static List<CustomContact> search(String key, List<CustomContact> datas) {
            result.clear();
            for (int i = 0; i < datas.size(); i++) {
                CustomContact item = datas.get(i);
                // Contacts lacking a name or a number are never returned.
                if (item.getNumber() == null || item.getName() == null) {
                    continue;
                }
                // Case-sensitive substring match on name or number, e.g. key "138" matches number
                // "13800001111".
                if (item.getName().contains(key) || item.getNumber().contains(key)) {
                    result.add(item);
                }
            }
            return result;
        }
    }

}
