/*
 * Carries one packet of voice-assistant PCM as the raw frame payload. The setters copy caller
 * bytes into a private array, the appender extends it, and preRequest passes that array with its
 * length to the base request.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * A packet of voice-assistant PCM for the car (raw payload, after ECP_P2C_AUDIO_START); as a 0x60 command
 * it gets no reply.
 */
public class ECP_P2C_AUDIO_VR_DATA extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_AUDIO_VR_DATA";
    public static final int CMD = 0x60000020;

    private byte[] mData = new byte[0];
    private int mLength;

    public ECP_P2C_AUDIO_VR_DATA(Context context) {
        super(context);
    }

    public void setAudioData(byte[] data, int length) {
        setAudioData(data, 0, length);
    }

    public void setAudioData(byte[] data, int offset, int length) {
        mData = new byte[length];
        System.arraycopy(data, offset, mData, 0, length);
        mLength = length;
    }

    /**
     * Appends more audio to this command.
     */
    public void addAudioData(byte[] data, int length) {
        byte[] joined = new byte[mLength + length];
        System.arraycopy(mData, 0, joined, 0, mLength);
        // The new bytes go after the first mLength bytes. If data is shorter than length,
        // System.arraycopy throws before mData is reassigned, so the command keeps its old audio.
        System.arraycopy(data, 0, joined, mLength, length);
        mData = joined;
        mLength = joined.length;
    }

    @Override
    protected int preRequest() {
        // The array and mLength reach the base request together, and they match because every
        // setter updates both.
        mCmdBaseReq.setByteData(mData, mLength);
        return 0;
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    @Override
    public String toString() {
        return super.toString() + " len:" + mLength;
    }
}
