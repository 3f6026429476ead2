/*
 * Reacts to app and connection lifecycle events by rewriting the shared support settings in
 * EngineManager and then asking it to switch engine. App launch, loss of the phone link, and a
 * projection change with no client info all clear the flags and fall back to the iFlytek engine
 * type. A received client info packet instead derives every flag from that packet, optionally
 * replaces its engine type with the SDK setting, and switches to the result. In each path the
 * flags are written before switchEngine is called.
 */
package net.fennora.sytaren.speech.engine;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;

public class EngineSwitcher {


    // 恢复默认设置
    private static void resetDefaultSettings() {
        EngineManager.getSupportSettings().resetSupportSpeechWakeUp();
        EngineManager.getSupportSettings().resetSupportGlobalMVW();
        EngineManager.getSupportSettings().setSupportSeeingCanBeSee(false);
        EngineManager.getSupportSettings().setSupportConsecutiveTalk(false);

        EngineManager.getSupportSettings().setSupportCarMic(false);
        EngineManager.getSupportSettings().setSupportEchoCancellationViaCar(false);
        EngineManager.getSupportSettings().setSupportEchoCancellationViaPhone(false);
        L.d("EngineSwitcher", "resetDefaultSetting supportSettings = " + EngineManager.getSupportSettings());
    }

    // 主控语音App启动
    public static void onAppLaunch(Context context) {
        L.d("EngineSwitcher", "onAppLaunch()");
        resetDefaultSettings();
        EngineManager.getInstance().switchEngine(EngineManager.ENGINE_TYPE_IFLYTEK);
    }

    // 投影连接状态发生变化, 参数 -- 是否已连接
    public static void onProjectionStatusChanged(Context context, boolean connected) {
        // Only a missing client info causes a reset and fallback; with client info present the
        // method changes nothing.
        PXCForCar c2p = PXCService.getInstance(context).getPXCForCar();
        ECP_C2P_CLIENT_INFO clientInfo = c2p.getClientInfo();
        if (clientInfo == null) {
            L.d("EngineSwitcher", "onProjectionStatusChanged() connected: " + connected + " clientInfo is null");
            resetDefaultSettings();
            EngineManager.getInstance().switchEngine(EngineManager.ENGINE_TYPE_IFLYTEK);
        }
    }

    // 与手机端的C2P通信断开连接
    public static void onPxcDisconnected(Context context) {
        L.d("EngineSwitcher", "onPxcDisconnected()");
        resetDefaultSettings();
        EngineManager.getInstance().switchEngine(EngineManager.ENGINE_TYPE_IFLYTEK);
    }

    // 收到手机端的clientInfo包, 重新配置底层语音引擎 -- 根据对方设置的语音引擎type
    public static void onReceiveClientInfo(Context context, ECP_C2P_CLIENT_INFO clientInfo) {
        // Engine type requested by the phone; it may be replaced below.
        int engineType = clientInfo.getSupportSpeechEngine();

        // Computed once and ANDed into every derived flag, so a VR-disabled client yields all
        // false.
        boolean canUse = !EngineManager.isDisableVR(clientInfo);
        if(EngineManager.getSettings().supportBluetoothVoice()){
            int skdSpeechEngine = EngineManager.getSettings().getSdkSpeechEngine();
            // -1 is skipped, so the phone's own type stays in effect unless the SDK names an
            // engine.
            if(skdSpeechEngine != -1){
                engineType = skdSpeechEngine;
            }
        }
        // Type 2 is the value IFlytekEngine reports. Example: 2002 with canUse gives see-and-speak
        // true and consecutive talk true; 2 gives both false.
        boolean mSupportSeeingCanBeSee =  engineType != 2 && canUse;
        boolean supportConsecutiveTalk =  engineType == 2002 && canUse;

        // The refresh methods read client info and the VR state themselves instead of taking a
        // precomputed flag.
        EngineManager.getSupportSettings().refreshSupportSpeechWakeup(clientInfo);
        EngineManager.getSupportSettings().refreshSupportGlobalMVW(clientInfo);
        EngineManager.getSupportSettings().setSupportSeeingCanBeSee(mSupportSeeingCanBeSee);
        EngineManager.getSupportSettings().setSupportConsecutiveTalk(supportConsecutiveTalk);
        EngineManager.getSupportSettings().setSupportCarMic(clientInfo.isSupportMic() && canUse);
        EngineManager.getSupportSettings().setSupportEchoCancellationViaCar(clientInfo.isSupportEchoCancellation() && canUse);
        EngineManager.getSupportSettings().setSupportEchoCancellationViaPhone(clientInfo.isSupportEchoCancellationViaPhone() && canUse);
        // Stored after the SDK override so the settings match the type passed to switchEngine.
        EngineManager.getSupportSettings().setSupportEngineType(engineType);
        // Runs after all flags are updated, before the engine switch.
        EngineManager.refreshThresholdLevel();
        L.d("EngineSwitcher", "onReceiveClientInfo() supportSettings = " + EngineManager.getSupportSettings());
        EngineManager.getInstance().switchEngine(engineType);
    }
}
