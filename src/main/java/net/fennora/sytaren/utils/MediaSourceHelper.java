/*
 * Tracks whether media currently comes from a local source or from the VM side, and tells
 * registered listeners when that choice changes. The singleton registers itself with
 * MusicPlayingManager when created. Both source change reports and audio focus abandonment feed
 * into forceReplace, which alone updates the mode and notifies. DefMediaSourceChangeListener lets
 * a listener have its callback routed through a Handler on the main looper.
 */
package net.fennora.sytaren.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.event.IListener;
import net.fennora.sytaren.event.ListenerImp;
import net.fennora.sytaren.music.manager.MusicPlayingManager;

public class MediaSourceHelper implements MusicPlayingManager.MusicSourceListener, VMBridge.VmMusicInfoStatusCallback, IListener<MediaSourceHelper.MediaSourceChangeListener> {

    private static final String TAG = "MediaSourceHelper";

    private String localSource;
    private String vmSource;

    private final ListenerImp<MediaSourceChangeListener> listeners = new ListenerImp<>();
    private boolean vmMediaSource = false;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and its registration
     * with MusicPlayingManager happens then too.
     */
    private static class InstanceHolder {
        private static final MediaSourceHelper instance = new MediaSourceHelper();
    }

    private MediaSourceHelper() {
        MusicPlayingManager.get().addMusicChangeListener(this);
    }

    public static MediaSourceHelper getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void addListener(MediaSourceChangeListener listener) {
        listeners.addListener(listener);
    }

    /**
     * matches needs the whole string to equal one of the four words. So "radio" counts as local,
     * while "Radio", "local2", null or empty take the VM branch. Example: in VM mode,
     * forceReplace("radio") clears vmMediaSource and notifies even when localSource is already
     * "radio".
     */
    public void forceReplace(String source) {
        boolean changed = false;
        boolean isLocalMusic = !TextUtils.isEmpty(source) && source.matches("(local|xmly|qplay|radio)");

        if (isLocalMusic) {
            if (vmMediaSource) {
                vmMediaSource = false;
                changed = true;
            }
            if (!TextUtils.equals(this.localSource, source)) {
                this.localSource = source;
                changed = true;
            }

        } else {
            // only switching into VM mode notifies; a changed VM source alone does not
            if (!vmMediaSource) {
                vmMediaSource = true;
                changed = true;
            }
            if (!TextUtils.equals(vmSource, source)) {
                vmSource = source;
            }
        }
        // Listeners hear only real changes, so two calls with the same local source notify once.
        if (changed) {
            L.d(TAG, "forceReplace:notifyAll source = " + source);
            this.listeners.notifyAll(MediaSourceChangeListener::onMediaSourceChange);
        }
    }

    @Override
    public void removeListener(MediaSourceChangeListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Filled from the currently playing music type on first read; after that only forceReplace
     * changes it.
     */
    public String getLocalSource() {
        if (localSource == null) {
            localSource = MusicPlayingManager.get().getMusicPlaying().getCurrentMusicType();
        }
        return localSource;
    }

    public String getVMSourcePackName() {
        return null;
    }

    public boolean isVMMediaSource() {
        return vmMediaSource;
    }

    public interface MediaSourceChangeListener {
        void onMediaSourceChange();
    }

    @Override
    public void onAudioFocusAbandon(String packageName) {
        L.d(TAG, "onAudioFocusAbandon: packageName = " + packageName);
        // TextUtils.equals is true here only for a null packageName. The last local source is then
        // replayed, which leaves VM mode when it is one of the local words; a still-null
        // localSource keeps VM mode.
        if (TextUtils.equals(null, packageName)) {
            forceReplace(localSource);
        }
    }

    @Override
    public void onPlay(VMBridge.VmMusicInfo info) {

    }

    @Override
    public void onPause(VMBridge.VmMusicInfo info) {

    }

    @Override
    public void sourceChanged(String source) {
        // Compared against localSource even in VM mode, so a repeat of the last local source does
        // not switch back.
        if (!TextUtils.equals(this.localSource, source)) {
            forceReplace(source);
        }
    }

    public static class DefMediaSourceChangeListener implements MediaSourceChangeListener {
        private final WeakHandler<MediaSourceChangeListener> handler;

        public DefMediaSourceChangeListener(MediaSourceChangeListener mediaSourceChangeListener) {
            handler = new WeakHandler<>(new Handler(Looper.getMainLooper()), mediaSourceChangeListener);
        }

        @Override
        public void onMediaSourceChange() {
            // The lambda skips a null listener it is handed.
            handler.execute(Message.obtain(), (listener, msg) -> {
                if (listener != null) {
                    listener.onMediaSourceChange();
                }
            });
        }
    }

}
