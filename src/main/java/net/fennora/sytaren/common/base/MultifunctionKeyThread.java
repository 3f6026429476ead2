/*
 * A single daemon thread that queues car key events and handles them one at a time. Callers get it
 * with getInstance(), call start() once, then feed it with addKey() from any thread. run() blocks
 * on the queue and passes each key to dispatch(), which posts the chosen handler to the main
 * thread, so no handler runs on this thread. release() stops this thread and forgets the
 * singleton, so later callers get a fresh one.
 */
package net.fennora.sytaren.common.base;

import android.view.KeyEvent;

import java.util.concurrent.LinkedBlockingQueue;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.EcpEventBridge;
import net.fennora.sytaren.sdk_communication.MultifunctionKey;
import net.fennora.sytaren.utils.L;

/**
 * Takes the steering-wheel key events the car sends (addKey) one by one and hands each released
 * key on the main thread: Home, Back and Menu to the listener of the twin space (parallel world)
 * while it is set, the other keys (and Back without that listener) to the app's car-key handler
 * (EcpEventBridge). Key types are Android key codes; the talkie and navigation keys have none.
 */
public class MultifunctionKeyThread extends Thread {
    private static final String TAG = "MultifunctionKeyThread";
    /**
     * Created lazily under the class lock; release() clears it only while it still points at this
     * thread, so an old thread being released cannot drop a newer one.
     */
    private static MultifunctionKeyThread instance;

    /**
     * Unbounded, so offer() never blocks the caller; keys added before start() wait here until
     * run() takes them.
     */
    private final LinkedBlockingQueue<MultifunctionKey> keys = new LinkedBlockingQueue<>();
    /**
     * Volatile because it is set from the UI side but read on this thread in dispatch().
     */
    private volatile OnParallelWorldKeyListener listener;
    /**
     * Volatile because release() clears it from another thread to end the run() loop.
     */
    private volatile boolean running;

    public interface OnParallelWorldKeyListener {
        void onReceiveMenuKey();

        void onReceiveHomeKey();

        void onReceiveBackKey();
    }

    private MultifunctionKeyThread() {
        super(TAG);
        // As a daemon it does not keep the process alive when only this thread is left.
        setDaemon(true);
    }

    public static synchronized MultifunctionKeyThread getInstance() {
        if (instance == null) {
            instance = new MultifunctionKeyThread();
        }
        return instance;
    }

    /**
     * Starts taking keys; later calls do nothing.
     */
    @Override
    public synchronized void start() {
        // A Thread can start only once; the NEW check turns a second call, or a call after
        // release(), into a no-op instead of an IllegalThreadStateException.
        if (running || getState() != State.NEW) {
            return;
        }
        running = true;
        super.start();
    }

    public void addKey(MultifunctionKey key) {
        // LinkedBlockingQueue rejects null, so null keys are dropped here.
        if (key != null) {
            keys.offer(key);
        }
    }

    public void setOnParallelWorldKeyListener(OnParallelWorldKeyListener listener) {
        this.listener = listener;
    }

    /**
     * Stops the thread; the next getInstance() gives a new one.
     */
    public void release() {
        synchronized (MultifunctionKeyThread.class) {
            if (instance == this) {
                instance = null;
            }
        }
        // running is cleared before the interrupt, so the loop ends whether the thread is waiting
        // in take() or is in the middle of a dispatch.
        running = false;
        keys.clear();
        // Wakes a thread blocked in take(); the InterruptedException then breaks the loop.
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            MultifunctionKey key;
            try {
                key = keys.take();
            } catch (InterruptedException e) {
                break;
            }
            dispatch(key);
        }
        L.d(TAG, "stopped");
    }

    private void dispatch(MultifunctionKey key) {
        L.d(TAG, "dispatch " + key);
        // Only key-up events pass, so one press and release of a key gives exactly one action.
        if (key.getAction() != MultifunctionKey.ACTION_UP) {
            return;
        }
        // The listener is read once, so a listener set or cleared during this key cannot split one
        // dispatch between two targets.
        final OnParallelWorldKeyListener current = listener;
        final EcpEventListener ecp = EcpEventBridge.getImpl();
        switch (key.getKeyType()) {
            case KeyEvent.KEYCODE_HOME:
                if (current != null) {
                    CBThreadPoolExecutor.runOnMainThread(current::onReceiveHomeKey);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back always does something: the listener when one is set, otherwise the car-key
                // handler's onBackEvent.
                CBThreadPoolExecutor.runOnMainThread(current != null ? current::onReceiveBackKey : ecp::onBackEvent);
                break;
            case KeyEvent.KEYCODE_MENU:
            // App-switch is handled the same as Menu.
            case KeyEvent.KEYCODE_APP_SWITCH:
                if (current != null) {
                    CBThreadPoolExecutor.runOnMainThread(current::onReceiveMenuKey);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_MODE:
                CBThreadPoolExecutor.runOnMainThread(ecp::onModeEvent);
                break;
            case KeyEvent.KEYCODE_VOICE_ASSIST:
                CBThreadPoolExecutor.runOnMainThread(ecp::onSpeechEvent);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // The music handlers get the "ECP_EVENT" string as the source of the event.
                CBThreadPoolExecutor.runOnMainThread(() -> ecp.onMusicNextEvent("ECP_EVENT"));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                CBThreadPoolExecutor.runOnMainThread(() -> ecp.onMusicPrevEvent("ECP_EVENT"));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                CBThreadPoolExecutor.runOnMainThread(() -> ecp.onMusicPlayPauseEvent("ECP_EVENT"));
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                CBThreadPoolExecutor.runOnMainThread(ecp::onMusicPauseEvent);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                CBThreadPoolExecutor.runOnMainThread(ecp::onPlayingEvent);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                CBThreadPoolExecutor.runOnMainThread(ecp::onVolumeUpEvent);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CBThreadPoolExecutor.runOnMainThread(ecp::onVolumeDownEvent);
                break;
            // Any other key code is ignored.
            default:
                break;
        }
    }
}
