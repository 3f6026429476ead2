package net.fennora.sytaren.common.base;

import android.view.KeyEvent;

import java.util.concurrent.LinkedBlockingQueue;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.sdk_communication.MultifunctionKey;
import net.fennora.sytaren.utils.L;

/**
 * Takes the steering-wheel key events the car sends (addKey) one by one and hands the released
 * Home, Back and Menu keys to the listener of the twin space (parallel world) on the main thread.
 * Key types are Android key codes.
 */
public class MultifunctionKeyThread extends Thread {
    private static final String TAG = "MultifunctionKeyThread";
    private static MultifunctionKeyThread instance;

    private final LinkedBlockingQueue<MultifunctionKey> keys = new LinkedBlockingQueue<>();
    private volatile OnParallelWorldKeyListener listener;
    private volatile boolean running;

    public interface OnParallelWorldKeyListener {
        void onReceiveMenuKey();

        void onReceiveHomeKey();

        void onReceiveBackKey();
    }

    private MultifunctionKeyThread() {
        super(TAG);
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
        if (running || getState() != State.NEW) {
            return;
        }
        running = true;
        super.start();
    }

    public void addKey(MultifunctionKey key) {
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
        running = false;
        keys.clear();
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
        if (key.getAction() != MultifunctionKey.ACTION_UP) {
            return;
        }
        final OnParallelWorldKeyListener current = listener;
        if (current == null) {
            return;
        }
        switch (key.getKeyType()) {
            case KeyEvent.KEYCODE_HOME:
                CBThreadPoolExecutor.runOnMainThread(current::onReceiveHomeKey);
                break;
            case KeyEvent.KEYCODE_BACK:
                CBThreadPoolExecutor.runOnMainThread(current::onReceiveBackKey);
                break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                CBThreadPoolExecutor.runOnMainThread(current::onReceiveMenuKey);
                break;
            default:
                break;
        }
    }
}
