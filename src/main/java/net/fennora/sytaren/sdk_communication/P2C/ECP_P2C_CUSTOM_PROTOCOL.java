package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * A custom-protocol message to the peer, framed like ECP_C2P_CUSTOM_PROTOCOL: sub command and
 * sequence (int32 LE each), then the data. The peer sends no frame reply; an answer comes back as
 * its own custom-protocol message.
 */
public class ECP_P2C_CUSTOM_PROTOCOL extends SendCmdProcessor {
    public static final int CMD = 0x60000800;

    private final byte[] mData;
    private int mSubCmd;
    private int mSeq;

    /**
     * The array is kept by reference, not copied, so changes to it before sending go out.
     */
    public ECP_P2C_CUSTOM_PROTOCOL(Context context, byte[] data) {
        super(context);
        mData = data;
    }

    public void setSubCmd(int subCmd) {
        mSubCmd = subCmd;
    }

    public int getSubCmd() {
        return mSubCmd;
    }

    public void setSeq(int seq) {
        mSeq = seq;
    }

    public int getSeq() {
        return mSeq;
    }

    @Override
    protected int preRequest() {
        int length = mData == null ? 0 : mData.length;
        // An 8-byte header plus the data. For example, 3 data bytes with sub 1 and seq 2 give 11
        // bytes: 01 00 00 00 02 00 00 00, then the data. Null data sends the header only.
        ByteBuffer buffer = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(mSubCmd).putInt(mSeq);
        if (mData != null) {
            buffer.put(mData);
        }
        mCmdBaseReq.setByteData(buffer.array());
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " sub:" + mSubCmd + " seq:" + mSeq;
    }
}
