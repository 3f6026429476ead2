/*
 * Routes Runnables to the main thread, to a shared background pool, or to a delay thread that
 * later hands them to that pool. Static helpers reach the pool through the lazily created
 * singleton, whose constructor stores the shared InnerThreadPoolExecutor in a static field. Every
 * execute path first checks that pool's shutdown state and the singleton's exit flag, and drops
 * the task with a log when either blocks it. Threads from both pools share one name counter and
 * one uncaught-exception handler.
 */
package net.sytaren.baidumap.utils;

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

    /**
     * Shared by every thread the factory makes, so names run "CBThreadPool #1", "#2" and onward
     * across both pools.
     */
    private static final AtomicInteger M_COUNT = new AtomicInteger(1);

    private static final ThreadFactory S_THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CBThreadPool #" + M_COUNT.getAndIncrement());
            thread.setUncaughtExceptionHandler(sThreadUncaughtExceptionHandler);
            return thread;
        }
    };

    /**
     * Network timeouts and unknown-host failures only print a stack trace; any other uncaught
     * throwable goes to the error log together with its thread.
     */
    public static Thread.UncaughtExceptionHandler sThreadUncaughtExceptionHandler = (thread, throwable) -> {
        if (throwable instanceof SocketTimeoutException || throwable instanceof UnknownHostException) {
            throwable.printStackTrace();
        } else {
            L.e(TAG, thread, throwable);
        }
    };

    /**
     * ThreadPoolExecutor grows past its core size only when the queue refuses a task, and an
     * unbounded queue never does, so this pool keeps one thread and runs tasks one at a time in
     * submission order.
     */
    private static final ThreadPoolExecutor sSingleTaskThreadPoolExecutor = new ThreadPoolExecutor(1,
            128,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            S_THREAD_FACTORY
    );

    private static ThreadPoolExecutor sThreadPoolExecutor;
    private static CBThreadPoolExecutor sInstance;

    /**
     * Set by setApplicationExit; while it is true, execute and executeImmediately drop every task
     * instead of running it.
     */
    private boolean isApplicationExit;

    public void setApplicationExit() {
        isApplicationExit = true;
    }

    public void setApplicationStart() {
        isApplicationExit = false;
    }

    /**
     * Goes through getThreadPoolExecutor, so calling it creates the singleton and the inner pool
     * if they do not exist yet.
     */
    public static boolean isApplicationExit() {
        return getThreadPoolExecutor().isApplicationExit;
    }

    private static Handler mMainHandler;
    private static Handler mDelayHandler;
    /**
     * Maps each pending delayed Runnable to its message id; the entry is removed when the message
     * fires or is cancelled.
     */
    private final Hashtable<Runnable, Integer> mDelayRunnableMap = new Hashtable<>();
    /**
     * Starts at 1 so every id issued here is positive, which is how the delay handler tells these
     * messages apart from ordinary posts.
     */
    private final AtomicInteger mMsgId = new AtomicInteger(1);

    public static void runOnMainThread(Runnable runnable) {
        runOnMainThread(runnable, 0);
    }

    /**
     * Only a positive delay posts a delayed message; a zero or negative delay runs the Runnable at
     * once when already on the main thread, and otherwise posts it to the main queue.
     */
    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        if (delayMillis > 0) {
            mainHandler().postDelayed(runnable, delayMillis);
            return;
        }
        if (onMainThread()) {
            runnable.run();
            return;
        }
        // post returns false when the main looper is exiting, in which case the Runnable never
        // runs and only this log line records it.
        boolean post = mainHandler().post(runnable);
        if (!post) {
            L.ps(TAG, "runOnMainThread post fail!");
        }
    }

    public static void removeOnMainDelayRunnable(Runnable runnable) {
        mainHandler().removeCallbacks(runnable);
    }

    public static void runOnNewSubThread(Runnable runnable) {
        runOnSubThread(runnable, true);
    }

    public static void runOnSubThread(Runnable runnable) {
        runOnSubThread(runnable, false);
    }

    /**
     * From the main thread the task always goes to the pool; from any other thread it runs inline
     * on the caller unless newThread asks for the pool.
     */
    private static void runOnSubThread(Runnable runnable, boolean newThread) {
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

    private synchronized static Handler mainHandler() {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    /**
     * Lazily starts one HandlerThread named "DelayHandler" whose looper only times delayed work;
     * the task itself is handed to the pool, so a slow Runnable does not hold up later timers.
     */
    private synchronized static Handler delayHandler() {
        if (mDelayHandler == null) {
            HandlerThread handlerThread = new HandlerThread("DelayHandler");
            handlerThread.start();
            mDelayHandler = new Handler(handlerThread.getLooper()) {
                @Override
                public void dispatchMessage(final Message msg) {
                    // Messages with a positive what come from executeDelay and carry the Runnable
                    // in obj; removing the map entry first lets removeExecuteDelay treat the task
                    // as already fired. Posted Runnables have what 0 and take the normal dispatch
                    // path.
                    if (msg.what > 0) {
                        Runnable runnable = (Runnable) msg.obj;
                        final CBThreadPoolExecutor threadPoolExecutor = getThreadPoolExecutor();
                        threadPoolExecutor.mDelayRunnableMap.remove(runnable);
                        threadPoolExecutor.execute(runnable);
                    } else {
                        super.dispatchMessage(msg);
                    }
                }
            };
        }
        return mDelayHandler;
    }

    public static boolean onMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    //核心线程都在忙时另起新线程立即执行
    public void executeImmediately(final Runnable runnable) {
        if (sThreadPoolExecutor.isShutdown() ||
                sThreadPoolExecutor.isTerminating() ||
                sThreadPoolExecutor.isTerminated() ||
                isApplicationExit) {
            L.e(TAG, "drop by exit:" + runnable);
            return;
        }
        // Uses the pool only while some core thread is idle; with 4 core threads and 4 active
        // tasks the Runnable would wait in the queue, so it gets its own thread instead.
        if (sThreadPoolExecutor.getActiveCount() < sThreadPoolExecutor.getCorePoolSize()) {
            execute(runnable);
        } else {
            L.d(TAG, "start new Thread!");
            // This thread lives outside the pool, so it gets no timing log and is not counted by
            // getActiveCount.
            Thread workThread = new Thread(runnable, "CBThreadPool##");
            workThread.setUncaughtExceptionHandler(sThreadUncaughtExceptionHandler);
            workThread.start();
        }
    }

    public void execute(Runnable runnable) {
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
        // Errors from submission, such as a RejectedExecutionException, are logged here rather
        // than thrown to the caller.
        try {
            int activeCount = sThreadPoolExecutor.getActiveCount();
            if (activeCount > 0) {
                L.v(TAG, "ActiveCount:" + activeCount + ",execute:" + runnable);
            }
            sThreadPoolExecutor.execute(runnable);
        } catch (Throwable e) {
            L.e(TAG, e);
        }
    }

    public static ThreadPoolExecutor getSingleTaskThreadPoolExecutor() {
        return sSingleTaskThreadPoolExecutor;
    }

    public void executeDelay(final Runnable runnable, int delay) {
        if (delay > 0) {
            final Handler handler = delayHandler();
            // Each call takes a fresh id, so scheduling the same Runnable twice leaves two pending
            // messages while the map keeps only the newer id; removeExecuteDelay then cancels only
            // that later one.
            Message message = handler.obtainMessage(mMsgId.getAndIncrement(), runnable);
            mDelayRunnableMap.put(runnable, message.what);
            handler.sendMessageDelayed(message, delay);
            return;
        }
        execute(runnable);
    }

    public void removeExecuteDelay(Runnable runnable) {
        // A null result means the task already fired or was never delayed, so nothing is removed.
        Integer key = mDelayRunnableMap.remove(runnable);
        if (key != null) {
            delayHandler().removeMessages(key);
        }
    }

    /**
     * Work beyond the core threads, one per available processor, waits in a 128-slot queue, and
     * only when that queue is full are extra threads created; these exit after 10 idle seconds. On
     * 4 processors, the 133rd task pending at once starts a fifth thread. Any task running longer
     * than 50 ms is logged.
     */
    private static class InnerThreadPoolExecutor extends ThreadPoolExecutor {

        private final static int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        private final static int CORE_POOL_SIZE = CPU_COUNT;
        private final static int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;
        private final static int KEEP_ALIVE = 10;
        private final static BlockingQueue<Runnable> S_POOL_WORK_QUEUE = new LinkedBlockingQueue<>(128);
        private static InnerThreadPoolExecutor sInnerThreadPoolExecutor;

        /**
         * Start time per worker thread, set in beforeExecute and read back in afterExecute on that
         * same thread.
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
            Long aLong = sStartTime.get();
            // A task that started at 1000 ms and ended at 1075 ms costs 75 and is logged; a
            // missing start time counts from 0.
            long costTime = System.currentTimeMillis() - (aLong == null ? 0 : aLong);
            if (costTime > 50) {
                String name = r.toString();
                if (r instanceof RunnableWithName) {
                    name = ((RunnableWithName) r).getName();
                }
                L.e(TAG, name + "  cost:" + costTime);
            }
        }

        private static synchronized InnerThreadPoolExecutor getInstance() {
            if (sInnerThreadPoolExecutor == null) {
                sInnerThreadPoolExecutor = new InnerThreadPoolExecutor(CORE_POOL_SIZE,
                        MAXIMUM_POOL_SIZE,
                        KEEP_ALIVE, TimeUnit.SECONDS,
                        S_POOL_WORK_QUEUE,
                        S_THREAD_FACTORY
                );
            }
            return sInnerThreadPoolExecutor;
        }
    }
}
