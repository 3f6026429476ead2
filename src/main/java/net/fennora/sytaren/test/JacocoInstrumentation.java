/*
 * Keeps the running instrumentation in a static field so that other code can reach it through
 * getInstance, which stays null unless the app was started with this class.
 */
package net.fennora.sytaren.test;

import android.app.Instrumentation;
import android.os.Bundle;
import android.util.Log;

/**
 * 覆盖率测试用的 Instrumentation：只在以它启动时存在实例，Activity 结束时记录一次
 */
public class JacocoInstrumentation extends Instrumentation {
    private static final String TAG = "JacocoInstrumentation";
    private static JacocoInstrumentation sInstance;

    public static JacocoInstrumentation getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        sInstance = this;
        // start() begins the instrumentation thread, which then calls onStart.
        start();
    }

    /**
     * No coverage agent is bundled, so finishing only logs.
     */
    public void onActivityFinished() {
        Log.d(TAG, "onActivityFinished()");
    }
}
