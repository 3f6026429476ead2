/*
 * Runs a phone dial pad screen. Twelve keypad views and a delete key edit a text field, and every
 * text change reruns a T9 contact search through the shared contacts helper, then refreshes the
 * list above the pad. The fragment registers itself as the helper's load listener before asking it
 * to load contacts. The success or failure callback then decides whether the list, a notice text
 * or a permission panel is shown. The field's watcher is the only path from input to search, so
 * any code that changes the text, including filling in the latest call log number, also updates
 * the results.
 */
package net.fennora.sytaren.phone;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.common.view.OnSingleItemClickListener;
import net.fennora.sytaren.phone.adapter.DialSearchAdapter;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.listener.LoadCustomContactsListener;
import net.fennora.sytaren.phone.model.CallLogUnit;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.PhoneStatUtils;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public final class PhoneDialFragment extends PhoneBaseFragment implements View.OnLongClickListener, LoadCustomContactsListener {

    /**
     * Keypad view ids in pad order. Position 10 is the zero key, which initView also gives a
     * long-press listener, so reordering the array moves that behavior.
     */
    private static final int[] dialButtonIds = new int[]{R.id.tv_phone_dial_num1, R.id.tv_phone_dial_num2, R.id.tv_phone_dial_num3,
            R.id.tv_phone_dial_num4, R.id.tv_phone_dial_num5, R.id.tv_phone_dial_num6,
            R.id.tv_phone_dial_num7, R.id.tv_phone_dial_num8, R.id.tv_phone_dial_num9,
            R.id.tv_phone_dial_numstar, R.id.tv_phone_dial_numzero, R.id.tv_phone_dial_numjing};

    private ImageView dialButton;
    private ProgressBar progressBar;
    EditText inputEdit;
    TextView titleView;
    private TextView noticeText;
    ImageView deleteButton;
    private ImageView backButton;
    // 手动拨号输入框的div
    RelativeLayout searchTopLayout;
    // 软键盘的div
    private RelativeLayout t9Layout;
    private RelativeLayout listLayout;

    private ListView searchList;

    private DialSearchAdapter searchAdapter;
    private PhonePermissionView permissionView;

    // 光标的位置。
    int cursorPos;

    /**
     * The same list instance backs the adapter created in initData, so it is cleared and refilled
     * in place. Item clicks index into it by list position.
     */
    List<CustomContact> contactList;


    /**
     * Keypad keys insert the text of their view tag at the cursor. Delete removes a character or
     * the selection. Back empties the field before handing the back press to the hosting activity.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener(0) {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == dialButtonIds[0] || id == dialButtonIds[1] || id == dialButtonIds[2] || id == dialButtonIds[3] || id == dialButtonIds[4] || id == dialButtonIds[5] || id == dialButtonIds[6] || id == dialButtonIds[7] || id == dialButtonIds[8] || id == dialButtonIds[9] || id == dialButtonIds[10] || id == dialButtonIds[11]) {
                insertText(v.getTag().toString());
            } else if (id == R.id.iv_phone_dial_search_delete) {
                deleteText();
            } else if (id == R.id.dial_iv_back) {
                clearInput();
                if (null != mContext) {
                    ((BaseActivity) mContext).onBackPressed();
                }
            }

        }
    };

    /**
     * Holds the entries passed to setCallLog; only the first entry is read, by callOrFillNumber.
     */
    private ArrayList<CallLogUnit> callLogs = new ArrayList<>();

    /**
     * Empty input passes null to the helper and the list falls back to the full contact list;
     * otherwise the list shows the helper's search matches.
     */
    private void searchContacts(String t9Input) {
        if (TextUtils.isEmpty(t9Input)) {
            CustomContactsHelper.getInstance().parseT9InputSearchContacts(null);
        } else {
            CustomContactsHelper.getInstance().parseT9InputSearchContacts(t9Input);
        }
        updateContactList(!TextUtils.isEmpty(t9Input));
    }

    /**
     * Inserting at the selection start allows editing in the middle of a number; the watcher then
     * moves the cursor to just after the inserted text.
     */
    private void insertText(String key) {
        if (!TextUtils.isEmpty(key)) {
            inputEdit.getText().insert(inputEdit.getSelectionStart(), key);
        }
    }

    /**
     * With a selection, for example positions 2 to 4 of "12345", the selected "34" is removed.
     * With only a cursor at 3, the character before it, "3", is removed. A cursor at 0 deletes
     * nothing.
     */
    private void deleteText() {
        if (inputEdit.getText().toString().length() > 0) {
            if (inputEdit.getSelectionEnd() > inputEdit.getSelectionStart()) {
                inputEdit.getText().delete(inputEdit.getSelectionStart(),
                        inputEdit.getSelectionEnd());
            } else if (inputEdit.getSelectionStart() != 0) {
                inputEdit.getText().delete(inputEdit.getSelectionStart() - 1,
                        inputEdit.getSelectionStart());
            }
        }
    }


    /**
     * Long-pressing delete empties the whole field, and long-pressing zero inserts a plus sign at
     * the cursor. Returning true for these two views marks the long press as handled, so the
     * normal click does not also fire on release.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_phone_dial_search_delete) {
            clearInput();
            return true;
        } else if (id == R.id.tv_phone_dial_numzero) {
            String key = String.valueOf('+');
            if (!TextUtils.isEmpty(key)) {
                inputEdit.getText().insert(inputEdit.getSelectionStart(), key);
            }
            return true;
        }
        return false;
    }


    /**
     * Only non-empty text is replaced; the resulting watcher pass restores the full list and shows
     * the title again.
     */
    private void clearInput() {
        if (inputEdit.getText().toString().length() > 0) {
            inputEdit.setText(R.string.nullstring);
        }
    }


    /**
     * Search mode copies the helper's current matches, or nothing if it has none; otherwise it
     * copies the full contact list. Refilling the existing list and then notifying the adapter
     * keeps the adapter pointing at the data it draws.
     */
    private void updateContactList(boolean mSearchMode) {
        if (contactList != null) {
            contactList.clear();
        } else {
            contactList = new ArrayList<>();
        }

        if (mSearchMode) {
            List<CustomContact> searchList = CustomContactsHelper.getInstance().getmSearchContacts();
            if (searchList != null) {
                contactList.addAll(searchList);
            }
        } else {
            List<CustomContact> allList = CustomContactsHelper.getInstance().getCustomContactList();
            L.d(getSelfTag(), "size=" + allList.size());
            contactList.addAll(allList);
        }

        if (null != searchAdapter) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Without contacts permission, a permission request is started whose callback registers this
     * fragment and loads contacts only if access is granted. The failure state is shown straight
     * away, so the permission panel appears while the request is pending.
     */
    private void initData() {
        contactList = new ArrayList<>();
        searchAdapter = new DialSearchAdapter(mContext, contactList);
        searchList.setAdapter(searchAdapter);
        searchList.setSelector(new ColorDrawable(Color.TRANSPARENT));

        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
            PermissionCheck.PermissionsCache permissionsCache = new PermissionCheck.PermissionsCache(getString(R.string.please_open_read_contacts_permission), 10018, new String[]{
                    Manifest.permission.READ_CONTACTS
            }, result -> {
                if (result) {
                    CustomContactsHelper.getInstance().setSearchListener(this);
                    CustomContactsHelper.getInstance().loadContacts(mContext, "");
                }
            });
            PermissionCheck.startCheckPermissionRunnable(getActivity(), permissionsCache);
            loadContactsFail();
        } else {
            CustomContactsHelper.getInstance().setSearchListener(this);
            CustomContactsHelper.getInstance().loadContacts(mContext, "");
        }
    }

    /**
     * Only speaks a direction prompt; the list itself is not scrolled here.
     */
    @Override
    public void BLEPageUp() {
        VoiceBridge.getImpl().ttsDirection(getString(R.string.phone_pre));
    }

    @Override
    public void BLEPageDown() {
        VoiceBridge.getImpl().ttsDirection(getString(R.string.phone_next));
    }

    @Override
    public void BLECallPhone(int index) {
    }

    /**
     * Clicks and long presses are wired before the watcher. initData runs last because it needs
     * searchList and, through loadContactsFail, the notice and permission views found above.
     */
    @Override
    public void initView(View view) {
        titleView = view.findViewById(R.id.tv_title);
        backButton = view.findViewById(R.id.dial_iv_back);
        t9Layout = view.findViewById(R.id.rl_phone_dial_t9);
        listLayout = view.findViewById(R.id.rl_pd_list);
        searchList = view.findViewById(R.id.lv_phone_dial_search_contacts);
        inputEdit = view.findViewById(R.id.et_phone_dial_search_input);
        dialButton = view.findViewById(R.id.iv_phone_dial_search_dial);
        deleteButton = view.findViewById(R.id.iv_phone_dial_search_delete);
        // Hidden until the field has text; the watcher toggles it afterwards.
        deleteButton.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.pb_phone_dial);
        noticeText = view.findViewById(R.id.tv_phone_dial_notice);
        searchTopLayout = view.findViewById(R.id.ll_phone_dial_search_top);
        permissionView = view.findViewById(R.id.ppv_view);

        for (int i = 0, len = dialButtonIds.length; i < len; i++) {
            View viewItem = view.findViewById(dialButtonIds[i]);
            viewItem.setOnClickListener(clickListener);
            if (i == 10) {
                viewItem.setOnLongClickListener(this);
            }
        }

        backButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        deleteButton.setOnLongClickListener(this);

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                L.d(getSelfTag(), "beforeTextChanged" + start + "---" + count + "---" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records where the cursor should land. For "12" with a 5 typed at position 2,
                // start is 2 and count is 1, so cursorPos becomes 3.
                cursorPos = start + count;
                L.d(getSelfTag(), "onTextChanged=" + start + "---" + before + "---" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Moves the cursor to the spot recorded in onTextChanged, then searches with the
                // whole current text.
                inputEdit.setSelection(cursorPos);
                searchContacts(s.toString());
                // Two exact typed codes, compared ignoring case, change debug settings. The first
                // flips the landscape red-rectangle flag on each match, and the second sets a
                // different DebugManager flag to true.
                if ("*#123321#".equalsIgnoreCase(s.toString())) {
                    DebugManager debugManager = DebugManager.get();
                    boolean isShow = !debugManager.isShowRedRectWhenEnableLandscape();
                    debugManager.setShowRedRectWhenEnableLandscape(isShow);
                } else if ("*#934946#".equalsIgnoreCase(s.toString())) {
                    DebugManager debugManager = DebugManager.get();
                    debugManager.setIsWechatOn(true);
                }
                // Empty text shows the title and hides the delete key and search bar; any text
                // does the reverse.
                if (TextUtils.isEmpty(s.toString())) {
                    deleteButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    searchTopLayout.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    searchTopLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The field is unfocused and set not to raise the system keyboard on focus, leaving the
        // on-screen keypad as the input source.
        this.inputEdit.clearFocus();
        showEditTextFocus(inputEdit);
        searchList.setOnItemClickListener(new OnSingleItemClickListener(searchList, 0) {
            @Override
            protected void onItemSingleClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes contactList, the list the adapter shows; the stat event is
                // logged after the call request.
                String name = contactList.get(position).getName();
                String number = contactList.get(position).getNumber();
                PhoneUtils.clickCallPhone(mContext, name, number, 0);
                PhoneStatUtils.onEvent(mContext, "通讯录");
            }
        });

        dialButton.setOnClickListener(new OnSingleClickListener(1000) {
            @Override
            public void onSingleClick(View view) {
                callOrFillNumber();
            }
        });

        // The keypad is pinned to the bottom with a bottom margin, and both the contact list and
        // the permission panel fill the space above it.
        RelativeLayout.LayoutParams t9LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        t9LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        t9LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        t9LayoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.x20));
        this.t9Layout.setLayoutParams(t9LayoutParams);
        RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listLayoutParams.addRule(RelativeLayout.ABOVE, t9Layout.getId());
        this.listLayout.setLayoutParams(listLayoutParams);
        RelativeLayout.LayoutParams permissionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        permissionLayoutParams.addRule(RelativeLayout.ABOVE, R.id.rl_phone_dial_t9);
        this.permissionView.setLayoutParams(permissionLayoutParams);

        initData();
    }

    // Empty input fills in the latest call log number; otherwise dials the typed number.
    private void callOrFillNumber() {
        String inputText = inputEdit.getText().toString();
        if (TextUtils.isEmpty(inputText)) {
            if (callLogs.size() > 0) {
                String name = callLogs.get(0).getName();
                String number = callLogs.get(0).getNumber();
                // setText fires the watcher, so the filled number is also searched, and a second
                // press of the dial button calls it.
                inputEdit.setText(number);
            }
        } else if (null != searchAdapter && null != mContext) {
            PhoneUtils.clickCallPhone(mContext, "", inputText, 0);
            PhoneStatUtils.onEvent(mContext, "手动输号");
        }
    }

    /**
     * Hides the progress bar only if it is showing; both load callbacks call it.
     */
    public void dismissDialog() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getLayoutViewId() {
        return R.layout.listitem_phone_dial_item;
    }

    @Override
    public String getSelfTag() {
        return "PhoneDialFragment";
    }

    @Override
    public void loadContactsFail() {
        // Updates views only while the fragment is attached. Missing permission shows the
        // permission panel; otherwise the notice reports that there are no contacts.
        if (isAdded()) {
            dismissDialog();
            if (null == this.mContext) {
                return;
            }
            if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
                noticeText.setVisibility(View.GONE);
                noticeText.setText(R.string.permission_read_content_no_granted);
                permissionView.setVisibility(View.VISIBLE);
                permissionView.setDesc(getString(R.string.permission_phone_notice_contact));
            } else {
                noticeText.setVisibility(View.VISIBLE);
                noticeText.setText(R.string.phone_no_contact);
            }
        }
    }

    @Override
    public void loadContactsSuccess(List<CustomContact> contactList) {
        // The listener is cleared before the attachment check, so a later load needs
        // setSearchListener again. The contactList parameter is not read; the list is rebuilt from
        // the helper's full list.
        CustomContactsHelper.getInstance().setSearchListener(null);
        if (isAdded()) {
            this.permissionView.setVisibility(View.INVISIBLE);
            this.noticeText.setVisibility(View.INVISIBLE);
            dismissDialog();
            updateContactList(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        clearInput();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Notifying the adapter lets rows redraw with the new theme; the title color and back icon are
     * set from the theme directly.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        if (null != searchAdapter) {
            searchAdapter.notifyDataSetChanged();
        }
        titleView.setTextColor(theme.color(R.color.C_Text_Main));
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    /**
     * Replaces the previous entries and keeps the given order, so the caller's first entry is the
     * number an empty dial press fills in.
     */
    public void setCallLog(List<CallLogUnit> callLogs) {
        this.callLogs.clear();
        this.callLogs.addAll(callLogs);
    }

    /**
     * Calls setShowSoftInputOnFocus(false) through reflection so the system keyboard stays hidden
     * when the field gains focus. Any failure is only logged, and the field keeps its default
     * behavior.
     */
    public void showEditTextFocus(EditText editTxt) {
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(editTxt, false);
        } catch (Exception e) {
            L.e(getSelfTag(), e);
        }
    }
}
