/*
 * Runs QQ Music API calls on a lazily created execute thread while a separate timeout thread
 * watches each call. Each request posts a RequestTask to the execute thread and two delayed
 * runnables to the timeout thread. One tries to start the QQ Music process; the other marks the
 * task timed out, discards the execute thread and calls onTimeout. A result that comes back in
 * time cancels both runnables and goes to onResponse, and a RemoteException goes to onException.
 * init must run before any request, and destroy tears both threads down.
 */
package net.fennora.sytaren.music.qq;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.tencent.qqmusic.third.api.contract.CommonCmd;
import com.tencent.qqmusic.third.api.contract.IQQMusicApi;
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * 增加超时机制
 */
public class QQMusicRequest {

    /**
     * Both delays count from when the request is posted. A task with no result after 10 s first
     * triggers a QQ Music process start, then gets 3 s more before it is reported as timed out.
     */
    private static final int TIME_OUT = 13000;
    private static final int TIME_START_PROCESS = 10000;

    private static Handler mTimeoutHandler;
    private static final AtomicInteger mExecuteThreadId = new AtomicInteger();
    private static ExecuteHandler mExecuteHandler;
    private static final String TAG = "QQMusicRequest";

    /**
     * Uptime of the last process start, shared by every task. It limits starts to one per 5 s, and
     * any successful result resets it to 0 so the next stall can start the process at once.
     */
    private static long mLastResetTime;

    private static class ExecuteHandler extends Handler {
        private final String threadName;

        public ExecuteHandler(Looper looper, String threadName) {
            super(looper);
            this.threadName = threadName;
        }
    }

    /**
     * Both request methods only log an error while the timeout thread is missing, so this must run
     * first; calling it again keeps the existing thread.
     */
    public static void init() {
        if (mTimeoutHandler == null) {
            HandlerThread thread = new HandlerThread("QQMusicRequest-TimeoutThread");
            thread.start();
            mTimeoutHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Quits both threads, so later requests are refused until init runs again.
     */
    public static void destroy() {
        releaseExecuteHandler();
        if (mTimeoutHandler != null) {
            mTimeoutHandler.getLooper().quit();
            mTimeoutHandler = null;
        }
    }

    /**
     * Synchronous variant: the binder call blocks the execute thread until QQ Music answers, so
     * later tasks queue behind it.
     */
    public static void doRequest(IQQMusicApi api, String url, Bundle request, OnResponseListener listener) {
        if (mTimeoutHandler != null) {
            RequestTask task = new RequestTask(api, url, request, listener, /*synchronous*/false);
            getExecuteHandler().post(task);
            mTimeoutHandler.postDelayed(task.mStartProcessRunnable, TIME_START_PROCESS);
            mTimeoutHandler.postDelayed(task.mTimeoutRunnable, TIME_OUT);
        } else {
            L.e(TAG, "doRequest() mTimeoutHandler is null");
        }
    }

    /**
     * The result arrives through QQMusicApiCallback on a binder thread rather than on the execute
     * thread.
     */
    public static void doRequestAsync(IQQMusicApi api, String url, Bundle request, OnResponseListener listener) {
        if (mTimeoutHandler != null) {
            RequestTask task = new RequestTask(api, url, request, listener, /*asynchronous*/true);
            getExecuteHandler().post(task);
            mTimeoutHandler.postDelayed(task.mStartProcessRunnable, TIME_START_PROCESS);
            mTimeoutHandler.postDelayed(task.mTimeoutRunnable, TIME_OUT);
        } else {
            L.e(TAG, "doRequestAsync() mTimeoutHandler is null");
        }
    }

    private static class RequestTask implements Runnable {

        private IQQMusicApi api;
        private String url;
        private Bundle request;
        private OnResponseListener mListener;
        private final boolean async;
        private QQMusicApiCallback musicApiCallback;
        /**
         * Set on the timeout thread and read on the execute or binder thread, hence atomic; once
         * it is set, any later result is dropped.
         */
        private AtomicBoolean isTimeout = new AtomicBoolean(false);

        RequestTask(IQQMusicApi api, String url, Bundle request, OnResponseListener listener, boolean async) {
            this.api = api;
            this.url = url;
            this.request = request;
            this.mListener = listener;
            this.async = async;
            this.musicApiCallback = new QQMusicApiCallback(this);
        }

        static class QQMusicApiCallback extends IQQMusicApiCallback.Stub {

            /**
             * Weak, so the binder stub that QQ Music can hold does not keep the task alive; if the
             * task is gone, onReturn does nothing.
             */
            private final WeakReference<RequestTask> mRequestTask;

            public QQMusicApiCallback(RequestTask task) {
                mRequestTask = new WeakReference<>(task);
            }

            @Override
            public void onReturn(Bundle response) throws RemoteException {
                if (mRequestTask.get() != null) {
                    mRequestTask.get().onResult(response);
                }
            }
        }

        @Override
        public void run() {
            try {
                if (async) {
                    L.v(TAG, "executeAsync url is:" + url);
                    api.executeAsync(url, request, musicApiCallback);
                } else {
                    L.v(TAG, "execute url is:" + url);
                    Bundle response = api.execute(url, request);
                    onResult(response);
                }
            } catch (RemoteException e) {
                if (mListener != null) {
                    mListener.onException(e);
                }
            }
        }

        /**
         * A result that arrives before the timeout flag is set cancels both delayed runnables, so
         * neither the process start nor onTimeout fires for this task.
         */
        private void onResult(Bundle response) {
            if (isTimeout.get()) {
                L.w(TAG, "onResult timeout async:" + async + " url is:" + url);
                return;
            }
            if (mTimeoutHandler != null) {
                mTimeoutHandler.removeCallbacks(mStartProcessRunnable);
                mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            }
            if (mListener != null) {
                L.v(TAG, "onResult success async:" + async + ",url:" + url);
                mLastResetTime = 0;
                if (mListener != null) {
                    mListener.onResponse(response);
                }
            }
        }

        /**
         * Quitting the execute looper discards tasks still queued behind a blocked call. The next
         * request then gets a new thread, named with the next id from mExecuteThreadId.
         */
        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                isTimeout.set(true);
                L.d(TAG, "mTimeoutRunnable run, url is: " + url);
                releaseExecuteHandler();
                if (mListener != null) {
                    mListener.onTimeout();
                } else {
                    L.e(TAG, "mListener = " + mListener);
                }
            }
        };

        private final Runnable mStartProcessRunnable = new Runnable() {
            @Override
            public void run() {
                L.d(TAG, "mStartProcessRunnable run, url is: " + url);
                startQQMusicProcess();
            }
        };

        /**
         * Example: a start at uptime 100000 ms blocks further starts until 105000 ms, so a task
         * whose 10 s mark falls at 103000 ms returns without starting anything.
         */
        private void startQQMusicProcess() {
            // 5秒钟内不再进行尝试
            if (SystemClock.uptimeMillis() - mLastResetTime < 5000) {
                return;
            }
            Context context = MainApplication.getInstance();
            if (context != null) {
                CommonCmd.startQQMusicProcess(context, context.getPackageName());
                L.w(TAG, "url:" + url + " have no response, startQQMusicProcess");
                mLastResetTime = SystemClock.uptimeMillis();
            }
        }
    }

    public interface OnResponseListener {

        void onResponse(Bundle response);

        void onException(RemoteException e);

        void onTimeout();
    }

    /**
     * Synchronized with releaseExecuteHandler, so a request and a timeout on different threads
     * cannot both see and replace the same handler mid-change.
     */
    private static synchronized Handler getExecuteHandler() {
        if (mExecuteHandler == null) {
            String threadName = "QQMusicRequest-ExecuteThread-" + mExecuteThreadId.getAndIncrement();
            L.d(TAG, "getExecuteHandler() createNewThreadHandler " + threadName);
            HandlerThread handlerThread = new HandlerThread(threadName);
            handlerThread.start();
            mExecuteHandler = new ExecuteHandler(handlerThread.getLooper(), threadName);

        }
        return mExecuteHandler;
    }

    private static synchronized void releaseExecuteHandler() {
        if (mExecuteHandler != null) {
            String threadName = mExecuteHandler.threadName;
            mExecuteHandler.getLooper().quit();
            mExecuteHandler = null;
            L.d(TAG, "releaseExecuteHandler() threadName: " + threadName);
        }
    }
}
