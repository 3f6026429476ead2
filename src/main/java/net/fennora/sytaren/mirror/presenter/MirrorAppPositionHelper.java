/*
 * Maintains the tail of a card list shared with its owner. The tail is one MirrorAppCard per app
 * from AppInfoManager, ended by a single reused MirrorManageAppCard. App and package callbacks
 * rebuild or trim that tail while holding the list's lock, then call
 * OnListActionListener.onAccomplish, and only the two insert actions pass true. resetAll also
 * rebuilds the leading cards from the listener's getCard in PageSetting's order. After
 * releaseCallback, later actions still change the list but notify no one.
 */
package net.fennora.sytaren.mirror.presenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.inter.OnCardResetListener;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.mirror.MirrorAppCard;
import net.fennora.sytaren.mirror.MirrorManageAppCard;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.AppNotifyAction;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PageSetting;

/**
 * Keeps the third-party app cards of a home card list in step with the app list: one MirrorAppCard
 * per app after the fixed cards, then the app manager card. After every change the list owner is
 * told, with whether the change added cards at the end (so it can show the last page).
 */
public class MirrorAppPositionHelper implements OnCardResetListener, AppNotifyAction, InstallPackageAction {

    private static final String TAG = "MirrorAppPositionHelper";

    public interface OnListActionListener {
        void onAccomplish(boolean moveToEnd);

        /**
         * The card of a type, null when the type is not shown.
         */
        IMirrorCard getCard(IHomeType type);
    }

    private final Context context;
    /**
     * This list is shared with the list owner, and every change made here holds this list object's
     * monitor.
     */
    private final List<IMirrorCard> cardList;
    private OnListActionListener listener;
    /**
     * Created once and reused across rebuilds, which is why removeAppCards never destroys it.
     */
    private MirrorManageAppCard manageAppCard;

    public MirrorAppPositionHelper(Context context, List<IMirrorCard> cardList, OnListActionListener listener) {
        this.context = context;
        this.cardList = cardList;
        this.listener = listener;
    }

    /**
     * Adds the app cards and the app manager card behind the fixed cards.
     */
    public void initAppCardPosition() {
        synchronized (cardList) {
            // Clearing the old tail first keeps rebuilds from stacking duplicates. For example,
            // with 3 fixed cards and 2 apps, the list holds 3 + 2 + 1 = 6 cards after every call,
            // however often it runs.
            removeAppCards();
            List<AppInfo> appInfos = AppInfoManager.getInstance().getAllAppInfos();
            // A null app list leaves only the manage card behind the fixed cards.
            if (appInfos != null) {
                for (AppInfo appInfo : appInfos) {
                    cardList.add(createAppCard(appInfo));
                }
            }
            if (manageAppCard == null) {
                manageAppCard = new MirrorManageAppCard(context);
            }
            cardList.add(manageAppCard);
        }
        L.d(TAG, "initAppCardPosition() cards:" + cardList.size());
    }

    /**
     * Rebuilds the whole list in the saved card order (the car-control card first, then the
     * configured types, then the app cards).
     */
    public void resetAll() {
        // The listener is read once into a local. With no listener, the fixed cards stay as they
        // are and only the app tail is rebuilt.
        OnListActionListener l = listener;
        if (l != null) {
            synchronized (cardList) {
                cardList.clear();
                // The car-control card goes first whatever PageSetting lists. The contains check
                // then keeps it, and any card returned twice, from appearing a second time.
                IMirrorCard carControl = l.getCard(IHomeType.CAR_CONTROL);
                if (carControl != null) {
                    cardList.add(carControl);
                }
                for (IHomeType type : PageSetting.getHomeArray()) {
                    IMirrorCard card = l.getCard(type);
                    if (card != null && !cardList.contains(card)) {
                        cardList.add(card);
                    }
                }
            }
        }
        initAppCardPosition();
    }

    public void resetTheme() {
        synchronized (cardList) {
            for (IMirrorCard card : cardList) {
                // Only the app and manage cards are re-themed here, and the fixed cards are left
                // untouched.
                if (card instanceof MirrorAppCard || card instanceof MirrorManageAppCard) {
                    card.onThemeChanged(ThemeManager.get().getTheme());
                }
            }
        }
    }

    public void releaseCallback() {
        listener = null;
    }

    @Override
    public void onResetCard(int resetType) {
        L.d(TAG, "onResetCard() resetType:" + resetType);
        // A card reset rebuilds the fixed cards as well, not just the app tail.
        resetAll();
        notifyAccomplish(false);
    }

    @Override
    public void onInsertAction(int position, String packageName) {
        initAppCardPosition();
        // The insert actions are the only ones that report moveToEnd as true.
        notifyAccomplish(true);
    }

    @Override
    public void onInsertAction(int position, List<AppInfo> appInfos) {
        initAppCardPosition();
        notifyAccomplish(true);
    }

    @Override
    public void onDeleteAction(int position, String packageName) {
        initAppCardPosition();
        notifyAccomplish(false);
    }

    @Override
    public void onDeleteAction(int position, List<AppInfo> appInfos) {
        initAppCardPosition();
        notifyAccomplish(false);
    }

    @Override
    public void onMoveAction(int startIndex, int endIndex) {
        initAppCardPosition();
        notifyAccomplish(false);
    }

    @Override
    public void onLoginAction(List<AppInfo> appInfos) {
        initAppCardPosition();
        notifyAccomplish(false);
    }

    @Override
    public void onClearAction() {
        // Unlike the other actions, clearing does no rebuild. The list keeps only the non-app
        // cards, with no manage card, until the next rebuild.
        synchronized (cardList) {
            removeAppCards();
        }
        notifyAccomplish(false);
    }

    @Override
    public int getInstallActionOrder() {
        return 1;
    }

    /**
     * Adding a package changes no card by itself. The tail grows only through the insert and
     * rebuild paths.
     */
    @Override
    public void onPackageAdd(AppInfo appInfo) {
    }

    @Override
    public void onPackageRemove(AppInfo appInfo) {
        synchronized (cardList) {
            Iterator<IMirrorCard> iterator = cardList.iterator();
            while (iterator.hasNext()) {
                IMirrorCard card = iterator.next();
                // A card is removed when its recorded string equals the package name. A null
                // appInfo removes nothing, and only MirrorAppCard entries qualify, so the manage
                // card stays.
                if (card instanceof MirrorAppCard && appInfo != null
                        && appInfo.getPackage_name().equals(card.getRecordedString())) {
                    iterator.remove();
                    // The card is destroyed only after it has left the list.
                    card.onDestroy();
                }
            }
        }
        notifyAccomplish(false);
    }

    private MirrorAppCard createAppCard(AppInfo appInfo) {
        MirrorAppCard card = new MirrorAppCard(context);
        card.setAppInfo(appInfo);
        return card;
    }

    private void removeAppCards() {
        // Removed cards are collected and destroyed after the loop. The shared manage card is
        // skipped so the next rebuild can add it back.
        List<IMirrorCard> removed = new ArrayList<>();
        Iterator<IMirrorCard> iterator = cardList.iterator();
        while (iterator.hasNext()) {
            IMirrorCard card = iterator.next();
            if (card instanceof MirrorAppCard || card == manageAppCard) {
                iterator.remove();
                removed.add(card);
            }
        }
        for (IMirrorCard card : removed) {
            if (card != manageAppCard) {
                card.onDestroy();
            }
        }
    }

    private void notifyAccomplish(boolean moveToEnd) {
        // The local copy means a releaseCallback that runs between the null check and the call
        // cannot cause a NullPointerException.
        OnListActionListener l = listener;
        if (l != null) {
            l.onAccomplish(moveToEnd);
        }
    }
}
