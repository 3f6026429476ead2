/*
 * Routes Runnables to the Android main thread, to a shared worker pool, or to that pool after a
 * delay, through static helpers and one lazily created instance. Creating the instance stores the
 * pool in a static field, which execute and executeImmediately then read; an exit flag on the
 * instance makes them drop new tasks. Delayed tasks wait as messages on a background HandlerThread
 * whose handler passes each one to execute when it fires, and a map from runnable to message id
 * lets removeExecuteDelay cancel it first. Pool threads share one factory that numbers them and
 * logs uncaught errors.
 */
package net.fennora.sytaren;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.utils.L;

public class CBThreadPoolExecutor {

    public static final String TAG = "CBThreadPoolExecutor";
    private static CBThreadPoolExecutor sInstance;
    /**
     * When true, execute and executeImmediately drop each new task with a log line instead of
     * running it; setApplicationStart clears it.
     */
    private boolean isApplicationExit;
    private static ThreadPoolExecutor sThreadPoolExecutor;
    /**
     * Source of delayed-message ids; starting at 1 and counting up keeps them positive, which is
     * how the delay handler tells its task messages from other messages.
     */
    private final AtomicInteger mMsgId = new AtomicInteger(1);
    /**
     * Maps each pending delayed runnable to its message id so it can be cancelled; the entry goes
     * away when the message fires or is cancelled, and Hashtable synchronizes access from callers
     * and the delay thread.
     */
    private final Hashtable<Runnable, Integer> mDelayRunnableMap = new Hashtable<>();

    public void setApplicationExit() {
        isApplicationExit = true;
    }

    public void setApplicationStart() {
        isApplicationExit = false;
    }

    /**
     * Calling this creates the singleton if needed, and so also sets up the pool.
     */
    public static boolean isApplicationExit() {
        return getThreadPoolExecutor().isApplicationExit;
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThread(runnable, 0);
    }


    /**
     * A positive delay always posts, even from the main thread; with no delay, a caller already on
     * the main thread runs the task inline at once and other callers post it.
     */
    public static void runOnMainThread(final Runnable runnable, final long delayMillis) {
        if (delayMillis > 0) {
            mainHandler().postDelayed(runnable, delayMillis);
        } else if (onMainThread()) {
            runnable.run();
        } else if (!mainHandler().post(runnable)) {
            L.ps(TAG, "runOnMainThread post fail!");
        }
    }

    /**
     * Cancels only runOnMainThread posts still queued on the main handler, not tasks sent through
     * executeDelay.
     */
    public static void removeOnMainDelayRunnable(Runnable runnable) {
        mainHandler().removeCallbacks(runnable);
    }

    public static void runOnNewSubThread(final Runnable runnable) {
        runOnSubThread(runnable, true);
    }

    public static void runOnSubThread(final Runnable runnable) {
        runOnSubThread(runnable, false);
    }

    /**
     * From the main thread the task always goes to the pool; from any other thread it goes to the
     * pool only when newThread is true, otherwise it runs inline on the caller.
     */
    private static void runOnSubThread(final Runnable runnable, boolean newThread) {
        if (onMainThread()) {
            getThreadPoolExecutor().execute(runnable);
        } else {
            if (newThread) {
                getThreadPoolExecutor().execute(runnable);
            } else {
                runnable.run();
            }
        }
    }

    public static synchronized CBThreadPoolExecutor getThreadPoolExecutor() {
        if (sInstance == null) {
            sInstance = new CBThreadPoolExecutor();
        }
        return sInstance;
    }

    private CBThreadPoolExecutor() {
        sThreadPoolExecutor = InnerThreadPoolExecutor.getInstance();
    }

    private final static AtomicInteger M_COUNT = new AtomicInteger(1);
    /**
     * Shared by both pools, so the #N suffix counts threads across them together.
     */
    private final static ThreadFactory S_THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "CBThreadPool #" + M_COUNT.getAndIncrement());
            result.setUncaughtExceptionHandler(sThreadUncaughtExceptionHandler);
            return result;
        }
    };

    /**
     * Timeout and unknown-host errors only go to printStackTrace; everything else is logged
     * through L.e together with the thread.
     */
    public static Thread.UncaughtExceptionHandler sThreadUncaughtExceptionHandler = (t, e) -> {
        if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
            e.printStackTrace();
        } else {
            L.e(TAG, t, e);
        }
    };

    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past its core size, so this pool
     * runs one task at a time in submission order.
     */
    private static final ThreadPoolExecutor sSingleTaskThreadPoolExecutor = new ThreadPoolExecutor(1, 128, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), S_THREAD_FACTORY);

    /**
     * One core thread per CPU, then up to 128 queued tasks; once the queue is full, extra threads
     * are created and each idles out after 10 seconds. With 4 CPUs, a fifth concurrent task
     * queues, and the 133rd (4 running, 128 queued) starts a fifth thread.
     */
    private static class InnerThreadPoolExecutor extends ThreadPoolExecutor {
        private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private static final int CORE_POOL_SIZE = CPU_COUNT;
        private static final BlockingQueue<Runnable> S_POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);
        private static InnerThreadPoolExecutor sInnerThreadPoolExecutor;
        /**
         * Start stamp written in beforeExecute and read in afterExecute on the same worker thread,
         * so tasks on different threads do not overwrite each other.
         */
        private static ThreadLocal<Long> sStartTime = new ThreadLocal<>();

        private InnerThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            sStartTime.set(System.currentTimeMillis());
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            Long startTime = sStartTime.get();
            long cost = System.currentTimeMillis() - (startTime == null ? 0 : startTime);
            // Tasks that ran over 50 ms are logged by the name a RunnableWithName gives, otherwise
            // by toString.
            if (cost > 50) {
                String nameCmd = r.toString();
                String name;
                if (r instanceof RunnableWithName) {
                    name = ((RunnableWithName) r).getName();
                } else {
                    name = nameCmd;
                }
                L.e(TAG, name + "  cost:" + cost);
            }

        }

        private static synchronized InnerThreadPoolExecutor getInstance() {
            if (sInnerThreadPoolExecutor == null) {
                sInnerThreadPoolExecutor = new InnerThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE, 10, TimeUnit.SECONDS, S_POOL_WORK_QUEUE, S_THREAD_FACTORY);
            }
            return sInnerThreadPoolExecutor;
        }
    }


    private static Handler mMainHandler;
    private static Handler mDelayHandler;

    private synchronized static Handler mainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    private synchronized static Handler delayHandler() {
        if (mDelayHandler == null) {
            // Created once on first use; its looper thread only waits for delayed messages and
            // runs no task work itself.
            HandlerThread delayThread = new HandlerThread("DelayHandler");
            delayThread.start();
            mDelayHandler = new Handler(delayThread.getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // Messages with a positive id carry a delayed task for the pool
                    if (msg.what > 0) {
                        // The map entry is removed before the task is handed on, so a later
                        // removeExecuteDelay finds nothing and removes no message.
                        Runnable runnable = (Runnable) msg.obj;
                        CBThreadPoolExecutor threadPoolExecutor = CBThreadPoolExecutor.getThreadPoolExecutor();
                        threadPoolExecutor.mDelayRunnableMap.remove(runnable);
                        // Going through execute means the exit flag and shutdown checks apply when
                        // the message fires, not when it was scheduled.
                        threadPoolExecutor.execute(runnable);
                    } else super.dispatchMessage(msg);
                }
            };
        }
        return mDelayHandler;
    }


    public static boolean onMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * With fewer active threads than the core size the pool is used, otherwise a standalone thread
     * is started; with 4 cores and 4 active, the task gets its own thread rather than waiting
     * behind queued work.
     */
    public void executeImmediately(Runnable runnable) {
        if (sThreadPoolExecutor.isShutdown() || sThreadPoolExecutor.isTerminating() || sThreadPoolExecutor.isTerminated() || isApplicationExit) {
            L.e(TAG, "drop by exit:" + runnable);
            return;
        }
        int activeCount = sThreadPoolExecutor.getActiveCount();
        if (activeCount < sThreadPoolExecutor.getCorePoolSize()) {
            execute(runnable);
        } else {
            L.d(TAG, "start new Thread!");
            Thread temp = new Thread(runnable, "CBThreadPool##");
            temp.setUncaughtExceptionHandler(sThreadUncaughtExceptionHandler);
            temp.start();
        }
    }

    public void execute(Runnable runnable) {
        // Each drop reason is logged separately, and a dropped task is neither run nor queued.
        if (sThreadPoolExecutor.isShutdown()) {
            L.e(TAG, "drop by (sThreadPoolExecutor.isShutdown()) exit:" + runnable);
            return;
        }
        if (sThreadPoolExecutor.isTerminating()) {
            L.e(TAG, "drop by (sThreadPoolExecutor.isTerminating()) exit:" + runnable);
            return;
        }
        if (sThreadPoolExecutor.isTerminated()) {
            L.e(TAG, "drop by (sThreadPoolExecutor.isTerminated()) exit:" + runnable);
            return;
        }
        if (isApplicationExit) {
            L.e(TAG, "drop by (isApplicationExit) exit:" + runnable);
            return;
        }
        // The pool can still refuse the task with RejectedExecutionException; the catch logs it so
        // the caller never sees it.
        try {
            int activeCount = sThreadPoolExecutor.getActiveCount();
            if (activeCount > 0) {
                L.v(TAG, "ActiveCount:" + activeCount + ",execute:" + runnable);
            }
            sThreadPoolExecutor.execute(runnable);
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
        }
    }

    public static ThreadPoolExecutor getSingleTaskThreadPoolExecutor() {
        return sSingleTaskThreadPoolExecutor;
    }

    /**
     * A delay of zero or less runs the task through execute straight away.
     */
    public void executeDelay(Runnable runnable, int msgDelay) {
        if (msgDelay <= 0) {
            execute(runnable);
        } else {
            Handler delayHandler = delayHandler();
            Message message = delayHandler.obtainMessage(mMsgId.getAndIncrement(), runnable);
            // Scheduling the same runnable again replaces its stored id, so removeExecuteDelay
            // then cancels only the newest message.
            mDelayRunnableMap.put(runnable, message.what);
            delayHandler.sendMessageDelayed(message, msgDelay);
        }
    }

    /**
     * Does nothing if the runnable is not pending, including after its message has already fired.
     */
    public void removeExecuteDelay(Runnable runnable) {
        Integer msgId = mDelayRunnableMap.remove(runnable);
        if (msgId != null) {
            delayHandler().removeMessages(msgId);
        }
    }
}
