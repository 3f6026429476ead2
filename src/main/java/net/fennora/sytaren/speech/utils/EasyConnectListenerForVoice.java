/*
 * Keeps a process-wide list of callbacks that wait for the phone-to-car link to report connected.
 * When onEasyConnect(true) arrives, it saves a noise-reduction flag to preferences, posts every
 * pending callback to the main thread and empties the list. Callbacks added with the delayed
 * variant also schedule a task that wipes the whole list after ten seconds; a flush asks the
 * executor to drop that task. The list is static and synchronized, so the singleton and the nested
 * clear task share it.
 */
package net.fennora.sytaren.speech.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class EasyConnectListenerForVoice {

    private static EasyConnectListenerForVoice instance;

    /**
     * Static, so every caller and the static DelayClear task share this list; it holds no
     * duplicates because additions check contains(), which uses equals().
     */
    private static final List<Runnable> callbacks = Collections.synchronizedList(new ArrayList<>());

    private EasyConnectListenerForVoice() {

    }

    public static EasyConnectListenerForVoice getInstance() {
        if (instance == null) {
            synchronized (EasyConnectListenerForVoice.class) {
                if (instance == null) {
                    instance = new EasyConnectListenerForVoice();
                }
            }
        }
        return instance;
    }

    /**
     * Adding the same Runnable twice keeps a single entry, so it runs once per flush.
     */
    public void addOnEasyConnected(Runnable runnable) {
        synchronized (callbacks) {
            if (!callbacks.contains(runnable)) {
                callbacks.add(runnable);
            }
        }
    }

    private final DelayClear delayClear = new DelayClear();

    /**
     * Static nested class, so it reaches only the static list; it clears every pending callback,
     * including ones added without the delay.
     */
    private static class DelayClear implements Runnable {

        @Override
        public void run() {
            if (callbacks.isEmpty()) {
                return;
            }
            synchronized (callbacks) {
                L.e(TAG, "DelayClear size = " + callbacks.size());
                callbacks.clear();
            }
        }
    }

    public void addOnEasyConnectedDelay(Runnable runnable) {
        addOnEasyConnected(runnable);
        // 10 * 1000 = 10000 ms; each call schedules the same shared DelayClear instance again.
        CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(delayClear, 10 * 1000);
    }


    private static final String TAG = "EasyConnectListenerForVoice";

    public void onEasyConnect(boolean connected) {
        // A disconnect does nothing, so pending callbacks stay queued for the next connect.
        if (connected) {
            PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
            // Any one of the three sources being true is enough to store true.
            boolean supportDecreaseNoise = pxcForCar.isSupportEchoCancellation() || pxcForCar.isSupportEchoCancellationViaPhone() || DebugManager.get().isEnableMVW();
            L.d(TAG, "supportDecreaseNoise = " + supportDecreaseNoise);
            // Written before the callbacks are posted, so callbacks that read this preference see
            // the new value.
            SpUtil.put(MainApplication.getInstance(), "key_mwv_for_ec", supportDecreaseNoise);
            runPendingCallbacks();
        }
    }

    private void runPendingCallbacks() {
        synchronized (callbacks) {
            for (Runnable runnable : callbacks) {
                // Each lambda keeps its own reference to the runnable, so clearing the list right
                // after posting does not lose queued work.
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    if (runnable != null) {
                        runnable.run();
                    }
                });
            }
            callbacks.clear();
            // Runs after the list has been emptied, so a DelayClear that had already been
            // scheduled finds nothing to clear.
            CBThreadPoolExecutor.getThreadPoolExecutor().removeExecuteDelay(delayClear);
        }
    }
}
