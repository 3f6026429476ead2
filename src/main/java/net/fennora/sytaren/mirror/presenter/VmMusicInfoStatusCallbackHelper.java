package net.fennora.sytaren.mirror.presenter;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import net.fennora.sytaren.bridge.VMBridge;

/**
 * Hands the VM's music reports to a view on the main thread; the view is held weakly, so a
 * registered helper does not keep a dropped view alive.
 */
public class VmMusicInfoStatusCallbackHelper implements VMBridge.VmMusicInfoStatusCallback {

    public interface VmMusicCallback {
        void onVmMusicInfo(VMBridge.VmMusicInfo musicInfo, boolean isPlay);
    }

    private final WeakReference<VmMusicCallback> callbackRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VmMusicInfoStatusCallbackHelper(VmMusicCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void onPlay(VMBridge.VmMusicInfo info) {
        dispatch(info, true);
    }

    @Override
    public void onPause(VMBridge.VmMusicInfo info) {
        dispatch(info, false);
    }

    /**
     * A focus release reaches no view, so nothing is posted.
     */
    @Override
    public void onAudioFocusAbandon(String token) {
    }

    private void dispatch(VMBridge.VmMusicInfo info, boolean isPlay) {
        // Posted even when the view is gone: the weak reference is read only on the main thread,
        // so a view dropped meanwhile is skipped, and a null info is dropped there too.
        mainHandler.post(() -> {
            VmMusicCallback callback = callbackRef.get();
            if (callback != null && info != null) {
                callback.onVmMusicInfo(info, isPlay);
            }
        });
    }
}
