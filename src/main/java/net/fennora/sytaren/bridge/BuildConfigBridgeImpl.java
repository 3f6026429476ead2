/*
 * Answers build and channel questions by delegating to Config, KeyConfig and SpUtil, with a few
 * methods returning fixed values. Most calls read straight through. getSdkSpeechEngine and
 * supportCircleSlideSpeech combine values, and several methods share one source, so a change to
 * Config.isStand or Config.isMotoOrEasyRide changes more than one answer.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.Environment;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.SpUtil;

public class BuildConfigBridgeImpl implements BuildConfigBridgeInterface {

    @Override
    public  Environment getEnvironment() { return null; }

    @Override
    @Deprecated
    public String getBuildType() {
        // Returns an empty string rather than a build type.
        return "";
    }

    @Override
    public String getBuildFlavor() {
        return Config.getBuildFlavor();
    }

    @Override
    public String getBuildHash() {
        return Config.getBuildHash();
    }

    @Override
    public int getSdkSpeechEngine() {
        // A stored preference flag overrides the SDK config: when it is set, the fixed value 2002
        // is returned; otherwise KeyConfig decides.
        boolean engine2_0 = SpUtil.getSpeechEngineHighLevel(MainApplication.getInstance());
        return engine2_0? 2002 : KeyConfig.sdkConfig().getSpeechEngine();
    }

    @Override
    public boolean getSdkSupportThirdApp() {
        return KeyConfig.get().supportThirdApp();
    }

    @Override
    public int getSdkSupportFunction(int type) {
        return KeyConfig.get().supportFunction(type);
    }

    @Override
    public int getSdkSupportConnect(int type) {
        return KeyConfig.get().supportConnect(type);
    }

    @Override
    public boolean isSdkSupportStandardBluetoothEc() {
        return KeyConfig.get().supportStandardBluetoothEc();
    }

    @Override
    public boolean verifyFlavorByServer() {
        return KeyConfig.sdkConfig().verifyFlavorByDispatcher();
    }

    @Override
    public boolean supportCircleSlideSpeech() {
        // True only when the build is neither isMotoOrEasyRide nor isMotorGy.
        return !Config.isMotoOrEasyRide() && !Config.isMotorGy();
    }

    @Override
    public boolean isSdk() {
        return Config.isSdk();
    }

    @Override
    public boolean isPipeSdk() {
        // isPipeSdk and isPxcFloatMirror are constant false here.
        return false;
    }

    @Override
    public boolean isPxcFloatMirror() {
        return false;
    }
    @Override
    public boolean supportFrontMirror() {
        return Config.supportFrontMirror();
    }

    @Override
    public boolean supportVmMainIcon() {
        return Config.supportVmMainIcon();
    }

    @Override
    public boolean isOnlySupportMirror() {
        return Config.isOnlySupportMirror();
    }

    @Override
    public boolean supportVmSystemNaviBar() {
        return Config.supportVmSystemNaviBar();
    }

    @Override
    public boolean isMotoOrEasyRide() {
        return Config.isMotoOrEasyRide();
    }

    @Override
    public boolean verifyFlavor(Integer version_code, String type) {
        return KeyConfig.sdkConfig().verifyFlavor(version_code, type);
    }

    @Override
    public String getXProject() {
        return KeyConfig.get().getXProject();
    }

    @Override
    public boolean isEasyRide() {
        return Config.isEasyRide();
    }

    @Override
    public boolean isNeutral() {
        return Config.isNeutral();
    }

    @Override
    public boolean support5_0EC() {
        // Same source as isStand, so the two always agree.
        return Config.isStand();
    }

    @Override
    public boolean isStand() {
        return Config.isStand();
    }

    @Override
    public boolean isMotorGy() {
        return Config.isMotorGy();
    }

    @Override
    public boolean isLHU() {
        return Config.isLHU();
    }

    @Override
    public boolean isFord() {
        return Config.isFord();
    }

    @Override
    public boolean isVivo() {
        return Config.isVivo();
    }

    @Override
    public boolean supportVerifyADB() {
        return Config.supportVerifyADB();
    }

    @Override
    public boolean supportBlueToothVoice() {
        return KeyConfig.get().supportBluetoothVoice();
    }

    @Override
    public boolean supportTrueMirrorMode() {
        return KeyConfig.get().supportTrueMirrorMode();
    }

    @Override
    public boolean supportVirtualLauncher() {
        return Config.supportVirtualLauncher();
    }

    @Override
    public boolean locationNeedAddress() {
        // Mirrors isMotoOrEasyRide, so only those builds ask for an address with location.
        return Config.isMotoOrEasyRide();
    }
}
