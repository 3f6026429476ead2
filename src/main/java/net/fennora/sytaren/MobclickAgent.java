/*
 * Static entry point for analytics events and lifecycle hooks that forwards each call to one
 * shared implementation held in mInstance. Subclasses supply the abstract Impl and Imp methods.
 * The action methods log first and then delegate. Every static method delegates only if mInstance
 * is set, so calls made before an implementation is installed, or after destroy(), do nothing
 * else. The NewMotion overloads use the motion's value as the action id and pass on to the String
 * forms.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.utils.L;

public abstract class MobclickAgent {

    /**
     * Read by every static method; while it is null, each static call does nothing beyond its log
     * line.
     */
    protected static MobclickAgent mInstance;

    public static void onAction(NewMotion value, String val) {
        // Takes both the id and the key from the NewMotion, so this ends in the three-argument
        // String form.
        onAction(value.value, value.parameterName, val);
    }

    /**
     * Keeps the motion's id but replaces its parameterName with the caller's key.
     */
    public static void onAction(NewMotion value, String parameterName, String val) {
        onAction(value.value, parameterName, val);
    }

    public static void onAction(NewMotion value, Map<String, String> map) {
        onAction(value.value, map);
    }

    public static void onAction(String id, String val) {
        L.d("MobclickAgent", String.format("onAction() action:%s, val:%s", id, val));
        if (mInstance != null) mInstance.onActionImpl(id, val);
    }

    public static void onAction(String id, String key, String val) {
        L.d("MobclickAgent", String.format("onAction() action:%s, key:%s, val:%s", id, key, val));
        if (mInstance != null) mInstance.onActionImpl(id, key, val);
    }

    public static void onAction(String id, Map<String, String> val) {
        L.d("MobclickAgent", String.format("onAction() action:%s, map:%s", id, val));
        // Map events without an explicit count are sent with a value of 1, so onAction(id, map)
        // behaves like onAction(id, map, 1).
        if (mInstance != null) mInstance.onActionImpl(id, val, 1);
    }

    public static void onAction(String id, Map<String, String> m, int val) {
        L.d("MobclickAgent", String.format("onAction() action:%s, map:%s, value:%s", id, m, val));
        if (mInstance != null) mInstance.onActionImpl(id, m, val);
    }

    protected abstract void onActionImpl(String id, String val);

    protected abstract void onActionImpl(String id, String key, String val);

    protected abstract void onActionImpl(String id, Map<String, String> m, int val);

    public static void onResume(Activity context) {
        if (mInstance != null) mInstance.onResumeImp(context);
    }

    public static void onPause(Activity context) {
        if (mInstance != null) mInstance.onPauseImp(context);
    }

    public static void onPageStart(String page) {
        if (mInstance != null) mInstance.onPageStartImp(page);
    }

    public static void onPageEnd(String page) {
        if (mInstance != null) mInstance.onPageEndImp(page);
    }

    public static void onProfileSignIn(String idField, String id) {
        if (mInstance != null) mInstance.onProfileSignInImp(idField, id);
    }

    public static void onProfileSignOff() {
        if (mInstance != null) mInstance.onProfileSignOffImp();
    }

    public static void onKillProcess(Context context) {
        if (mInstance != null) mInstance.onKillProcessImpl(context);
    }

    /**
     * Calls onDestroy on the current implementation before clearing it, so it runs once; a second
     * destroy() finds null and does nothing.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.onDestroy();
            mInstance = null;
        }
    }

    protected abstract void onResumeImp(Activity context);

    protected abstract void onPauseImp(Activity context);

    protected abstract void onPageStartImp(String page);

    protected abstract void onPageEndImp(String page);

    protected abstract void onProfileSignInImp(String idField, String id);

    protected abstract void onProfileSignOffImp();

    public abstract void onKillProcessImpl(Context context);

    public abstract void onDestroy();

}
