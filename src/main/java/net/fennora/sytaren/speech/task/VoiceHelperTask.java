/*
 * Turns voice wake-up and recording on or off in the background, according to the first Boolean
 * passed to execute. If the flag given to getInstance is true, a loading dialog is shown before
 * the work starts; it is dismissed afterwards in either case. The work starts or stops the
 * recorder and wake-up, and adds the car mic and wake-up engine setting when the car link is
 * connecting. It may also reset Bluetooth SCO, and it stores the setting when the second parameter
 * asks for it.
 */
package net.fennora.sytaren.speech.task;

import android.app.Application;
import android.os.AsyncTask;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.utils.ScoStateManager;
import net.fennora.sytaren.utils.L;

public class VoiceHelperTask extends AsyncTask<Boolean, Integer, Object> {
    private boolean checked = true;

    private VoiceHelperTask() {

    }

    /**
     * Builds a fresh task on every call, because an AsyncTask instance can be executed only once;
     * isChecked here only decides whether the dialog is shown.
     */
    public synchronized static VoiceHelperTask getInstance(boolean isChecked) {
        VoiceHelperTask taskManager = new VoiceHelperTask();
        taskManager.checked = isChecked;
        return taskManager;
    }


    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        SytarenDialogUtil.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (checked)
            SytarenDialogUtil.show("加载中。。。");
    }

    @Override
    protected Object doInBackground(Boolean... params) {
        final Application application = MainApplication.getInstance();
        // A missing or null parameter counts as false; for example execute(true) gives isChecked
        // true and isUpdateValue false.
        boolean isChecked = params != null && params.length >= 1 && params[0] != null && params[0];
        boolean isUpdateValue = params != null && params.length >= 2 && params[1] != null && params[1];
        L.d("VoiceHelperTask", "isChecked = " + isChecked + ",isUpdateValue = " + isUpdateValue);
        PXCForCar pxcForCar = PXCService.getInstance(application).getPXCForCar();
        if (isChecked) {
            RecordManager.getManager().startRecorder(application);
            // 开启镜像状态下，需要开启车机mic录音逻辑。
            if (pxcForCar.isConnecting()) {
                pxcForCar.startCarMICRecord(true);
                MVWPresenter.getInstance().startMVW();
            }
        } else {
            RecordManager.getManager().stopRecorder(false, "setting");
            MVWPresenter.getInstance().stopMVW();
        }
        // The SCO reset runs only when enabling, and only when the car cannot supply a mic, the
        // app is started and Bluetooth voice is supported.
        if (isChecked && !pxcForCar.isSupportMic() && ActivityStackManager.getInstance().isAppStarted() && KeyConfig.get().supportBluetoothVoice()) {
            // 开启蓝牙语音模式的情况下，主动重置一次蓝牙SCO状态。
            ScoStateManager.getInstance().resetBluetoothScoState(true);
        }
        // The wake-up engine setting is changed only while the car link is connecting, in both the
        // enable and the disable case.
        if (pxcForCar.isConnecting()) {
            EngineManager.getSettings().enableWakeup(isChecked);
        }
        // The value is stored under key_speech_weak only when the caller asked for it and
        // EngineManager.isIFlytek() is true.
        if (isUpdateValue && EngineManager.isIFlytek()) {
            SettingsDao.getInstance(application).update(application, "key_speech_weak", isChecked);
        }
        return null;
    }


}
