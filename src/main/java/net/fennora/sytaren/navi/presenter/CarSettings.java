/*
 * Holds the car's route preferences and persists them in two stores. The strategy lives in memory
 * and is written to the settings table on an io thread. Restrictions and auto cruise are read from
 * and written to preferences on each call. The plate is cached: loadCarNumber must run before
 * carNumber returns the stored value, and each setCarNumber writes through. Each differentX method
 * compares a candidate with the current value.
 */
package net.fennora.sytaren.navi.presenter;

import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Route preferences of the car: the four strategy switches (kept in the settings table, where
 * NavigationSetting.loadSettings reads them), plate restrictions, the plate and auto cruise.
 */
public class CarSettings {
    static final String KEY_CAR_NUMBER = "CarNumber";
    static final String KEY_RESTRICTIONS = "CarRestrictions";
    static final String KEY_AUTO_AIMLESS = "CarAutoAimless";

    private final Context context;
    /**
     * Never replaced, so callers of getPathStrategy hold the same object that setPathStrategy
     * updates in place.
     */
    private final PathStrategy pathStrategy = new PathStrategy();
    private String carNumber = "";

    CarSettings(Context context) {
        this.context = context;
    }

    public PathStrategy getPathStrategy() {
        return pathStrategy;
    }

    public boolean differentPathStrategy(PathStrategy strategy) {
        return pathStrategy.different(strategy);
    }

    /**
     * Takes the strategy at once, stores it off the main thread and then runs the callback on the
     * main thread.
     */
    public void setPathStrategy(PathStrategy strategy, Runnable callback) {
        pathStrategy.set(strategy);
        // Read into finals before the Observable starts, so the io thread writes this call's
        // values even if a later call changes pathStrategy first.
        final boolean congestion = pathStrategy.isAvoidCongestion();
        final boolean avoidHighSpeed = pathStrategy.isAvoidHighSpeed();
        final boolean cost = pathStrategy.isAvoidCost();
        final boolean highSpeed = pathStrategy.isPriorityHighSpeed();
        Observable.fromCallable(() -> {
            SettingsDao dao = SettingsDao.getInstance(context);
            dao.update(context, "navi_prefer_congestion", congestion);
            dao.update(context, "navi_prefer_avoidhightspeed", avoidHighSpeed);
            dao.update(context, "navi_prefer_cost", cost);
            dao.update(context, "navi_prefer_hightspeed", highSpeed);
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(throwable -> false)
                .subscribe(done -> {
                    if (callback != null) {
                        callback.run();
                    }
                });
    }

    public boolean isRestrictions() {
        return SpUtil.getBoolean(context, KEY_RESTRICTIONS, false);
    }

    public boolean differentRestrictions(boolean restrictions) {
        return isRestrictions() != restrictions;
    }

    public void setRestrictions(boolean restrictions) {
        SpUtil.put(context, KEY_RESTRICTIONS, restrictions);
    }

    /**
     * The stored plate, "" when none.
     */
    public String carNumber() {
        return carNumber == null ? "" : carNumber;
    }

    public boolean differentCarNumber(String number) {
        // null counts as "", so differentCarNumber(null) is false when no plate is stored.
        return !carNumber().equals(number == null ? "" : number);
    }

    public void setCarNumber(String number) {
        carNumber = number == null ? "" : number;
        SpUtil.put(context, KEY_CAR_NUMBER, carNumber);
    }

    /**
     * The plate as the province prefix followed by the number.
     */
    public void setCarNumber(String province, String number) {
        // For example, province "X" and number "123" give "X123"; a null part counts as empty.
        setCarNumber((province == null ? "" : province) + (number == null ? "" : number));
    }

    public void loadCarNumber() {
        carNumber = SpUtil.getString(context, KEY_CAR_NUMBER, "");
    }

    public boolean isAutoAimless() {
        return SpUtil.getBoolean(context, KEY_AUTO_AIMLESS, false);
    }

    public void setAutoAimless(boolean autoAimless) {
        SpUtil.put(context, KEY_AUTO_AIMLESS, autoAimless);
    }
}
