/*
 * Starts a route from the car's destination and search screens. It picks the end point of a
 * SearchAddress, can record the place in the user history in the background, and adds a
 * MirrorRouteDriver carrying start, end and address to the driver's manager. Without a current
 * location or an end point it shows a toast and starts nothing.
 */
package net.fennora.sytaren.navi.layer.model;

import android.content.Context;
import android.os.Bundle;

import com.amap.api.navi.model.NaviLatLng;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;

/**
 * "Go there" from the car's destination / search screens: plans a route from the current
 * location to the place (its exit point when it has one), optionally noting it in the history.
 */
public class MirrorDestinationModel {
    private final MirrorBaseDriver driver;

    public MirrorDestinationModel(MirrorBaseDriver driver) {
        this.driver = driver;
    }

    public void navigation(Context context, SearchAddress address, boolean addHistory) {
        if (address == null) return;
        LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
        if (location == null || location.naviPoint == null) {
            MToast.show(context, R.string.current_location_has_failure);
            return;
        }
        // The exit point is preferred; the plain point is used only when no exit is set.
        NaviLatLng end = address.getExitNaviPoint();
        if (end == null) {
            end = address.getNaviPoint();
        }
        if (end == null) {
            MToast.show(context, R.string.search_result_null);
            return;
        }
        if (addHistory) {
            final Context appContext = context.getApplicationContext();
            // Types 0 and 1 are kept; any other type is stored as 2, the value
            // MirrorSearchDetailModel writes for a place.
            if (address.getType() != 0 && address.getType() != 1) {
                address.setType(2);
            }
            // Runs on the io scheduler with errors dropped, so a failed history write never stops
            // the route; the lambda holds the application context, not the screen's.
            Completable.fromAction(() -> UserHistoryDao.get().addHistory(appContext, address))
                    .subscribeOn(Schedulers.io())
                    .onErrorComplete()
                    .subscribe();
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("ROUTE_START", location.naviPoint);
        bundle.putParcelable("ROUTE_END", end);
        bundle.putParcelable("ROUTE_DESTINATION_INFO", address);
        // With no manager, no route starts and no message is shown.
        MirrorMapDriverManager manager = driver.getDriverManager();
        if (manager != null) {
            manager.add(new MirrorRouteDriver(), bundle);
        }
    }
}
