package net.fennora.sytaren.bridge;

import java.lang.reflect.Proxy;

import net.fennora.sytaren.common.base.EcpEventListener;
import net.fennora.sytaren.utils.L;

/**
 * Holder of the car key/event handler "<this class name>Impl", loaded by reflection. getImpl
 * returns that instance itself (callers test it with instanceof); without it a no-op listener.
 */
public class EcpEventBridge {
    private static final String TAG = "EcpEventBridge";
    private static EcpEventListener sInstance;

    private EcpEventBridge() {
    }

    /**
     * The first call fixes the instance, either the Impl or the no-op proxy, and it is never
     * rebuilt.
     */
    public static EcpEventListener getImpl() {
        if (sInstance == null) {
            synchronized (EcpEventBridge.class) {
                if (sInstance == null) {
                    sInstance = create();
                }
            }
        }
        return sInstance;
    }

    private static EcpEventListener create() {
        String format = String.format("%sImpl", EcpEventBridge.class.getName());
        try {
            // A class of the wrong type also lands in the catch (ClassCastException) and gives the
            // no-op proxy.
            return (EcpEventListener) Class.forName(format).newInstance();
        } catch (Exception e) {
            L.e(TAG, String.format("not support %s", format));
        }
        // Every method of the no-op listener does nothing; its only non-void methods are
        // Object's, answered by the proxy itself.
        return (EcpEventListener) Proxy.newProxyInstance(EcpEventListener.class.getClassLoader(),
                new Class<?>[]{EcpEventListener.class}, (proxy, method, args) -> {
                    // Object's methods need real answers: equals is identity, hashCode is the
                    // identity hash, and toString is a fixed name.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                return "EcpEventBridge.NoOp";
                        }
                    }
                    // Null for every listener method. A listener method with a primitive return
                    // type would throw NullPointerException here, so those methods must stay void
                    // or return objects.
                    return null;
                });
    }
}
