/*
 * Singleton proxy for binding and unbinding the package and socket services, starting and stopping
 * the socket service, and the update checks. The first getImpl call builds it under the class
 * lock, and its constructor makes the one attempt to create the Impl class named after it. Later
 * calls reuse that instance and whatever the attempt produced.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.utils.L;

/**
 * 更新检查与后台服务（包服务、socket 服务）
 * Proxy that loads "<this class name>Impl" by reflection and forwards each call to it; without
 * that class every call is a no-op that returns a neutral default.
 */
public class PackageServiceBridge implements PackageServiceBridgeInterface {
    private static final String TAG = "PackageServiceBridge";
    /**
     * Created on the first getImpl call and kept for the life of the process, so the reflective
     * load is tried only once.
     */
    private static PackageServiceBridgeInterface sInstance;
    /**
     * Stays null when the class is missing, cannot be instantiated or does not implement the
     * interface; every method checks it first.
     */
    private PackageServiceBridgeInterface mImpl;

    private PackageServiceBridge() {
        // The runtime class name gives net.fennora.sytaren.bridge.PackageServiceBridgeImpl here.
        String format = String.format("%sImpl", getClass().getName());
        try {
            Class<?> clz = Class.forName(format);
            // newInstance needs an accessible no-argument constructor. A missing class, an
            // instantiation error and a failed cast all end in the catch below.
            mImpl = (PackageServiceBridgeInterface) clz.newInstance();
        } catch (Exception e) {
            // The failure is only logged, so the bridge still works, with mImpl left null.
            L.e(TAG, String.format("not support %s", format));
        }
    }

    public static PackageServiceBridgeInterface getImpl() {
        if (sInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a proxy.
            synchronized (PackageServiceBridge.class) {
                if (sInstance == null) {
                    sInstance = new PackageServiceBridge();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void bindPackageService() {
        if (mImpl != null) {
            mImpl.bindPackageService();
        }
    }

    @Override
    public void unbindPackageService() {
        if (mImpl != null) {
            mImpl.unbindPackageService();
        }
    }

    @Override
    public void bindSocketService() {
        if (mImpl != null) {
            mImpl.bindSocketService();
        }
    }

    @Override
    public void unbindSocketService() {
        if (mImpl != null) {
            mImpl.unbindSocketService();
        }
    }

    @Override
    public void startSocketService() {
        if (mImpl != null) {
            mImpl.startSocketService();
        }
    }

    @Override
    public void stopSocketService() {
        if (mImpl != null) {
            mImpl.stopSocketService();
        }
    }

    @Override
    public void checkEcUpdate(boolean manual) {
        if (mImpl != null) {
            mImpl.checkEcUpdate(manual);
        }
    }

    @Override
    public void checkRV10Update() {
        if (mImpl != null) {
            mImpl.checkRV10Update();
        }
    }

    @Override
    public void checkRV20Update() {
        if (mImpl != null) {
            mImpl.checkRV20Update();
        }
    }
}
