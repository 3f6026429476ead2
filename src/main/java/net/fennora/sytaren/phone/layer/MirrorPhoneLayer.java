/*
 * Runs the phone screen's three tabs: call history, a dial pad with a number field, and a contact
 * list, shown one at a time in a ViewAnimator. A tab change, a voice wake phrase or setPageType
 * leads to showPage. showPage checks the permission, starts loading through CallLogHelper or
 * CustomContactsHelper, and picks the animator child through showState. The layer registers itself
 * as both helpers' listener in onCreate, and their success and failure callbacks refill the shared
 * lists and pick the view. Typing in the number field runs a T9 contact search that swaps the tab
 * strip for the search result list. onDestroy unregisters the call-log observer and the phone
 * listener added during the layer's life.
 */
package net.fennora.sytaren.phone.layer;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.LayerPhoneTitleView;
import net.fennora.sytaren.common.base.mirror.PhoneBaseLayer;
import net.fennora.sytaren.common.inter.IPhoneListener;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.adapter.LayerPhoneCallLogAdapter;
import net.fennora.sytaren.phone.adapter.LayerPhoneContactAdapter;
import net.fennora.sytaren.phone.helper.CallLogHelper;
import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.phone.listener.LoadCallLogListener;
import net.fennora.sytaren.phone.listener.LoadCustomContactsListener;
import net.fennora.sytaren.phone.model.CallLogUnit;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.PhoneStatUtils;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.phone.view.LetterCustomContactContainer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.ITxzController;
import net.fennora.sytaren.speech.mvw.MVWListener;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.view.MirrorCommonEmptyView;
import net.fennora.sytaren.view.MirrorLoadingView;
import net.fennora.sytaren.view.NumberKeyboardView;

public class MirrorPhoneLayer extends PhoneBaseLayer implements
        LoadCallLogListener, LoadCustomContactsListener, ITxzController, MVWListener {

    /**
     * Dial pad view. In portrait, showState hides it on the history and contact pages and shows it
     * on the dial page.
     */
    protected DialView vDialView;

    private EditText inputEditText;
    private LayerPhoneTitleView titleView;
    private ViewAnimator contentAnimator;

    public static final String KEY_PAGE_TYPE = "KEY_PAGE_TYPE";
    private RadioGroup tabGroup;
    private RadioButton historyTab;
    private RadioButton dialTab;
    private RadioButton contactTab;
    private ListView searchContactListView, callLogListView;
    private final List<CustomContact> customContacts = new ArrayList<>();
    private MirrorCommonEmptyView emptyView;
    private MirrorLoadingView loadingView;
    private LetterCustomContactContainer contactContainer;
    /**
     * Backs callLogAdapter. setAdapter refills this list in place instead of replacing it, so the
     * adapter keeps pointing at the current data.
     */
    private ArrayList<CallLogUnit> callLogUnits;
    private LayerPhoneCallLogAdapter callLogAdapter;
    private LayerPhoneContactAdapter contactAdapter;
    /**
     * Cleared in onPause and set in onResume. The delayed first showPage posted in initView only
     * runs while this is true.
     */
    private boolean resumed = true;
    /**
     * Where the caret should go after an edit, worked out in onTextChanged and applied in
     * afterTextChanged.
     */
    private int cursorPosition;
    private ContentResolver contentResolver;
    /**
     * Radio button id of the page to show. initView and setPageType set it from a page type code
     * before showing the page.
     */
    private int pageId = R.id.layer_phone_rb_history;

    /**
     * Voice wake phrases checked in mvwSuccess with matches(), so a phrase must equal one of the
     * alternatives in full, not just contain it.
     */
    private static final Pattern hangupPattern = Pattern.compile("退出电话");
    private static final Pattern dialpadPattern = Pattern.compile("(拨号键?盘)|(打开拨号盘)");
    private static final Pattern contactsPattern = Pattern.compile("(联系人)|(打开联系人)|(查看联系人)|(通讯录)|(打开通讯录)");
    private static final Pattern callLogPattern = Pattern.compile("(通话记录)|(打开通话记录)|(最近通话)");


    /**
     * Registered in onCreate and removed in onDestroy. Only the end of a call does anything: it
     * reloads the call log after 100 ms on the shared executor, so the history reflects the call
     * that just ended.
     */
    private final IPhoneListener phoneListener = new IPhoneListener() {
        public void onPhoneAnswer(String number) {
        }

        public void onPhoneEnd() {
            L.d(TAG(), "onPhoneEnd");
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(new Runnable() {
                public void run() {
                    CallLogHelper.getInstance().loadCallLog(getContext());
                }
            }, 100);
        }

        public void onPhoneRinging(String number) {
        }
    };

    /**
     * With an empty number field it dials the given name and number, and only when both are
     * non-empty. Otherwise it ignores them and dials the typed text. The name comes from the first
     * entry in customContacts whose number equals the input exactly, and is "" if none does.
     * Because typing replaces customContacts with the T9 search results, only matching contacts
     * are looked at.
     */
    public void dialPhone(String name, String number) {
        PhoneStatUtils.onEvent(getContext(), "手动输号");
        String inputKey = this.inputEditText.getText().toString();
        if (TextUtils.isEmpty(inputKey)) {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
                PhoneUtils.clickCallPhone(getContext(), name, number, 1);
            }

        } else {
            String realName = "";
            if (customContacts.size() > 0) {
                for (CustomContact contact : customContacts) {
                    if (contact.getNumber() != null && contact.getNumber().equals(inputKey)) {
                        realName = contact.getName();
                        break;
                    }
                }
            }
            PhoneUtils.clickCallPhone(getContext(), realName, inputKey, 1);
        }
    }

    /**
     * Finds the views, attaches the two adapters to their lists and maps the page type argument to
     * a tab. The tab is checked before tabCheckedListener is attached, so checking it here does
     * not load anything. The page is shown 350 ms later instead.
     */
    public void initView(View v) {
        titleView = v.findViewById(R.id.title_view);
        inputEditText = titleView.getEditText();
        callLogListView = v.findViewById(R.id.layer_lv_call_log);

        contentAnimator = v.findViewById(R.id.view_animator_phone);
        tabGroup = v.findViewById(R.id.layer_phone_rg);
        historyTab = v.findViewById(R.id.layer_phone_rb_history);
        dialTab = v.findViewById(R.id.layer_phone_rb_dial);
        contactTab = v.findViewById(R.id.layer_phone_rb_contact);
        emptyView = v.findViewById(R.id.ll_empty);
        loadingView = v.findViewById(R.id.loading_view);
        // The loading indicator starts visible. The load callbacks hide it.
        loadingView.setVisibility(View.VISIBLE);

        searchContactListView = v.findViewById(R.id.layer_lv_search_contact);

        this.vDialView = v.findViewById(R.id.layer_rl_dail_layout);


        // init calllog
        callLogUnits = new ArrayList<>();
        callLogAdapter = new LayerPhoneCallLogAdapter(this.getContext(), callLogUnits);
        callLogListView.setAdapter(callLogAdapter);
        //init contact
        contactAdapter = new LayerPhoneContactAdapter(this.getContext(), customContacts, true);
        // Lets the contact adapter empty the number field, which also resets the T9 search through
        // the text watcher.
        contactAdapter.setClearInputListener(this::clearInput);
        searchContactListView.setAdapter(contactAdapter);

        // Without arguments, or without the key, 107 is used and falls to the default case, so the
        // call history opens.
        int pageType = 107;
        Bundle arguments = getArguments();
        if (arguments != null) {
            pageType = arguments.getInt(KEY_PAGE_TYPE, 107);
        }
        // 105: contacts, 106: dial pad, anything else: call history
        switch (pageType) {
            case 105:
                pageId = R.id.layer_phone_rb_contact;
                break;
            case 106:
                pageId = R.id.layer_phone_rb_dial;
                break;
            default:
                pageId = R.id.layer_phone_rb_history;
                break;
        }
        // The listener is attached later, so this only marks the tab.
        tabGroup.check(pageId);
        // The contact container needs the animator's measured size. It is built on the first
        // global layout, and the listener removes itself so the container is built only once.
        // Until then contactContainer is null, and every use checks for that.
        contentAnimator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentAnimator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = contentAnimator.getWidth();
                int height = contentAnimator.getHeight();
                contactContainer = new LetterCustomContactContainer(getContext(),
                        v.findViewById(R.id.layer_lv_call_contact), width, height);
            }
        });
        // Waits 3 * 100 + 50 = 350 ms before loading the first page. It is skipped if onPause ran
        // in the meantime.
        v.postDelayed(() -> {
            if (resumed) {
                showPage(pageId);
            }
        }, 3 * 100 + 50);
        // Attached only after the initial check above, so only later tab changes reach showPage.
        tabGroup.setOnCheckedChangeListener(tabCheckedListener);
        // Keeps the system keyboard from opening for the field. Input comes from the dial pad and
        // the T9 search.
        NumberKeyboardView.hideEditTextKeyboard(inputEditText);
    }

    private void clearInput() {
        inputEditText.setText("");
    }

    /**
     * Entry point for switching the page from outside. Empty contact and call log data is loaded
     * first. filterContacts("") also shows the tab strip and hides the search list. The type codes
     * map to tabs the same way as in initView.
     */
    public void setPageType(int type) {
        if (customContacts.size() == 0) {
            filterContacts("");
        }
        if (callLogUnits == null || callLogUnits.size() == 0) {
            CallLogHelper.getInstance().loadCallLog(getContext());
        }

        switch (type) {
            case 105:
                pageId = R.id.layer_phone_rb_contact;
                break;
            case 106:
                pageId = R.id.layer_phone_rb_dial;
                break;
            default:
                pageId = R.id.layer_phone_rb_history;
                break;
        }
        showPage(pageId);
    }

    /**
     * Every checked tab change, whether from a user tap or a voice command's performClick, goes
     * through showPage.
     */
    RadioGroup.OnCheckedChangeListener tabCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            L.e(TAG(), "onCheckedChanged");
            showPage(checkedId);
        }
    };

    /**
     * Reloads the call log whenever the system call log changes. With a null Handler, onChange
     * runs on a binder thread instead of the main thread. showPage registers it, and only after
     * the call-log permission check passes.
     */
    private ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            L.i(TAG(), "onChange");
            CallLogHelper.getInstance().loadCallLog(MirrorPhoneLayer.this.getContext());
        }
    };

    /**
     * Loads and shows the page for a tab id. History and contacts first need their read permission
     * and a top Activity. If either is missing, the failure state is shown at once and a
     * permission request runs. Its callback acts only if the same tab is still checked when the
     * answer comes, so a late grant does not load data onto another page. Any other id shows the
     * dial pad.
     */
    private void showPage(int pageId) {
        L.d(TAG(), "checkPage() " + pageId);
        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        if (pageId == R.id.layer_phone_rb_history) {
            if (activity == null || !PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CALL_LOG)) {
                loadCallLogFail();
                PermissionCheck.startCheckPermission(3, granted -> {
                    if (tabGroup.getCheckedRadioButtonId() == R.id.layer_phone_rb_history) {
                        if (granted) {
                            CallLogHelper.getInstance().loadCallLog(getContext());
                            contentResolver = getContext().getContentResolver();
                            if (contentResolver != null && PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CALL_LOG)) {
                                contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, contentObserver);
                            }
                        } else {
                            loadCallLogFail();
                        }
                    }
                });
            } else {
                // The permission is present, so the call log loads now. The change observer is
                // registered so later call log changes also reload it.
                CallLogHelper.getInstance().loadCallLog(getContext());
                contentResolver = getContext().getContentResolver();
                if (contentResolver != null && PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CALL_LOG)) {
                    contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, contentObserver);
                }
            }
        } else if (pageId == R.id.layer_phone_rb_contact) {
            if (activity == null || !PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
                loadContactsFail();
                PermissionCheck.startCheckPermission(4, granted -> {
                    if (tabGroup.getCheckedRadioButtonId() == R.id.layer_phone_rb_contact) {
                        if(granted){
                            // On the first load the container shows the loading view and forces a
                            // full contact reload. Later it refreshes customContacts from the
                            // helper's cached list and asks for a reload with an empty filter.
                            if (contactContainer != null && contactContainer.isFirstLoad()) {
                                showState(R.id.layer_phone_rb_contact);
                                emptyView.setVisible(View.GONE);
                                loadingView.setVisibility(View.VISIBLE);
                                CustomContactsHelper.getInstance().loadContactsByForce(true);
                            } else {
                                CustomContactsHelper.getInstance().resetConstants();
                                customContacts.clear();
                                customContacts.addAll(CustomContactsHelper.getInstance().getCustomContactList());
                                CustomContactsHelper.getInstance().loadContacts(getContext(), "");
                            }
                        }else {
                            loadContactsFail();
                        }
                    }
                });
            } else {
                // Same choice as in the permission callback above. The first load forces a reload
                // behind the loading view, and later ones start from the cached list.
                if (contactContainer != null && contactContainer.isFirstLoad()) {
                    showState(R.id.layer_phone_rb_contact);
                    emptyView.setVisible(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    CustomContactsHelper.getInstance().loadContactsByForce(true);
                } else {
                    CustomContactsHelper.getInstance().resetConstants();
                    customContacts.clear();
                    customContacts.addAll(CustomContactsHelper.getInstance().getCustomContactList());
                    CustomContactsHelper.getInstance().loadContacts(getContext(), "");
                }
            }
        } else {
            // The dial page needs no permission or data, so only its view state is set.
            showState(R.id.layer_phone_rb_dial);
        }
        // Keeps the tab strip in step with the page shown. If pageId differs from the checked tab,
        // as after setPageType, checking it fires tabCheckedListener and showPage runs again for
        // that id.
        tabGroup.check(pageId);
    }

    /**
     * Called from onCreate after initView, because it uses the views found there. It ties the
     * number field, the title view's delete button and the dial pad together.
     */
    private void bindListeners() {
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                L.i(TAG(), "beforeTextChanged" + start + "---" + count + "---" + after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The caret goes after the changed text. For example, typing "5" at index 2 gives
                // start 2 and count 1, so the caret goes to 3. Deleting the character at index 2
                // gives start 2 and count 0, so the caret stays at 2.
                cursorPosition = start + count;
                L.i(TAG(), "onTextChanged=" + start + "---" + before + "---" + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                inputEditText.setSelection(cursorPosition);
                // Each edit re-runs the T9 contact search and switches the title between its input
                // and default states.
                filterContacts(s.toString());
                onNumberInput(!TextUtils.isEmpty(s.toString()));
            }
        });
        // A tap deletes one character or the selection, and a long press clears the whole field.
        titleView.setOnDeleteClickListener(this::deleteCharAtCursor);
        titleView.setOnDeleteLongClickListener(this::clearInputOnLongPress);

        vDialView.setDialViewCallback(new DialView.DiaviewCallback() {
            @Override
            public void addSingleDialCharacter(String key) {
                if (!TextUtils.isEmpty(key)) {
                    // Inserts at the selection start, so dial pad keys go in at the caret rather
                    // than always at the end.
                    inputEditText.getText().insert(inputEditText.getSelectionStart(), key);
                }

            }

            @Override
            public void dial() {
                // With an empty field, the dial key does not place a call. It copies the newest
                // call log entry's number into the field, so a second press dials it.
                if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                    CallLogUnit unit = null;
                    if (callLogAdapter != null) {
                        unit = (CallLogUnit) callLogAdapter.getItem(0);
                    }
                    if (unit != null) {
                        String number = unit.getNumber();
                        inputEditText.setText(number);
                    }
                } else {
                    // With text in the field, dialPhone dials the typed text and ignores the call
                    // log entry passed in, then the field is emptied.
                    dialLatestCallLog(MirrorPhoneLayer.this);
                    clearInputField(MirrorPhoneLayer.this);
                }
            }
        });
    }

    private void clearInputOnLongPress(View view) {
        if (inputEditText.getText().toString().length() > 0) {
            inputEditText.setText("");
        }
    }

    /**
     * If there is a selection, the selected range is removed. Otherwise the character before the
     * caret is removed, and nothing happens when the caret is at index 0. For example, "1234" with
     * the caret at 2 becomes "134".
     */
    private void deleteCharAtCursor(View view) {
        if (inputEditText.getText().toString().length() > 0) {
            if (inputEditText.getSelectionEnd() > inputEditText.getSelectionStart()) {
                inputEditText.getText().delete(inputEditText.getSelectionStart(), inputEditText.getSelectionEnd());
            } else {
                if (inputEditText.getSelectionStart() == 0) {
                    return;
                }
                inputEditText.getText().delete(inputEditText.getSelectionStart() - 1, inputEditText.getSelectionStart());
            }
        }
    }

    /**
     * Takes the name and number from the first call log row, or nulls when there is no adapter or
     * no row. These only matter in dialPhone when the number field is empty.
     */
    static void dialLatestCallLog(MirrorPhoneLayer layer) {
        CallLogUnit unit = null;
        if (layer.callLogAdapter != null) {
            unit = (CallLogUnit) layer.callLogAdapter.getItem(0);
        }
        String name = null;
        String number = null;
        if (unit != null) {
            name = unit.getName();
            number = unit.getNumber();
        }
        layer.dialPhone(name, number);
    }

    static void clearInputField(MirrorPhoneLayer layer) {
        layer.inputEditText.setText("");
    }

    /**
     * The message says why the history is empty. Without the call-log permission it is one of two
     * permission messages, chosen by Config.isLHU(). With the permission it says there are no
     * calls.
     */
    private void showCallLogEmptyHint() {
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CALL_LOG)) {
            emptyView.setContent(Config.isLHU() ? R.string.calllog_null_lhu :
                    R.string.calllog_null, 3);

        } else {
            emptyView.setContent(R.string.phone_no_calllog, 3);
        }
    }

    @Override
    public String TAG() {
        return "MirrorPhoneLayer";
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"phone_home_page"};
    }


    @Override
    public int getLayoutId() {
        // The layout depends on orientation. onThemeChanged, onPostCreate and showState also
        // branch on orientation.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_phone_main_land;
        }
        return R.layout.layer_phone_main_port;
    }

    /**
     * These four wake words are a subset of what mvwSuccess accepts. The patterns also match other
     * wordings and the back and exit phrases.
     */
    @Override
    public List<String> getMvwWords() {
        return Arrays.asList("最近通话", "通话记录", "拨号键盘", "联系人");
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    /**
     * Called by CallLogHelper and by showPage when permission is missing. It only changes the
     * views while the history tab is checked. It empties the list, so the empty hint appears.
     */
    @Override
    public void loadCallLogFail() {
        L.i(TAG(), "-----loadCallLogFail------");
        if ((tabGroup.getCheckedRadioButtonId() == R.id.layer_phone_rb_history)) {
            loadingView.setVisibility(View.GONE);
            setAdapter(null);
            showState(R.id.layer_phone_rb_history);
        }

    }

    @Override
    public void loadCallLogSuccess(List<CallLogUnit> calllogUnits) {
        loadingView.setVisibility(View.GONE);
        L.i(TAG(), "size=========" + calllogUnits.size());
        setAdapter(calllogUnits);
        if (tabGroup.getCheckedRadioButtonId() == R.id.layer_phone_rb_history) {
            showState(R.id.layer_phone_rb_history);
        }
    }

    @Override
    public void loadFirstCallLog(CallLogUnit unit) {
    }

    /**
     * Unlike loadCallLogFail, this always switches the animator to the contact state, even when
     * another tab is checked. The empty message says either that the permission is missing or that
     * there are no contacts.
     */
    @Override
    public void loadContactsFail() {
        L.i(TAG(), "-----loadContactsFail------");
        loadingView.setVisibility(View.GONE);
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.READ_CONTACTS)) {
            emptyView.setContent(Config.isLHU() ? R.string.contact_null_lhu :
                    R.string.contact_null, 3);

        } else {
            emptyView.setContent(R.string.phone_no_contact, 3);
        }
        showState(R.id.layer_phone_rb_contact);
    }

    @Override
    public void loadContactsSuccess(List<CustomContact> contactList) {
        L.i(TAG(), "-----loadContactsSuccess------");
        loadingView.setVisibility(View.GONE);
        if (contactContainer != null && contactList != null && contactList.size() > 0) {
            // The container exists only after the global layout has run; until then the result
            // is not shown in it.
            contactContainer.invalidContacts(contactList);
        }
        if (tabGroup.getCheckedRadioButtonId() == R.id.layer_phone_rb_contact) {
            showState(R.id.layer_phone_rb_contact);
        }
        if (contactContainer != null && contactList != null && contactList.size() > 0) {
            contactContainer.showView();
        }
    }

    /**
     * Handles voice wake phrases. Back or exit triggers the title view's back action, and the
     * other phrases click a tab. Actions are posted to the views' message queues. A tab click then
     * checks the button and goes through tabCheckedListener to showPage. It returns true only for
     * a phrase it handled.
     */
    @Override
    public boolean mvwSuccess(String wakeStr, IProcessInterceptor run) {
        if (ITxzController.BACK.matcher(wakeStr).matches() || hangupPattern.matcher(wakeStr).matches()) {
            titleView.post(() -> titleView.performBack());
            return true;
        } else if (dialpadPattern.matcher(wakeStr).matches()) {
            tabGroup.post(() -> dialTab.performClick());
            return true;
        } else if (contactsPattern.matcher(wakeStr).matches()) {
            tabGroup.post(() -> contactTab.performClick());
            return true;
        } else if (callLogPattern.matcher(wakeStr).matches()) {
            tabGroup.post(() -> historyTab.performClick());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        L.d(TAG(), "onActivityResume");
        // On coming back to the Activity, the contact page is reloaded through showPage. This also
        // catches a contacts permission granted in the meantime.
        if (this.contactTab.isChecked()) {
            showPage(R.id.layer_phone_rb_contact);
        }
    }

    /**
     * The first back press with text in the field only clears it. Back is passed to the base layer
     * only when the field is already empty.
     */
    @Override
    public boolean onBackPressed() {
        Editable editable = inputEditText.getText();
        if (editable != null && editable.length() > 0) {
            inputEditText.setText("");
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * The helpers' listeners must be set before initView, because it can trigger loads whose
     * callbacks touch the views. bindListeners must come after initView, which finds the views it
     * uses.
     */
    @Override
    public void onCreate(View v) {
        super.onCreate(v);
        CallLogHelper.getInstance().setPhoneLoadCallLogListener(this);
        CustomContactsHelper.getInstance().setListener(this);
        initView(v);
        bindListeners();
        PhoneListenerUtils.getInstance(getContext()).addPhoneListener(phoneListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // contentResolver is set only once a history load registered the observer, so a null value
        // means there is nothing to unregister.
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(contentObserver);
        }
        MVWPresenter.getInstance().updatePageDomain();
        PhoneListenerUtils.getInstance(getContext()).removePhoneListener(phoneListener);
    }

    /**
     * Switches the title view between its input look and its default look.
     */
    public void onNumberInput(boolean hasInput) {
        if (hasInput) {
            titleView.showInput();
        } else {
            titleView.showDefault();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * In portrait, the tab strip's divider spreads the three tab buttons evenly. The divider is a
     * transparent square whose side is the free width divided by four. For example, a 1080 px
     * container with 200 px buttons gives (1080 - 600) / 4 = 120 px. It stops early if the
     * container has no size yet.
     */
    @Override
    public void onPostCreate() {
        super.onPostCreate();
        if (OrientationManager.get().isPort(getContext())) {
            Rect rect = getContainerSize();
            if (rect.isEmpty()) {
                L.ps(TAG(), "onPostCreate() containerSize empty");
                return;
            }
            float width = (rect.width() - 3 * DimenUtil.getDimension(getContext(), R.dimen.layer_phone_radio_button_width)) / 4;
            GradientDrawable dividerDrawable = new GradientDrawable();
            dividerDrawable.setShape(GradientDrawable.RECTANGLE);
            dividerDrawable.setColor(Color.TRANSPARENT);
            dividerDrawable.setSize((int) width, (int) width);// 线的高度
            tabGroup.setDividerDrawable(dividerDrawable);
        }
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        L.e(TAG(), "onResume");
        resumed = true;
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * Passes the theme to child views. It reloads tab icons on the left in landscape and on top in
     * portrait. The list adapters are notified so visible rows are redrawn with the new theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vDialView.onThemeChanged(theme);
        loadingView.onThemeChanged(theme);
        emptyView.onThemeChanged(theme);
        Drawable historyDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_tel_tab_ic_history);
        Drawable dialDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_tel_tab_ic_keyboard);
        Drawable contactDrawable = theme.drawable(getContext(), R.drawable.theme_ivi_tel_tab_ic_contacts);
        if (OrientationManager.get().isLand(getContext())) {
            // 横屏设置左侧资源
            historyTab.setCompoundDrawablesWithIntrinsicBounds(historyDrawable, null, null, null);
            dialTab.setCompoundDrawablesWithIntrinsicBounds(dialDrawable, null, null, null);
            contactTab.setCompoundDrawablesWithIntrinsicBounds(contactDrawable, null, null, null);
        } else {
            // 竖屏设置顶部资源
            historyTab.setCompoundDrawablesWithIntrinsicBounds(null, historyDrawable, null, null);
            dialTab.setCompoundDrawablesWithIntrinsicBounds(null, dialDrawable, null, null);
            contactTab.setCompoundDrawablesWithIntrinsicBounds(null, contactDrawable, null, null);
        }
        historyTab.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        dialTab.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        contactTab.setTextColor(theme.colorStateList(R.color.theme_color_phone_text));
        callLogAdapter.notifyDataSetChanged();
        contactAdapter.notifyDataSetChanged();
        if (contactContainer != null) {
            contactContainer.onThemeChanged(theme);
        }
    }

    /**
     * A null or empty list clears the rows. While the history tab is checked, it also picks child
     * 0 for rows or child 3 with the empty hint, the same choice showState makes.
     */
    public void setAdapter(List<CallLogUnit> data) {
        L.i(TAG(), "-----setAdapter------");

        callLogUnits.clear();
        if (data != null && !data.isEmpty()) {
            L.d(TAG(), "last dail number -> " + data.get(0).getNumber());

            callLogUnits.addAll(data);
        }
        if (tabGroup.getCheckedRadioButtonId() == R.id.layer_phone_rb_history) {
            if (callLogUnits.size() == 0) {
                contentAnimator.setDisplayedChild(3);
                showCallLogEmptyHint();
            } else {
                emptyView.setVisible(View.GONE);
                contentAnimator.setDisplayedChild(0);
            }
        }
        if (callLogAdapter != null) {
            callLogAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs the T9 search in CustomContactsHelper. Empty input is passed as null. A non-empty key
     * shows the search result list in place of the tab strip, and an empty key brings the tabs
     * back. customContacts then holds either the search results or the full contact list, and
     * dialPhone looks names up in it.
     */
    private void filterContacts(String inputKey) {
        if (TextUtils.isEmpty(inputKey)) {
            CustomContactsHelper.getInstance().parseT9InputSearchContacts(null);
        } else {
            CustomContactsHelper.getInstance().parseT9InputSearchContacts(inputKey);
        }
        if (!TextUtils.isEmpty(inputKey)) {
            searchContactListView.setVisibility(View.VISIBLE);
            tabGroup.setVisibility(View.GONE);

        } else {
            searchContactListView.setVisibility(View.GONE);
            tabGroup.setVisibility(View.VISIBLE);
        }
        customContacts.clear();
        final List<CustomContact> list;
        if (!TextUtils.isEmpty(inputKey)) {
            // The search result list may be null, in which case customContacts stays empty.
            list = CustomContactsHelper.getInstance().getmSearchContacts();
            if (list != null) {
                customContacts.addAll(list);
            }
        } else {
            list = CustomContactsHelper.getInstance().getCustomContactList();
            L.i(TAG(), "size=" + list.size());
            customContacts.addAll(list);
        }
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks the animator child for a tab id. Child 3 is used for an empty history or contact list,
     * 0 for call log rows, 1 for the dial pad and 2 for contacts. Unknown ids change nothing.
     */
    public void showState(int id) {
        if (R.id.layer_phone_rb_history == id) {
            if (callLogUnits.size() == 0) {
                contentAnimator.setDisplayedChild(3);
                showCallLogEmptyHint();
            } else {
                emptyView.setVisible(View.GONE);
                contentAnimator.setDisplayedChild(0);
            }
            if (OrientationManager.get().isPort(getContext())) {
                vDialView.setVisibility(View.GONE);
            }
        } else if (R.id.layer_phone_rb_dial == id) {
            contentAnimator.setDisplayedChild(1);
            if (OrientationManager.get().isPort(getContext())) {
                vDialView.setVisibility(View.VISIBLE);
            }
            // The dial page shows the title's input look and returns early. The other pages fall
            // through to the default title look.
            titleView.showInput();
            return;
        } else if (R.id.layer_phone_rb_contact == id) {
            // Until the first global layout has built contactContainer, the empty view is shown.
            if (contactContainer == null || contactContainer.getContactSize() == 0) {
                contentAnimator.setDisplayedChild(3);
            } else {
                contentAnimator.setDisplayedChild(2);
            }
            if (OrientationManager.get().isPort(getContext())) {
                vDialView.setVisibility(View.GONE);
            }
        } else {
            return;
        }
        titleView.showDefault();
    }
}
