/*
 * Reads the user's saved home and work entries from UserDestinationsDao by slot number, and reuses
 * the history, search and route actions of its parent. Each read is a cold Observable. The query
 * runs on the RxJava io scheduler for each subscription and is delivered on the Android main
 * thread. Any error becomes an empty wrapper, so subscribers never get onError.
 */
package net.fennora.sytaren.navi.driver.model;

import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.driver.BaseMapDriver;
import net.fennora.sytaren.utils.RxJavaNonNull;

/**
 * Data of the common-destination scene: home (slot 0) and work (slot 1) read off the main
 * thread, plus the history / search / route actions of BaseSearchDriverModel.
 */
public class CommonDestinationDriverModel extends BaseSearchDriverModel {

    public CommonDestinationDriverModel(BaseMapDriver driver) {
        super(driver);
    }

    public Observable<RxJavaNonNull<Destination>> getHome(Context context) {
        return getDestination(context, 0);
    }

    public Observable<RxJavaNonNull<Destination>> getCompany(Context context) {
        return getDestination(context, 1);
    }

    /**
     * fromCallable defers the DAO query until subscription, so each subscribe queries again. A
     * null row is still wrapped in a non-null RxJavaNonNull, and any thrown exception is turned by
     * onErrorReturn into an empty RxJavaNonNull. subscribeOn keeps the database work off the main
     * thread, and observeOn hands the result back to it for UI use.
     */
    private static Observable<RxJavaNonNull<Destination>> getDestination(Context context, int orderId) {
        return Observable.fromCallable(() -> new RxJavaNonNull<>(UserDestinationsDao.get().queryItem(context, orderId)))
                .onErrorReturn(throwable -> new RxJavaNonNull<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
