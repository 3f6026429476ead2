/*
 * Feeds microphone audio to the Txz voice manager for recognition and passes the manager's
 * recognition events on to the app's voice presenter and an optional ASRListener. initASR attaches
 * recordCallBack either to the car microphone or to RecordManager. startUnderstand stamps
 * asrStartTime, which lets recordBuffer forward audio, and endASR or release set it back to zero.
 * In the first buffer of each recording, a short loud burst is silenced before buffers are
 * forwarded with a running index. txzAsrListener receives the manager's callbacks and turns them
 * into presenter state changes, shown text and a delayed exit, all held by one lazily created
 * instance.
 */
package net.fennora.sytaren.speech.txz;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.voice.record.RecordManager;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.asr.ASRInitListener;
import net.fennora.sytaren.speech.asr.ASRListener;
import net.fennora.sytaren.speech.engine.IEngineASR;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.txz.inter.TxzASRListener;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;

public class TxzASR implements IEngineASR {
    /**
     * Receives the forwarded begin, error, recognize, volume and end events; only the first
     * listener set is kept until removeASRListener clears it.
     */
    private ASRListener asrListener;
    /**
     * Set by setAsrByMww and cleared by release; while set, initASR skips showSpeech and the init
     * callback, and show may defer display until the presenter resumes.
     */
    private boolean mvwFlag = false;
    /**
     * Start time in milliseconds of the current recognition session; 0 means no session, which
     * makes recordBuffer ignore audio and isASR return false.
     */
    private long asrStartTime = 0;
    /**
     * Incremented by each startUnderstand so that each session's debug audio goes to its own file.
     */
    private int sessionId = 0;
    private TxzASR() {

    }

    private static TxzASR instance;

    /**
     * Creates the instance lazily under a class lock, checking for null again inside so that
     * concurrent first callers share one object.
     */
    public static TxzASR getInstance() {
        if (instance == null) {
            synchronized (TxzASR.class) {
                if (instance == null) {
                    instance = new TxzASR();
                }
            }
        }
        return instance;
    }

    /**
     * Exposes the callback set that setASRListener registers with the voice manager.
     */
    public TxzASRListener getTxzAsrListener() {
        return txzAsrListener;
    }

    // 开启录音程序
    private RecordCallBack recordCallBack = new RecordCallBack() {
        // Index of the next buffer in the current recording, passed to recordByCar; it is reset to
        // 0 on start, end and error so that the next first buffer is scanned again.
        private int bufferCount;

        @Override
        public void OnRecordError(int type) {
            bufferCount = 0;
            L.e("TXZASRPresenterImpl", "OnRecordError:" + type);
        }

        private int speechStart = 0;
        private int speechEnd = 0;

        @Override
        public void recordBuffer(byte[] data, int length, int freq, int channel) {
            if (data != null && asrStartTime > 0) {
                long curTime = System.currentTimeMillis();
                // Duration of this buffer in milliseconds, assuming 16-bit mono samples: 3200
                // bytes at 16000 Hz gives 3200*1000/16000/2 = 100 ms.
                long elapse = length * 1000L / freq / 2;
                // Subtracting the duration estimates when the buffer's audio began; if that is
                // less than 30 ms after asrStartTime, the audio was captured before the session
                // and is dropped without advancing bufferCount.
                if (curTime - asrStartTime - elapse < 30) {
                    //过滤无用数据
                    L.d("TXZASRPresenterImpl", "drop old audio data " + (curTime - asrStartTime) + ",frame:" + elapse + ",freq:" + freq + ",length:" + length);
                    return;
                }
                // Only the first forwarded buffer of a recording is scanned, so the burst handling
                // below runs once per recording.
                if (bufferCount == 0) {
                    // The wrapped buffer shares data's array, so zeroing samples through
                    // shortBuffer changes the bytes forwarded below.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data, 0, length);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
                    speechStart = speechEnd = 0;
                    int frame_size = 128;
                    int threshold = 1000;
                    // Stops one frame short of the sample count so that every 128-sample frame
                    // read stays inside the buffer; shortBuffer is read in sequence, so its
                    // position advances together with index.
                    int len = length / 2 - frame_size;
                    int index = 0;
                    //计算声音能量
                    while (index < len) {
                        int sum = 0;
                        for (int i = index; i < index + frame_size; i++) {
                            sum += Math.abs(shortBuffer.get());
                        }
                        // Mean absolute amplitude of the frame, compared against the threshold of
                        // 1000.
                        int ang = sum / frame_size;
                        //判断声音能量是否大于阈值
                        if (ang > threshold) {
                            if (speechStart == 0) {
                                //标记第一个大于阈值的位置
                                speechStart = index;
                            }
                        } else {
                            // The scan ends at the first quiet frame after a loud one, so
                            // speechEnd marks where the first loud run ends; if that run lasts to
                            // the end of the buffer, speechEnd stays 0.
                            if (speechStart > 0) {
                                //记录能量回落到阈值以下的位置
                                speechEnd = index;
                                break;
                            }
                        }
                        index = index + frame_size;
                    }

                    //高能量片段的长度
                    int span = speechEnd - speechStart;
                    L.d("TXZASRPresenterImpl", "span:" + span + " start:" + speechStart + " end:" + speechEnd + " total:" + (length / 2));
                    // Only runs shorter than 5600 samples (350 ms at 16 kHz) are silenced; a
                    // longer run, or none, leaves the buffer unchanged. For example, a start of
                    // 256 and an end of 1024 zero 768 samples.
                    if (span > 0 && span < 5600) {
                        //将该片段置0
                        ((Buffer) shortBuffer).position(speechStart);
                        for (int i = 0; i < span; i++) {
                            shortBuffer.put((short) 0);
                        }
                    }
                }
                if (DebugManager.get().isWriteVoice2File()) {
                    saveAudioToFile(data, length);
                }
                // Copies out exactly length bytes when the recorder's array is larger, so the
                // forwarded array holds just the valid audio.
                if (data.length != length) {
                    byte[] pdata = new byte[length];
                    System.arraycopy(data, 0, pdata, 0, length);
                    data = pdata;
                }
                TxzVoiceManager.getInstance(MainApplication.getInstance()).recordByCar(data, 0, length, bufferCount);
                bufferCount++;

            }
        }

        // Short samples are not used, since isReadShort returns false.
        @Override
        public void recordBuffer(short[] data, int length, int freq, int channel) {
        }

        @Override
        public void recordBufferByCar(byte[] data, int length, int freq, int channel) {
            // Car microphone audio takes the same drop, silencing and forwarding path as phone
            // audio.
            recordBuffer(data, length, freq, channel);
        }

        @Override
        public void onVolumeChange(int volume) {
        }

        @Override
        public void recordEnd() {
            bufferCount = 0;
        }

        @Override
        public void recordStart(int audioSource, int micMode) {
            bufferCount = 0;
            String channelId = ChannelUtil.getLinkChannel(MainApplication.getInstance());
            if ("32501".equalsIgnoreCase(channelId)) {
                // 该渠道无额外处理
            }
        }

        @Override
        public boolean isReadShort() {
            return false;
        }
    };

    /**
     * Posts an empty SRData with a result that reports Exit, ending the presenter's current
     * interaction if the presenter is alive.
     */
    private static class ExitRunnable implements Runnable {

        @Override
        public void run() {
            SRData srData = new SRData();
            DefaultProcessResult defaultProcessResult = new DefaultProcessResult();
            if (VoicePresenter.getPresenter().isAlive()) {
                VoicePresenter.getPresenter().asrTools(srData, defaultProcessResult);
            }
        }
    }

    /**
     * The presenter's read action runs on the main thread only when a listener exists and the
     * presenter is alive, while the manager's show is called in every case.
     */
    private static class ShowRunnable implements Runnable {

        private ASRListener listener;
        private TxzShowingObject showingObject;

        public ShowRunnable(ASRListener listener, TxzShowingObject showingObject) {
            this.listener = listener;
            this.showingObject = showingObject;
        }

        @Override
        public void run() {
            if (listener != null && VoicePresenter.getPresenter().isAlive()) {
                CBThreadPoolExecutor.runOnMainThread(
                        () -> VoiceStateProxy.get().onlyReadAction(showingObject.getText())
                );
            }
            TxzVoiceManager.getInstance(MainApplication.getInstance()).show(showingObject);
        }
    }

    private final TxzASRListener txzAsrListener = new TxzASRListener() {
        @Override
        public void asrBegin() {
            if (asrListener != null) {
                asrListener.asrBegin();
            }
            // Set after notifying the listener and cleared by asrEnd; isStartAsr reports it.
            asrStarted = true;
        }

        @Override
        public void asrEnd() {
            asrStarted = false;
        }

        @Override
        public void asrError(int errorId, String errorStr) {
            if (asrListener != null) {
                asrListener.asrError(errorId, errorStr);
            }
        }

        @Override
        public void asrExit() {
            // Exit is posted to the pool 200 ms later instead of running inline.
            CBThreadPoolExecutor.getThreadPoolExecutor().executeDelay(new ExitRunnable(), 200);
        }

        @Override
        public void asrRecognize(String result) {
            if (asrListener != null) {
                asrListener.asrRecognize(result);
            }
            // Recognized text is also sent back to the manager as TTS text.
            TxzVoiceManager.getInstance(MainApplication.getInstance()).sendTtsText(result);
        }

        @Override
        public void asrVolume(int nVolume) {
            if (asrListener != null) {
                asrListener.asrVolume(nVolume);
            }
        }

        @Override
        public void callBackVoiceState(int voiceState) {
            if (VoicePresenter.getPresenter().isAlive()) {
                // Maps 0, 1 and 2 to speaking, listening and processing; any other value, or a
                // presenter that is not alive, changes nothing.
                switch (voiceState) {
                    case 0:
                        VoicePresenter.getPresenter().changeASRStateForTxz(VoicePresenter.ASRStatue.SpeakingTTS);
                        break;
                    case 1:         // 录音识别
                        VoicePresenter.getPresenter().changeASRStateForTxz(VoicePresenter.ASRStatue.Listening);
                        break;
                    case 2:
                        VoicePresenter.getPresenter().changeASRStateForTxz(VoicePresenter.ASRStatue.Processing);
                        break;
                }
            }
        }

        @Override
        public boolean process(boolean result, TxzShowingObject info, final IProcessInterceptor listener) {
            // The manager gets the caller's interceptor wrapped together with the info and the
            // result.
            boolean processResult = TxzVoiceManager.getInstance(MainApplication.getInstance()).process(result, info,
                    new TxzProcessInterceptor(info, result, listener));
            L.ps("TXZASRPresenterImpl", "interceptor processResult = " + processResult);
            // When the manager handled the result and the interceptor was not already triggered,
            // the interceptor is completed with an empty, non-intercepted callback.
            if (listener != null && !listener.getInterceptState() && processResult) {
                listener.callBackInterceptor("", false, null);
            }
            return processResult;
        }

        @Override
        public void show(TxzShowingObject info) {
            if (info != null) {
                // first is true when the info does not mark itself as started.
                boolean first = !info.isStart();
                TxzVoiceManager.getInstance(MainApplication.getInstance()).sendTtsText(info.getText(), first);
                ShowRunnable sr = new ShowRunnable(asrListener, info);
                boolean isAlive = VoicePresenter.getPresenter().isAlive();
                boolean isChat = info.isChat();
                boolean isMVW = TxzASR.getInstance().isMvw();
                L.d("TXZASRPresenterImpl", "isAlive: " + isAlive + " isChat: " + isChat + " isMvm: " + isMVW);
                // Chat text that arrives in wake-word mode while the presenter is not alive waits
                // until the presenter resumes; otherwise it is shown at once.
                if (!isAlive && isChat && isMVW) {
                    VoicePresenter.getPresenter().addOnResume(sr);
                } else {
                    sr.run();
                }
            }
        }
    };


    @Override
    public void onEngineEnd() {
        // Ending the engine performs a full release.
        release();
    }

    /**
     * Resets the recording index so that the next buffer is treated as the first.
     */
    public void init() {
        if (recordCallBack != null) {
            this.recordCallBack.recordEnd();
        }
    }

    private boolean asrStarted = false;
    private void saveAudioToFile(byte[] data, int length) {
        // Appends to a file named by thread id and session number, so the buffers of one session
        // from one thread build up in one raw file.
        File file = new File(FileStorageManager.getAsrDir(), Thread.currentThread().getId() + "-" + sessionId + ".raw");
        try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
            outputStream.write(data, 0, length);
            outputStream.flush();
        } catch (IOException e) {
           L.e("TXZASRPresenterImpl", e);
        }
    }

    @Override
    public void initASR(Context context, ASRInitListener mvwListener) {
        L.d("TXZASRPresenterImpl", "initASR isAlive = " + VoicePresenter.getPresenter().isAlive());
        // Skipped in wake-word mode, so neither showSpeech nor asrInitSuccess happens then.
        if (!mvwFlag) {
            TxzVoiceManager.getInstance(context).showSpeech();
            if (mvwListener != null) {
                mvwListener.asrInitSuccess();
            }
        }
        PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        // One audio source drives recordCallBack: the car microphone when it is supported,
        // otherwise RecordManager.
        if (pxc.isSupportMic()) {
            pxc.setCarMicRecordCallBack(recordCallBack);
            //使用车机麦克风时移除手机录音回调
            RecordManager.getManager().removeCallBack(recordCallBack);
        } else {
            RecordManager.getManager().addCallBack(recordCallBack);
        }
    }

    @Override
    public void removeASRListener() {
        this.asrListener = null;
    }

    @Override
    public boolean isASR() {
        return asrStartTime > 0;
    }

    public boolean isStartAsr() {
        return asrStarted;
    }

    @Override
    public String mspSearch(String text) {
        return "";
    }

    @Override
    public void setMVWBuffer(byte[] buffer, int sampleRate, int channel) {
    }

    /**
     * A listener set earlier is kept, and a new one is stored only after removeASRListener; the
     * internal callbacks are registered with the manager on every call.
     */
    public void setASRListener(ASRListener listener) {
        if (this.asrListener == null) {
            this.asrListener = listener;
        }
        TxzVoiceManager.getInstance(MainApplication.getInstance()).setAsrListener(txzAsrListener);
    }

    @Override
    public void setASRListenerAndStartASR(boolean isNeedSound, ASRListener listener) {
        setASRListener(listener);
        startUnderstand(isNeedSound);
    }

    public void setAsrByMww() {
        this.mvwFlag = true;
    }

    public void startUnderstand(boolean unAwakened) {
        // Only stamps the time and session number; audio starts flowing once recordBuffer sees
        // asrStartTime above 0.
        asrStartTime = System.currentTimeMillis();
        ++sessionId;
    }

    @Override
    public void endASR() {
        // Zeroing the start time stops forwarding, and recordEnd makes the next recording start
        // its energy scan afresh.
        asrStartTime = 0;
        if (recordCallBack != null) {
            recordCallBack.recordEnd();
        }
        L.i("TXZASRPresenterImpl", "--------endASR-------");
        if (asrListener != null) {
            asrListener.asrEnd();
        }
    }

    @Override
    public void release() {
        L.e("TXZASRPresenterImpl", "--------release TXZASR------- ");
        asrStartTime = 0;
        if (recordCallBack != null) {
            recordCallBack.recordEnd();
        }
        asrStartTime = 0;
        // Detaches the callback from both audio sources and leaves wake-word mode before closing
        // the manager's speech.
        RecordManager.getManager().removeCallBack(recordCallBack);
        PXCForCar pxc = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        pxc.setCarMicRecordCallBack(null);
        this.mvwFlag = false;
        TxzVoiceManager.getInstance(MainApplication.getInstance()).closeSpeech(true);
    }

    @Override
    public boolean canStartContinuousMode() {
        return false;
    }

    public boolean isMvw() {
        return mvwFlag;
    }

    @Override
    public void clearSceneSession() {
    }

    /**
     * Result that reports Exit, with no object or TTS; ExitRunnable uses it.
     */
    private static class DefaultProcessResult extends VoiceSlaver.ProcessResult {

        @Override
        public VoiceSlaver.ProcessResultCode getResult() {
            return VoiceSlaver.ProcessResultCode.Exit;
        }

        @Override
        public Object getObject() {
            return null;
        }

        @Override
        public String getTTS() {
            return null;
        }

        @Override
        public boolean isExit() {
            return true;
        }

    }
}
