package net.fennora.sytaren.sdk_communication.C2P;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.PXCBasePair;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.utils.L;

/**
 * A custom-protocol message from the peer. Payload: sub command (int32 LE), request sequence
 * (int32 LE), then the body. An odd sub command answers one of the phone's own requests (see
 * PxcCustomProtocolHandler); an even one is a request that goes to the callback.
 */
public class ECP_C2P_CUSTOM_PROTOCOL extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_CUSTOM_PROTOCOL";
    public static final int CMD = 0x00010800;

    private final PXCBasePair mPair;
    private int mSubCmd;
    private int mRequestSeq;
    private byte[] mBody;

    public ECP_C2P_CUSTOM_PROTOCOL(PXCBasePair pair, IPxcCallback callback) {
        super(callback);
        mPair = pair;
    }

    /**
     * Builds the copy handed to the callback. It has no pair or callback, so it only carries the
     * parsed fields.
     */
    private ECP_C2P_CUSTOM_PROTOCOL(int subCmd, int seq, byte[] body) {
        super(null);
        mPair = null;
        mSubCmd = subCmd;
        mRequestSeq = seq;
        mBody = body;
    }

    @Override
    protected int process() {
        int length = mCmdBaseReqWithData.getByteDataLength();
        byte[] data = mCmdBaseReqWithData.getByteData();
        // The 8-byte header holds two little-endian ints. For example, a 12-byte payload 03 00 00
        // 00 07 00 00 00 … gives sub 3, seq 7 and a 4-byte body.
        if (data == null || length < 8) {
            mProcessException = new IllegalArgumentException("custom protocol shorter than 8 bytes");
            return 0x80000001;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        int subCmd = buffer.getInt();
        int seq = buffer.getInt();
        // The body is copied out, so it does not follow later changes to the request buffer. A
        // payload of exactly 8 bytes gives an empty body.
        byte[] body = Arrays.copyOfRange(data, 8, length);
        // Each message gets its own object, because the callback may keep it after this call.
        ECP_C2P_CUSTOM_PROTOCOL message = new ECP_C2P_CUSTOM_PROTOCOL(subCmd, seq, body);
        L.d(TAG, "receive:" + message);
        // The pair's handler is asked first; when it claims the message, the callback never sees
        // it. Without a pair, every message goes to the callback.
        if (mPair != null && mPair.getCustomProtocolHandler().onResponse(subCmd, seq, body)) {
            return 0;
        }
        mPxcCallback.onCustomDataReceive(message);
        return 0;
    }

    public int getSubCmd() {
        return mSubCmd;
    }

    public int getRequestSeq() {
        return mRequestSeq;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes show through.
     */
    public byte[] getBody() {
        return mBody;
    }

    /**
     * The body as UTF-8 text ("" when empty).
     */
    public String getRequestBody() {
        return mBody == null ? "" : new String(mBody, StandardCharsets.UTF_8);
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        // Only the body length is logged, never its content.
        return super.toString() + " sub:" + mSubCmd + " seq:" + mRequestSeq + " len:" + (mBody == null ? 0 : mBody.length);
    }
}
