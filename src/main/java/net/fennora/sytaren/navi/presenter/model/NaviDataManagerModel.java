/*
 * Bridges NaviDataManager and the local database. The static methods run settings reads and writes
 * on the io scheduler and deliver their result on the Android main thread.
 * startRecordNavigationTime inserts a new trip row and starts two timers: one that calls
 * recordStep on io to add distance and raise the top speed, and one that calls back into the
 * manager on the main thread. stopRecordNavigationTime cancels both, writes a last step and marks
 * the row finished; the trip, last point and timer fields are used under the instance lock.
 */
package net.fennora.sytaren.navi.presenter.model;

import android.content.Context;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.amap3d.database.dao.UserFootMarkDao;
import net.fennora.sytaren.amap3d.database.model.FootMarkModel;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.database.model.NativeSetting;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.RxJavaNonNull;

/**
 * Storage behind NaviDataManager: the navigation settings of the settings table, and the record of
 * the running trip. While navigating, the trip is written to the foot mark table every
 * RECORD_PERIOD_SECONDS (distance driven, top speed, end time), and after every
 * DRIVING_REMINDER_HOURS of driving the manager is told to remind the driver to rest.
 */
public class NaviDataManagerModel {
    private static final String TAG = "NaviDataManagerModel";
    static final long RECORD_PERIOD_SECONDS = 5;
    static final long DRIVING_REMINDER_HOURS = 2;

    private final NaviDataManager manager;
    private Disposable recordTask;
    private Disposable reminderTask;
    private FootMarkModel trip;
    private NaviLatLng lastPoint;

    public NaviDataManagerModel(NaviDataManager manager) {
        this.manager = manager;
    }

    public static Observable<RxJavaNonNull<Map<String, NativeSetting>>> getNavigationSetting(Context context) {
        // Wrapping the query result keeps the emitted item non-null, since RxJava treats a null
        // returned from fromCallable as an error.
        return Observable.fromCallable(() -> new RxJavaNonNull<>(SettingsDao.getInstance(context).queryAllSettings(context)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits 0 when stored, -1 otherwise.
     */
    public static Observable<Integer> updateSetting(Context context, String key, boolean value) {
        return Observable.fromCallable(() -> SettingsDao.getInstance(context).update(context, key, value))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 0 silent, 1 detailed, 2 concise; emits 0 when stored.
     */
    public static Observable<Integer> setBroadcastMode(Context context, int mode) {
        // The mode is stored under the settings key report_nav.
        return Observable.fromCallable(() -> SettingsDao.getInstance(context).update(context, "report_nav", mode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Starts the trip record; a record still running is finished first.
     */
    public synchronized void startRecordNavigationTime() {
        // Disposing the old timers and finishing the previous row first ensures two records never
        // run at once.
        stopRecordNavigationTime();
        Context context = MainApplication.getInstance();
        trip = new FootMarkModel();
        // A random UUID without dashes (32 hex characters) identifies the row;
        // stopRecordNavigationTime uses it to address the same trip.
        trip.setNavigation_code(UUID.randomUUID().toString().replace("-", ""));
        trip.setNavigation_start_time(System.currentTimeMillis());
        // The end time starts equal to the start time, so a trip stopped before the first tick has
        // zero duration.
        trip.setNavigation_end_time(System.currentTimeMillis());
        trip.setRoute_type(NaviDataManager.setting().getCurrentCarType().type());
        // The manager is asked with 2 for the estimated distance and with 1 for the estimated
        // time.
        trip.setEst_distance(manager.getPreviewTimeOrDistance(2));
        trip.setEst_time(manager.getPreviewTimeOrDistance(1));
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if (location != null) {
            // Prefers the POI name and falls back to the address when it is null.
            trip.setOrigin_name(location.poiName != null ? location.poiName : location.address);
        }
        SearchAddress end = manager.getEndAddress();
        if (end != null) {
            trip.setDestination_name(end.getName());
        }
        // Cleared so the first step of this trip only sets a starting point and adds nothing
        // measured from the previous trip's last fix.
        lastPoint = null;
        UserFootMarkDao.get().addRoutePlanInfo(context, trip);
        // First tick after RECORD_PERIOD_SECONDS, then once per period; ticks move to io because
        // recordStep writes to the database, and errors are only logged.
        recordTask = Observable.interval(RECORD_PERIOD_SECONDS, RECORD_PERIOD_SECONDS, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribe(tick -> recordStep(), e -> L.e(TAG, e));
        // Fires after 2, 4, 6 … hours of recording, on the main thread.
        reminderTask = Observable.interval(DRIVING_REMINDER_HOURS, DRIVING_REMINDER_HOURS, TimeUnit.HOURS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> manager.onRecordNavigationTimeArrive(), e -> L.e(TAG, e));
    }

    /**
     * Adds the way driven since the last step and keeps the top speed (km/h).
     */
    synchronized void recordStep() {
        // Returns when no trip is running.
        if (trip == null) {
            return;
        }
        AMapNaviLocation location = manager.getCurrentLocation();
        if (location != null && location.getCoord() != null) {
            NaviLatLng point = location.getCoord();
            if (lastPoint != null) {
                // Each step adds the distance between this fix and the previous one, so the total
                // follows the fixes sampled once per period.
                trip.setDistance(trip.getDistance() + MapUtil.calculateTowPointDistance(lastPoint, point));
            }
            lastPoint = point;
            // The top speed is the highest speed seen at the sampled fixes.
            trip.setMax_speed(Math.max(trip.getMax_speed(), location.getSpeed()));
        }
        // The end time advances even when there is no fix, so the row's duration keeps growing.
        trip.setNavigation_end_time(System.currentTimeMillis());
        UserFootMarkDao.get().updateOnLocationMove(MainApplication.getInstance(), trip);
    }

    /**
     * Finishes the trip record, if one runs.
     */
    public synchronized void stopRecordNavigationTime() {
        if (recordTask != null) {
            recordTask.dispose();
            recordTask = null;
        }
        if (reminderTask != null) {
            reminderTask.dispose();
            reminderTask = null;
        }
        if (trip != null) {
            // A last step adds the way driven since the final tick before the row is closed.
            recordStep();
            UserFootMarkDao.get().queryItem(MainApplication.getInstance(), "finish", 0,
                    trip.getDistance(), trip.getNavigation_code());
            // With the trip cleared, a second stop or a late tick does nothing.
            trip = null;
        }
    }
}
