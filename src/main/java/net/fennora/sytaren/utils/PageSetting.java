/*
 * Keeps the order of home screen cards in one shared static list, filled when the class loads from
 * a saved preference string or from build-dependent defaults. A stored version number that differs
 * from the built-in one wipes the saved order. checkChannel restores the defaults and notifies
 * reset listeners when the channel changes. updatePosition replaces the list and saves it as type
 * values, each followed by File.separator, which the static block splits on the next load.
 */
package net.fennora.sytaren.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.inter.OnCardResetListener;
import net.fennora.sytaren.common.utils.HolderSPUtils;

import static net.fennora.sytaren.common.home.IHomeType.*;

public class PageSetting {

    private static final String KEY_VERSION = "key_version";
    /**
     * Serves both as the preference key for the saved order and as the log tag.
     */
    private static final String VALUE = "PageSetting";
    private static final String PAGE_KEY_CHANNEL = "page_key_channel";
    private static final String KEY_RESET_OPERATED = "key_reset_operated";

    /**
     * Shared by every caller; getHomeArray and updatePosition hand out or take copies, but code
     * that iterates this list directly must synchronize on it.
     */
    public static final List<IHomeType> homeArray = Collections.synchronizedList(new ArrayList<IHomeType>());

    /**
     * Fixed once at class load from the Config flags, unlike getDefaultHomeTypes, which also
     * checks the DA product flag each time it is called.
     */
    private static final IHomeType[] phoneHomeTypes = Config.isLHU()?
            new IHomeType[]{IHomeType.NAVI, IHomeType.LHU_RADIO, IHomeType.PHONE, IHomeType.LHU_CAR_SETTING, IHomeType.QQ_MUSIC, IHomeType.MUSIC}:
            Config.isEasyRide()?
                    new IHomeType[]{NAVI, QQ_MUSIC, MUSIC, PHONE, IM, ROUTE_PATH, CAR_INFO}:
            new IHomeType[]{NAVI, QQ_MUSIC, XMLY_MUSIC, MUSIC, PHONE, WECHAT, IM};

    static {
        int version = 8;
        // When the stored version differs from this constant, or none is stored (-1), the saved
        // order is removed and the constant is stored. Changing the constant therefore makes each
        // install start once from the defaults.
        if (version != HolderSPUtils.getInt(MainApplication.getInstance(), KEY_VERSION, -1)) {
            HolderSPUtils.remove(MainApplication.getInstance(), VALUE);
            HolderSPUtils.put(MainApplication.getInstance(), KEY_VERSION, version);
        }

        String save = HolderSPUtils.getString(MainApplication.getInstance(), VALUE, "");
        if (TextUtils.isEmpty(save)) {
            L.d(VALUE, "isEmpty(save)   add -> homeTypes");
            homeArray.addAll(Arrays.asList(getDefaultHomeTypes()));
        } else {
            // Entries that match no IHomeType value are skipped, so an unknown saved name drops
            // that card without failing the load; the trailing separator leaves no empty last
            // entry, because split drops trailing empty strings.
            String[] values = save.split(File.separator);
            int size = values.length;
            for (int i = 0; i < size; i++) {
                IHomeType type = getTypeFormString(values[i]);
                if (type != null) {
                    homeArray.add(type);
                    L.d(VALUE, "!isEmpty(save)   homeType -> " + type);
                }
            }
        }
        L.d(VALUE, "homeArray = " + homeArray);
    }

    public void checkChannel(String channel) {
        String value = HolderSPUtils.getString(MainApplication.getInstance(), PAGE_KEY_CHANNEL, "");
        // A stored channel of "" also differs from any non-empty channel, so the first call on a
        // fresh install resets to the defaults and notifies listeners with 1; the new channel is
        // saved in every case.
        if (value != null && !value.equals(channel)) {
            synchronized (this) {
                List<IHomeType> target = homeArray;
                target.clear();
                target.addAll(Arrays.asList(getDefaultHomeTypes()));
            }
            HolderSPUtils.remove(MainApplication.getInstance(), VALUE);
            notifyReset(1);
        }
        HolderSPUtils.put(MainApplication.getInstance(), PAGE_KEY_CHANNEL, channel);
    }

    public interface Main2Setting {

        int TOTAL_APP_ITEM_COUNT = 50;
    }

    public static PageSetting getInstance() {
        if (instance == null) {
            synchronized (PageSetting.class) {
                if (instance == null) {
                    instance = new PageSetting();
                }
            }
        }
        return instance;
    }

    public static synchronized ArrayList<IHomeType> getHomeArray() {

        // The shared list is filled with the defaults only when it is empty, so any order that
        // was loaded or saved earlier is kept. The caller gets a copy.
        List<IHomeType> target = homeArray;
        // Since updatePosition can leave the list empty, this also restores the defaults after an
        // empty update.
        if (target.isEmpty()) {
            target.addAll(Arrays.asList(getDefaultHomeTypes()));
        }
        L.d(VALUE, "getHomeArray homeArray = " + target);
        return new ArrayList<>(target);
    }

    private static IHomeType[] getDefaultHomeTypes() {
        // The DA list and the last list hold the same twelve types and differ only in whether
        // MUSIC comes before or after RADIO_MUSIC.
        return Config.isLHU()?
                new IHomeType[]{NAVI, LHU_RADIO, PHONE, LHU_CAR_SETTING, QQ_MUSIC, MUSIC}:
                Config.isEasyRide()?
                        new IHomeType[]{NAVI, QQ_MUSIC, MUSIC, PHONE, IM, ROUTE_PATH, CAR_INFO}:
                MediaProjectService.getInstance().isDAProduct()?
                        new IHomeType[]{NAVI, QQ_MUSIC, VM, XMLY_MUSIC, MUSIC, RADIO_MUSIC, GAME, PHONE, WECHAT, IM, WEATHER, PERSONAL_CENTRAL}:
                new IHomeType[]{NAVI, QQ_MUSIC, VM, XMLY_MUSIC, RADIO_MUSIC, MUSIC, GAME, PHONE, WECHAT, IM, WEATHER, PERSONAL_CENTRAL};
    }

    public static List<IHomeType> getHomeArrayForPhone() {
        // Builds a new list each call, so callers may change it without touching phoneHomeTypes.
        List<IHomeType> arrayList = new ArrayList<>();
        Collections.addAll(arrayList, phoneHomeTypes);
        return arrayList;
    }

    private static PageSetting instance = null;

    private PageSetting() { }

    public static IHomeType getTypeFormString(String value) {
        // Linear scan over all IHomeType values, matching on getValue(); returns null when no
        // value matches, which the static block relies on to skip entries.
        for (IHomeType type : IHomeType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Plain list held by the singleton; addCardResetListener adds a listener only if it is not
     * already present, so each one is called once per notifyReset.
     */
    private List<OnCardResetListener> cardResetListeners = new ArrayList<>();

    /**
     * 用户是否重置过卡片顺序
     */
    public boolean hasResetOperated() {
        // Stored as 1 or 0 by setHasResetOperated; a missing key reads as 0 and so as false.
        return HolderSPUtils.getInt(MainApplication.getInstance(), KEY_RESET_OPERATED, 0) == 1;
    }

    public void setHasResetOperated(boolean operated) {
        HolderSPUtils.put(MainApplication.getInstance(), KEY_RESET_OPERATED, operated ? 1 : 0);
    }

    public void addCardResetListener(OnCardResetListener l) {
        if (!cardResetListeners.contains(l)) {
            cardResetListeners.add(l);
        }
    }

    public void notifyReset(int resetQuality) {
        for (OnCardResetListener l : cardResetListeners) {
            // Null entries are skipped rather than stopping the loop for the listeners after them.
            if (l != null) {
                l.onResetCard(resetQuality);
            }
        }
    }

    public void removeCardResetListener(OnCardResetListener l) {
        cardResetListeners.remove(l);
    }

    public synchronized void updatePosition(List<IHomeType> homeTypes) {
        List<IHomeType> target = homeArray;
        // The shared list takes every given entry, including null and TO_CUSTOM, but the saved
        // string below leaves those out, so the next load from storage will not contain them.
        target.clear();
        target.addAll(homeTypes);
        L.d(VALUE, "updatePosition = " + target);

        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < target.size(); i++) {
            IHomeType type = target.get(i);
            if ( null == type || type == IHomeType.TO_CUSTOM ) {
                continue;
            }

            sBuilder.append(target.get(i).getValue()).append(File.separator);
        }
        // An empty or all-skipped list saves "", which makes the next class load fall back to the
        // defaults.
        HolderSPUtils.put(MainApplication.getInstance(), VALUE, sBuilder.toString());
    }
}
