package net.fennora.sytaren.common.base;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A byte stream whose buffer can be read in place (getRawByteArray, valid up to size()) while a
 * lock keeps writers out; used for the encoded frames sent to the car.
 */
public class ByteArrayOutputStreamExt extends ByteArrayOutputStream {
    private final int minCapacity;
    private final ReentrantLock lock = new ReentrantLock();

    public ByteArrayOutputStreamExt(int size) {
        super(size);
        this.minCapacity = size;
    }

    public int getMinCapacity() {
        return minCapacity;
    }

    public byte[] getRawByteArray() {
        // This is the internal array, not a copy. Only the first size() bytes are valid, and a
        // write that grows the stream replaces the array.
        return buf;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        // An unlock from a thread that does not hold the lock does nothing instead of throwing.
        // The lock is reentrant, so each lock() needs its own unlock().
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
