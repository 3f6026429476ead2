/*
 * Wraps a headless fragment attached to a FragmentActivity, so permission requests can be started
 * from plain code and answered through callbacks. The constructor finds or adds the fragment, and
 * each request method forwards to it. Several instances built for the same activity share the one
 * fragment, found by its tag.
 */
package net.fennora.sytaren.ec;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Runs a permission screen (screen projection, overlay, battery optimisation) for an activity
 * through the headless ProjectionPermissionFragment, which it adds once per activity.
 */
public class ProjectionPermission {
    private static final String TAG = "ProjectionPermissionsFragment";
    private final ProjectionPermissionFragment mFragment;

    public ProjectionPermission(FragmentActivity activity) {
        mFragment = getFragment(activity.getSupportFragmentManager());
    }

    private static ProjectionPermissionFragment getFragment(FragmentManager manager) {
        ProjectionPermissionFragment fragment = (ProjectionPermissionFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ProjectionPermissionFragment();
            // commitNow attaches the fragment synchronously, so it is already added when the
            // request methods forward to it right after construction; a plain commit would leave
            // the attachment for later.
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public void requestMediaProjectionPermission(MediaProjectionRequestCallback callback) {
        mFragment.requestMediaProjection(callback);
    }

    public void requestAlertWindowPermission(PermissionRequestCallback callback) {
        mFragment.requestAlertWindow(callback);
    }

    public void requestIgnoreBatteryOptimization(PermissionRequestCallback callback) {
        mFragment.requestIgnoreBatteryOptimizationWithCallback(callback);
    }

    public interface PermissionRequestCallback {
        void onResult(boolean success);
    }

    public interface MediaProjectionRequestCallback {
        void onResult(int resultCode, Intent data);

        void onError(String message);
    }
}
