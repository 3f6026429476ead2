/*
 * Carries one navigation voice command and, when its action runs, turns it into a single map,
 * theme, volume, route or favorite call. doAction hands the work to runOnVoiceDestroy, and
 * executeNavCommand then posts the switch to the main thread, so every effect happens there. The
 * result code and TTS text are plain fields set by whoever builds the object and read back through
 * getResult and getTTS; running the command never changes them.
 */
package net.fennora.sytaren.navi.speech.result;

import android.app.Application;

import com.amap.api.maps.model.LatLng;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.CMDNAVI;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_SET_VOLUME;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class SlaverNavActionResult extends VoiceSlaver.ProcessResult {
    private final CMDNAVI command;
    /**
     * Starts as None and stays so unless setResultCode is called; executing the command does not
     * update it.
     */
    private VoiceSlaver.ProcessResultCode resultCode = VoiceSlaver.ProcessResultCode.None;
    /**
     * Null until setTtsString is called, so getTTS returns null for a result that was never given
     * text.
     */
    private String ttsText;

    public SlaverNavActionResult(CMDNAVI cmdNav) {
        this.command = cmdNav;
    }

    @Override
    public void doAction() {
        L.d("SlaverNavActionResult", "cmdNav = " + command);
        // A null command does nothing at all, not even the deferred call.
        if (command != null) {
            runOnVoiceDestroy(() -> executeNavCommand(command));
        }
    }

    @Override
    public Object getObject() {
        // No payload object; getObject always returns null for this result.
        return null;
    }

    @Override
    public VoiceSlaver.ProcessResultCode getResult() {
        return resultCode;
    }

    @Override
    public String getTTS() {
        return ttsText;
    }

    public void setResultCode(VoiceSlaver.ProcessResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public void setTtsString(String ttsText){
        this.ttsText = ttsText;
    }

    private void executeNavCommand(final CMDNAVI cmdNav){
        // The application and the vehicle setting are read inside the posted task, so the vehicle
        // type used is the one configured when the task runs, not when this result was built.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            final Application app = MainApplication.getInstance();
            // Chooses between the car and the motorcycle route-change calls in the strategy cases
            // below.
            boolean isMotor = NaviDataManager.get().getNavigationSetting().isMotoType();
            switch (cmdNav) {
                case EXIT_NAVI:
                    MapEventManager.get().onSpeechStopNavigation();
                    break;
                case CLOSE_TTS:
                    MapEventManager.get().onSpeechNavigationBroadcast(false);
                    break;
                case OPEN_TTS:
                    MapEventManager.get().onSpeechNavigationBroadcast(true);
                    break;
                case OPEN_TRAFFIC:
                    MapEventManager.get().onSpeechMapTraffic(true);
                    break;
                case CLOSE_TRAFFIC:
                    MapEventManager.get().onSpeechMapTraffic(false);
                    break;
                case AGAIN_PLAN:
                    MapEventManager.get().onSpeechAgainPlanRoute();
                    break;
                case MAP_ENLARGE:
                    MapEventManager.get().onSpeechZoomIn();
                    break;
                case MAP_REDUCE:
                    MapEventManager.get().onSpeechZoomOut();
                    break;
                // Day selects the LIGHT map mode and night selects DARK.
                case SWITCH_DAY:
                    ThemeSetting.setMapMode(app, ThemeMode.LIGHT);
                    break;
                case SWITCH_NIGHT:
                    ThemeSetting.setMapMode(app, ThemeMode.DARK);
                    break;
                case VOLUME_ENLARGE:
                    // Volume is kept under the tts_setting_volume key with 100 as the default when
                    // unset, raised by 30 and capped at 100; e.g. 80 becomes 110 then 100, and an
                    // unset value stays at 100.
                    int volumeAdd = SpUtil.getInt(app, "tts_setting_volume", 100);
                    volumeAdd += 30;
                    volumeAdd = (volumeAdd <= 100) ? volumeAdd : 100;
                    SpUtil.put(app, "tts_setting_volume", volumeAdd);
                    // Called only after the new value is saved, so the send follows the stored
                    // update.
                    ECP_P2C_AUDIO_SET_VOLUME.sendCurrentVolume(app);
                    break;
                case VOLUME_REDUCE:
                    // Lowering floors at 0: 20 becomes -10 then 0, and an unset value (default
                    // 100) becomes 70.
                    int volumeMin = SpUtil.getInt(app, "tts_setting_volume", 100);
                    volumeMin -= 30;
                    volumeMin = (volumeMin >= 0) ? volumeMin : 0;
                    SpUtil.put(app, "tts_setting_volume", volumeMin);
                    ECP_P2C_AUDIO_SET_VOLUME.sendCurrentVolume(app);
                    break;
                case HEAD_UP:
                    MapEventManager.get().onSpeechHeadUp();
                    break;
                case NORTH_UP:
                    MapEventManager.get().onSpeechNorthUp();
                    break;
                case NAV_3D_MODEL:
                    MapEventManager.get().onSpeech3DModel();
                    break;
                case PREVIEW_ROUTE:
                    MapEventManager.get().onPreviewRoute();
                    break;
                case AGAIN_PLAN_AVOID_JAM:
                    // Congestion avoidance exists only as a car strategy; in motorcycle mode this
                    // command does nothing.
                    if (!isMotor) {
                        PathStrategy pathStrategy = new PathStrategy();
                        pathStrategy.setAvoidCongestion(true);
                        MapEventManager.get().onSpeechChangeRoute(pathStrategy);
                    }
                    break;
                // Each strategy command builds a fresh strategy with exactly one flag set and
                // sends it through the car or motorcycle route-change call chosen by isMotor.
                case AGAIN_PLAN_AVOID_HIGH_SPEED:
                    if (isMotor) {
                        MotoPathStrategy motoPathStrategy = new MotoPathStrategy();
                        motoPathStrategy.setAvoidHighSpeed(true);
                        MapEventManager.get().onSpeechChangeRouteByMoto(motoPathStrategy);
                    } else {
                        PathStrategy pathStrategy = new PathStrategy();
                        pathStrategy.setAvoidHighSpeed(true);
                        MapEventManager.get().onSpeechChangeRoute(pathStrategy);
                    }
                    break;
                case AGAIN_PLAN_HIGH_SPEED:
                    if (isMotor) {
                        MotoPathStrategy motoPathStrategy = new MotoPathStrategy();
                        motoPathStrategy.setPriorityHighSpeed(true);
                        MapEventManager.get().onSpeechChangeRouteByMoto(motoPathStrategy);
                    } else {
                        PathStrategy pathStrategy = new PathStrategy();
                        pathStrategy.setPriorityHighSpeed(true);
                        MapEventManager.get().onSpeechChangeRoute(pathStrategy);
                    }
                    break;
                case AGAIN_PLAN_AVOID_COST:
                    if (isMotor) {
                        MotoPathStrategy motoPathStrategy = new MotoPathStrategy();
                        motoPathStrategy.setAvoidCost(true);
                        MapEventManager.get().onSpeechChangeRouteByMoto(motoPathStrategy);
                    } else {
                        PathStrategy pathStrategy = new PathStrategy();
                        pathStrategy.setAvoidCost(true);
                        MapEventManager.get().onSpeechChangeRoute(pathStrategy);
                    }
                    break;
                case READ_NAVI_INFO:
                    NaviDataManager.get().readNaviInfo();
                    break;
                case COLLECT_CURRENT_POI:
                    LocationInfo location = LocationProviderProxy.get().getCurrentLocation();
                    // Without a current location the command is dropped; otherwise the coordinate
                    // is favorited with no address object.
                    if (location != null){
                        MapEventManager.get().favorAddress(null, new LatLng(location.latitude, location.longitude));
                    }
                    break;
                case COLLECT_END_POI:
                    // The end address is passed as returned, with no coordinate.
                    MapEventManager.get().favorAddress(NaviDataManager.get().getEndAddress(), null);
                    break;
                // Commands not listed here are ignored.
                default:
                    break;
            }
        });
    }
}
