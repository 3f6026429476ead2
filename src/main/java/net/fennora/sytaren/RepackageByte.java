package net.fennora.sytaren;

/**
 * Cuts a byte stream into packages of a fixed length: appended data is collected and every full
 * package is handed to onOnePackageFinished (a new array each time); the rest waits for more data.
 */
public abstract class RepackageByte {
    private final byte[] mPackage;
    private int mFilled;

    public RepackageByte(int packageLength) {
        mPackage = new byte[packageLength];
    }

    public abstract void onOnePackageFinished(byte[] data);

    public synchronized void appendData(byte[] data, int offset, int length) {
        // With a zero-length package the data is dropped; otherwise n would stay 0 and the loop
        // would never end.
        if (mPackage.length == 0) {
            return;
        }
        while (length > 0) {
            // With a package of 188 bytes, 100 filled and 300 appended: 88 bytes finish one
            // package, 188 finish another, and 24 wait.
            int n = Math.min(length, mPackage.length - mFilled);
            System.arraycopy(data, offset, mPackage, mFilled, n);
            mFilled += n;
            offset += n;
            length -= n;
            if (mFilled == mPackage.length) {
                // A copy is handed on because mPackage is reused for the next package.
                onOnePackageFinished(mPackage.clone());
                mFilled = 0;
            }
        }
    }
}
