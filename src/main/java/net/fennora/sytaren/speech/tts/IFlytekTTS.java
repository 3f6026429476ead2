/*
 * Drives a native speech synthesis engine and sends its 16 kHz mono 16-bit PCM either to a local
 * AudioTrack or, when the car link takes phone TTS audio, to the car as data commands. initTTS
 * must run first: it loads engine resources, creates the native handle and starts one worker
 * thread running AudioWriteWorkingFunc. Start hands a TTSPlayEntry to the engine and publishes it
 * in currentEntry. The worker polls currentEntry, pulls audio chunks once the engine reports data
 * ready, and in its finally block reports the outcome to TTSPresenter and clears the entry. Stop,
 * Release and the engine callbacks coordinate with the worker through playState, dataReady,
 * currentEntry and three lock objects used for timed waits and wake-ups.
 */
package net.fennora.sytaren.speech.tts;

import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.utils.SpeechTextUtils;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_INTERRUPT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_START;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_STOP;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_TTS_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_VR_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_VR_TTS_TEXT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.SendCmdProcessor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.IEngineTTS;
import net.fennora.sytaren.speech.engine.OnSetRoleResultListener;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpNativeHandle;
import net.fennora.sytaren.speech.iflytek.tmp.ITmpTTSListener;
import net.fennora.sytaren.speech.inter.ITTSListener;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.model.XfVoiceResourceEntity;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.utils.BluetoothUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.MD5Utils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Singleton that is also the listener passed to the native create call, so engine messages arrive
 * here through onTtsMsgProc, onDataReady and onEngineEnd.
 */
public class IFlytekTTS implements IEngineTTS, ITmpTTSListener {

    private static final String TAG = "IFlytekTTS";
    private static IFlytekTTS instance;
    /**
     * Set at the end of initTTS whether or not the engine came up, so repeated initTTS calls
     * return at once until release clears it.
     */
    private boolean initialized = false;
    /**
     * The entry being spoken, or null. Start sets it; Stop, playStatusListener and the worker
     * clear it, and the worker treats any change of this field as a signal to abandon its entry.
     * Writes happen under entryLock, reads do not.
     */
    private TTSPlayEntry currentEntry;
    /**
     * SpUtil key for the stored voice role; initTTS falls back to 52260 when nothing is stored or
     * the stored role is rejected.
     */
    public static final String KEY_SPEECH_RESOURCE_FOR_XF = "speech_resource_xf_new";
    /**
     * Last gain handed to setTrackVolume, shared by every track this class builds; setTrackVolume
     * skips the call when the new value equals it.
     */
    private static float volume = 1;
    /**
     * Wake-up object for the worker: run, playEntry, blockUntilCompletion and waitForPlayback make
     * timed waits on it, and Start, Stop, onDataReady and signalStop notify it so those waits end
     * early.
     */
    private final Object workingLock = new Object();
    private Context context;
    private AudioManager audioManager;
    /**
     * Guards writes to currentEntry so that the check-and-clear pairs in the listener and the
     * worker are not interleaved with Start.
     */
    private final Object entryLock = new Object();
    /**
     * Waited on for up to 2 s after a stop command goes to the car; onCarVrSpeakEnd, Stop and
     * signalStop notify it to end that wait early.
     */
    private final Object ttsEndLock = new Object();
    /**
     * Decremented before each VR text command, so the sequences sent run -1, -2, -3 and so on.
     */
    private AtomicInteger sequenceCounter = new AtomicInteger(0);
    /**
     * Attached to entries that play an mp3 file. Any status other than Start clears currentEntry
     * if it still holds that entry, then the listener removes itself from the entry.
     */
    private TTSPresenter.IOnPlayStatusChange playStatusListener = new TTSPresenter.IOnPlayStatusChange() {
        @Override
        public int OnPlayStatusChange(TTSPlayEntry entry, TTSPresenter.TTSPlayStatus status) {
            if (TTSPresenter.TTSPlayStatus.Start != status) {
                synchronized (entryLock) {
                    if (entry == currentEntry) {
                        currentEntry = null;
                    }
                }
                entry.removeOnPlayStatusChangeAsync(this);
            }
            return 0;
        }
    };

    /**
     * Byte size of each engine read and the AudioTrack minimum, set by initTTS; playEntry refuses
     * to run while it is 0.
     */
    private int minBufferSize = 0;
    /**
     * Set by onDataReady and cleared by Start before each synthesis, so the worker does not read
     * audio until the engine signals that the new text is ready.
     */
    private boolean dataReady = false;
    private PXCForCar pxcForCar;
    /**
     * Loaded lazily from speech_start.wav; appended after speech when the entry asks for the end
     * sound, and played alone by playStartWavLocally.
     */
    private byte[] startWavData;
    /**
     * Holder filled by the native calls: native_point stays 0 while no engine instance exists, and
     * err_ret carries the result of the latest call.
     */
    private final ITmpNativeHandle nativeHandle;
    // 0: idle, 1: playing, 3: released
    private int playState;
    /**
     * One runnable kept for the life of the singleton; initTTS clears its stop flag and Release
     * sets it.
     */
    private final AudioWriteWorkingFunc workingFunc;
    private Thread workingThread;
    /**
     * Only builds the holders; the engine, buffer size and worker thread are set up later by
     * initTTS.
     */
    private IFlytekTTS() {
        L.d(TAG, "new instance = " + this);
        minBufferSize = 0;
        dataReady = false;
        nativeHandle = new ITmpNativeHandle();
        playState = 0;
        workingFunc = new AudioWriteWorkingFunc();
        workingThread = null;
    }

    /**
     * Creates the single instance lazily, checking again inside the class lock so concurrent first
     * calls build one object.
     */
    public static IFlytekTTS getInstance() {
        if (instance == null) {
            synchronized (IFlytekTTS.class) {
                if (instance == null) {
                    instance = new IFlytekTTS();
                }
            }
        }
        return instance;
    }

    /**
     * Stops the worker first, waiting at most 300 ms. Only then does it destroy the native handle
     * and unload resources, so getAudioData is not running on a freed handle. If the join times
     * out, workingThread stays set and the handle is left for the next initTTS to destroy.
     */
    public synchronized int Release() {
        L.d(TAG, "Release " + nativeHandle.native_point);
        // Marking the state released first makes every later Start and Stop return 10000.
        playState = 3;

        workingFunc.signalStop();
        if (null != workingThread) {
            try {
                workingThread.join(300);
                if (!workingThread.isAlive()) {
                    workingThread = null;
                }
            } catch (InterruptedException ignored) {
            }
        }

        if (null == workingThread) {
            EngineManager.getEngine().libisstts().destroy(nativeHandle);
        }

        // Engine resources are unloaded even when the worker did not stop in time and the handle
        // was kept.
        EngineManager.getEngine().libisstts().unInitRes();
        return 0;
    }

    /**
     * Forwards one engine parameter. Returns 10000 without calling the engine while no native
     * handle exists, otherwise the engine's err_ret for this call.
     */
    public int SetParam(int paramid, int val) {
        L.d(TAG, "SetParam " + paramid + "=" + val);
        if (nativeHandle.native_point == 0) {
            return 10000;
        }

        EngineManager.getEngine().libisstts().setParam(nativeHandle, paramid, val);
        return nativeHandle.err_ret;
    }

    /**
     * Starts one entry and returns 0, 10000 when busy, released or not initialised, or the
     * engine's error code. Text and raw PCM go to the engine and the worker plays them; an mp3
     * file, the end sound alone or an empty entry are handled here on the calling thread.
     */
    public int Start(final TTSPlayEntry entry, final Context context) {
        int failed = 10000;
        // Busy checks: an entry is still being played, or an earlier entry has not been cleared
        // yet.
        if (1 == playState) {
            L.d(TAG, "pre tts is speaking");
            return failed;
        } else if (currentEntry != null) {
            L.d(TAG, "pre tts is speaking:" + currentEntry);
            return failed;
        }
        // A missing worker or native handle means initTTS did not complete, so nothing can be
        // played.
        if (workingThread == null || nativeHandle.native_point == 0) {
            return failed;
        }
        if (3 == playState) {
            return failed;
        }
        synchronized (entryLock) {
            // Clearing dataReady before stop and start keeps the worker waiting for onDataReady of
            // this text instead of reading audio left from the previous synthesis.
            dataReady = false;
            EngineManager.getEngine().libisstts().stop(nativeHandle);
            currentEntry = entry;
            // For voice-start entries going to the car, the start command is sent here and the
            // caller blocks up to 1000 ms for the car's reply while holding entryLock;
            // setSendStart(true) keeps the worker from sending a second start.
            if (entry.isVoiceStartEntry() && pxcForCar.isPhoneTTSAudioDownload2Car()) {
                TTS_SPEAK_LEVEL level = currentEntry.playLevel();
                sendAudioStartAndWait(level);
                currentEntry.setSendStart(true);
            }
            currentEntry.onEntryStartPlay();
            String content = entry.ttsContentHead();
            L.d(TAG, "start text : " + content);
            // SELF-level text is also shown on the car when the car supports VR text and the voice
            // presenter is alive. The car receives the text before the number and pinyin rewrites
            // below are applied.
            if (entry.playLevel() == TTS_SPEAK_LEVEL.SELF && pxcForCar.isSupportSpeechVrShowText()
                    && VoicePresenter.getPresenter().isAlive()) {
                ECP_P2C_VR_TTS_TEXT cmd = new ECP_P2C_VR_TTS_TEXT(context);
                if (cmd.setText(content)) {
                    cmd.setSequence(sequenceCounter.decrementAndGet());
                    cmd.setTextFrom(1);
                    pxcForCar.addSendCmdIfConnected(cmd);
                }
            }
            // The rewrites run only when the entry asks for them and only on non-empty text; the
            // rewritten string is what the engine speaks.
            boolean isReplaceTTSNumber = entry.replaceTTSNumber();
            boolean isReplaceTTSPinyinMistakeEnabled = entry.replaceTTSPinyinMistake();
            if (null != content && content.length() > 0) {
                if (isReplaceTTSNumber) {
                    content = SpeechTextUtils.replaceSpecialNumber(content);
                }
                if (isReplaceTTSPinyinMistakeEnabled) {
                    content = SpeechTextUtils.replaceMultiPinyin(context, content);
                }
            }
            if (null != content && content.length() > 0) {
                // On an engine error currentEntry is dropped so a later Start is not refused as
                // busy. On success playState becomes 1, the worker is woken, and the method
                // returns with currentEntry still set for the worker to pick up.
                EngineManager.getEngine().libisstts().start(nativeHandle, content);
                if (0 != nativeHandle.err_ret) {
                    currentEntry = null;
                    return nativeHandle.err_ret;
                }
                playState = 1;
                synchronized (workingLock) {
                    workingLock.notifyAll();
                }
                return 0;
            } else {
                // With no text, a car start already sent for a voice-start entry is matched by a
                // stop, waiting up to 1000 ms, before the other sources below are tried.
                if (currentEntry.isVoiceStartEntry() && pxcForCar.isPhoneTTSAudioDownload2Car()) {
                    TTS_SPEAK_LEVEL level = currentEntry.playLevel();
                    sendAudioStopAndWait(level);
                }
            }
        }
        // Raw PCM is fed to the same engine handle and played by the worker like synthesized
        // speech; currentEntry is still set from the locked block above.
        if (null != entry.getPCMData()) {
            EngineManager.getEngine().libisstts().start(nativeHandle, entry.getPCMData().data);
            if (0 != nativeHandle.err_ret) {
                return nativeHandle.err_ret;
            }
            playState = 1;
            synchronized (workingLock) {
                workingLock.notifyAll();
            }
            return 0;
        } else if (null != entry.getMp3File()) {
            entry.addOnPlayStatusChange(playStatusListener);
            entry.playMp3File();
        }

        else if (entry.playEndWav()) {
            playStartWavLocally(new ITTSListener() {
                @Override
                public void onTTSPlayBegin() {

                }

                @Override
                public void onTTSPlayCompleted() {
                    TTSPresenter.getPresenter(IFlytekTTS.this.context).callTTSPlayEntryStatusChange(entry,
                            TTSPresenter.TTSPlayStatus.End);
                }

                @Override
                public void onTTSProgressReturn(int currentPosition, int totalPosition) {
                }

                @Override
                public void onTTSPlayInterrupted() {
                    TTSPresenter.getPresenter(IFlytekTTS.this.context).callTTSPlayEntryStatusChange(entry,
                            TTSPresenter.TTSPlayStatus.Interrupted);
                }
            });
        }

        else {
            // An entry with no text, PCM, mp3 or end sound is reported finished at once.
            TTSPresenter.getPresenter(this.context).callTTSPlayEntryStatusChange(entry, TTSPresenter.TTSPlayStatus.End);
        }
        // Every path that does not hand work to the engine ends idle with no current entry.
        playState = 0;
        synchronized (entryLock) {
            currentEntry = null;
        }
        return 0;
    }

    /**
     * Interrupts the current entry. When idle it only drops a pending entry and reports it
     * Removed. Otherwise it stops the engine, wakes every wait the worker may be in, reports
     * Interrupted and, for car audio, sends an interrupt and a stop typed TTS or VR by the entry's
     * level.
     */
    public int Stop() {
        // Copied first because the worker or the mp3 listener may clear currentEntry while Stop
        // runs.
        final TTSPlayEntry entryBak = currentEntry;
        if (0 == playState) {
            L.d(TAG, "Stop-->" + entryBak);
            if (entryBak != null) {
                synchronized (entryLock) {
                    currentEntry = null;
                }
                TTSPresenter.getPresenter(context)
                       .callTTSPlayEntryStatusChange(entryBak, TTSPresenter.TTSPlayStatus.Removed);
            }
            return 0;
        }
        if (workingThread == null || nativeHandle.native_point == 0) {
            L.d(TAG, "Stop 10000");
            return 10000;
        }
        if (3 == playState) {
            L.d(TAG, "Stop STREAM_RELEASED");
            return 10000;
        }
        // Setting idle before waking the worker makes blockUntilCompletion return on its next
        // check, since it polls playState.
        playState = 0;
        if (null != entryBak) EngineManager.getEngine().libisstts().stop(nativeHandle);

        synchronized (workingLock) {
            workingLock.notifyAll();
        }

        // Wakes a worker waiting after its car stop command, so it reaches its finish step without
        // the full 2 s.
        synchronized (ttsEndLock) {
            ttsEndLock.notifyAll();
        }

        if (entryBak != null) {
            TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(entryBak, TTSPresenter.TTSPlayStatus
                    .Interrupted);
            L.d(TAG, "Stop 0 ,interrupt " + entryBak);
            if (pxcForCar.isPhoneTTSAudioDownload2Car() || pxcForCar.isPhoneVRAudioDownload2Car()) {
                ECP_P2C_AUDIO_INTERRUPT cmdInterrupt;
                if (entryBak.playLevel() != TTS_SPEAK_LEVEL.SELF) {
                    cmdInterrupt = new ECP_P2C_AUDIO_INTERRUPT(context, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
                } else {
                    cmdInterrupt = new ECP_P2C_AUDIO_INTERRUPT(context, ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                }
                pxcForCar.addSendCmdIfConnected(cmdInterrupt);
                ECP_P2C_AUDIO_STOP stop = new ECP_P2C_AUDIO_STOP(context);
                if (entryBak.playLevel() != TTS_SPEAK_LEVEL.SELF) {
                    stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
                } else {
                    stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                }
                pxcForCar.addSendCmdIfConnected(stop);
            }
        }
        // Clearing currentEntry is what makes the worker's loop break on its next entry check.
        synchronized (entryLock) {
            currentEntry = null;
        }
        return 0;
    }

    @Override
    public TTSPlayEntry getCurrentPlayEntry() {
        return getCurrentEntry();
    }

    /**
     * Unsynchronised read; the value may change right after it is returned.
     */
    public TTSPlayEntry getCurrentEntry() {
        return currentEntry;
    }

    @Override public int getPlayState() {
        return playState;
    }

    /**
     * Sets up the engine once per initialised period: licence parameters, resources, the native
     * handle, the buffer size and the worker thread, then volume and role parameters. Failures are
     * logged and the method still marks itself initialised.
     */
    @Override
    public void initTTS(Context context) {
        synchronized (this) {
            L.d(TAG, "initTTS()");
            if (initialized) return;
            int ttsInitRetCode = 0;
            synchronized (IFlytekTTS.this) {
                this.context = context;
                pxcForCar = PXCService.getInstance(context).getPXCForCar();
                // The do/while(false) lets any failed step break out to the shared failure
                // handling after the block.
                do {
                    L.d(TAG, "Init");
                    if (null == audioManager) {
                        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    }
                    if (null == startWavData)
                        startWavData = RecordManager.getWavByte(this.context, "speech_start.wav");
                    try {
                        String levelName;
                        String strSnInfo;
                        // High level builds the sn value from the link channel and a stored id,
                        // normal level from a fixed prefix and the IMEI; the engine's type level
                        // is set to match before the parameters are sent.
                        if (SpUtil.getSpeechEngineHighLevel(this.context)) {
                            strSnInfo = ChannelUtil.getLinkChannel(this.context) + "." + SpUtil.getString(this.context, "SP_KEY_HUID", "");
                            EngineManager.getEngine().libisstts().setTypeLevel(1);
                            levelName = "HighLevel";
                        } else {
                            strSnInfo = "NormalLevel." + AppUtil.getImei(this.context);
                            EngineManager.getEngine().libisstts().setTypeLevel(0);
                            levelName = "NormalLevel";
                        }
                        // Quotes, newlines, carriage returns, tabs, backslashes and spaces are
                        // stripped because snInfo is pasted unescaped into a JSON string below.
                        String snInfo = strSnInfo.replaceAll("[\"\n\r\t\\\\ ]", "");
                        String strCpuInfo = Config.getBuildFlavor() + "." + AppUtil.getImei(this.context);
                        // The licence file goes into a directory named by the MD5 of sn and cpu
                        // info, so each combination of the two gets its own directory.
                        String strMD5 = MD5Utils.Md5(snInfo + strCpuInfo);
                        File pathDir = new File(IFlytekUnZipUtil.getLeslDir(), strMD5);
                        if (!pathDir.exists()) {
                            boolean result =pathDir.mkdir();
                            L.d(TAG, "mkdir pathDir: "+pathDir+" ret: "+result);
                        }
                        String parameter = "{\"cpu_info\": \"" + strCpuInfo + "\"" +
                                ",\"sn_info\": \"" + snInfo + "\"" +
                                ",\"key\": [\"sn_info\",\"cpu_info\"]" +
                                ",\"path\": \"" + pathDir.getAbsolutePath() + "/lesl_level_one.v2c\"}";
                        L.d(TAG, "Level :" + levelName + ",machineCode:======>" + parameter);
                        // A rejected machine code is only logged; init goes on to load resources.
                        int ret = EngineManager.getEngine().libisstts().setMachineCode(parameter);
                        if (ret != 0) {
                            L.e(TAG, "set machine code failed ret :" + ret);
                        }
                        String initCfg = IFlytekUnZipUtil.getTTSResDir().getAbsolutePath();
                        // A resource load failure is the only engine result here that ends init
                        // with the engine's own code.
                        ret = EngineManager.getEngine().libisstts().initRes(initCfg, 0);
                        if (0 != ret) {
                            L.e(TAG, "libisstts initRes failed ret :" + ret +","+ initCfg);
                            ttsInitRetCode = ret;
                            break;
                        }
                        // Any handle left from an earlier run, such as one Release could not
                        // destroy after a timed-out join, is freed before a new one is created
                        // with this object as listener.
                        EngineManager.getEngine().libisstts().destroy(nativeHandle);
                        // Creation is tried up to ten times, sleeping 100 ms after each failed
                        // attempt.
                        int count = 10;
                        while (count-- > 0) {
                            EngineManager.getEngine().libisstts().create(nativeHandle, this);
                            if (nativeHandle.err_ret == 0) {
                                break;
                            }
                            L.e(TAG, "libisstts.create :" + nativeHandle.err_ret);
                            if (count < 0) {
                                ttsInitRetCode = nativeHandle.err_ret;
                                break;
                            }
                            Thread.sleep(100);
                        }
                        // Verbose debug mode switches the engine's logging to file on; otherwise
                        // it is switched off.
                        if (DebugManager.get().EnableVerboseLevel()) {
                            EngineManager.getEngine().libisstts().setLogCfgParam(1286, "-1");
                            EngineManager.getEngine().libisstts().setLogCfgParam(1287, "1");
                            L.d(TAG, "enable log to file");
                        } else {
                            EngineManager.getEngine().libisstts().setLogCfgParam(1286, "0");
                            EngineManager.getEngine().libisstts().setLogCfgParam(1287, "0");
                            L.d(TAG, "disable log to file");
                        }
                        // The arguments 4 and 2 match AudioFormat.CHANNEL_OUT_MONO and
                        // ENCODING_PCM_16BIT, the format the worker's tracks use at 16000 Hz. A
                        // non-positive size is an error and ends init with 10106.
                        minBufferSize = AudioTrack.getMinBufferSize(16000, 4, 2);
                        L.d(TAG, "mMinBufferSizeInBytes=" + minBufferSize + ".");
                        if (minBufferSize <= 0) {
                            L.e(TAG, "Error: AudioTrack.getMinBufferSize(mSampleRateInHz, 4, 2) ret " +
                                    minBufferSize);
                            ttsInitRetCode = 10106;
                            break;
                        }
                        playState = 0;
                        // Only one worker is created. A worker that survives a timed-out Release
                        // join is reused with its stop flag cleared; one that has exited is replaced.
                        workingFunc.clearStopFlag();
                        if (null != workingThread && !workingThread.isAlive()) {
                            workingThread = null;
                        }
                        if (workingThread == null) {
                            workingThread = new Thread(workingFunc, "IFlytekTTS");
                            workingThread.setUncaughtExceptionHandler(CBThreadPoolExecutor
                                    .sThreadUncaughtExceptionHandler);
                            workingThread.start();
                        }
                    } catch (Throwable ex) {
                        L.e(TAG, ex);
                        ttsInitRetCode = -1;
                    }
                } while (false);
                // Any non-zero code leads to IFlytekUnZipUtil.deleteMd5File; the parameter calls
                // below still run afterwards.
                if (0 != ttsInitRetCode) {
                    L.e(TAG, "TTS init fail:" + ttsInitRetCode);
                    IFlytekUnZipUtil.deleteMd5File();
                }
                // These run even after a failed init; with no native handle SetParam returns 10000
                // and touches nothing.
                SetParam(1284, 0x7FFF);
                SetParam(1282, 4681);
                // The stored role is applied first. If the engine rejects it, 52260 is stored and
                // applied instead, so a bad stored value is replaced for later runs.
                int curRole = SpUtil.getInt(context, KEY_SPEECH_RESOURCE_FOR_XF, 52260);
                int ret = SetParam(1280, curRole);
                L.d(TAG, "init roleResource = " + curRole + ",result = " + ret);
                if (ret != 0) {
                    SpUtil.put(context, KEY_SPEECH_RESOURCE_FOR_XF, 52260);
                    ret = SetParam(1280, 52260);
                    L.d(TAG, "init default roleResource = " + ret);
                }
                L.d(TAG, "init finish");
            }
            initialized = true;
        }
    }

    @Override
    public void onCarVrSpeakEnd() {
        L.d(TAG, "onCarVrSpeakEnd!");
        synchronized (ttsEndLock) {
            ttsEndLock.notifyAll();
        }
    }

    @Override
    public void onProgress(int ms, int speechText) {

    }

    /**
     * Reached through onTtsMsgProc. Sets dataReady, reports Start for the current entry and wakes
     * the worker out of its wait for data.
     */
    public void onDataReady() {
        L.d(TAG, "onDataReady:" + currentEntry);
        dataReady = true;
        if (null != currentEntry) {
            TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(currentEntry,
                    TTSPresenter.TTSPlayStatus.Start);
        }
        synchronized (workingLock) {
            workingLock.notifyAll();
        }
    }

    @Override
    public void onEngineEnd() {
        TTSPresenter.getPresenter(MainApplication.getInstance()).naviEndSpeak("");
        stopSpeak();
        L.d(TAG, "onEngineEnd "+nativeHandle.native_point);
    }

    @Override
    public void onTtsMsgProc(int msg, int ret, String text) {
        if (msg == 20000) {
            onDataReady();
        }
    }

    @Override
    public void release() {
        TTSPresenter.getPresenter(MainApplication.getInstance()).naviEndSpeak("");
        L.i(TAG, "------destroy---------");
        Release();
        initialized = false;
    }

    @Override
    public void setTTSRole(VoiceResourceEntity resource, OnSetRoleResultListener listener) {
        if (resource instanceof XfVoiceResourceEntity) {
            Application app = MainApplication.getInstance();
            int role = ((XfVoiceResourceEntity) resource).getRole();
            SpUtil.put(app, KEY_SPEECH_RESOURCE_FOR_XF, role);
            int ret = SetParam(1280, role);
            L.d(TAG, "role = " + role + ",result = " + ret);
            if (null != listener) {
                listener.onResult(ret == 0 ? 0 : -1);
            }
        } else {
            if (null != listener) {
                listener.onResult(-1);
            }
        }
    }

    @Override
    public int speechSpeak(TTSPlayEntry entry) {
        return Start(entry, MainApplication.getInstance());
    }

    @Override
    public void stopSpeak() {
        Stop();
    }

    /**
     * Body of the single worker thread. It loops until stopped, plays whichever entry is current,
     * and owns each entry's AudioTrack from creation to release.
     */
    private class AudioWriteWorkingFunc implements Runnable, AudioManager.OnAudioFocusChangeListener {

        /**
         * Two zero bytes make one silent 16-bit mono sample, so n writes add n/16000 s of silence.
         */
        private final byte[] silenceBuffer = new byte[2];
        /**
         * Serialises calls on the track between volume changes, writes and release.
         */
        private final Object lock = new Object();
        /**
         * Checked by both loops; once set, run and playEntry exit at their next check.
         */
        private boolean stopped = false;

        @Override
        public void onAudioFocusChange(int focusChange) {

        }

        /**
         * Runs for each chunk that carries data. It skips the request while the music manager
         * already holds transient duck focus, and asks on the voice call stream when SCO is on, a
         * Bluetooth device is connected and Bluetooth voice is not supported.
         */
        private void requestAudioFocus() {
            boolean bHoldTransient = MusicPlayerStatusManager.getInstance(context).isHoldTTSTransientMayDuckFocus();
            if (!bHoldTransient) {
                int streamType = AudioManager.STREAM_MUSIC;
                if (null != audioManager && audioManager.isBluetoothScoOn()
                        && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()
                        && !EngineManager.getSettings().supportBluetoothVoice()) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
                MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(streamType, AudioManager
                        .AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, "TTSPlay");
            }
        }

        void clearStopFlag() {
            stopped = false;
        }

        /**
         * Sets the flag first and then wakes both lock objects, so run and any wait inside
         * playEntry return promptly and see the flag.
         */
        void signalStop() {
            stopped = true;
            synchronized (workingLock) {
                workingLock.notifyAll();
            }
            synchronized (ttsEndLock) {
                ttsEndLock.notifyAll();
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (!stopped) {
                TTSPlayEntry entry = currentEntry;
                if (null != entry) {
                    playEntry(entry);
                }
                synchronized (workingLock) {
                    try {
                        workingLock.wait(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            L.e(TAG, "thread AudioWriteWorkingFunc exit!");
        }

        /**
         * Pulls audio for one entry until the engine reports completion, the entry is replaced, an
         * error occurs or the thread is stopped. writeBytesLen counts bytes queued for this entry,
         * including leading silence and the end sound, and drives both the local completion wait
         * and the pacing of car audio.
         */
        int playEntry(final TTSPlayEntry entry) {
            L.d(TAG, "AudioWriteWorkingFunc In.");
            float fCurrVolume = 1.0f;
            long start = System.currentTimeMillis();
            AudioTrack mAudioTrack = null;
            TTS_SPEAK_LEVEL level = entry.playLevel();
            try {
                // Without a native handle or buffer size no audio can be read; returning still
                // runs the finally block, which reports the entry.
                if (0 == nativeHandle.native_point || 0 == minBufferSize) {
                    L.e(TAG, "mAudioTrack==null || mNativeHandle.native_point == 0 || mMinBufferSizeInBytes==0," +
                            " this should never happen.");
                    return 0;
                }
                // One engine read fills at most minBufferSize bytes; the real count comes back in
                // buffer_size[0].
                byte[] SourceBuffer = new byte[minBufferSize];
                int[] buffer_size = new int[1];
                int writeBytesLen = 0;
                long lastSendTime = 0;
                while (!stopped) {
                    // Stop, a failed track or a new Start replaced the entry, so this one is
                    // abandoned.
                    if (entry != currentEntry) {
                        L.d(TAG, "entry change!" + entry + "!=" + currentEntry);
                        break;
                    }
                    // Until the engine signals data, the loop waits up to 1 s per pass and
                    // restarts its byte count from zero.
                    if (!dataReady) {
                        synchronized (workingLock) {
                            try {
                                L.d(TAG, "mWorkingThreadSyncObj.wait()");
                                workingLock.wait(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        writeBytesLen = 0;
                        continue;
                    }
                    // Local playback builds its track once per entry, on the first pass with data
                    // ready.
                    if (!pxcForCar.isPhoneTTSAudioDownload2Car()) {
                        if (null == mAudioTrack) {
                            int streamType = AudioManager.STREAM_MUSIC;
                            if (null != audioManager && audioManager.isBluetoothScoOn() && BluetoothUtil
                                    .isBlueToothA2DPConnectedOrHeadsetConnected() && !EngineManager.getSettings()
                                    .supportBluetoothVoice()) {
                                streamType = AudioManager.STREAM_VOICE_CALL;
                            }
                            // The track buffer holds three engine reads.
                            mAudioTrack = new AudioTrack(streamType, 16000, AudioFormat
                                    .CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 3,
                                    AudioTrack.MODE_STREAM);
                            // Resets the cached volume to 1.0 so the setTrackVolume call below
                            // compares against the new track.
                            setCurrentVolume(1.0f);
                            // A track that fails to initialise drops the entry: it is reported
                            // Removed, currentEntry is cleared, and the next pass breaks on the
                            // entry check.
                            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                                L.e(TAG, "Error: Can't init AudioRecord!");
                                TTSPresenter.getPresenter(context).callTTSPlayEntryStatusChange(entry,
                                        TTSPresenter.TTSPlayStatus.Removed);
                                synchronized (entryLock) {
                                    if (entry == currentEntry) {
                                        currentEntry = null;
                                    }
                                }
                                mAudioTrack = null;
                                continue;
                            }
                            //restore volume.
                            float fMaxVolume = AudioTrack.getMaxVolume();
                            // The 0 to 100 setting maps to gain as 1 - ln(101 - v) / ln(101): 100
                            // gives 1.0, 90 gives about 0.48, 50 about 0.148 and 0 gives 0. Values
                            // outside the range count as 100.
                            int currentEnergyVolume = SpUtil.getInt(context, "tts_setting_volume", 100);
                            if (currentEnergyVolume < 0 || currentEnergyVolume > 100) {
                                currentEnergyVolume = 100;
                            }
                            fCurrVolume = (float) (1 - Math.log(101 - currentEnergyVolume) / Math.log(101));

                            MusicPlayerStatusManager.getInstance(context).requestAudioFocusBySelf(streamType, AudioManager
                                    .AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, "TTSPlay");
                            synchronized (lock) {
                                setTrackVolume(mAudioTrack, fMaxVolume * fCurrVolume);
                                mAudioTrack.play();
                            }
                            // SELF-level speech over Bluetooth gets leading silence: 5333 writes
                            // of 2 bytes are 10666 bytes, 5333 samples or about 333 ms at 16 kHz,
                            // counted in writeBytesLen so the completion wait includes them.
                            if (!pxcForCar.isPhoneTTSAudioDownload2Car() && level == TTS_SPEAK_LEVEL.SELF &&
                                    BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected()) {
                                // leading silence before the speech
                                synchronized (lock) {
                                    for (int i = 0; i < 5333; i++) {
                                        mAudioTrack.write(silenceBuffer, 0, silenceBuffer.length);
                                    }
                                }
                                writeBytesLen = silenceBuffer.length * 5333;
                                L.d(TAG, "insert before silence!");
                            } else {
                                writeBytesLen = 0;
                            }
                        }
                    } else {
                        // Car playback sends its start command once per entry unless Start already
                        // sent it.
                        if (!entry.isSendStart()) {
                            sendAudioStart(level);
                            entry.setSendStart(true);
                            writeBytesLen = 0;
                            // lastSendTime is placed 600 ms in the past, so pacing lets the car
                            // receive about 600 ms of audio ahead of real time.
                            lastSendTime = System.currentTimeMillis() - 600;
                        }
                    }

                    // Pulls the next chunk; the result lands in buffer_size[0] and the engine
                    // status in err_ret.
                    EngineManager.getEngine().libisstts().getAudioData(nativeHandle, SourceBuffer, minBufferSize,
                            buffer_size);
                    // An empty read is only logged; err_ret below decides whether to wait, finish
                    // or fail.
                    if (buffer_size[0] <= 0) {
                        L.d(TAG, "buffer_size[0] :" + buffer_size[0] + " err_ret:" + nativeHandle.err_ret);
                    } else {
                        int write = 0;
                        requestAudioFocus();
                        if (!pxcForCar.isPhoneTTSAudioDownload2Car()) {
                            synchronized (lock) {
                                if (null != mAudioTrack) {
                                    setTrackVolume(mAudioTrack, fCurrVolume);
                                    write = mAudioTrack.write(SourceBuffer, 0, buffer_size[0]);
                                }
                            }
                        } else {
                            write = buffer_size[0];
                            // Audio sent so far lasts writeBytesLen / 32 ms. Example: 48000 bytes
                            // sent 300 ms after the start give 1500 - (300 + 600) = 600, so the
                            // worker waits 600 ms before sending more; it waits only when more
                            // than 10 ms ahead.
                            long sleepTime = writeBytesLen * 1000L / 16000 / 2;//16 bit  2 byte
                            long time = sleepTime - (System.currentTimeMillis() - lastSendTime);
                            if (time > 10) {
                                waitForPlayback(IFlytekTTS.this, time);
                            }
                            if(!entry.isSendStart()) {
                                sendAudioStart(level);
                                entry.setSendStart(true);
                                lastSendTime = System.currentTimeMillis() - 600;
                            }
                            SendCmdProcessor cmdAudioBack;
                            // SELF-level audio goes to the car as VR data, any other level as TTS
                            // data.
                            if (level != TTS_SPEAK_LEVEL.SELF) {
                                cmdAudioBack = new ECP_P2C_AUDIO_TTS_DATA(context);
                                ((ECP_P2C_AUDIO_TTS_DATA) (cmdAudioBack)).setAudioData(SourceBuffer, buffer_size[0]);
                            } else {
                                cmdAudioBack = new ECP_P2C_AUDIO_VR_DATA(context);
                                ((ECP_P2C_AUDIO_VR_DATA) (cmdAudioBack)).setAudioData(SourceBuffer, buffer_size[0]);
                            }
                            pxcForCar.addSendCmdIfConnected(cmdAudioBack);
                        }
                        // A negative write result sets playState idle and is not added to the byte
                        // count.
                        if (write < 0) {
                            L.e(TAG, "mAudioTrack.write(size=" + buffer_size[0] + ") ret " + write);
                            playState = 0;
                        } else
                            writeBytesLen += write;
                    }
                    // The engine returns 10004 once all audio has been read, as the log line
                    // states.
                    if (nativeHandle.err_ret == 10004) {
                        L.d(TAG, "libisstts.getAudioData Completed.");
                        // The end sound is appended after the speech, written to the track locally
                        // or sent to the car with the same pacing as speech.
                        if (entry.playEndWav()) {
                            if (!pxcForCar.isPhoneTTSAudioDownload2Car()) {
                                if (null != mAudioTrack) {
                                    int writeBytes = mAudioTrack.write(startWavData, 0, startWavData.length);
                                    L.v(TAG, "writeBytes = " + writeBytes + ",mTTSPlayEndWav = " +
                                            startWavData.length);
                                    writeBytesLen += writeBytes;
                                }
                            } else {
                                if(!entry.isSendStart()) {
                                    sendAudioStart(level);
                                    entry.setSendStart(true);
                                    lastSendTime = System.currentTimeMillis() - 600;
                                }
                                SendCmdProcessor cmdAudioBack;
                                if (level != TTS_SPEAK_LEVEL.SELF) {
                                    cmdAudioBack = new ECP_P2C_AUDIO_TTS_DATA(context);
                                    if (null != startWavData) {
                                        ((ECP_P2C_AUDIO_TTS_DATA) (cmdAudioBack)).setAudioData(startWavData, startWavData.length);
                                    }
                                } else {
                                    cmdAudioBack = new ECP_P2C_AUDIO_VR_DATA(context);
                                    if (null != startWavData) {
                                        ((ECP_P2C_AUDIO_VR_DATA) (cmdAudioBack)).setAudioData(startWavData, startWavData.length);
                                    }
                                }
                                pxcForCar.addSendCmdIfConnected(cmdAudioBack);
                                writeBytesLen += startWavData.length;
                                long time = writeBytesLen * 1000L / 16000 / 2 - (System.currentTimeMillis() - lastSendTime);
                                if (time > 10) {
                                    waitForPlayback(IFlytekTTS.this, time);
                                }
                            }
                        }
                        // Short SELF-level speech of at most two characters over Bluetooth,
                        // without an end sound, gets 8000 silent samples, 500 ms at 16 kHz. They
                        // are not added to writeBytesLen, so the completion wait below does not
                        // count them.
                        if (level == TTS_SPEAK_LEVEL.SELF && BluetoothUtil.isBlueToothA2DPConnectedOrHeadsetConnected() &&
                                !pxcForCar.isPhoneTTSAudioDownload2Car() && !entry.playEndWav() && isShortEntry(entry)) {
                            // trailing silence after a short speech
                            if (null != mAudioTrack) {
                                synchronized (lock) {
                                    for (int i = 0; i < 80 * 100; i++) {
                                        mAudioTrack.write(silenceBuffer, 0, silenceBuffer.length);
                                    }
                                }
                                L.d(TAG, "insert after silence !");
                            } else {
                                L.ps(TAG, "mAudioTrack == null");
                            }
                        }
                        if (!pxcForCar.isPhoneTTSAudioDownload2Car()){
                            if(null != mAudioTrack) {
                                // Waits until the track has played writeBytesLen / 2 samples, or
                                // until Stop sets playState idle.
                                blockUntilCompletion(mAudioTrack, writeBytesLen / 2, IFlytekTTS.this);
                            }
                        }
                        // Returns to idle only if Stop or a failed write has not already done so.
                        if (playState == 1) {
                            playState = 0;
                        }
                        break;
                    }
                    // The engine is still producing audio; wait 5 ms, or less if woken, and read
                    // again.
                    if (nativeHandle.err_ret == 0) {
                        waitForPlayback(IFlytekTTS.this, 5);
                        continue;
                    }
                    // Any other engine status ends the entry with that code; the finally block
                    // still releases the track and reports the entry.
                    L.e(TAG, "err_ret=" + nativeHandle.err_ret);
                    if (playState == 1) {
                        playState = 0;
                    }
                    return nativeHandle.err_ret;
                }
            } finally {
                // Released under the same lock as writes so no write runs on a released track.
                synchronized (lock) {
                    if (null != mAudioTrack) {
                        mAudioTrack.release();
                    }
                }
                // When a start went to the car and the link is up, a stop is sent and the worker
                // blocks up to 1 s for any outcome: response, removal, error and unsupported each
                // count the latch down.
                if (entry.isSendStart()&& pxcForCar.isConnecting() && pxcForCar.isPhoneTTSAudioDownload2Car()) {
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    ECP_P2C_AUDIO_STOP audio_stop = new ECP_P2C_AUDIO_STOP(context) {
                        @Override public int onResponse() {
                            countDownLatch.countDown();
                            return super.onResponse();
                        }

                        @Override public void onRemove() {
                            countDownLatch.countDown();
                            super.onRemove();
                        }

                        @Override public void onError(Throwable error) {
                            countDownLatch.countDown();
                            super.onError(error);
                        }

                        @Override public void unsupported() {
                            countDownLatch.countDown();
                            super.unsupported();
                        }
                    };
                    if (level != TTS_SPEAK_LEVEL.SELF) {
                        audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
                    } else {
                        audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                    }
                    pxcForCar.addSendCmdIfConnected(audio_stop);
                    try {
                        synchronized (countDownLatch) {
                            countDownLatch.await(1000, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException ignored) {
                    }
                    // wait up to 2 s for the car to finish speaking
                    long start2 = System.currentTimeMillis();
                    synchronized (ttsEndLock) {
                        try {
                            ttsEndLock.wait(2000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    L.d(TAG, "sleep:2000,real sleep:" + (System.currentTimeMillis() - start2));
                }
                // The entry's wait time decides, together with the presenter's queue and status,
                // whether the entry hands over to startTTSMVM.
                int waitSecond = entry.getWaitSecond();
                TTSPresenter presenter = TTSPresenter.getPresenter(context);
                // There are three ways to finish. With a wait time, an empty queue and Normal
                // status, the entry hands over to startTTSMVM. With an mp3 on a still current
                // entry, the file plays next and playStatusListener clears currentEntry when it
                // stops. Otherwise End is
                // reported, but only if the entry is still current, so an entry that Stop already
                // reported as Interrupted is not reported again.
                if (null == entry.getMp3File() && waitSecond > 0 && presenter.getTTSEntrySize() == 0 &&
                        presenter.getTtsStatus() == TTSPresenter.TTS_STATUS.Normal) {
                    presenter.startTTSMVM(entry);
                    synchronized (entryLock) {
                        if (entry == currentEntry) {
                            currentEntry = null;
                        }
                    }
                } else if (null != entry.getMp3File() && entry == currentEntry) {
                    entry.addOnPlayStatusChange(playStatusListener);
                    entry.playMp3File();
                } else if (entry == currentEntry) {
                    presenter.callTTSPlayEntryStatusChange(entry, TTSPresenter.TTSPlayStatus.End);
                    synchronized (entryLock) {
                        currentEntry = null;
                    }
                }
                // Focus is given up for local playback and for audio sent to the car, since
                // requestAudioFocus may have taken it on either path during the loop.
                MusicPlayerStatusManager.getInstance(context).abandonAudioFocusBySelf(AudioManager.STREAM_MUSIC, "TTSPlay");
                L.d(TAG, "AudioWriteWorkingFunc Out cost:" + (System.currentTimeMillis() - start));
            }
            return 0;
        }

        /**
         * Sends the car start command without waiting for a reply; the audio type follows the
         * entry's level and the buffer size matches each chunk read from the engine.
         */
        private void sendAudioStart(TTS_SPEAK_LEVEL level) {
            ECP_P2C_AUDIO_START audio_start;
            if (level != TTS_SPEAK_LEVEL.SELF) {
                audio_start = new ECP_P2C_AUDIO_START(context);
                audio_start.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
                audio_start.setChannelCnt(4);
                audio_start.setBufferSize(minBufferSize);
            } else {
                audio_start = new ECP_P2C_AUDIO_START(context);
                audio_start.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                audio_start.setBufferSize(minBufferSize);
                audio_start.setChannelCnt(4);
            }
            pxcForCar.addSendCmdIfConnected(audio_start);
        }
    }

    /**
     * Plays speech_start.wav by itself, loading it first if needed, and returns false without
     * calling the listener when it cannot be loaded. Both branches block the caller until playback
     * ends or the waits time out, then report completion to the listener.
     */
    private boolean playStartWavLocally(ITTSListener ttsListener) {
        if (null == startWavData) {
            startWavData = RecordManager.getWavByte(context, "speech_start.wav");
        }
        if (null != startWavData) {
            Context context = this.context;
            // Over the car link the sound is sent as VR audio in one start, data, stop sequence;
            // the caller then waits up to 1 s for the stop outcome and up to 2 s more for
            // onCarVrSpeakEnd.
            if (pxcForCar.isConnecting() && pxcForCar.isPhoneTTSAudioDownload2Car()) {
                int sampleRateInHz = 16000;
                ECP_P2C_AUDIO_START cmdAudioStart = new ECP_P2C_AUDIO_START(context);
                cmdAudioStart.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                cmdAudioStart.setAudioFormat(2);
                cmdAudioStart.setSampleRateInHz(sampleRateInHz);
                cmdAudioStart.setChannelCnt(4);
                cmdAudioStart.setBufferSize(startWavData.length);
                pxcForCar.addSendCmdIfConnected(cmdAudioStart);
                ECP_P2C_AUDIO_VR_DATA audioVrData = new ECP_P2C_AUDIO_VR_DATA(context);
                audioVrData.setAudioData(startWavData, startWavData.length);
                pxcForCar.addSendCmdIfConnected(audioVrData);
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                ECP_P2C_AUDIO_STOP audio_stop = new ECP_P2C_AUDIO_STOP(context) {
                    @Override
                    public int onResponse() {
                        countDownLatch.countDown();
                        return super.onResponse();
                    }

                    @Override public void onRemove() {
                        countDownLatch.countDown();
                        super.onRemove();
                    }

                    @Override public void onError(Throwable error) {
                        countDownLatch.countDown();
                        super.onError(error);
                    }

                    @Override public void unsupported() {
                        countDownLatch.countDown();
                        super.unsupported();
                    }
                };
                audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
                pxcForCar.addSendCmdIfConnected(audio_stop);
                try {
                    synchronized (countDownLatch) {
                        countDownLatch.await(1000, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
                long start2 = System.currentTimeMillis();
                synchronized (ttsEndLock) {
                    try {
                        ttsEndLock.wait(2000);
                    } catch (InterruptedException ignored) {
                    }
                }
                L.d(TAG, "onTTSPlayCompleted sleep:2000,real sleep:" + (System.currentTimeMillis() - start2));
                ttsListener.onTTSPlayCompleted();
            } else {
                AudioTrack mAudioTrack = null;
                int preBufferSizeInBytes = AudioTrack.getMinBufferSize(16000, 4, 2);
                // Number of 16-bit samples in the sound.
                int data_size = startWavData.length / 2;
                int streamType = AudioManager.STREAM_MUSIC;
                if (null == audioManager) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                // Here the voice call stream is chosen when SCO is on and
                // supportWakeupAndBlueToothIsConnected is false, a different test from the
                // worker's stream choice.
                if (null != audioManager && audioManager.isBluetoothScoOn() &&
                        !EngineManager.getSettings().supportWakeupAndBlueToothIsConnected()) {
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
                // The track buffer is only the minimum size, so the single write below fills it
                // and then keeps the caller waiting until the whole sound is queued.
                mAudioTrack = new AudioTrack(streamType, 16000, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, preBufferSizeInBytes, AudioTrack.MODE_STREAM);
                try {
                    // Resets the cached gain so setTrackVolume compares the new gain against 1.0
                    // for this track.
                    volume = 1.0f;
                    final float fMax_v = AudioTrack.getMaxVolume();
                    int currentEnergyVolume = SpUtil.getInt(context, "tts_setting_volume", 100);
                    if (currentEnergyVolume < 0 || currentEnergyVolume > 100) {
                        currentEnergyVolume = 100;
                    }
                    setTrackVolume(mAudioTrack, fMax_v * ((float) (1 - Math.log(101 - currentEnergyVolume) / Math.log(101))));
                    mAudioTrack.play();
                    mAudioTrack.write(startWavData, 0, startWavData.length);
                    // Passing no instance makes the wait use Thread.sleep and ignore playState, so
                    // Stop cannot cut the sound short.
                    blockUntilCompletion(mAudioTrack, startWavData.length / 2, null);
                    mAudioTrack.stop();
                    mAudioTrack.release();
                } catch (Throwable ex) {
                    L.e(TAG, ex);
                }
                // Completion is reported even when the track threw, so the caller's entry is still
                // reported End.
                ttsListener.onTTSPlayCompleted();
            }
            return true;
        }
        return false;
    }

    /**
     * Waits until the track has played size samples, stops playing, or, when an instance is given,
     * its playState leaves 1. Each pass waits the remaining time clamped to 50..200 ms, minus 50
     * ms. Example: 16000 samples left gives 1000 ms, clamped to 200, so it waits 150 ms. Once 800
     * samples or fewer remain, the clamped value is 50 and the method returns, leaving up to 50 ms
     * unplayed.
     */
    public static void blockUntilCompletion(AudioTrack track, int size, IFlytekTTS iFlytekTTS) {
        int previousPos = -1;
        long wait_ms;
        long wait_time = 0;
        while (true) {
            int pos = track.getPlaybackHeadPosition();
            if (pos >= size || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                    || (null != iFlytekTTS && iFlytekTTS.playState != 1)) {
                return;
            }
            long left_samples = size - pos;
            wait_ms = left_samples * 1000 / track.getSampleRate();
            if (wait_ms < 50)
                wait_ms = 50;
            else if (wait_ms > 200)
                wait_ms = 200;
            // Stall guard: if the head does not move, the clamped times add up and the wait ends
            // once they exceed 200. With 200 ms passes the third pass at the same position gives
            // 400 and returns, after about 300 ms of real waiting.
            if (pos == previousPos) {
                wait_time += wait_ms;
                if (wait_time > 200) {
                    L.w(TAG, "Waited unsuccessfully for 200 ms for " +
                            "AudioTrack to make progress, Aborting");
                    return;
                }
            }
            else
                wait_time = 0;
            if (wait_ms <= 50) {
                break;
            }
            // With an instance the wait is on workingLock, so Stop, Start or onDataReady can end
            // it early.
            if (null != iFlytekTTS) {
                synchronized (iFlytekTTS.workingLock) {
                    try {
                        iFlytekTTS.workingLock.wait(wait_ms - 50);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                try { Thread.sleep(wait_ms - 50); } catch (InterruptedException ignored) {}
            }
            previousPos = pos;
        }
    }

    /**
     * Only overwrites the cached gain; the next setTrackVolume call then compares against this
     * value.
     */
    static float setCurrentVolume(float value) {
        IFlytekTTS.volume = value;
        return value;
    }

    /**
     * Skips the call when the gain equals the cached value, which is shared across all tracks, so
     * callers reset the cache when a new track is built.
     */
    private static void setTrackVolume(AudioTrack track, float volume) {
        if (IFlytekTTS.volume == volume) {
            return;
        }
        IFlytekTTS.volume = volume;
        // Versions newer than LOLLIPOP use setVolume; older ones get setStereoVolume with both
        // sides equal.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            track.setVolume(volume);
        } else {
            track.setStereoVolume(volume, volume);
        }
    }

    /**
     * Timed wait on workingLock, used for pacing; any notify on that lock ends it early.
     */
    static void waitForPlayback(IFlytekTTS iFlytekTTS,long wait_time) {
        synchronized (iFlytekTTS.workingLock) {
            try {
                iFlytekTTS.workingLock.wait(wait_time);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * True only for text of at most two characters; a null entry or null text counts as not short.
     */
    private boolean isShortEntry(TTSPlayEntry entry) {
        if (null == entry) return false;
        String content = entry.ttsContentHead();
        if (null != content && content.length() <= 2) {
            return true;
        }
        return false;
    }

    /**
     * Sends a car stop typed TTS or VR by level and blocks up to 1000 ms until any of response,
     * removal, error or unsupported counts the latch down, then logs the time spent.
     */
    private void sendAudioStopAndWait(final TTS_SPEAK_LEVEL level) {
        long start2 = System.currentTimeMillis();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ECP_P2C_AUDIO_STOP audio_stop = new ECP_P2C_AUDIO_STOP(context) {
            @Override public int onResponse() {
                countDownLatch.countDown();
                return super.onResponse();
            }

            @Override public void onRemove() {
                countDownLatch.countDown();
                super.onRemove();
            }

            @Override public void onError(Throwable error) {
                countDownLatch.countDown();
                super.onError(error);
            }

            @Override public void unsupported() {
                countDownLatch.countDown();
                super.unsupported();
            }
        };
        if (level != TTS_SPEAK_LEVEL.SELF) {
            audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
        } else {
            audio_stop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
        }
        pxcForCar.addSendCmdIfConnected(audio_stop);
        try {
            synchronized (countDownLatch) {
                countDownLatch.await(1000, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ignored) {
        }
        L.d(TAG, "real sleep:" + (System.currentTimeMillis() - start2));
    }

    /**
     * Sends a car start typed TTS or VR by level and blocks up to 1000 ms for any outcome, like
     * sendAudioStopAndWait. Start calls it while holding entryLock, so other writers of
     * currentEntry wait for it as well.
     */
    private void sendAudioStartAndWait(final TTS_SPEAK_LEVEL level) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ECP_P2C_AUDIO_START audio_start;
        if (level != TTS_SPEAK_LEVEL.SELF) {
            audio_start = new ECP_P2C_AUDIO_START(context) {
                @Override public int onResponse() {
                    countDownLatch.countDown();
                    return super.onResponse();
                }

                @Override public void onRemove() {
                    countDownLatch.countDown();
                    super.onRemove();
                }

                @Override public void onError(Throwable error) {
                    countDownLatch.countDown();
                    super.onError(error);
                }

                @Override public void unsupported() {
                    countDownLatch.countDown();
                    super.unsupported();
                }
            };
            audio_start.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_TTS);
            audio_start.setChannelCnt(4);
            audio_start.setBufferSize(minBufferSize);
        } else {
            audio_start = new ECP_P2C_AUDIO_START(context) {
                @Override public int onResponse() {
                    countDownLatch.countDown();
                    return super.onResponse();
                }

                @Override public void onRemove() {
                    countDownLatch.countDown();
                    super.onRemove();
                }

                @Override public void onError(Throwable error) {
                    countDownLatch.countDown();
                    super.onError(error);
                }

                @Override public void unsupported() {
                    countDownLatch.countDown();
                    super.unsupported();
                }
            };
            audio_start.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_VR);
            audio_start.setBufferSize(minBufferSize);
            audio_start.setChannelCnt(4);
        }
        pxcForCar.addSendCmdIfConnected(audio_start);
        long start = System.currentTimeMillis();
        try {
            synchronized (countDownLatch) {
                countDownLatch.await(1000, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ignored) {
        }
        L.d(TAG, "sendAudioStartUntilResponse cost:" + (System.currentTimeMillis() - start));
    }
}
