package net.fennora.sytaren.sdk_communication;

import android.content.Context;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CUSTOM_PROTOCOL;
import net.fennora.sytaren.utils.L;

/**
 * Custom-protocol requests of one pair: each request gets a sequence number; the peer's answer
 * (sub command + 1, same sequence) is handed to the waiting IOnCustomDataResponse, or onError(-1)
 * when none arrives within the timeout.
 */
public class PxcCustomProtocolHandler {
    private static final String TAG = "PxcCustomProtocol";
    /**
     * Starts at 0, so the first request gets 1; after Integer.MAX_VALUE the numbers wrap to
     * negative.
     */
    private final AtomicInteger mSeq = new AtomicInteger(0);
    /**
     * Guarded by its own lock; a timeout and an answer race for each entry, and whichever removes
     * it first wins.
     */
    private final SparseArray<Pending> mPending = new SparseArray<>();
    /**
     * Must be set by init before sendCustomData or replayCustomData is called.
     */
    private PXCBasePair mPair;

    void init(PXCBasePair pair) {
        mPair = pair;
    }

    /**
     * Queues the request; false when the pair is not connected (the callback then gets onError(-2)).
     */
    public boolean sendCustomData(ECP_P2C_CUSTOM_PROTOCOL protocol, long timeoutMs, IOnCustomDataResponse response) {
        final int seq = mSeq.incrementAndGet();
        protocol.setSeq(seq);
        // The entry is registered before the command is queued, so even a very fast answer finds
        // it.
        final Pending pending = new Pending(protocol.getSubCmd(), response);
        // Without a response nothing is tracked, and the peer's answer is not matched to this
        // request.
        if (response != null) {
            synchronized (mPending) {
                mPending.put(seq, pending);
            }
        }
        if (!mPair.addSendCmdIfConnected(protocol)) {
            // take hands out an entry only once, so onError(-2) fires at most once and never after
            // an answer.
            if (take(seq) != null && response != null) {
                response.onError(-2, "not connected");
            }
            return false;
        }
        // A timeout of 0 or less means no timer, and the entry waits until an answer arrives.
        if (response != null && timeoutMs > 0) {
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(() -> {
                // If the answer already took the entry, this finds nothing and reports nothing.
                Pending timedOut = take(seq);
                if (timedOut != null) {
                    L.e(TAG, "timeout sub:" + timedOut.subCmd + " seq:" + seq);
                    timedOut.response.onError(-1, "timeout");
                }
            }, (int) Math.min(timeoutMs, Integer.MAX_VALUE));
        }
        return true;
    }

    /**
     * Answers a request of the peer with the given sub command and its sequence number.
     */
    public boolean replayCustomData(Context context, byte[] data, int subCmd, int index) {
        ECP_P2C_CUSTOM_PROTOCOL reply = new ECP_P2C_CUSTOM_PROTOCOL(context, data);
        reply.setSubCmd(subCmd);
        // The peer's own sequence number is reused so the peer can match this reply to its
        // request.
        reply.setSeq(index);
        return mPair.addSendCmdIfConnected(reply);
    }

    /**
     * Called for every custom message from the peer; true when it answered a pending request.
     */
    public boolean onResponse(int subCmd, int seq, byte[] body) {
        synchronized (mPending) {
            Pending pending = mPending.get(seq);
            // The answer must carry the request's sub command plus one, so request 0x10 is
            // answered by 0x11; a mismatch leaves the request waiting.
            if (pending == null || pending.subCmd + 1 != subCmd) {
                return false;
            }
            mPending.remove(seq);
            // The callback runs while the lock is held, so a slow callback holds up timeouts and
            // other answers.
            pending.response.onResponse(subCmd, body);
            return true;
        }
    }

    private Pending take(int seq) {
        synchronized (mPending) {
            Pending pending = mPending.get(seq);
            // Removing a key that is not there changes nothing; the result is then null.
            mPending.remove(seq);
            return pending;
        }
    }

    private static class Pending {
        final int subCmd;
        final IOnCustomDataResponse response;

        Pending(int subCmd, IOnCustomDataResponse response) {
            this.subCmd = subCmd;
            this.response = response;
        }
    }
}
