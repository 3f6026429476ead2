/*
 * Holds the capability flags that decide which speech features the engine may use for the current
 * connection: wakeup, global wake, see-and-speak, consecutive talk, car mic and the two
 * echo-cancellation paths, plus the engine type. Every setter and refresh method except the
 * engine-type setter first asks EngineManager whether VR is disabled, and stores false in that
 * case whatever the caller passed. The refresh methods derive the wake flags from client info, key
 * configuration, debug settings and the build mode. The plain setters store values the caller has
 * already computed. Readers get the stored values, and echo cancellation is reported as the OR of
 * the car and phone paths.
 */
package net.fennora.sytaren.speech.engine;

import android.content.Context;

import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.Config;

public class EngineSupportSettings {
    /**
     * 语音唤醒，能/否支持
     */
    private boolean speechWakeup;
    /**
     * 全局唤醒，能/否支持
     */
    private boolean globalMVW;
    /**
     * 所见即可说
     */
    private boolean seeingCanBeSee;
    /**
     * 连续对话
     */
    public boolean supportConsecutiveTalk;
    /**
     * 车机收音，能/否支持
     */
    private boolean carMic;
    /**
     * 车机回音消除，能否支持
     */
    private boolean echoCancellationViaCar;
    /**
     * 远端回音消除，能/否支持
     */
    private boolean echoCancellationViaPhone;
    /**
     * 支持的引擎类型
     */
    private int engineType;
    /**
     * Used only to reach PXCService when the speech-wakeup flag is refreshed.
     */
    private final Context context;

    /**
     * Package-private, so instances are created from within the engine package.
     */
    EngineSupportSettings(Context context) {
        this.context = context;
    }

    public int getSupportEngineType() {
        return engineType;
    }

    /*
     * 语音是否在监听唤醒 ,语音唤醒是否支持
     */
    public void refreshSupportGlobalMVW(ECP_C2P_CLIENT_INFO clientInfo) {
        // A VR-disabled client turns global wake off, whatever the debug, key or mic settings say.
        if (EngineManager.isDisableVR(clientInfo)) {
            globalMVW = false;
        } else {
            // In the Bluetooth voice branch globalMVW follows the wakeup key setting.
            if (EngineManager.getSettings().supportBluetoothVoice()) {
                globalMVW = KeyConfig.get().supportWakeUp();
            } else {
                // && binds tighter than ||, so the debug switch alone is enough; otherwise the car
                // mic is required together with either echo path. Example: debug off, mic true,
                // car echo false, phone echo true gives true.
                globalMVW = DebugManager.get().isEnableMVW() || clientInfo.isSupportMic() && (clientInfo.isSupportEchoCancellation()
                        || clientInfo.isSupportEchoCancellationViaPhone());
            }
        }
    }

    // SpeechWake语音唤醒相关方法
    public void refreshSupportSpeechWakeup(ECP_C2P_CLIENT_INFO clientInfo) {
        if (EngineManager.isDisableVR(clientInfo)) {
            speechWakeup = false;
        } else {
            // Fetched before the build check but read only in the non-SDK branch.
            PXCForCar c2p = PXCService.getInstance(context).getPXCForCar();
            if (Config.isSdk()) {
                // SDK builds use key configuration only, and either car wakeup or phone-mic wakeup
                // is enough.
                speechWakeup = KeyConfig.get().supportWakeUp() || KeyConfig.get().supportWakeUpViaPhoneMic();
            } else {
                // Standalone mode, the client's own wake flag or the project check each enable
                // wakeup on their own.
                speechWakeup = Config.isStand() || clientInfo.isSupportSpeechWake() || c2p.isJSDB_LC_Project();
            }
        }
    }

    /**
     * Clears the flag directly without consulting the VR state.
     */
    public void resetSupportGlobalMVW() {
        this.globalMVW = false;
    }

    public void resetSupportSpeechWakeUp() {
        this.speechWakeup = false;
    }

    public void setSupportCarMic(boolean supportCarMic) {
        // Uses the no-argument VR check, while the refresh methods and the two-argument overloads
        // check against a given client info.
        if (EngineManager.isDisableVR()) {
            this.carMic = false;
            return;
        }
        this.carMic = supportCarMic;
    }

    public void setSupportConsecutiveTalk(boolean supportConsecutiveTalk) {
        if (EngineManager.isDisableVR()) {
            this.supportConsecutiveTalk = false;
            return;
        }
        this.supportConsecutiveTalk = supportConsecutiveTalk;
    }

    public void setSupportEchoCancellationViaCar(boolean supportEchoCancellationViaCar) {
        if (EngineManager.isDisableVR()) {
            this.echoCancellationViaCar = false;
            return;
        }
        this.echoCancellationViaCar = supportEchoCancellationViaCar;
    }

    public void setSupportEchoCancellationViaPhone(boolean supportEchoCancellationViaPhone) {
        if (EngineManager.isDisableVR()) {
            this.echoCancellationViaPhone = false;
            return;
        }
        this.echoCancellationViaPhone = supportEchoCancellationViaPhone;
    }

    /**
     * No VR check here, so the engine type is stored even when VR is disabled.
     */
    public void setSupportEngineType(int engineType) {
        this.engineType = engineType;
    }

    public void setSupportSeeingCanBeSee(boolean supportSeeingCanBeSee) {
        if (EngineManager.isDisableVR()) {
            this.seeingCanBeSee = false;
            return;
        }
        this.seeingCanBeSee = supportSeeingCanBeSee;
    }

    public boolean supportCarMic() {
        return carMic;
    }

    /*
     * 回音消除
     */
    public boolean supportEchoCancellation() {
        // True when either path cancels echo; both false gives false.
        return echoCancellationViaCar || echoCancellationViaPhone;
    }

    /*
     * 语音是否在监听唤醒 ,语音唤醒是否支持
     */
    public boolean supportGlobalMVW() {
        return globalMVW;
    }

    /*
     * 所见即可说
     */
    public boolean supportSeeingCanBeSee() {
        return seeingCanBeSee;
    }

    public boolean supportSpeechWakeup() {
        return speechWakeup;
    }

    @Override
    public String toString() {
        return "EngineSupportSettings{" +
                ", supportSpeechWakeup=" + speechWakeup +
                ", supportGlobalMVW=" + globalMVW +
                ", supportSeeingCanBeSee=" + seeingCanBeSee +
                ", supportConsecutiveTalk=" + supportConsecutiveTalk +
                ", supportEchoCancellationViaCar=" + echoCancellationViaCar +
                ", supportEchoCancellationViaPhone=" + echoCancellationViaPhone +
                ", supportCarMic=" + carMic +
                ", supportEngineType=" + engineType +
                '}';
    }

    /**
     * Overload that judges VR state from the given client info instead of the no-argument check.
     */
    public void setSupportConsecutiveTalk(boolean supportConsecutiveTalk, ECP_C2P_CLIENT_INFO clientInfo) {
        if (EngineManager.isDisableVR(clientInfo)) {
            this.supportConsecutiveTalk = false;
            return;
        }
        this.supportConsecutiveTalk = supportConsecutiveTalk;
    }

    public void setSupportSeeingCanBeSee(boolean supportSeeingCanBeSee, ECP_C2P_CLIENT_INFO clientInfo) {
        // Reads the disable flag from client info directly rather than through EngineManager, so
        // clientInfo must be non-null.
        if (clientInfo.isDisableVR()) {
            this.seeingCanBeSee = false;
            return;
        }
        this.seeingCanBeSee = supportSeeingCanBeSee;
    }
}
