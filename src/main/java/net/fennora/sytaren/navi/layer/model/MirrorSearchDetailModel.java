package net.fennora.sytaren.navi.layer.model;

import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;

/**
 * Data of the search-result detail screen on the car: a place the user goes to is written to the
 * history as a place (type 2).
 */
public class MirrorSearchDetailModel {
    private final MirrorBaseDriver driver;

    public MirrorSearchDetailModel(MirrorBaseDriver driver) {
        this.driver = driver;
    }

    /** Emits the history row id (-1 when nothing was written). */
    public Observable<Integer> addHistoryByPoi(Context context, SearchAddress poi) {
        // Nothing runs until subscribed. The write happens on the io scheduler and the id arrives
        // on the main thread.
        return Observable.fromCallable(() -> {
                    // A null place writes nothing and emits -1.
                    if (poi == null) return -1;
                    // Any earlier type is overwritten. MirrorDestinationModel instead keeps types
                    // 0 and 1.
                    poi.setType(2);
                    // The DAO's result is cast to int.
                    return (int) UserHistoryDao.get().addHistory(context, poi);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public MirrorBaseDriver getDriver() {
        return driver;
    }
}
