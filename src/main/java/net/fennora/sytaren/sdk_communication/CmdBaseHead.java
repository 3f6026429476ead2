/*
 * Frames commands for a byte stream as a 16-byte little-endian header followed by an optional
 * payload. The header holds the command type at offset 0, the total length including the header at
 * offset 4, and at offset 8 a check value equal to type XOR length. read() fills the header and
 * payload from the input stream and reports a Status, while write() derives length and check value
 * from the current payload before sending. Set the streams before calling read() or write(), and
 * note that one instance's payload buffer is reused across reads.
 */
package net.fennora.sytaren.sdk_communication;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.fennora.sytaren.utils.L;

public class CmdBaseHead {

    public static final String TAG = "CmdBaseHead";
    /**
     * Backing array for the header; mByteBuffer wraps this same array, so the put and get calls
     * below read and write these bytes directly.
     */
    private final byte[] mRealByteBuffer = new byte[16];

    public int getCmdType() {
        return mByteBuffer.getInt(0);
    }

    int getLength() {
        return mByteBuffer.getInt(4);
    }

    void setLength(int length) {
        mByteBuffer.putInt(4, length);
    }

    public void setCmdType(int type) {
        mByteBuffer.putInt(0, type);
    }

    int getMagic() {
        return mByteBuffer.getInt(8);
    }

    private final ByteBuffer mByteBuffer = ByteBuffer.wrap(mRealByteBuffer).order(ByteOrder.LITTLE_ENDIAN);

    private byte[] mByteData;
    private int mByteDataLength;
    public byte[] getByteData() {
        return mByteData;
    }

    public int getByteDataLength() {
        return mByteDataLength;
    }

    protected InputStream  mInputStream;
    protected OutputStream mOutputStream;

    public void setInputStream(InputStream inputStream) {
        this.mInputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        // Buffering lets the header and payload leave together at the flush in write().
        this.mOutputStream = new BufferedOutputStream(outputStream);
    }

    public Status read() {
        try {
            if (!receiveByteArray(mInputStream, 16, mRealByteBuffer)) {
                return Status.ReadHeadError;
            }
        } catch (SocketTimeoutException e) {
            // Only a timeout while reading the header maps to TimeOut; a timeout during the
            // payload is caught as an IOException and becomes ReadDataError.
            return Status.TimeOut;
        } catch (IOException e) {
            L.e(TAG, e);
            return Status.ReadHeadError;
        }

        // Example: type 0x10 with length 24 (0x18) needs a check value of 0x08.
        if ((getCmdType() ^ getLength()) != getMagic()) {
            return Status.MagicError;
        }

        // A declared length of exactly 16 means an empty payload, and anything smaller is rejected
        // below.
        mByteDataLength = getLength() - 16;

        if (mByteDataLength < 0) {
            return Status.LengthError;
        }

        try {
            if (!receiveByteData(mInputStream, mByteDataLength)) {
                return Status.ReadDataError;
            }
        } catch (IOException e) {
            L.e(TAG, e);
            return Status.ReadDataError;
        }

        return Status.OK;
    }

    public void write() throws IOException {
        if (mByteData == null || mByteDataLength <= 0) {
            setLength(16);
        } else {
            setLength(16 + mByteDataLength);
        }

        // The check value is computed after setLength so that it matches the length the receiver
        // will XOR against.
        mByteBuffer.putInt(8, getCmdType() ^ getLength());

        this.mOutputStream.write(mRealByteBuffer);

        if (mByteData != null && mByteData.length > 0) {
            this.mOutputStream.write(mByteData, 0, mByteDataLength);
        }

        this.mOutputStream.flush();

    }

    public void setByteData(byte[] byteData) {
        this.mByteData = byteData;
        if (byteData != null) {
            this.mByteDataLength = byteData.length;
        } else {
            this.mByteDataLength = 0;
        }
    }

    public void setByteData(byte[] byteData, int arrayLength) {
        this.mByteData = byteData;
        this.mByteDataLength = arrayLength;
    }

    private boolean receiveByteData(InputStream inputStream, int len) throws IOException {
        // An existing buffer that is large enough is reused, so mByteData can be longer than the
        // payload; readers must use getByteDataLength.
        if (mByteData != null && mByteData.length >= len) {
            return receiveByteArray(inputStream, len, mByteData);
        }

        // grow the buffer as data arrives instead of trusting the declared length up front
        byte[] array = (mByteData != null && mByteData.length > 0) ? mByteData : new byte[Math.min(len, 8192)];
        int received = 0;
        while (received < len) {
            if (received == array.length) {
                // Capacity doubles but never exceeds len; for len 20000 it grows 8192, 16384, then
                // 20000.
                array = Arrays.copyOf(array, (int) Math.min((long) len, array.length * 2L));
            }

            int toRead = Math.min(array.length - received, 8192);
            int local = inputStream.read(array, received, toRead);

            if (local <= 0) {
                throw new IOException(inputStream + " readed " + local);
            }

            received += local;
        }

        mByteData = array;
        return true;
    }

    /**
     * Reads at most 8192 bytes per call until len bytes arrive, and throws if the stream ends
     * first.
     */
    public static boolean receiveByteArray(InputStream inputStream, int len, byte[] array) throws IOException {
        for (int i = 0; i < len; ) {
            int toRead = len - i;
            if (toRead > 8192) {
                toRead = 8192;
            }

            int local = inputStream.read(array, i, toRead);

            if (local <= 0) {
                throw new IOException(inputStream + " readed " + local);
            }

            i += local;
        }

        return true;
    }

    public void cloneTo(CmdBaseHead other) {
        System.arraycopy(this.mRealByteBuffer, 0, other.mRealByteBuffer, 0, 16);

        // The payload is copied only when present; otherwise the target keeps its own payload.
        if (this.getByteDataLength() > 0 && this.mByteData != null) {
            other.setByteData(Arrays.copyOf(this.mByteData, this.getByteDataLength()));
        }
    }

    /**
     * Dropping the buffer makes the next read allocate a new one instead of overwriting this
     * array.
     */
    public void clean() {
        mByteData = null;
        mByteDataLength = 0;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ":0x" + Integer.toHexString(this.getCmdType());
    }
}
