/*
 * Declares the build, channel and feature queries that other code asks without reading Config or
 * KeyConfig directly. BuildConfigBridgeImpl answers them, mostly by delegating.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.debug.Environment;

public interface BuildConfigBridgeInterface {

    /**
     * BuildConfigBridgeImpl returns null, so callers should expect null.
     */
    Environment getEnvironment();

    //编译环境
    @Deprecated
    String getBuildType();

    //正式版&测试版
    String getBuildFlavor();

    /**
     * In the implementation this is read from Config.getBuildHash.
     */
    String getBuildHash();

    //脱机语音引擎选择
    int getSdkSpeechEngine();

    //是否支持第三方应用
    boolean getSdkSupportThirdApp();

    //支持的功能
    int getSdkSupportFunction(int type);

    //支持的connect
    int getSdkSupportConnect(int type);

    //获取是否支持标准蓝牙ec
    boolean isSdkSupportStandardBluetoothEc();

    /**
     * Implemented as KeyConfig.sdkConfig().verifyFlavorByDispatcher().
     */
    boolean verifyFlavorByServer();

    //是否支持方形地图滑动时，圆形语音布局向外扩展；
    boolean supportCircleSlideSpeech();

    //是否是sdk渠道
    boolean isSdk();

    /**
     * isPipeSdk and isPxcFloatMirror both return false in BuildConfigBridgeImpl.
     */
    boolean isPipeSdk();

    boolean isPxcFloatMirror();

    //前车镜
    boolean supportFrontMirror();

    //支持VM主图标
    boolean supportVmMainIcon();

    //只支持镜像
    boolean isOnlySupportMirror();

    //适配vm隐藏系统导航栏
    boolean supportVmSystemNaviBar();

    //是否是moto或easyride
    boolean isMotoOrEasyRide();

    //首包验证
    boolean verifyFlavor(Integer version_code, String type);

    //返回x_project
    String getXProject();

    //是否是easyride渠道
    boolean isEasyRide();

    boolean isNeutral();

    //是否支持5.0EC
    boolean support5_0EC();

    /**
     * The implementation returns the same value for support5_0EC and isStand.
     */
    boolean isStand();

    boolean isMotorGy();

    boolean isLHU();

    boolean isFord();

    boolean isVivo();

    //是否支持adb开关
    boolean supportVerifyADB();

    //是否支持标准蓝牙音频
    boolean supportBlueToothVoice();

    //是否开启真实镜像模式
    boolean supportTrueMirrorMode();

    //是否支持虚拟桌面
    boolean supportVirtualLauncher();

    //位置信息是否需要地址
    boolean locationNeedAddress();

}
