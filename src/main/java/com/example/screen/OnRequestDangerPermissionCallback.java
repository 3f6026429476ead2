/*
 * Receives the final location and phone-state results when the permission chain ends.
 */
package com.example.screen;

public interface OnRequestDangerPermissionCallback {
    void onResult(boolean standardLocation, boolean backgroundLocation, boolean readPhoneState);
}
