/*
 * Tracks the last SCO audio state from system broadcasts and passes each connect or disconnect to
 * the registered listeners. The list is copied under the lock and the listeners run outside it, so
 * a callback may register another listener, which is only called from the next broadcast. A
 * listener that returns true is removed; one that returns false stays and hears later broadcasts
 * too.
 */
package net.fennora.sytaren.speech.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Follows the Bluetooth SCO audio state. A listener is told once when SCO connects (and removed
 * when it returns true) or when it disconnects.
 */
public class ScoStateReceiver extends BroadcastReceiver {
    public interface OnScoConnectListener {
        /**
         * True when done with the listener.
         */
        boolean onScoConnected();

        boolean onScoDisconnect();
    }

    private final List<OnScoConnectListener> listeners = new ArrayList<>();
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    /**
     * The same listener added twice is kept twice and called twice per broadcast.
     */
    public synchronized void registerScoStateListener(OnScoConnectListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized int getScoState() {
        return scoState;
    }

    /**
     * Forgets the state and the waiting listeners.
     */
    public synchronized void onBreakAll() {
        scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        listeners.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            return;
        }
        // A broadcast without the state extra counts as disconnected.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        List<OnScoConnectListener> current;
        synchronized (this) {
            scoState = state;
            current = new ArrayList<>(listeners);
        }
        for (OnScoConnectListener listener : current) {
            boolean done = false;
            // Other states, such as connecting or error, are stored but call no listener and
            // remove none.
            if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                done = listener.onScoConnected();
            } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                done = listener.onScoDisconnect();
            }
            if (done) {
                synchronized (this) {
                    listeners.remove(listener);
                }
            }
        }
    }
}
