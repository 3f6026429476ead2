package net.fennora.sytaren.sdk_communication;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import net.fennora.sytaren.utils.L;

/**
 * Handles one command that the peer sends on a control connection (see ServerCtrlExecuteThread).
 * The request frame is copied into mCmdBaseReqWithData, process() reads it and may fill the
 * payload of mCmdResp; a zero result is answered with a frame of type getCMD() + 1 carrying that
 * payload, a non-zero result is answered by the thread as an error.
 */
public abstract class ReceiveCmdProcessor {
    public static final String TAG = "ReceiveCmdProcessor";

    final ReentrantLock mLock = new ReentrantLock();
    protected Context mContext;
    protected final IPxcCallback mPxcCallback;
    protected final CmdBaseHead mCmdBaseReqWithData = new CmdBaseHead();
    protected final CmdBaseHead mCmdResp = new CmdBaseHead();
    protected Throwable mProcessException;

    public ReceiveCmdProcessor(IPxcCallback callback) {
        mPxcCallback = callback;
    }

    /**
     * Takes over the received frame (header and a copy of its payload) and the stream the reply
     * goes to. The previous request's payload and reply are dropped first.
     */
    public void init(Context context, CmdBaseHead head, OutputStream os) {
        mContext = context;
        // The same instance serves every frame of this command, so both heads are reset before
        // each request.
        mCmdBaseReqWithData.clean();
        head.cloneTo(mCmdBaseReqWithData);
        mCmdResp.clean();
        mCmdResp.setOutputStream(os);
        // Reset so getException reports only this request's failure.
        mProcessException = null;
    }

    /**
     * Runs process() and, when it succeeds and a reply is expected, sends the reply frame.
     */
    public int handleCmd() throws IOException {
        int rst = process();
        // The reply goes out only on success; for a non-zero result answering is left to the
        // caller.
        if (rst == 0 && needReceiveReply()) {
            // The reply type is the request type plus one, e.g. 0x00030110 is answered with
            // 0x00030111.
            mCmdResp.setCmdType(getCMD() + 1);
            // An IOException here propagates, and the result of process() is then not returned.
            mCmdResp.write();
        }
        return rst;
    }

    protected abstract int process();

    public abstract int getCMD();

    /**
     * Whether the peer waits for an answer to this command.
     */
    public boolean needReceiveReply() {
        // Commands the peer does not answer override this to return false, so no reply frame is
        // written.
        return true;
    }

    public Throwable getException() {
        return mProcessException;
    }

    protected String getRequestString() {
        // A null or zero-length payload gives "", which the subclasses read as an empty JSON
        // object.
        if (mCmdBaseReqWithData.getByteData() != null && mCmdBaseReqWithData.getByteDataLength() > 0) {
            // Only the first getByteDataLength() bytes are decoded, as UTF-8.
            return new String(mCmdBaseReqWithData.getByteData(), 0, mCmdBaseReqWithData.getByteDataLength(),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return "";
    }

    @Override
    public String toString() {
        // E.g. "0x00030110:ECP_R2A_AUTH_HUID".
        return String.format("0x%08X:%s", getCMD(), getClass().getSimpleName());
    }

    protected void log(String msg) {
        L.d(getClass().getSimpleName(), msg);
    }
}
