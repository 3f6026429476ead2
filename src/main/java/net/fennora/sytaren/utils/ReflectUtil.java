/*
 * Reaches non-public methods of EcManager, TwinSpaceManager and EcSettings through reflection.
 * Each wrapper looks up one method by exact name and parameter types with getDeclaredMethod, makes
 * it accessible and invokes it on the instance returned by EcManager.getManager,
 * getTwinSpaceManager or getEcSettings. Every Exception, including NoSuchMethodException when no
 * method has that signature, is caught and logged under the ReflectUtil tag, so callers never see
 * a failure. The two boolean wrappers then return false, and they also return false when the
 * target returns anything other than a Boolean.
 */
package net.fennora.sytaren.utils;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Method;

import net.fennora.sytaren.config.EcConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.settings.EcSettings;
import net.fennora.sytaren.ec.twinspace.TwinSpaceManager;

public class ReflectUtil {

    public static void ecPXCDisconnected() {
        try {
            // Looks up the no-argument h; getDeclaredMethod searches EcManager itself only, not
            // its superclasses.
            Method method = EcManager.class.getDeclaredMethod("h");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecPXCConnected() {
        try {
            // Same no-argument pattern as ecPXCDisconnected, targeting g.
            Method method = EcManager.class.getDeclaredMethod("g");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecVirtualProjectionSuccess() {
        try {
            // Same no-argument pattern, targeting i.
            Method method = EcManager.class.getDeclaredMethod("i");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecMirrorProjectionSuccess() {
        try {
            // Same no-argument pattern, targeting f.
            Method method = EcManager.class.getDeclaredMethod("f");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void onReceiveHuid(String huid) {
        try {
            // The lookup names one String parameter, so the huid is passed as the only argument; a
            // null huid passes through unchanged.
            Method method = EcManager.class.getDeclaredMethod("c", String.class);
            method.setAccessible(true);
            method.invoke(EcManager.getManager(), huid);
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void onReceiveHuName(String huname) {
        try {
            // Targets the String overload of b, not the no-argument b used by
            // isRequestMirrorProjection.
            Method method = EcManager.class.getDeclaredMethod("b", String.class);
            method.setAccessible(true);
            method.invoke(EcManager.getManager(), huname);
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecPreInit(Application application, String appKey, String appSecret) {
        // Delegates to the five-argument overload with an empty zdt and a null config.
        ecPreInit(application, appKey, appSecret, "", null);
    }

    public static boolean isRequestMirrorProjection() {
        try {
            Method method = EcManager.class.getDeclaredMethod("b");
            method.setAccessible(true);
            // invoke boxes a primitive boolean result, hence the instanceof check before unboxing.
            Object result = method.invoke(EcManager.getManager());
            if (result instanceof Boolean) {
                return (boolean) result;
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
        return false;
    }

    public static void onReceiveCarDownloadInstallRom() {
        try {
            // Looked up on TwinSpaceManager but invoked on EcManager.getTwinSpaceManager(). If
            // that instance is null, invoke throws NullPointerException, which is only logged.
            Method method = TwinSpaceManager.class.getDeclaredMethod("callbackDownloadInstallRom");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getTwinSpaceManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void onReceiveCarUninstallRom() {
        try {
            // Same pattern as onReceiveCarDownloadInstallRom, targeting callbackUninstallRom.
            Method method = TwinSpaceManager.class.getDeclaredMethod("callbackUninstallRom");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getTwinSpaceManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void requestMirrorProjection(FragmentActivity activity, boolean disableAccessoryOptimization) {
        try {
            // Several wrappers target methods named a, and the parameter types given here pick the
            // overload. They must match the declaration exactly, with boolean.class and int.class
            // for primitives rather than Boolean.class or Integer.class.
            Method method = EcManager.class.getDeclaredMethod("a", FragmentActivity.class, boolean.class);
            method.setAccessible(true);
            method.invoke(EcManager.getManager(), activity, disableAccessoryOptimization);
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecStartPXCByAccessory() {
        try {
            // Same no-argument pattern, targeting k.
            Method method = EcManager.class.getDeclaredMethod("k");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecPreInit(Application application, String appKey, String appSecret, String zdt, EcConfig config) {
        try {
            // All five parameter types must match the declaration for the lookup to succeed.
            Method method = EcManager.class.getDeclaredMethod("a", Application.class, String.class, String.class, String.class, EcConfig.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager(), application, appKey, appSecret, zdt, config);
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void ecUploadNetLinkInfo(boolean connect, int channel) {
        try {
            // Targets EcSettings, not EcManager, and invokes it on EcManager.getEcSettings(); the
            // boolean and int arguments are boxed for invoke and unboxed to match.
            Method method = EcSettings.class.getDeclaredMethod("callbackNetLinkInfoStatus", boolean.class, int.class);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getEcSettings(), connect, channel);
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static boolean onReceiveAuthConnect(String channelType, String tokenCompatible) {
        try {
            Method method = EcManager.class.getDeclaredMethod("a", String.class, String.class);
            method.setAccessible(true);
            // Returns the target's result only when it is a Boolean; a null result or any
            // exception gives false.
            Object res = method.invoke(EcManager.getManager(), channelType, tokenCompatible);
            if (res instanceof Boolean) {
                return (boolean) res;
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
        return false;
    }

    public static void onReceiveTransportType(int type) {
        try {
            // The int overload of a, so the argument is boxed for invoke and unboxed to the
            // primitive parameter.
            Method method = EcManager.class.getDeclaredMethod("a", int.class);
            method.setAccessible(true);
            method.invoke(EcManager.getManager(), type);
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }

    public static void onUpdateLockTimerWhenScreenOff() {
        try {
            // Same no-argument pattern, targeting l.
            Method method = EcManager.class.getDeclaredMethod("l");
            if (method != null) {
                method.setAccessible(true);
                method.invoke(EcManager.getManager());
            }
        } catch (Exception e) {
            L.e("ReflectUtil", e);
        }
    }
}
