/*
 * Walks a fixed chain of runtime permission requests one group at a time: standard location,
 * background location, camera, record audio, then read phone state. Each step checks its group
 * first and moves straight to the next step when it is already granted; otherwise it asks the
 * system and the chain pauses. The host activity must forward its permission results to
 * onRequestPermissionsResult, which uses the request code to resume at the following step. The
 * callback stored by requestPermission fires once at the end of the chain and is then cleared.
 * Camera and audio outcomes are never reported to it.
 */
package com.example.screen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class DangerPermissionManager {
    /**
     * Each request code marks which step a system result belongs to, so the codes must differ from
     * each other and from any other request codes the same activity handles.
     */
    private static final int REQUEST_CODE_STANDARD_LOCATION         = 10002;
    private static final int REQUEST_CODE_BACKGROUND_LOCATION       = 10003;
    private static final int REQUEST_CODE_READ_PHONE_STATE          = 10004;
    private static final int REQUEST_CODE_CAMERA                    = 10005;
    private static final int REQUEST_CODE_RECORD_AUDIO               = 10006;

    /**
     * Fine and coarse location are asked for together, and hasPermission counts the group as
     * granted only when both are granted.
     */
    private static final String[] PERMISSION_STANDARD_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    private static final String[] PERMISSION_BACKGROUND_LOCATION = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private static final String[] PERMISSION_CAMERA = {
            Manifest.permission.CAMERA
    };

    private static final String[] PERMISSION_RECORD_AUDIO = {
            Manifest.permission.RECORD_AUDIO
    };

    private static final String[] PERMISSION_READ_PHONE_STATE = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Holds the caller's callback for a single pass through the chain; it is null before the first
     * call, after delivery, or when the caller passed null. Calling requestPermission again before
     * the chain ends replaces it.
     */
    private OnRequestDangerPermissionCallback mRequestDangerPermissionCallback;

    /**
     * Every call restarts from the first step, but steps whose group is already granted are passed
     * through without showing a dialog.
     */
    public void requestPermission(FragmentActivity activity, @Nullable OnRequestDangerPermissionCallback callback) {
        mRequestDangerPermissionCallback = callback;
        requestStandardLocationPermission(activity);
    }

    private void requestStandardLocationPermission(FragmentActivity activity) {
        if (hasStandardLocationPermission(activity)) {
            requestBackgroundLocationPermission(activity);
        } else {
            // The request is asynchronous, so the chain stops here until
            // onRequestPermissionsResult arrives with this request code.
            ActivityCompat.requestPermissions(activity, PERMISSION_STANDARD_LOCATION, REQUEST_CODE_STANDARD_LOCATION);
        }
    }

    private void requestBackgroundLocationPermission(FragmentActivity activity) {
        if (hasBackgroundLocationPermission(activity)) {
            requestCameraPermission(activity);
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_BACKGROUND_LOCATION, REQUEST_CODE_BACKGROUND_LOCATION);
        }
    }

    private void requestCameraPermission(FragmentActivity activity) {
        if (hasCameraPermission(activity)) {
            requestRecordAudioPermission(activity);
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_CAMERA, REQUEST_CODE_CAMERA);
        }
    }

    private void requestRecordAudioPermission(FragmentActivity activity) {
        if (hasRecordAudioPermission(activity)) {
            requestReadPhoneStatePermission(activity);
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_RECORD_AUDIO, REQUEST_CODE_RECORD_AUDIO);
        }
    }

    private void requestReadPhoneStatePermission(FragmentActivity activity) {
        if (hasReadPhoneStatePermission(activity)) {
            if (mRequestDangerPermissionCallback != null) {
                // The third argument is a literal true because this branch is only reached once
                // the phone-state check has passed.
                mRequestDangerPermissionCallback.onResult(
                        hasStandardLocationPermission(activity),
                        hasBackgroundLocationPermission(activity),
                        true);
                // Clearing the field stops a later pass or a late result from notifying the same
                // caller twice.
                mRequestDangerPermissionCallback = null;
            }
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_READ_PHONE_STATE, REQUEST_CODE_READ_PHONE_STATE);
        }
    }

    public void onRequestPermissionsResult(FragmentActivity activity, int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The grant results are not read, so a denied group still advances the chain; each group
        // is therefore asked at most once per pass.
        if (requestCode == REQUEST_CODE_STANDARD_LOCATION) {
            requestBackgroundLocationPermission(activity);
        } else if (requestCode == REQUEST_CODE_BACKGROUND_LOCATION) {
            requestCameraPermission(activity);
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            requestRecordAudioPermission(activity);
        } else if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
            requestReadPhoneStatePermission(activity);
        } else if (requestCode == REQUEST_CODE_READ_PHONE_STATE) {
            // This is the only path that reports a denied phone-state permission, since the value
            // is re-checked rather than assumed.
            if (mRequestDangerPermissionCallback != null) {
                mRequestDangerPermissionCallback.onResult(
                        hasStandardLocationPermission(activity),
                        hasBackgroundLocationPermission(activity),
                        hasReadPhoneStatePermission(activity));
                mRequestDangerPermissionCallback = null;
            }
        }
    }

    public boolean hasStandardLocationPermission(Context context) {
        return hasPermission(context, PERMISSION_STANDARD_LOCATION);
    }

    public boolean hasBackgroundLocationPermission(Context context) {
        // Below Android Q this reports true, so older devices never get a dialog for this group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasPermission(context, PERMISSION_BACKGROUND_LOCATION);
        }
        return true;
    }

    public boolean hasCameraPermission(Context context) {
        // Below Android M there are no runtime permission prompts, so this check treats the group
        // as granted on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasPermission(context, PERMISSION_CAMERA);
        }
        return true;
    }

    public boolean hasRecordAudioPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasPermission(context, PERMISSION_RECORD_AUDIO);
        }
        return true;
    }

    public boolean hasReadPhoneStatePermission(Context context) {
        // Phone state is only checked from Android M onward; older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasPermission(context, PERMISSION_READ_PHONE_STATE);
        }
        return true;
    }

    /**
     * Combines the checks with a logical AND, so a single denied entry makes the result false; for
     * example, fine granted and coarse denied gives false. An empty array returns true.
     */
    public boolean hasPermission(Context context, @NonNull String[] permissions) {
        boolean hasPermission = true;
        for (String permission : permissions) {
            hasPermission &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }
}
