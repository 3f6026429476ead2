package net.fennora.sytaren.navi;

import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.common.database.dao.SettingsDao;

/**
 * Keeps the traffic layer switch of the phone map in the settings table.
 */
public class NewMapViewModel {

    public void setTrafficEnabled(Context context, boolean enabled) {
        // The write runs on the caller's thread, unlike the read below.
        SettingsDao.getInstance(context).update(context, SettingsDao.KEY_CURRENT_TRAFFIC, enabled);
    }

    /**
     * Read off the main thread, delivered on it.
     */
    public Observable<Boolean> getTrafficEnabled(Context context) {
        // Each subscription reads the setting afresh.
        return Observable.fromCallable(() -> SettingsDao.getInstance(context).queryCurrentTraffic(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
