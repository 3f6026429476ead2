/*
 * Process-wide singleton that fans a car audio-play-end event out to every registered listener, in
 * the order they were added.
 */
package net.fennora.sytaren.sdk_communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners that the car finished playing a stream the phone sent
 * (ECP_C2P_AUDIO_PLAY_END).
 */
public class CarAudioPlayEndDispatcher {
    private static final CarAudioPlayEndDispatcher sInstance = new CarAudioPlayEndDispatcher();
    /**
     * Copy-on-write list, so listeners may be added or removed while a dispatch is iterating; the
     * running loop keeps its snapshot.
     */
    private final List<ICarAudioPlayEndListener> mListeners = new CopyOnWriteArrayList<>();

    public static CarAudioPlayEndDispatcher get() {
        return sInstance;
    }

    public void addListener(ICarAudioPlayEndListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ICarAudioPlayEndListener listener) {
        mListeners.remove(listener);
    }

    public void dispatchAudioPlayEnd(ECP_AUDIO_TYPE type) {
        for (ICarAudioPlayEndListener listener : mListeners) {
            listener.onCarAudioPlayEnd(type);
        }
    }

    public interface ICarAudioPlayEndListener {
        void onCarAudioPlayEnd(ECP_AUDIO_TYPE type);
    }
}
