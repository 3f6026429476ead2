/*
 * A single shared speech-recognition adapter that implements IEngineASR on top of the libisssr
 * engine returned by EngineManager. initASR first picks an audio source through initRecorder, then
 * calls init, which creates the engine instance once, sets its timeouts and options, and uploads
 * the contact-name dictionary until an upload succeeds. startUnderstand sets understandStartTime
 * and starts a "select" or "all" session. Audio from the phone recorder or the car microphone then
 * passes through recordCallBack and reaches appendAudioData only while that session is active.
 * Engine messages arrive on isrListener, and handleSrMessage turns them into ASRListener callbacks
 * while clearing the shared session state.
 */
package net.fennora.sytaren.speech.asr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpISRListener;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.utils.XmlUtils;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFlytekASR implements IEngineASR {
    private static final String TAG = "XfYunASR";
    private static IFlytekASR instance;
    /**
     * Recognition mode: 1 for the "all" scene, 2 for the "select" scene, and 3 after a stop or
     * reset. Audio is forwarded only in modes 1 and 2.
     */
    private int asrMode;
    private Context context;
    private boolean initialized;// 是否初始化
    private PXCForCar pxcForCar;
    /**
     * Becomes true only when uploadDict returns 0, so an empty, failed or skipped upload is tried
     * again on the next init call.
     */
    private boolean contactsUploaded;//是否上传了联系人词表
    /**
     * Incremented on every startUnderstand call, even when the start fails. getRawAudioFile uses
     * it to begin a new debug file for each session.
     */
    private int sessionCount;
    private ASRListener listener;
    private ASRInitListener initListener;
    /**
     * Set on the speech-start and speech-end messages and cleared on the error message. It is read
     * only to log elapsed times.
     */
    private long speechStartTime;
    /**
     * Static cache of the debug audio file, paired with cachedFileIndex, the sessionCount it was
     * created for. The starting value of -1 means the first call always creates a file.
     */
    private static File cachedFile;
    private static int cachedFileIndex = -1;
    /**
     * Updated only by volume messages with a positive level. The speech-end log uses it to show
     * the time since the last non-silent volume report.
     */
    private long lastVolumeTime;
    /**
     * Zero means no session is active. Any other value gates audio forwarding and volume reports,
     * and makes startUnderstand return early. stopUnderStand, release and most final engine
     * messages set it back to zero.
     */
    private long understandStartTime = 0;

    private static Pattern wordPattern = Pattern.compile("([\\u4e00-\\u9fa50-9a-zA-Z]+)");

    /**
     * Runs in a fixed order: create the engine instance once, report the result to initListener,
     * then try the contact upload under a lock. initListener is dereferenced whenever the instance
     * is not yet initialized, so it must be non-null on the first call.
     */
    public void init(Context context, ASRInitListener initListener) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        this.initListener = initListener;
        this.context = context;
        understandStartTime = 0;
        if (recordCallBack != null) {
            recordCallBack.recordEnd();
        }
        if (!initialized) {
            boolean isHighLevel = SpUtil.getSpeechEngineHighLevel(MainApplication.getInstance());
            int typeLevel = isHighLevel ? 1: 0;
            // The type-level result is only logged; a failure here does not stop creation.
            int typeLevelResult = EngineManager.getEngine().libisssr().setTypeLevel(typeLevel);
            L.d(TAG, "typeLevelResult = " + typeLevelResult + "this = " + this);
            File resDir = IFlytekUnZipUtil.getSRResDir();
            String resPath = resDir.getAbsolutePath();
            // Passes isrListener so that every engine message is routed into handleSrMessage for
            // this instance.
            int ret = EngineManager.getEngine().libisssr().createEx(0, resPath, isrListener);
            if(ret != 0) {
                L.e(TAG,"普通话识别初始化失败, 创建实例错误码: " + ret);
            } else  {
                //识别交互等待超时时间，开始识别到识别结束。
                int responseTimeoutRet = EngineManager.getEngine().libisssr().setParam("responsetimeout", "8000");//识别结束超时，8000ms
                if(responseTimeoutRet != 0) {
                    L.e(TAG,"libisssr.ISS_SR_PARAM_RESPONSE_TIMEOUT failed ret = " + responseTimeoutRet);
                } else {
                    int speechTimeoutRet = EngineManager.getEngine().libisssr().setParam("speechtimeout", "15000");//话筒开启超时，15000ms
                    if(speechTimeoutRet != 0) {
                        L.e(TAG,"libisssr.ISS_SR_PARAM_SPEECH_TIMEOUT failed ret = " + speechTimeoutRet);
                    } else {
                        int speechTailRet = EngineManager.getEngine().libisssr().setParam("speechtail", "800");//话筒关闭超时，800ms
                        if(speechTailRet != 0) {
                            L.e(TAG,"libisssr.ISS_SR_PARAM_SPEECH_TAIL failed ret = " + speechTailRet);
                        } else {
                            if(DebugManager.get().EnableVerboseLevel()){
                                EngineManager.getEngine().libisssr().setLogCfgParam(1286, "-1");//iFlytek Log Verbose mode
                                EngineManager.getEngine().libisssr().setLogCfgParam(1287, "1");//enable log to file
                                L.d(TAG, "enable log to file");
                            }else{
                                EngineManager.getEngine().libisssr().setLogCfgParam(1286, "0");//iFlytek Log default mode
                                EngineManager.getEngine().libisssr().setLogCfgParam(1287, "0");//disable log to file
                                L.d(TAG, "disable log to file");
                            }
                            // pxcForCar is fetched in the constructor. A null client info counts
                            // as 0, which turns the pgs option off.
                            ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
                            int networkProgress = clientInfo == null ? 0 : clientInfo.getSupportSpeechEngine();
                            // The pgs option is on only when the high-level flag is set and the
                            // client reports exactly 2002.
                            boolean enablePGS = isHighLevel && networkProgress == 2002;
                            int pgsResult = EngineManager.getEngine().libisssr().setParam("pgs", enablePGS ? "on" : "off");
                            if(pgsResult != 0) {
                                L.e(TAG,"libisssr.ISS_SR_PARAM_PGS failed ret = " + pgsResult);
                            }
                            L.d(TAG,"initSR SRRes = " + resPath + ", highLevel = " + isHighLevel + ",enablePGS " + enablePGS);
                        }
                    }
                }
            }
            // Only the createEx result decides initialization; failed parameter calls above still
            // count as initialized.
            initialized =  (ret == 0);//实例创建
            L.d(TAG, "mInitialize result = " + initialized);
            if (initialized) {
                initListener.asrInitSuccess();
            } else {
                initListener.asrInitFail(ret);
            }
        }
        // Locks on the instance so that two concurrent init calls cannot both build and upload the
        // dictionary. This block runs on every init call until one upload succeeds.
        synchronized (this) {
            L.d(TAG, "uploadContactList isUploadDict = " + contactsUploaded);
            if (!contactsUploaded) {
                long startTime = System.currentTimeMillis();
                String contacts = null;
                JSONObject userDict = null;
                try {
                    // Without the contacts permission, contacts stays an empty string, so nothing
                    // is uploaded and contactsUploaded stays false.
                    if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PermissionChecker.PERMISSION_GRANTED) {
                        // 没有通讯录权限，不上传
                        contacts = "";
                    } else {
                        // Queries three columns but reads only column 0, the display name.
                        // try-with-resources closes the cursor even if parsing throws.
                        try (@SuppressLint("MissingPermission")
                             Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null, null)) {
                            JSONArray contactsName = new JSONArray();
                            // If the cursor is null, the dictionary is still built with an empty
                            // name list. That yields a non-empty JSON string, which is uploaded.
                            if (cursor != null){
                                int maxSize = cursor.getCount();
                                List<String> nameList = new ArrayList<>(maxSize);
                                while (cursor.moveToNext()) {
                                    // Splits each display name into word runs and keeps each run
                                    // once across all contacts. For example, "Home Office"
                                    // followed by "Office 2" gives Home, Office and 2.
                                    String raw = cursor.getString(0);
                                    Matcher matcher = wordPattern.matcher(raw);
                                    while (matcher.find()) {
                                        String name = matcher.group(1);
                                        if (!nameList.contains(name)) {
                                            nameList.add(name);
                                            JSONObject nameJson = new JSONObject();
                                            nameJson.put("name", name);
                                            contactsName.put(nameJson);
                                        }
                                    }
                                }
                            }
                            // Builds {"grm":[{"dictname":"contact","dictcontant":[{"name":...}]}]}
                            // as the engine dictionary payload.
                            JSONObject dictJson = new JSONObject();
                            try {
                                dictJson.put("dictname", "contact");
                                dictJson.put("dictcontant", contactsName);
                            } catch (JSONException e) {
                                L.e(TAG, e);
                            }
                            // 组合成json
                            JSONArray grmarray = new JSONArray();
                            grmarray.put(dictJson);
                            userDict = new JSONObject();
                            try {
                                userDict.put("grm", grmarray);
                            } catch (JSONException e) {
                                L.e(TAG, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    L.e(TAG, e);
                }
                if (userDict != null) {
                    contacts = userDict.toString();
                }
                L.i(TAG, "contacts = " + contacts);
                // The upload also requires a created engine instance, so a failed createEx leaves
                // the dictionary for a later init.
                boolean shouldUploadContacts = !TextUtils.isEmpty(contacts) && initialized;
                if (shouldUploadContacts) {
                    int ret = EngineManager.getEngine().libisssr().uploadDict(contacts, 1);
                    if (ret != 0) {
                        L.e(TAG,"uploadDict error:" + ret);
                    } else {
                        L.i(TAG,"uploadDict OK,cost:" + (System.currentTimeMillis() - startTime));
                        contactsUploaded = true;
                    }
                }
            }
        }
    }

    /**
     * Lazily creates the one instance. All callers share its listener, session flag and static
     * debug-file cache.
     */
    public static synchronized IFlytekASR getInstance() {
        if (instance == null) {
            synchronized (IFlytekASR.class) {
                if (instance == null) {
                    instance = new IFlytekASR();
                }
            }
        }
        return instance;
    }

    private IFlytekASR() {
        super();
        initialized = false;
        contactsUploaded = false;
        // pxcForCar is obtained once here, and initRecorder, init and release all rely on it being
        // set.
        pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
    }

    /**
     * Feeds recordCallBack from exactly one source. With car-mic support, the callback is removed
     * from RecordManager so that audio does not also arrive from the phone recorder.
     */
    public void initRecorder() {
        if (pxcForCar.isSupportMic()) {
            pxcForCar.setCarMicRecordCallBack(recordCallBack);
            RecordManager.getManager().removeCallBack(recordCallBack);
        } else {
            RecordManager.getManager().addCallBack(recordCallBack);
        }
    }

    /**
     * Receives audio from either source and funnels both into sendAudioDataToAsr. Errors are
     * reported to the current listener as code 1004.
     */
    private RecordCallBack recordCallBack = new RecordCallBack() {

        @Override
        public void OnRecordError(int errorCode) {
            L.e(TAG, "OnRecordError:" + errorCode);
            if (listener != null) {
                listener.asrError(1004, "");
            }
        }

        @Override
        public void onVolumeChange(int volume) {
            // 先录音再说话
            if (listener != null && understandStartTime > 0) {
                // Reports volume only during a session, scaled by integer division by 31; for
                // example, 62 becomes 2 and 30 becomes 0.
                listener.asrVolume((int) (volume * 1.0f / 31));
            }
        }

        @Override
        public void recordBuffer(byte[] buf, int len, int freq, int ch) {
            sendAudioDataToAsr(buf, len, freq, 30);
        }

        public void sendAudioDataToAsr(byte[] buf, int len, int freq, int volume) {
            // Drops audio outside a session. The mode check below also drops it after a stop or
            // reset has set asrMode to 3, and before any mode has been set.
            if (buf == null || understandStartTime <= 0) {
                L.v(TAG,"drop data:"+len);
                return ;
            }
            if (!((asrMode == 1 || asrMode == 2) && initialized)) {
                return ;
            }
            // In debug mode, the same bytes are also appended to a per-session raw file before
            // they reach the engine.
            if(DebugManager.get().isWriteVoice2File()){
                writeAudioToFile(IFlytekASR.this, buf, len);
            }
            EngineManager.getEngine().libisssr().appendAudioData(buf, len);
            L.v(TAG,"appendAudioData "+len);
        }

        @Override
        public void recordBufferByCar(byte[] buf, int len, int freq, int ch) {
            sendAudioDataToAsr(buf,len, freq, 0);
        }

        @Override
        public void recordStart(int freq, int ch) {
            L.d(TAG, "recordStart: freq = " + freq + ", ch = " + ch);
        }

        @Override
        public void recordEnd() {
        }

        @Override
        public boolean isReadShort() {
            // Returns false, and the short[] overload below does nothing, so only the byte[] paths
            // reach the engine.
            return false;
        }

        @Override
        public void recordBuffer(short[] buf, int len, int freq, int ch) {
        }
    };

    public boolean isUnderStanding() {
        return understandStartTime > 0L;
    }

    /**
     * Adapter passed to createEx that forwards each engine message, together with this instance,
     * to the static handler.
     */
    private ITmpISRListener isrListener = new ITmpISRListener() {
        @Override
        public void onSRMsgProc_(long uMsg, long lParam, String paramString) {
            handleSrMessage(IFlytekASR.this, uMsg, lParam, paramString);
        }
    };

    @Override
    public void initASR(Context context, ASRInitListener listener) {
        // Chooses the audio source before the engine is created, so audio wiring does not depend
        // on init succeeding.
        initRecorder();
        init(context, listener);
    }

    @Override
    public String mspSearch(String s) {
        // Returns an empty string instead of calling the engine when it has not been created.
        if(initialized) {
            return EngineManager.getEngine().libisssr().mspSearch(s, "");
        }
        return "";
    }

    @Override
    public boolean canStartContinuousMode() {
        return false;
    }


    /**
     * Keeps only the first listener; later ones are ignored until removeListener clears the field.
     * setASRListenerAndStartASR therefore keeps an existing listener.
     */
    public void setASRListener(ASRListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    public void removeListener() {
        listener = null;
    }

    @Override
    public void removeASRListener() {
        removeListener();
    }

    @Override
    public void setASRListenerAndStartASR(boolean isSceneSelect, ASRListener listener) {
        setASRListener(listener);
        startUnderstand(isSceneSelect);
    }

    /**
     * 送入唤醒时缓存的16位pcm，并按其时长回推开始识别的时间
     * @param wakeBuffer pcm
     * @param sampleRate 采样率
     * @param channel  信道
     */
    @Override
    public void setMVWBuffer(byte[] wakeBuffer, int sampleRate, int channel) {
        // Computes the buffer length in milliseconds assuming 2 bytes per sample; for example,
        // 32000 bytes at 16000 Hz gives 1000 ms, so understandStartTime is moved back 1 s. Setting
        // that field before forwarding is required because sendAudioDataToAsr drops audio while it
        // is 0. It also makes a later startUnderstand return early, and the buffer reaches the
        // engine only if asrMode is already 1 or 2.
        if (recordCallBack != null && wakeBuffer != null && wakeBuffer.length > 0) {
            long recordTime = (wakeBuffer.length * 1000L/sampleRate/2);
            long startTime = System.currentTimeMillis() - recordTime;
            this.understandStartTime = startTime;
            recordCallBack.recordBufferByCar(wakeBuffer, wakeBuffer.length, sampleRate, channel);
        } else {
            L.e(TAG,"invalid para");
        }
    }

    public void setLocation(double[] lc) {

    }

    /**
     * Non-reentrant. An active session, or a start time set by setMVWBuffer, makes this call
     * return without starting anything.
     */
    public void startUnderstand(boolean isSceneSelect) {
        if(understandStartTime > 0) {
            return;
        }
        understandStartTime = System.currentTimeMillis();
        sessionCount++;
        // Location is passed to the engine only when it is available, and city is sent only when
        // it is non-empty.
        if(initialized){
            Location currentLocation = NaviBridge.getImpl().getCurrentLocation();
            if (currentLocation != null) {
                EngineManager.getEngine().libisssr().setParam("latitude", Double.toString(currentLocation.getLatitude()));
                EngineManager.getEngine().libisssr().setParam("longitude", Double.toString(currentLocation.getLongitude()));
                String city = NaviBridge.getImpl().getCurrentCity();
                if (city != null && city.length() > 0) {
                    EngineManager.getEngine().libisssr().setParam("city", city);
                }
            }
        }
        // When offline, this reports 1003 and clears the session flag. When online but not
        // initialized, no session starts and understandStartTime stays set until stop or release
        // clears it.
        if (NetUtils.isOpenNetWork(MainApplication.getInstance())) {
            L.i(TAG,"-------handleUsrIn----isSelect----" + isSceneSelect + ",mInitialize:" + initialized );
            if (initialized) {
                ASRListener listener = this.listener;
                // Shared retry budget: start is retried only while it returns 10108, sleeping 10
                // ms between tries, for at most about 1 s. An interrupted sleep is logged and the
                // loop continues.
                int waitValidHandleTimes = 100;
                if (isSceneSelect) {
                    int session_id = EngineManager.getEngine().libisssr().start("select", 0, null);
                    // 没有可用句柄时等待重试
                    while (waitValidHandleTimes-- > 0) {
                        if(session_id != 10108) {
                            break;
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        session_id = EngineManager.getEngine().libisssr().start("select", 0, null);
                    }
                    // Any non-zero result after the retries is passed to the listener as the raw
                    // code, and asrMode is left unchanged.
                    if(session_id != 0) {
                        if(listener != null) {
                            listener.asrError(session_id, "start ISS_SR_SCENE_SELECT error");
                        }
                        return;
                    }
                    asrMode = 2;
                } else {
                    // Mode 1 is set before starting, so audio already queued for this session is
                    // accepted as soon as start succeeds.
                    asrMode = 1;
                    //开启全部识别
                    int session_id = EngineManager.getEngine().libisssr().start("all", 0, null);
                    long startTime = System.currentTimeMillis();
                    while (waitValidHandleTimes-- > 0) {
                        if(session_id != 10108) {
                            break;
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        session_id = EngineManager.getEngine().libisssr().start("all", 0, null);
                    }
                    L.d(TAG,"wait valid handle cost:"+(System.currentTimeMillis() - startTime)+",session_id :"+session_id);
                    if(session_id != 0) {
                        // A 10110 result is reported as 2005 and returns without deleting
                        // anything. Every other failure first calls IFlytekUnZipUtil.deleteMd5File
                        // and then reports 1007 with the raw code appended.
                        if (session_id == 10110) {
                            if(listener != null) {
                                listener.asrError(2005, "start ISS_ERROR_NO_LICENSE error");
                            }
                            return;
                        }
                        IFlytekUnZipUtil.deleteMd5File();
                        if(listener != null) {
                            listener.asrError(1007, "start ISS_SR_SCENE_ALL error"+"---"+session_id);
                        }
                        return;
                    }
                    asrMode = 1;
                }
            }
        } else {
            // 通知联网问题
            ASRListener listener = this.listener;
            if (listener != null) {
                listener.asrError(1003, "");
            }
            understandStartTime = 0;
            L.d(TAG, "mContext " + context);
        }
    }

    @Override
    public void clearSceneSession() {
        L.d(TAG, "clearSceneSession()");
        // Calls resetSession without checking initialized.
        EngineManager.getEngine().libisssr().resetSession();
    }

    /**
     * Clears the session flag first so that later audio callbacks are dropped, then sets mode 3
     * and ends the audio input. asrEnd is sent even when the engine was never created.
     */
    public void stopUnderStand() {
        understandStartTime = 0;
        if (recordCallBack != null) {
            recordCallBack.recordEnd();
        }
        L.i(TAG,"--------endASR-------");
        asrMode = 3;
        // Reads the listener field once, so callbacks in this method go to the same listener even
        // if it is removed meanwhile.
        ASRListener listener = this.listener;
        if(initialized) {
            int ret = EngineManager.getEngine().libisssr().endAudioData();
            // A 10006 result from endAudioData becomes a placeholder result with text "..." and
            // the code stored as rc and as the error.
            if(ret == 10006) {
                // 给出上屏持行
                if(listener != null) {
                    SRData srData = new SRData();
                    srData.setRc(ret);
                    srData.setRawText("...");
                    srData.setASRError(ret);
                    listener.asrSuccessSync(srData);
                }
            }
        }
        if(listener != null) {
            listener.asrEnd();
        }
    }

    /**
     * Sets mode 3 but leaves understandStartTime alone; callers clear that field themselves.
     */
    protected void reset() {
        asrMode = 3;
        if (recordCallBack != null) {
            recordCallBack.recordEnd();
        }
    }

    @Override
    public void endASR() {
        stopUnderStand();
    }

    @Override
    public boolean isASR() {
        return isUnderStanding();
    }

    @Override
    public void onEngineEnd() {
        release();
    }

    /**
     * Stops the engine, marks it uncreated and detaches both audio sources, so initASR must run
     * again before recognition. contactsUploaded stays true, so the dictionary is not uploaded
     * again after re-creation.
     */
    @Override
    public void release() {
        L.e(TAG,"--------release XfYunASR------- ");
        understandStartTime = 0;
        if (recordCallBack != null) {
            recordCallBack.recordEnd();
        }
        if(initialized) {
            EngineManager.getEngine().libisssr().stop();
            initialized = false;
        }
        understandStartTime = 0;
        RecordManager.getManager().removeCallBack(recordCallBack);
        pxcForCar.setCarMicRecordCallBack(null);
    }


    /**
     * Opens the file in append mode for each buffer, creating missing parent directories first.
     * IOExceptions are only logged, so audio still reaches the engine.
     */
    static void writeAudioToFile(IFlytekASR asr,byte[] buf, int len) {
        try {
            File rawAudioFile=asr.getRawAudioFile();
            if(!rawAudioFile.exists()){
                if(!rawAudioFile.getParentFile().exists()){
                    rawAudioFile.getParentFile().mkdirs();
                }
                rawAudioFile.createNewFile();
            }
            try(FileOutputStream fileOutputStream = new FileOutputStream(rawAudioFile,true)){
                fileOutputStream.write(buf,0,len);
                fileOutputStream.flush();
            }
        }catch (IOException e){
            L.e(TAG,e);
        }
    }

    /**
     * Reuses the cached file while sessionCount matches. Once sessionCount moves on, for example
     * from 3 to 4, it creates "asr" plus a millisecond timestamp plus ".raw" in the record
     * directory.
     */
    private File getRawAudioFile(){
        if(this.sessionCount == cachedFileIndex && cachedFile != null){
            return cachedFile;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        String datetime = dateFormat.format(new Date());
        cachedFile =new File(FileStorageManager.getRecordDir(),"asr"+datetime+".raw");
        cachedFileIndex = this.sessionCount;
        return cachedFile;
    }

    /**
     * Dispatches on the message code, using the names seen in its logs; unmatched codes are
     * ignored. The listener is read once at entry, and most final messages clear
     * understandStartTime before notifying.
     */
    static void handleSrMessage(IFlytekASR asr,long uMsg, long lParam, String paramString) {
        ASRListener mListener = asr.listener;
        if(uMsg == 20003L) {
            // 音量变化
            if (mListener != null) {
                // lastVolumeTime moves only for levels above 0. The level is scaled by dividing by
                // 31, as in onVolumeChange.
                if(lParam > 0){
                    asr.lastVolumeTime = System.currentTimeMillis();
                }
                mListener.asrVolume((int) (lParam * 1.0f / 31));
            }
        } else if(uMsg == 20009L) {
            // Clears the session and resets the mode before parsing, so audio arriving during the
            // callback is dropped. A null parse result is reported as 1005.
            asr.understandStartTime = 0;
            String resultStr = paramString;
            asr.reset();
            if (mListener != null) {
                SRData srData = XmlUtils.parseContentToSRDAta(resultStr);
                if (srData == null) {
                    asr.listener.asrError(1005, "");
                } else {
                    mListener.asrSuccessSync(srData);
                }
            } else {
                L.d(TAG, "ISS_SR_MSG_Result " + resultStr);
            }
        } else if (uMsg == 20004L) {
            L.i(TAG, "ISS_SR_MSG_ResponseTimeout" + "" + (System.currentTimeMillis() - asr.speechStartTime));
            asr.understandStartTime = 0;
            if (mListener != null) {
                // A response timeout becomes a placeholder result with text "..." and the message
                // code as the error, not an asrError call.
                SRData srData = new SRData();
                srData.setRawText("...");
                srData.setASRError(uMsg);
                mListener.asrSuccessSync(srData);
            }
            asr.reset();
        } else if (uMsg == 20005L) {
            L.i(TAG, "ISS_SR_MSG_SpeechStart");
            if (mListener != null) {
                mListener.asrBegin();
            }
            // The start time is recorded after asrBegin, so listener code that runs inside
            // asrBegin sees the previous value.
            asr.speechStartTime = System.currentTimeMillis();
        }else if (uMsg == 20006L) {
            L.i(TAG, "ISS_SR_MSG_SpeechTimeOut");
            // A speech timeout clears the session flag and calls recordEnd, but it sends no
            // listener callback.
            asr.understandStartTime = 0;
            RecordCallBack recordCallBack = asr.recordCallBack;
            if (recordCallBack != null) {
                recordCallBack.recordEnd();
            }
        }else if (uMsg == 20008L) {
            L.i(TAG, "ISS_SR_MSG_Error" + paramString + "" + "---" + lParam + "time="+(System.currentTimeMillis() - asr.speechStartTime));
            // Clears timing and session state before branching on the error code in lParam.
            asr.understandStartTime = 0;
            asr.speechStartTime = 0;
            asr.reset();
            if (mListener != null) {

                // 10015 and 14002 are delivered as results rather than errors. 14002 uses the
                // string resource when a context is available, or the built-in text otherwise;
                // 10007 maps to 2004, and any other code maps to 1005.
                if(lParam == 10015L){
                    SRData srData = new SRData();
                    srData.setRc((int) lParam);
                    srData.setRawText("......");
                    srData.setASRError(lParam);
                    mListener.asrSuccessSync(srData);
                }else  if (lParam == 14002L) {
                    SRData srData = new SRData();
                    if (asr.context != null) {
                        srData.setASRError(lParam);
                        srData.setRawText(asr.context.getString(R.string.speech_understand_map_destination_no_location));
                    } else {
                        srData.setASRError(lParam);
                        srData.setRawText("暂未定位到当前位置");
                    }
                    mListener.asrSuccessSync(srData);
                }  else if (lParam == 10007L) {
                    mListener.asrError(2004, "");
                } else {
                    mListener.asrError(1005, "");
                }

            }
        }else if(uMsg == 20007L){
            L.i(TAG,"ISS_SR_MSG_SpeechEnd,time="+(System.currentTimeMillis() - asr.lastVolumeTime));
            // Speech end resets the session and notifies asrEnd; speechStartTime is set to the end
            // time.
            asr.speechStartTime = System.currentTimeMillis();
            asr.understandStartTime = 0;
            asr.reset();
            if (mListener != null){
                mListener.asrEnd();
            }
        }else if(uMsg == 20055L){
            L.d(TAG,"lParam = "+paramString);
            if (mListener != null){
                // Forwards the engine's partial text unchanged to the listener.
                mListener.asrRealTimeTextSync(paramString);
            }
        } else if(uMsg == 20000L){
            // Clears the session flag and the mode. Any exception from reset is logged so that it
            // does not propagate back into the engine callback.
            asr.understandStartTime = 0;
            try {
                asr.reset();
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }
}
