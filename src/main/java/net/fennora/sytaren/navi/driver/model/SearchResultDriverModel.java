package net.fennora.sytaren.navi.driver.model;

import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;

/**
 * Data of the search result scene: a place the user goes to is written to the history.
 */
public class SearchResultDriverModel extends BaseSearchModel {

    /** Emits the history row id (-1 when nothing was written). */
    public Observable<Integer> addHistoryByPoi(Context context, SearchAddress address) {
        return Observable.fromCallable(() -> {
                    // A null place writes nothing and emits -1, because fromCallable may not
                    // return null.
                    if (address == null) return -1;
                    // Type 2 marks a place. NeutralDestinationDriverView treats types 0 and 1 as
                    // keywords, so this entry gets the navigate button there.
                    address.setType(2);
                    // The row id is narrowed to int.
                    return (int) UserHistoryDao.get().addHistory(context, address);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
