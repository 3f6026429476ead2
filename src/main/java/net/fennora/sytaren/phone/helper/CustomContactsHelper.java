/*
 * Builds and caches a sorted, deduplicated list of phone contacts from the system contacts
 * provider, and groups, filters and T9-searches that list. A single shared instance holds the
 * cache, and the instance is created lazily through getInstance. Loads run synchronously through
 * queryContacts or in the background through LoadContaceAsyncTask, which reports the result to two
 * registered listeners on the main thread. The cache is shared by readers, the loader and the
 * search, so compound list operations lock on the list itself, and readers that find a load in
 * progress wait on a latch. A second loader can replace the cache with contacts from an external
 * provider keyed by a MAC address.
 */
package net.fennora.sytaren.phone.helper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.phone.ContactIntentService;
import net.fennora.sytaren.phone.db.CustomContactHelper;
import net.fennora.sytaren.phone.listener.LoadCustomContactsListener;
import net.fennora.sytaren.phone.listener.LoadSelectContactsListener;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.model.LetterCustomContact;
import net.fennora.sytaren.phone.model.PinyinBaseUnit;
import net.fennora.sytaren.phone.model.PinyinUnit;
import net.fennora.sytaren.phone.model.T9MatchPinyinUnits;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.phone.utils.PinyinUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class CustomContactsHelper {
    
    /**
     * Compile-time flag; nothing in this class reads it.
     */
    public static final boolean DEBUG_CONTACTS = false;
    /**
     * Prefix that toSortKey puts on sort keys whose first character is not an ASCII letter.
     */
    public static final char DEFAULT_INDEX_CHARACTER = '|';
    /**
     * Held weakly, so a finished task can be collected; loadContactsByForce treats a cleared
     * reference as "no task running".
     */
    private WeakReference<LoadContaceAsyncTask> loadTask;
    /**
     * The wrapper only makes single calls atomic, so iteration, sorting and contains-then-add
     * below are wrapped in synchronized (contacts) as well.
     */
    private final List<CustomContact> contacts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set true on the worker thread when a background load starts, and set false in onPostExecute
     * on the main thread.
     */
    private boolean running = false;
    private static CustomContactsHelper instance = null;
    private LoadCustomContactsListener listener, searchListener;
    private List<CustomContact> searchContacts = null;
    /**
     * Matches only uppercase ASCII letters, so a lowercase or non-Latin first letter is grouped
     * under "#".
     */
    private static final Pattern  letterPattern = Pattern.compile("[A-Z]*");
    /**
     * Holds a T9 input that produced no results, so that longer inputs containing it can skip the
     * search.
     */
    private StringBuffer lastSearchInput = null;
    /**
     * Set by queryContacts when it starts a query and cleared when it finishes, so
     * getCustomContactList knows whether to wait on the latch.
     */
    private boolean loading = false;
    /**
     * Replaced by each waiting caller of getCustomContactList and counted down at the end of
     * queryContacts to release that caller.
     */
    private CountDownLatch loadLatch;

    /**
     * Empties the cache under its lock and stops the service started in the constructor; a failure
     * to stop the service is logged and not rethrown.
     */
    public void destroy() {
        synchronized (contacts) {
            contacts.clear();
        }
        try {
            Intent intent = new Intent(MainApplication.getInstance(), ContactIntentService.class);
            MainApplication.getInstance().stopService(intent);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    /**
     * Returns a copy of the cache, so callers can iterate it without holding the lock. An empty
     * cache triggers a synchronous non-forced query on the calling thread. If a load is in
     * progress, the caller waits up to 5000 ms on a fresh latch and then copies whatever the list
     * holds.
     */
    public List<CustomContact> getCustomContactList() {
        if (contacts.isEmpty()) {
            Application application = MainApplication.getInstance();
            synchronized (this) {
                queryContacts(application, false);
            }
        } else if (loading){
            try {
                synchronized (loadLatch = new CountDownLatch(1)) {
                    loadLatch.await(5000, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                L.e(TAG, "getCustomContactList e = " + e);
            }
        }
        return new ArrayList<>(contacts);
    }

    /**
     * Drops the cache and reloads it synchronously; because the list is empty, the non-forced
     * query does not take its early return.
     */
    public void resetConstants() {
        contacts.clear();
        Application application = MainApplication.getInstance();
        synchronized (this) {
            queryContacts(application, false);
        }
    }

    public static final String TAG = "CustomContactsHelper";


    /**
     * Private, so getInstance is the only way to create the helper, and the contact service starts
     * once, when the instance is built.
     */
    private CustomContactsHelper() {
        lastSearchInput = new StringBuffer();
        startContactService();
    }

    /**
     * Returns "" for null or all-whitespace input; otherwise removes every whitespace character,
     * e.g. "张 三" becomes "张三".
     */
    private String stripWhitespace(String str) {
        if (str == null || "".equals(str.trim()))
            return "";
        return str.replaceAll("\\s", "");//移除所有空格
    }

    /**
     * Returns the cached list as is when it is filled and force is false. Otherwise it reads every
     * phone row, skips rows whose filtered number is empty, builds pinyin units and a sort key per
     * contact, and adds contacts not already present according to CustomContact.equals. A forced
     * load clears the cache only after the cursor opens. Exceptions are logged, and the method
     * still goes on to the favourites step and the latch release.
     */
    private synchronized List<CustomContact> queryContacts(Context context, boolean force) {
        if (!contacts.isEmpty()&&!force) {
            return contacts;
        } else {
            loading = true;
        }
        final long time = System.currentTimeMillis();
        try {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return contacts;
            }

            // get phonenumber
            final Cursor contactCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);

            if (null != contactCursor) {
                try {
                    if (force) {
                        contacts.clear();
                    }
                    // Column indexes are looked up once per cursor rather than once per row.
                    if (contactCursor.getCount() > 0) {
                        final int nameIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME); // for name.
                        final int phoneIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); // for number.
                        final int starredIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED); //是否收藏
                        final int photoUriIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI); //头像的URI
                        final int typeIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE); //电话类型

                        //循环遍历
                        while (contactCursor.moveToNext()) {
                            String name = contactCursor.getString(nameIndex);  //联系人姓名
                            String phone = PhoneUtils.filterUnNumber(contactCursor.getString(phoneIndex));//联系人电话号码
                            if (TextUtils.isEmpty(phone)) {
                                continue;
                            }

                            // Whitespace is removed only from names that PinyinUtil does not
                            // classify as English, so English names keep their word breaks for the
                            // per-word T9 match.
                            if (!PinyinUtil.isEngName(name)) {
                                name = stripWhitespace(name);//如果是中文去掉空格
                            }
                            String starred = contactCursor.getString(starredIndex);  //收藏标记

                            final CustomContact contact = new CustomContact();
                            contact.setName(name);
                            contact.setNumber(phone);
                            contact.setmStarred(starred);
                            contact.setmMatchKeywords(new StringBuffer());
                            int type = contactCursor.getInt(typeIndex);
                            contact.setType(type);
                            String bitmapUri = contactCursor.getString(photoUriIndex);

                            if (!TextUtils.isEmpty(bitmapUri)) {
                              contact.setBitmapUri(bitmapUri);
                            }

                            // Fills the contact's pinyin unit list in place; the sort key is then
                            // derived from those units.
                            PinyinUtil.chineseStringToPinyinUnit(contact.getName(), contact.getPinyinUnitList());
                            contact.setSortkey(toSortKey(PinyinUtil.getSortKey(contact.getPinyinUnitList())));
                            synchronized (contacts) {
                                //添加到list（前提是list中没有该联系人）
                                if (!contacts.contains(contact)) {
                                    contacts.add(contact);
                                }
                            }
                        }
                        // 对列表排序.
                        synchronized (contacts) {
                            // Collections.sort is stable, so the second sort by mDigitComparator
                            // keeps the sort-key order among contacts that comparator treats as
                            // equal.
                            Collections.sort(contacts, CustomContact.mSortKeyComparator);
                            Collections.sort(contacts, CustomContact.mDigitComparator);
                        }
                    }
                } finally {
                    contactCursor.close();
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        // Runs once per install while the "CC_ADD" preference is false: every contact starred in
        // the system provider ("1") is saved into the local helper store. The flag is written
        // inside the loop, so it is set only when the cache holds at least one contact.
        if (!SpUtil.getBoolean(context, "CC_ADD", false)) {
            synchronized (contacts) {
                for (CustomContact contact : contacts) {
                    if ("1".equals(contact.getmStarred())) {
                        CustomContactHelper.getHelper(context).save(contact, false);
                    }
                    SpUtil.put(context, "CC_ADD", true);
                }
            }
        }
        // Clears the flag before releasing any reader blocked in getCustomContactList.
        loading = false;
        if (loadLatch != null) {
            loadLatch.countDown();
        }
        L.e(TAG, "contact-------" + (System.currentTimeMillis() - time) + ", size = " + contacts.size());
        return contacts;
    }

    /**
     * Any failure to start the service is logged and ignored, so construction of the helper still
     * succeeds.
     */
    private void startContactService() {
        try {
            Intent intent = new Intent(MainApplication.getInstance(), ContactIntentService.class);
            MainApplication.getInstance().startService(intent);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    /**
     * Keeps a key that starts with an ASCII letter, prefixes DEFAULT_INDEX_CHARACTER otherwise,
     * and maps null or "" to null. For example, "zhangsan" stays "zhangsan" and "3abc" becomes
     * "|3abc".
     */
    private String toSortKey(String key) {
        if (key == null) {
            return null;
        }
        if (key.length() > 0) {
            if ((key.charAt(0) >= 'a' && key.charAt(0) <= 'z') ||
                    (key.charAt(0) >= 'A' && key.charAt(0) <= 'Z')) {
            } else {
                key = DEFAULT_INDEX_CHARACTER + key;
            }
            return key;
        } else
            return null;

    }


    /**
     * Lazy singleton; synchronized on the class, so concurrent first calls create only one
     * instance, and only one contact service is started.
     */
    public static synchronized CustomContactsHelper getInstance() {
        if (instance == null) {
            instance = new CustomContactsHelper();
        }
        return instance;
    }

    /**
     * 分类联系人
     */
    public static List<LetterCustomContact> getLetterContactLists(List<CustomContact> contactsList) {
        // Produces a flat list for an indexed view. A header entry (letter, no contact) is
        // inserted whenever the group letter changes from the previous contact's, followed by one
        // entry per contact carrying the same letter. For example, first letters A, A, b give [A
        // header, A, A, # header, #]. Null contacts and contacts whose first letter cannot be
        // determined are skipped. The input should already be sorted, because a letter that
        // reappears later starts a second header.
        List<LetterCustomContact> lists = new ArrayList<>();
        if (contactsList != null) {
            L.i(TAG, "size=" + contactsList.size());
            String preIndex = null;
            for (int i = 0; i < contactsList.size(); i++) {
                CustomContact contact = contactsList.get(i);
                if (contact == null) {
                    continue;
                }
                String letter = PinyinUtil.getSortFirstLetter(contact.getPinyinUnitList());
                if (null == letter)// 无法识别的文字
                    continue;
                if (!letterPattern.matcher(letter).matches()) {
                    letter = "#";
                }
                LetterCustomContact letterContact = new LetterCustomContact();
                if (null == preIndex || !preIndex.equalsIgnoreCase(letter)) {// 说明是一个新的分组
                    if (letterPattern.matcher(letter).matches()) {
                        letterContact.setLetter(letter);
                    } else {
                        letterContact.setLetter("#");
                    }
                    lists.add(letterContact);
                }
                letterContact = new LetterCustomContact();
                letterContact.setCustomContact(contact);
                if (letterPattern.matcher(letter).matches()) {
                    letterContact.setLetter(letter);
                } else {
                    letterContact.setLetter("#");
                }

                lists.add(letterContact);
                preIndex = letterContact.getLetter();

            }
        } else {
            L.i(TAG, "tempList null");
        }

        return lists;
    }

    /**
     * Filters the given contacts on a new thread and delivers the result on the main thread. Each
     * contact is marked checked only when its number equals selected. When nothing is selected and
     * starred contacts are wanted, contacts whose number is already in the local starred store are
     * left out. An error becomes an empty list, and an empty result is reported as a failure.
     */
    public void getContactSelectUnits(Context context, String selected, boolean notNeedStared, List<CustomContact> contacts, LoadSelectContactsListener listener) {
        if (contacts == null || contacts.size() == 0) {
            listener.loadSelectContactsFail();
        }
        Scheduler scheduler = Schedulers.newThread();
        Observable.create((ObservableOnSubscribe<List<CustomContact>>) emitter -> {
            if (contacts != null) {
                List<CustomContact> starredList = null;
                if (TextUtils.isEmpty(selected) && !notNeedStared) {
                    starredList = CustomContactHelper.getHelper(context).getAll();
                }
                List<CustomContact> sendDatas = new ArrayList<>();
                for (CustomContact contact : contacts) {
                    // This mutates the caller's contact objects, so the checked flag stays on them
                    // after the call.
                    contact.setChecked(!TextUtils.isEmpty(selected) && selected.equals(contact.getNumber()) ? "true" : "false");
                    boolean isAdd = true;
                    if (starredList != null) {
                        for (CustomContact cus : starredList) {
                            if (cus.getNumber() != null && cus.getNumber().equals(contact.getNumber())) {
                                isAdd = false;
                                break;
                            }

                        }
                    }

                    if (isAdd) {
                        sendDatas.add(contact);
                    }
                }
                emitter.onNext(sendDatas);
            }
            emitter.onComplete();
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Function<Throwable, List<CustomContact>>() {
                    @Override
                    public List<CustomContact> apply(Throwable throwable) throws Exception {
                        return new ArrayList<>();
                    }
                }).subscribe(new Consumer<List<CustomContact>>() {
            @Override
            public void accept(List<CustomContact> customContacts) throws Exception {
                if (customContacts != null && customContacts.size() != 0) {
                    listener.loadSelectContactsSuccess(customContacts);
                } else {
                    listener.loadSelectContactsFail();
                }
            }
        });
    }

    public HashMap<String, String> getNumberNameMap() {
        return null;
    }

    public List<CustomContact> getmSearchContacts() {
        return searchContacts;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Delegates to a non-forced background load.
     */
    public void loadContacts(Context context, String megName) {
        loadContactsByForce(false);
    }

    /**
     * Starts a new background load only when there is no live task or the last one is not RUNNING,
     * so a load requested during a run is ignored rather than queued.
     */
    public void loadContactsByForce(boolean force) {
        if (loadTask == null || loadTask.get() == null || loadTask.get().getStatus() != AsyncTask.Status.RUNNING) {
            final LoadContaceAsyncTask workerTask = new LoadContaceAsyncTask();
            loadTask = new WeakReference<LoadContaceAsyncTask>(workerTask);
            loadTask.get().execute(force);
        }
    }

    /**
     * 按MAC地址从外部联系人提供者加载联系人
     */
    public List<CustomContact> loadCustomContactsFromJidou(Context context, String macAddr) {
        // Reads name and number rows filtered by mac_address from the content URI below. It
        // returns null for an empty address and an empty list when READ_CONTACTS is not granted.
        // Contacts are built, deduplicated and sorted the same way as in queryContacts, but
        // without starred, type or photo data. The shared cache is replaced only when at least one
        // contact was read, so an empty or failed query leaves the current cache in place.
        final long time = System.currentTimeMillis();
        List<CustomContact> jidouContacts = new ArrayList<>();
        String[] CONTACT_PROJECTION = new String[]
                {
                        "name",     //联系人名
                        "number",   //联系人电话
                };

        if (TextUtils.isEmpty(macAddr)) return null;
        try {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return jidouContacts;
            }
            // get phonenumber
            final Uri uri = Uri.parse("content://com.ijidou.contact/jidou_contact");
            final Cursor contactCursor = context.getContentResolver().query(uri, CONTACT_PROJECTION, "mac_address=?",
                    new String[]{macAddr}, null);

            if (null != contactCursor) {
                try {
                    if (contactCursor.getCount() > 0) {
                        while (contactCursor.moveToNext()) {
                            String name = contactCursor.getString(contactCursor.getColumnIndex("name"));  //联系人姓名
                            String phone = PhoneUtils.filterUnNumber(contactCursor.getString(contactCursor.getColumnIndex("number")));//联系人电话号码
                            if (TextUtils.isEmpty(phone)) {
                                continue;
                            }

                            if (!PinyinUtil.isEngName(name)) {
                                name = stripWhitespace(name);//如果是中文去掉空格
                            }
                            final CustomContact contact = new CustomContact();
                            contact.setName(name);
                            contact.setNumber(phone);
                            contact.setmMatchKeywords(new StringBuffer());
                            PinyinUtil.chineseStringToPinyinUnit(contact.getName(), contact.getPinyinUnitList());
                            contact.setSortkey(toSortKey(PinyinUtil.getSortKey(contact.getPinyinUnitList())));
                            //添加到list（前提是list中没有该联系人）
                            if (!jidouContacts.contains(contact)) {
                                jidouContacts.add(contact);
                            }
                        }
                        // 对列表排序.
                        Collections.sort(jidouContacts, CustomContact.mSortKeyComparator);
                        Collections.sort(jidouContacts, CustomContact.mDigitComparator);
                    }
                } finally {
                    contactCursor.close();
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        synchronized (contacts) {
            if (jidouContacts.size() > 0) {
                contacts.clear();
                contacts.addAll(jidouContacts);
            }
        }

        L.i(TAG, "contact-------" + (System.currentTimeMillis() - time));

        return jidouContacts;
    }

    /**
     * A static nested class holds no reference to an outer instance; it reaches the helper through
     * getInstance instead.
     */
    static class LoadContaceAsyncTask extends AsyncTask<Boolean, Object, List<CustomContact>> {
        @Override
        protected List<CustomContact> doInBackground(final Boolean... params) {
            // A null, missing or false first parameter means a non-forced load.
            boolean force = false;
            if (params != null && params.length > 0) {
                Boolean forceObj = params[0];
                if (forceObj != null && forceObj) {
                    force = true;
                }
            }
            final CustomContactsHelper helper = CustomContactsHelper.getInstance();
            helper.running = true;
            // Runs on the AsyncTask worker thread and blocks there while another synchronized
            // query holds the helper's lock.
            return helper.queryContacts(MainApplication.getInstance(), force);
        }

        @Override
        protected void onPostExecute(final List<CustomContact> customContactList) {
            super.onPostExecute(customContactList);
            CustomContactsHelper.getInstance().running = false;
            notifyLoadResult(CustomContactsHelper.getInstance(), customContactList);
        }
    }

    /**
     * A null or empty list is reported as a failure to both listeners. Either listener may be
     * unset, and each is notified independently.
     */
    static void notifyLoadResult(final CustomContactsHelper helper, final List<CustomContact> customContactList) {
        if (customContactList == null || customContactList.size() < 1) {
            if (helper.listener != null) {
                helper.listener.loadContactsFail();
            }
            if (helper.searchListener != null) {
                helper.searchListener.loadContactsFail();
            }
        } else {
            if (helper.listener != null) {
                helper.listener.loadContactsSuccess(customContactList);
            }
            if (helper.searchListener != null) {
                helper.searchListener.loadContactsSuccess(customContactList);
            }
        }
    }

    /**
     * 根据T9输入获取搜索结果
     */
    public void parseT9InputSearchContacts(String searchStr) {
        // T9 search over the cache into searchContacts, with name matches listed before number
        // matches. A null input resets every contact's match state and lists all contacts. An
        // input that contains a stored no-result input returns early and leaves the previous
        // result untouched. For example, if "46" found nothing, then "468" is not searched.
        List<CustomContact> contactsSortedForMatchName = new ArrayList<>();
        List<CustomContact> contactsSortedForMatchNumber = new ArrayList<>();
        if (contacts.size() == 0) {
            return;
        }
        if (searchStr == null) {
            if (searchContacts != null) {
                searchContacts.clear();
            } else {
                searchContacts = new ArrayList<>();
            }
            for (int i = 0; i < contacts.size(); i++) {
                CustomContact customContact = contacts.get(i);
                customContact.setmSearchByType(CustomContact.SearchByType.SearchByNull);
                customContact.clearMatchKeywords();
                customContact.setmMatchStartIndex(-1);
                customContact.setmMatchLength(0);
                searchContacts.add(customContact);
            }

            if (lastSearchInput != null) {
                lastSearchInput.delete(0, lastSearchInput.length());
            }
            return;
        }

        // Any other input clears the stored no-result input before searching.
        if (lastSearchInput != null && lastSearchInput.length() > 0) {
            if (searchStr.contains(lastSearchInput.toString())) {
                return;
            } else {
                lastSearchInput.delete(0, lastSearchInput.length());
            }
        }

        if (searchContacts != null) {
            searchContacts.clear();
        } else {
            searchContacts = new ArrayList<>();
        }

        final StringBuffer nameBuffer = new StringBuffer();
        for (int i = 0, size = contacts.size(); i < size; i++) {
            CustomContact customContact = contacts.get(i);
            List<PinyinUnit> pinyinUnitsList = customContact.getPinyinUnitList();

            String searchText = contacts.get(i).getName();

            nameBuffer.delete(0, nameBuffer.length());
            // First tries the pinyin T9 match, which fills nameBuffer with the matched part of the
            // name. The start index is that substring's first position in the name.
            if (T9MatchPinyinUnits.matchPinyinUnits(pinyinUnitsList, searchText, searchStr, nameBuffer)) {
                customContact.setmSearchByType(CustomContact.SearchByType.SearchByName);
                customContact.setmMatchKeywords(nameBuffer.toString());
                if (customContact.getName() != null && customContact.getmMatchKeywords() != null) {
                    customContact.setmMatchStartIndex(customContact.getName().indexOf(customContact.getmMatchKeywords().toString()));
                }
                if (customContact.getmMatchKeywords() != null) {
                    customContact.setmMatchLength(customContact.getmMatchKeywords().length());
                }
                contactsSortedForMatchName.add(customContact);
            } else if (customContact.getNumber() == null) {
                continue;
            } else if (customContact.getNumber().contains(searchStr)) {
                customContact.setmSearchByType(CustomContact.SearchByType.SearchByPhoneNumber);
                customContact.setmMatchKeywords(searchStr);
                customContact.setmMatchStartIndex(customContact.getNumber().indexOf(searchStr));
                customContact.setmMatchLength(searchStr.length());
                contactsSortedForMatchNumber.add(customContact);
            } else if (searchText == null || PinyinUtil.isEngName(searchText)) {
                PinyinUnit pinyinUnit = (pinyinUnitsList != null) ? pinyinUnitsList.get(0) : null;
                if (pinyinUnit == null || (pinyinUnit.getPinyinBaseUnitIndex() != null && pinyinUnit.getPinyinBaseUnitIndex().size() != 0)) {
                    //英文联系人名称时，按各单词首字母进行简单的字符比较
                    String enNumberT9Str = null;
                    int matchCount = 0;
                    if (pinyinUnit != null) {
                        enNumberT9Str = pinyinUnit.getPinyinBaseUnitIndex().get(0).getNumber();
                    }

                    String[] enNumberT9StrArr = new String[0];
                    if (enNumberT9Str != null) {
                        enNumberT9StrArr = enNumberT9Str.split(" ");
                    }

                    // Fewer words than input digits can never match.
                    if (enNumberT9StrArr.length < searchStr.length()) {
                        matchCount = 0;
                    } else {
                        String[] searchTextArr = new String[0];
                        if (searchText != null) {
                            searchTextArr = searchText.split(" ");
                        }

                        String tempSearchStr = searchStr;
                        boolean match = false;
                        // Every word's leading digit must equal the next input digit, so the word
                        // count must equal the input length. For example, if "John Smith" maps to
                        // "5646 76484", the input "57" matches and nameBuffer becomes "JS", while
                        // "5" fails on the second word because no input is left.
                        for (int i1 = 0; i1 < enNumberT9StrArr.length; i1++) {
                            if (tempSearchStr.length() > 0
                                    && enNumberT9StrArr[i1].length() > 0
                                    && tempSearchStr.startsWith(String.valueOf(enNumberT9StrArr[i1].charAt(0)))) {
                                match = true;
                                // Assumes the name splits into the same words as the T9 string, so
                                // the index picks the matching name word's initial.
                                nameBuffer.append(searchTextArr[i1].charAt(0));
                                tempSearchStr = tempSearchStr.substring(1);
                            } else {
                                match = false;
                                break;
                            }
                        }
                        matchCount = (match) ? 1 : 0;
                    }

                    if (matchCount != 0) {
                        customContact.setmSearchByType(CustomContact.SearchByType.SearchByName);
                        customContact.setmMatchKeywords(nameBuffer.toString());
                        if (searchText != null) {
                            // The start index is the first occurrence of the first matched initial
                            // in the name.
                            customContact.setmMatchStartIndex(searchText.indexOf(nameBuffer.toString().charAt(0)));
                        }
                        customContact.setmMatchLength(nameBuffer.toString().length());

                        contactsSortedForMatchName.add(customContact);
                    }
                    // Cleared so the next contact's pinyin match starts with an empty buffer.
                    nameBuffer.delete(0, nameBuffer.length());
                }
            }
        }

        searchContacts.clear();
        // Each group is sorted by its own comparator before being appended, so name matches always
        // come before number matches.
        Collections.sort(contactsSortedForMatchName, CustomContact.mMacthNameComparator);
        searchContacts.addAll(contactsSortedForMatchName);
        Collections.sort(contactsSortedForMatchNumber, CustomContact.mMacthNumberComparator);
        searchContacts.addAll(contactsSortedForMatchNumber);

        // Records the input only when it produced nothing and no earlier input is stored; this
        // stored value drives the early return above.
        if (searchContacts.size() <= 0 && lastSearchInput.length() <= 0) {
            lastSearchInput.append(searchStr);
        }
    }

    /**
     * Replaces the previous main listener; it is notified by notifyLoadResult after each
     * background load.
     */
    public void setListener(final LoadCustomContactsListener listener) {
        this.listener = listener;
    }

    /**
     * A second, independent listener notified alongside the main one with the same result.
     */
    public void setSearchListener(final LoadCustomContactsListener searchListener) {
        this.searchListener = searchListener;
    }

}
