// Stand-in for the Huawei HMS scan kit's camera view (com.huawei.hms:scanplus, not served). The
// camera is a device this build does not have: a code "seen" by it arrives through onCodeSeen
// (from the run harness or a test), and the view reports it like the kit does — to its result
// callback, while started and not paused, once unless it scans continuously.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.huawei.hms.ml.scan.HmsScan;

public class RemoteView extends FrameLayout {

    public interface OnResultCallback {
        void onResult(HmsScan[] result);
    }

    public interface OnErrorCallback {
        void onError(int errorCode);
    }

    private static final Set<RemoteView> STARTED = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Rect boundingBox;
    private final int format;
    private boolean continuouslyScan;
    private boolean paused;
    private OnResultCallback resultCallback;
    private OnErrorCallback errorCallback;

    private RemoteView(Context context, Rect boundingBox, int format, boolean continuouslyScan) {
        super(context);
        this.boundingBox = boundingBox;
        this.format = format;
        this.continuouslyScan = continuouslyScan;
    }

    /**
     * The camera of every started scan view sees this code.
     */
    public static void onCodeSeen(String value) {
        RemoteView[] views;
        synchronized (STARTED) {
            views = STARTED.toArray(new RemoteView[0]);
        }
        for (RemoteView view : views) {
            view.deliver(value);
        }
    }

    private void deliver(String value) {
        if (paused || resultCallback == null) {
            return;
        }
        if (value == null || value.isEmpty()) {
            if (errorCallback != null) errorCallback.onError(-1);
            return;
        }
        if (!continuouslyScan) {
            paused = true;
        }
        resultCallback.onResult(new HmsScan[]{new HmsScan(value, format)});
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.resultCallback = callback;
    }

    public void setOnErrorCallback(OnErrorCallback callback) {
        this.errorCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        STARTED.add(this);
    }

    public void onResume() {
    }

    /**
     * Empty in this stub, so results still arrive after onPause; the kit stops its camera here.
     */
    public void onPause() {
    }

    public void onStop() {
        STARTED.remove(this);
    }

    public void onDestroy() {
        STARTED.remove(this);
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    public static class Builder {
        private Context context;
        private Rect boundingBox;
        private int format = HmsScan.ALL_SCAN_TYPE;
        private boolean continuouslyScan = true;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect rect) {
            this.boundingBox = rect;
            return this;
        }

        /**
         * otherFormats is ignored in this stub, unlike the kit, which scans for every format
         * given.
         */
        public Builder setFormat(int format, int... otherFormats) {
            this.format = format;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuouslyScan) {
            this.continuouslyScan = continuouslyScan;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(context, boundingBox, format, continuouslyScan);
        }
    }
}
