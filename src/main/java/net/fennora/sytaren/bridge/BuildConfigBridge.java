/*
 * Answers build-configuration queries (flavor, server environment, feature switches) through one
 * process-wide instance obtained from getImpl. The constructor tries to load a delegate
 * implementation by reflection, and each query forwards to that delegate when it exists or
 * otherwise returns a fixed default. The server environment is picked from a static type and
 * cached on the instance by the first getEnvironment call, so setEnvironmentType must run before
 * that call to have any effect.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.debug.Environment;
import net.fennora.sytaren.common.debug.EnvironmentType;
import net.fennora.sytaren.utils.Base64Encoder;

public class BuildConfigBridge implements BuildConfigBridgeInterface {

    /**
     * Flavor reported by getBuildFlavor when no delegate was loaded.
     */
    private static final String        buildFlavor            = "";
    /**
     * Delegate loaded in the constructor; it stays null when loading fails, and every query checks
     * it before forwarding.
     */
    private BuildConfigBridgeInterface mImpl;
    /**
     * Built lazily by getEnvironment and then kept; getBuildType reads it without taking the
     * instance lock.
     */
    private Environment                environment;

    /**
     * Static and shared by all callers, with ONLINE as the default; only the value seen by the
     * first getEnvironment call matters.
     */
    private static EnvironmentType environmentType = EnvironmentType.ONLINE;
    /**
     * Encoded configuration payloads, one per environment, decoded through Base64Encoder when the
     * Environment is built.
     */
    private static final String ONLINE      = "";
    private static final String SANDBOX     = "";
    private static final String PRE_ONLINE  = "";

    private static BuildConfigBridgeInterface sInstance;
    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static BuildConfigBridgeInterface getImpl() {
        if (sInstance==null) {
            synchronized (BuildConfigBridge.class) {
                if (sInstance==null) {
                    sInstance = new BuildConfigBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private, so getImpl is the only way to create an instance.
     */
    private BuildConfigBridge() {
        // Optional flavor-specific implementation, loaded by reflection
        String className = String.format("", getClass().getName());
        try {
            // The loaded class needs an accessible no-argument constructor. Any failure here
            // (class not found, instantiation or cast error) is caught and ignored, leaving mImpl
            // null so the defaults below apply.
            mImpl = (BuildConfigBridgeInterface) Class.forName(className).newInstance();
        } catch (Exception e) {
        }
    }

    /**
     * Changes after the environment is cached have no effect on the existing instance.
     */
    public static void setEnvironmentType(EnvironmentType type) {
        environmentType = type;
    }

    @Override
    public synchronized Environment getEnvironment() {
        // The method is synchronized, so concurrent first calls build only one Environment.
        if (environment == null) {
            switch (environmentType) {
                case SANDBOX:
                    environment = new Environment(Base64Encoder.decode(SANDBOX));
                    break;
                case PRE_ONLINE:
                    environment = new Environment(Base64Encoder.decode(PRE_ONLINE));
                    break;
                case ONLINE:
                // Any other enum value falls back to the ONLINE payload.
                default:
                    environment = new Environment(Base64Encoder.decode(ONLINE));
                    break;
            }
        }
        return environment;
    }

    @Override
    public String getBuildFlavor() {
        if (mImpl != null) {
            return mImpl.getBuildFlavor();
        }
        return buildFlavor;
    }

    @Override
    @Deprecated
    public String getBuildType() {
        // Reflects only an already cached environment; for example, with the type set to SANDBOX
        // but getEnvironment never called, this still returns the ONLINE string.
        if (environment != null) {
            return environment.getType().toString();
        }
        return EnvironmentType.ONLINE.toString();
    }

    @Override
    public String getBuildHash() {
        // Like the methods below, this forwards to the delegate when present and otherwise returns
        // a fixed default.
        if (mImpl != null) {
            return mImpl.getBuildHash();
        }
        return "";
    }

    @Override
    public boolean support5_0EC() {
        if (mImpl != null) {
            return mImpl.support5_0EC();
        }
        return false;
    }

    @Override
    public boolean isStand() {
        if (mImpl != null) {
            return mImpl.isStand();
        }
        return false;
    }

    @Override
    public boolean isNeutral() {
        if (mImpl != null) {
            return mImpl.isNeutral();
        }
        return false;
    }

    @Override
    public boolean isFord() {
        if (mImpl != null) {
            return mImpl.isFord();
        }
        return false;
    }

    @Override
    public boolean isVivo() {
        if (mImpl != null) {
            return mImpl.isVivo();
        }
        return false;
    }

    @Override
    public boolean isLHU() {
        if (mImpl != null) {
            return mImpl.isLHU();
        }
        return false;
    }

    @Override
    public boolean isEasyRide() {
        if (mImpl != null) {
            return mImpl.isEasyRide();
        }
        return false;
    }

    @Override
    public boolean isMotorGy() {
        if (mImpl != null) {
            return mImpl.isMotorGy();
        }
        return false;
    }

    @Override
    public boolean isMotoOrEasyRide() {
        if (mImpl != null) {
            return mImpl.isMotoOrEasyRide();
        }
        return false;
    }

    @Override
    public boolean isSdk() {
        if (mImpl != null) {
            return mImpl.isSdk();
        }
        return false;
    }

    /**
     * Unlike most switches here, the default without a delegate is true.
     */
    @Override
    public boolean isPipeSdk() {
        if (mImpl != null) {
            return mImpl.isPipeSdk();
        }
        return true;
    }

    @Override
    public boolean getSdkSupportThirdApp() {
        if (mImpl != null) {
            return mImpl.getSdkSupportThirdApp();
        }
        return false;
    }

    @Override
    public int getSdkSpeechEngine() {
        if (mImpl != null) {
            return mImpl.getSdkSpeechEngine();
        }
        // Returns -1 when no delegate is loaded.
        return -1;
    }

    @Override
    public boolean supportBlueToothVoice() {
        if (mImpl != null) {
            return mImpl.supportBlueToothVoice();
        }
        return false;
    }

    @Override
    public int getSdkSupportConnect(int connect) {
        // The connect argument is passed through unchanged. Without a delegate the result is -1.
        if (mImpl != null) {
            return mImpl.getSdkSupportConnect(connect);
        }
        return -1;
    }

    @Override
    public int getSdkSupportFunction(int def) {
        // The def argument reaches only the delegate, and the fallback is 0 rather than def.
        if (mImpl != null) {
            return mImpl.getSdkSupportFunction(def);
        }
        return 0;
    }

    @Override
    public boolean verifyFlavorByServer() {
        if (mImpl != null) {
            return mImpl.verifyFlavorByServer();
        }
        return false;
    }

    @Override
    public boolean verifyFlavor(Integer flavorId, String cpuSerial) {
        if (mImpl != null) {
            // Without a delegate every flavor check fails, whatever flavorId and cpuSerial are.
            return mImpl.verifyFlavor(flavorId, cpuSerial);
        }
        return false;
    }

    @Override
    public boolean supportTrueMirrorMode() {
        if (mImpl != null) {
            return mImpl.supportTrueMirrorMode();
        }
        return false;
    }

    @Override
    public boolean isSdkSupportStandardBluetoothEc() {
        if (mImpl != null) {
            return mImpl.isSdkSupportStandardBluetoothEc();
        }
        return false;
    }

    @Override
    public boolean isPxcFloatMirror() {
        if (mImpl != null) {
            return mImpl.isPxcFloatMirror();
        }
        return false;
    }

    @Override
    public boolean supportVerifyADB() {
        if (mImpl != null) {
            return mImpl.supportVerifyADB();
        }
        return false;
    }

    @Override
    public boolean supportVmSystemNaviBar() {
        if (mImpl != null) {
            return mImpl.supportVmSystemNaviBar();
        }
        return false;
    }

    @Override
    public boolean supportVmMainIcon() {
        if (mImpl != null) {
            return mImpl.supportVmMainIcon();
        }
        return false;
    }

    @Override
    public boolean supportVirtualLauncher() {
        if (mImpl != null) {
            return mImpl.supportVirtualLauncher();
        }
        return false;
    }

    @Override
    public boolean supportFrontMirror() {
        if (mImpl != null) {
            return mImpl.supportFrontMirror();
        }
        return false;
    }

    @Override
    public boolean isOnlySupportMirror() {
        if (mImpl != null) {
            return mImpl.isOnlySupportMirror();
        }
        return false;
    }

    /**
     * Returns an empty string when no delegate is loaded.
     */
    @Override
    public String getXProject() {
        if (mImpl != null) {
            return mImpl.getXProject();
        }
        return "";
    }

    @Override
    public boolean supportCircleSlideSpeech() {
        if (mImpl != null) {
            return mImpl.supportCircleSlideSpeech();
        }
        // Defaults to true when no delegate is loaded.
        return true;
    }

    @Override
    public boolean locationNeedAddress() {
        // Defaults to false when no delegate is loaded.
        if (mImpl != null) {
            return mImpl.locationNeedAddress();
        }
        return false;
    }
}
