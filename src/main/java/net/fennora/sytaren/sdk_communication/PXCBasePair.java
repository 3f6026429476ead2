/*
 * Base for one remote-control pairing: it keeps a table of receive handlers keyed by command id,
 * one outgoing queue of SendCmdProcessor items, the set of control-execute threads, and a single
 * ReverseServerCtrlExecuteConnection that is given the queue when started. Senders go through
 * addSendCmdIfConnected, which enqueues only while that connection is live and warns or closes the
 * connection as the queue grows. startNewReverseControlThread takes each new client socket and
 * replaces a live connection from the same address on a pool thread. Connect and disconnect hooks
 * sit in three lists whose entries may drop themselves after running, and release quits every
 * thread.
 */
package net.fennora.sytaren.sdk_communication;

import android.content.Context;
import android.util.SparseArray;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CUSTOM_PROTOCOL;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TIPS_RESULT;
import net.fennora.sytaren.sdk_communication.PXC.ECP_RECEIVE_HEART_BEAT;
import net.fennora.sytaren.utils.L;

/**
 * 远控基类,封装远控的基本操作如 :注册接收命令的处理,处理连接的命令等
 */
public abstract class PXCBasePair {
    /**
     * Queue length at which addSendCmdIfConnected refuses commands and quits the connection;
     * static and not final, so changing it affects every instance.
     */
    public static int MAX_CLOSE_QUEUE_SIZE = 1000;
    /**
     * Queue length above which a successfully queued command also raises onPxcQueueTooBig.
     */
    public static int MAX_QUEUE_SIZE = 100;
    /**
     * Return codes of startNewReverseControlThread: WAITING when a replacement is scheduled on the
     * pool, SUCCESS when started at once, FAILURE when a live connection belongs to a different
     * address.
     */
    public static final int RET_WAITING = 2;
    public static final int RET_SUCCESS = 1;
    public static final int RET_FAILURE = -1;
    public static final int SOCKET_SO_TIMEOUT = 3 * 1000;

    final String TAG;

    protected Context mContext;
    protected String mRemoteHostAddress;//保存连接进来的源IP地址
    /**
     * Null before the first start and after release; assigned under this object's lock, either
     * directly or inside the replacement task.
     */
    private ReverseServerCtrlExecuteConnection mReverseServerCtrlExecuteConnection;
    /**
     * The same queue is handed to every connection started here and is not cleared by release, so
     * items still in it when one connection quits remain for the next.
     */
    protected final LinkedBlockingQueue<SendCmdProcessor> mCmdQueue = new LinkedBlockingQueue<>();
    /**
     * A synchronized collection, so iteration is done inside synchronized(mCtrlThreads), as
     * Collections.synchronizedCollection requires.
     */
    protected final Collection<ServerCtrlExecuteThread> mCtrlThreads =
            Collections.synchronizedCollection(new ArrayList<>());

    //保存接收命令处理者注册对象
    private SparseArray<ReceiveCmdProcessor> mReceiveCMDProcessors = new SparseArray<>();
    private PxcCustomProtocolHandler mPxcCustom = new PxcCustomProtocolHandler();
    /**
     * Hooks run by onDisconnect; like the other two lists, an entry whose removeWhenExecute is
     * true is removed after its first run.
     */
    private final Collection<RemoveableRunnable> mOnDisconnect = Collections.synchronizedCollection(new ArrayList<>());
    private final Collection<RemoveableRunnable> mOnDisconnectBeforeSetFlag =
            Collections.synchronizedCollection(new ArrayList<>());
    private final Collection<RemoveableRunnable> mOnConnect = Collections.synchronizedCollection(new ArrayList<>());
    public IPxcCallback mPxcCallback;

    /**
     * The heart-beat and custom-protocol handlers are registered before any subclass constructor
     * code, so a subclass registering the same command ids replaces them.
     */
    public PXCBasePair(Context context, String tag, IPxcCallback callback) {
        TAG = tag;
        mContext = context;
        mPxcCallback = callback;
        registerReceiveCommand(new ECP_RECEIVE_HEART_BEAT(callback));
        registerReceiveCommand(new ECP_C2P_CUSTOM_PROTOCOL(this, callback));
        mPxcCustom.init(this);
    }


    /**
     * Threads recorded here are quit and cleared by release, listed by dump, and the first one
     * serves as the reference in isSameClientAddress.
     */
    public void addControlExecuteThread(ServerCtrlExecuteThread ctrlerThread) {
        if (!mCtrlThreads.contains(ctrlerThread)) {
            synchronized (mCtrlThreads) {
                mCtrlThreads.add(ctrlerThread);
            }
        }
    }

    public void removeControlExecuteThread(ServerCtrlExecuteThread ctrlerThread) {
        synchronized (mCtrlThreads) {
            mCtrlThreads.remove(ctrlerThread);
        }
    }


    /**
     * True only while a connection object exists and has not quit; addSendCmdIfConnected refuses
     * commands otherwise.
     */
    public boolean isConnecting() {
        return mReverseServerCtrlExecuteConnection != null && !mReverseServerCtrlExecuteConnection.isQuit();
    }

    /**
     * 加入发送给客户端命令
     */
    public boolean addSendCmdIfConnected(SendCmdProcessor processor) {
        // On builds where isMotoOrEasyRide is true, VR tips results are dropped before any queue
        // check, and false is returned.
        if (BuildConfigBridge.getImpl().isMotoOrEasyRide() && processor instanceof ECP_P2C_VR_TIPS_RESULT) {
            L.d(TAG, "两轮车临时不发ECP_P2C_VR_TIPS_RESULT");
            return false;
        }

        try {
            // The size is read before put, so the thresholds apply to the queue as it was: at 100
            // the command is queued silently, at 101 it is queued and onPxcQueueTooBig fires, at
            // 1000 it is refused.
            int size = mCmdQueue.size();
            if (isConnecting() && size < MAX_CLOSE_QUEUE_SIZE) {
                mCmdQueue.put(processor);
                if (size > MAX_QUEUE_SIZE) {
                    L.e(TAG, "Queue size big:" + size);
                    if (mPxcCallback != null) {
                        mPxcCallback.onPxcQueueTooBig();
                    }
                }
                return true;
            } else if (size >= MAX_CLOSE_QUEUE_SIZE) {
                L.e(TAG, "Queue size too big!:" + size);
                if (mReverseServerCtrlExecuteConnection != null) {
                    mReverseServerCtrlExecuteConnection.quit();
                }
                if (mPxcCallback != null) {
                    mPxcCallback.onPxcCloseByQueueTooBig();
                }
            } else {
                // Not connected: the command is dropped and only logged.
                L.d(TAG, "connection disconnected! " + mCtrlThreads.isEmpty() +
                                   " or " + (mReverseServerCtrlExecuteConnection == null || mReverseServerCtrlExecuteConnection.isQuit()) +
                                   ", cmd:" + processor);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        // False in every case except a successful enqueue, including when put throws.
        return false;
    }

    /**
     * 保存命令处理基础对象
     */
    public void registerReceiveCommand(ReceiveCmdProcessor processor) {
        if (processor != null) {
            mReceiveCMDProcessors.append(processor.getCMD(), processor);
        }
    }

    public void removeReceiveCommand(ReceiveCmdProcessor processor) {
        if (processor != null) {
            mReceiveCMDProcessors.remove(processor.getCMD());
        }
    }

    /**
     * Synchronized with startNewReverseControlThread, and clearing the connection field makes any
     * pending replacement task give up; the queue, receive handlers and hook lists survive.
     */
    public synchronized void release() {
        L.d(TAG, "release");
        if (mReverseServerCtrlExecuteConnection != null) {
            mReverseServerCtrlExecuteConnection.quit();
            mReverseServerCtrlExecuteConnection = null;
        }

        synchronized (mCtrlThreads) {
            for (ServerCtrlExecuteThread ctrlExecuteThread : mCtrlThreads) {
                ctrlExecuteThread.quit();
            }
            mCtrlThreads.clear();
        }

        mRemoteHostAddress = null;
    }

    /**
     * 获取注册的命令
     */
    public SparseArray<ReceiveCmdProcessor> getCmdProcessor() {
        // Returns the live array, not a copy, so callers see later registrations and removals.
        return mReceiveCMDProcessors;
    }

    /**
     * 新建远控线程
     */
    public synchronized int startNewReverseControlThread(AbstractSocket client) throws SocketException {

        // A live connection exists: a client from the same address replaces it asynchronously,
        // while any other address is refused.
        if (mReverseServerCtrlExecuteConnection != null && !mReverseServerCtrlExecuteConnection.isQuit()) {
            if (mReverseServerCtrlExecuteConnection.isSameClientAddress(client)) {
                final ReverseServerCtrlExecuteConnection oldConnection = mReverseServerCtrlExecuteConnection;
                // The pool task quits the old connection, waits up to 10 s for its thread to end
                // plus a 1 s pause, and only then starts the replacement, so the caller gets
                // RET_WAITING at once and onConnect runs on the pool thread.
                CBThreadPoolExecutor.getThreadPoolExecutor()
                        .execute(() -> {
                            long time = System.currentTimeMillis(); 
                            oldConnection.quit();
                            try {
                                oldConnection.join(10 * 1000);
                                Thread.sleep(1000);
                                ReverseServerCtrlExecuteConnection newConnection;
                                synchronized (PXCBasePair.this) {
                                    // A release or another start during that wait changes the
                                    // field, and the replacement is then dropped so it cannot
                                    // overwrite the newer state.
                                    if (mReverseServerCtrlExecuteConnection != oldConnection) {
                                        L.d(TAG, "connection changed, not starting replacement");
                                        return;
                                    }
                                    // Inside the lambda, this refers to the enclosing PXCBasePair,
                                    // so the new connection reports to this pair.
                                    newConnection =
                                            new ReverseServerCtrlExecuteConnection(mContext, client, mCmdQueue, this);
                                    mReverseServerCtrlExecuteConnection = newConnection;
                                    newConnection.start();
                                }
                                onConnect();
                                L.d(TAG, "start new " + newConnection.getName() + " cost:" + (System.currentTimeMillis() - time));
                            } catch (Exception e) {
                                L.e(TAG, e);
                            }
                        });
                return RET_WAITING;
            } else {
                L.e(TAG, "close socket because not same client address");
                return RET_FAILURE;
            }
        }

        // No live connection, either none yet or the old one has quit: start one immediately while
        // holding the lock.
        mReverseServerCtrlExecuteConnection = new ReverseServerCtrlExecuteConnection(mContext, client, mCmdQueue, this);
        mReverseServerCtrlExecuteConnection.start();
        L.d(TAG, "start new " + mReverseServerCtrlExecuteConnection.getName() + ", id:" + mReverseServerCtrlExecuteConnection.getId());
        return RET_SUCCESS;
    }

    public void addDisconnectCallBack(RemoveableRunnable callBack) {
        // Membership uses equals, so adding the same hook twice keeps a single entry.
        if (!mOnDisconnect.contains(callBack)) {
            mOnDisconnect.add(callBack);
        }
    }

    /**
     * These hooks are run by mOnDisconnectBeforeSetFlag().
     */
    public void addDisconnectBeforeSetFlagCallBack(RemoveableRunnable callBack) {
        if (!mOnDisconnectBeforeSetFlag.contains(callBack)) {
            mOnDisconnectBeforeSetFlag.add(callBack);
        }
    }

    public void removeDisconnectCallBack(RemoveableRunnable callBack) {
        mOnDisconnect.remove(callBack);
    }

    public void addConnectCallBack(RemoveableRunnable callBack) {
        if (!mOnConnect.contains(callBack)) {
            mOnConnect.add(callBack);
        }
    }

    public void removeConnectCallBack(RemoveableRunnable callBack) {
        mOnConnect.remove(callBack);
    }

    public void removeNotSendFromQueue(Class<?>... clazz) {
        // Collects matches first and removes them afterwards, so the loop is not disturbed while
        // iterating the queue.
        synchronized (mCmdQueue) {
            List<SendCmdProcessor> removeProcessor = new ArrayList<>();
            for (SendCmdProcessor processor : mCmdQueue) {
                for (Class<?> cl : clazz) {
                    // Exact class match only; instances of subclasses of a listed class stay
                    // queued.
                    if (processor.getClass() == cl) {
                        removeProcessor.add(processor);
                    }
                }
            }
            for (SendCmdProcessor processor : removeProcessor) {
                mCmdQueue.remove(processor);
                // Each removed command is told via onRemove that it will not be sent.
                processor.onRemove();
            }
        }
    }

    public String dump() {
        StringBuilder builder = new StringBuilder();
        builder.append("Cnt:");
        builder.append(mCtrlThreads.size());
        builder.append("\n");
        synchronized (mCtrlThreads) {
            for (ServerCtrlExecuteThread executeThread : mCtrlThreads) {
                executeThread.dump(builder);
            }
        }
        if (mReverseServerCtrlExecuteConnection == null) {
            builder.append("RSCtrl :");
            builder.append("null");
            builder.append("\n");
        } else {
            mReverseServerCtrlExecuteConnection.dump(builder);
        }
        return builder.toString();
    }

    /**
     * With no control threads any client matches; otherwise only the first thread in the
     * collection is compared.
     */
    public boolean isSameClientAddress(AbstractSocket client) {
        synchronized (mCtrlThreads) {
            if (mCtrlThreads.isEmpty()) {
                return true;
            } else {
                return mCtrlThreads.iterator().next().isSameClientAddress(client);
            }
        }
    }

    public static boolean isSameClientAddress(AbstractSocket reverseConnectSocket, AbstractSocket ctrlSocket) {
        // A missing or closed reverse socket imposes no address constraint.
        if (reverseConnectSocket == null || reverseConnectSocket.isClosed()) {
            return true;
        }
        return reverseConnectSocket.isSameClientAddress(ctrlSocket);
    }


    protected void mOnDisconnectBeforeSetFlag() {
        L.d(TAG, "onDisconnectBeforeSetFlag ,cnt:" + mOnDisconnectBeforeSetFlag.size());
        // Hooks run in insertion order while the list is locked; one that throws stops the loop
        // and propagates, unlike in onConnect.
        synchronized (mOnDisconnectBeforeSetFlag) {
            List<RemoveableRunnable> removeList = new ArrayList<>();
            for (RemoveableRunnable run : mOnDisconnectBeforeSetFlag) {
                run.run();
                if (run.removeWhenExecute()) {
                    removeList.add(run);
                }
            }
            for (RemoveableRunnable remove : removeList) {
                mOnDisconnectBeforeSetFlag.remove(remove);
            }
        }
    }

    protected void onDisconnect() {
        L.d(TAG, "onDisconnect ,cnt:" + mOnDisconnect.size());
        synchronized (mOnDisconnect) {
            List<RemoveableRunnable> removeList = new ArrayList<>();
            for (RemoveableRunnable run : mOnDisconnect) {
                run.run();
                if (run.removeWhenExecute()) {
                    removeList.add(run);
                }
            }
            for (RemoveableRunnable remove : removeList) {
                mOnDisconnect.remove(remove);
            }
        }
    }

    protected void onConnect() {
        L.d(TAG, "onConnect ,cnt:" + mOnConnect.size());
        synchronized (mOnConnect) {
            List<RemoveableRunnable> removeList = new ArrayList<>();
            for (RemoveableRunnable run : mOnConnect) {
                // Each hook is guarded, so one failing hook is logged and the rest still run.
                try {
                    run.run();
                } catch (Throwable throwable) {
                    L.e(TAG, throwable);
                }
                if (run.removeWhenExecute()) {
                    removeList.add(run);
                }
            }
            for (RemoveableRunnable remove : removeList) {
                mOnConnect.remove(remove);
            }
        }
    }

    public long getThreadId() {
        // -1 when no connection object exists.
        return mReverseServerCtrlExecuteConnection != null ? mReverseServerCtrlExecuteConnection.getId() : -1;
    }

    /**
     * Empty hook for subclasses that want to react to a control thread ending.
     */
    public void onControlThreadQuit(long id) {

    }

    protected void onCtrlPipeConnected(boolean connected) {

    }

    public String getRemoteHostAddress() {
        return mRemoteHostAddress;
    }

    public PxcCustomProtocolHandler getCustomProtocolHandler() {
        return mPxcCustom;
    }
}
