/*
 * Forwards application lifecycle callbacks by reflection to the voice SDK's ApplicationAdapter
 * singleton, doing nothing beyond a debug log when that class or method cannot be reached.
 */
package net.fennora.sytaren.speech.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.lang.reflect.Method;

class ApplicationAdapterReflect {

    /**
     * Each call looks up the class and calls its static getInstance. It then finds and invokes the
     * named method with one parameter of the given type, or with none when parameterTypes is null.
     * Any exception, such as a missing class or method, is caught and only logged at debug level,
     * so callers never see a failure.
     */
    private static void invokeAdapter(String methodName, Class<?> parameterTypes, Object parameter) {
        try {
            Class<?> clazz = Class.forName("com.txznet.voice.sdk.app.ApplicationAdapter");
            Method method = clazz.getMethod("getInstance");
            if (method != null) {
                Object o = method.invoke(null);
                if (o != null) {
                    if (parameterTypes == null) {
                        method = clazz.getMethod(methodName);
                    } else {
                        method = clazz.getMethod(methodName, parameterTypes);
                    }

                    if (method != null) {
                        if (parameter == null) {
                            method.invoke(o);
                        } else {
                            method.invoke(o, parameter);
                        }
                        Log.d("ApplicationAdapter", String.format("com.txznet.voice.sdk.app.ApplicationAdapter.getInstance().%s(%s)", methodName, parameter));
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ApplicationAdapter", "not support TXZ methodName: " + methodName + " parameterTypes: " + parameterTypes + " parameter: " + parameter);
        }
    }

    public static void attachBaseContext(Context base) {
        invokeAdapter("attachBaseContext", Context.class, base);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        invokeAdapter("onConfigurationChanged", Configuration.class, newConfig);
    }

    public static void onCreate() {
        invokeAdapter("onCreate", null, null);
    }

    public static void onLowMemory() {
        invokeAdapter("onLowMemory", null, null);
    }

    public static void onTerminate() {
        invokeAdapter("onTerminate", null, null);
    }

    public static void onTrimMemory(int level) {
        // Integer.TYPE matches a primitive int parameter; reflection unboxes the Integer when
        // invoking.
        invokeAdapter("onTrimMemory", Integer.TYPE, Integer.valueOf(level));
    }
}
