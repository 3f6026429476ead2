package net.fennora.sytaren.system.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The share sheet of the app (talk room invitations and the like): remembers the page a share was
 * started from, which is let go when the home activity ends.
 */
public class ShareHelperImpl {
    private static final ShareHelperImpl instance = new ShareHelperImpl();
    /**
     * Weak, so a remembered page can still be collected; getShareFrom then returns null.
     */
    private WeakReference<Activity> shareFrom;

    private ShareHelperImpl() {
    }

    public static ShareHelperImpl getInstance() {
        return instance;
    }

    public void setShareFrom(Activity activity) {
        shareFrom = new WeakReference<>(activity);
    }

    public Activity getShareFrom() {
        return shareFrom == null ? null : shareFrom.get();
    }

    /**
     * Forgets the page; getShareFrom returns null until setShareFrom is called again.
     */
    public void onDestroy() {
        shareFrom = null;
    }
}
