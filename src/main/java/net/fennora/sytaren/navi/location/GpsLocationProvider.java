/*
 * Wraps one positioning source behind an on/off switch kept in the atomic mRunning flag.
 * startLocating and stopLocating call the subclass's start and stop only on a real change of
 * state, and they log anything those calls throw instead of passing it on. The subclass feeds
 * fixes and satellite counts into notifyLocation and notifySatellite, which hand them to the
 * listener only while running and before release. notifyError hands errors on whether running or
 * not.
 */
package net.fennora.sytaren.navi.location;

import android.content.Context;
import android.location.Location;

import com.amap.api.location.AMapLocation;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.utils.L;

/**
 * Base for satellite positioning: startLocating/stopLocating switch it on and off once each, and
 * the subclass reports fixes and satellite counts through notifyLocation and notifySatellite.
 */
abstract class GpsLocationProvider {

    /**
     * What the provider reports to LocationProviderProxy.
     */
    interface IGpsLocationListener {
        void onGpsSatellitesUpdate(int satellites);

        void onLocationError(int code, String message);

        void onLocationProvider(Location location);

        void onLocationProvider(AMapLocation location);
    }

    protected final Context mContext;
    /**
     * Shared with subclasses and true from startLocating until stopLocating. It also stays true if
     * start threw, so a later stopLocating still calls stop.
     */
    protected final AtomicBoolean mRunning = new AtomicBoolean(false);
    private IGpsLocationListener listener;

    GpsLocationProvider(Context context, IGpsLocationListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    abstract Location getLastLocation2();

    public abstract void start();

    public abstract void stop();

    abstract String getTag();

    abstract boolean isSatelliteBased();

    void startLocating() {
        // compareAndSet lets only the first of several repeated or concurrent calls run start;
        // another startLocating while running does nothing.
        if (mRunning.compareAndSet(false, true)) {
            try {
                start();
            } catch (Exception e) {
                L.e(getTag(), e);
            }
        }
    }

    void stopLocating() {
        if (mRunning.compareAndSet(true, false)) {
            try {
                stop();
            } catch (Exception e) {
                L.e(getTag(), e);
            }
        }
    }

    /**
     * After release nothing is reported any more.
     */
    void release() {
        stopLocating();
        listener = null;
    }

    protected void notifyLocation(AMapLocation location) {
        // Read once into a local, so a release on another thread between the null check and the
        // call cannot leave a null to be called.
        IGpsLocationListener l = listener;
        if (l != null && mRunning.get()) {
            l.onLocationProvider(location);
        }
    }

    protected void notifySatellite(int satellites) {
        IGpsLocationListener l = listener;
        if (l != null && mRunning.get()) {
            l.onGpsSatellitesUpdate(satellites);
        }
    }

    protected void notifyError(int code, String message) {
        IGpsLocationListener l = listener;
        if (l != null) {
            l.onLocationError(code, message);
        }
    }
}
