package net.fennora.sytaren.sdk_communication.C2P;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.fennora.sytaren.RingByteCache;
import net.fennora.sytaren.common.RecordCallBack;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.IPxcCallback;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.ReceiveCmdProcessor;
import net.fennora.sytaren.speech.echocancel.ISSSEEchoCancel;
import net.fennora.sytaren.utils.L;

/**
 * PCM from the car's microphone (16-bit, the rate set by ECP_P2C_START_CAR_MICRECORD), sent as the
 * raw payload while the car records; no reply is expected. Every packet goes into the shared ring
 * cache (read back for one-shot wake-up); when the phone cancels the echo it passes through the
 * echo canceller first, and the result reaches the recorder, system and wake-word callbacks
 * through onEchoResult.
 */
public class ECP_C2P_MICRECORD_DATA extends ReceiveCmdProcessor {
    public static final String TAG = "ECP_C2P_MICRECORD_DATA";
    public static final int CMD = 0x000100C0;

    /** About 10 s of 16 kHz 16-bit mono audio. */
    public static final RingByteCache mRingByteCache = new RingByteCache(16000 * 2 * 10);
    /**
     * Guards mRingByteCache; the add in process and the reset in release both hold it. The cache
     * is 16000 * 2 * 10 = 320000 bytes, which is about 20 s at 8 kHz.
     */
    public static final Object mOneShotLock = new Object();

    private volatile RecordCallBack mRecordCallBack;
    private volatile RecordCallBack mRecordCallBackOfSystem;
    private volatile RecordCallBack mRecordMVMCallBack;
    /**
     * Starts at 16000 and is read on every dispatch, so setRate applies from the next packet on.
     */
    private volatile int mRate = 16000;
    private volatile IEchoCancelProcesser mEchoCancel;

    public ECP_C2P_MICRECORD_DATA(IPxcCallback callback) {
        super(callback);
    }

    @Override
    protected int process() {
        byte[] data = mCmdBaseReqWithData.getByteData();
        int length = mCmdBaseReqWithData.getByteDataLength();
        // An empty packet is dropped: it is not cached and not dispatched.
        if (data == null || length <= 0) {
            return 0;
        }
        // Copied to exactly length bytes, because only the first length bytes are payload. The
        // cache and the echo canceller keep this copy.
        byte[] packet = new byte[length];
        System.arraycopy(data, 0, packet, 0, length);
        synchronized (mOneShotLock) {
            mRingByteCache.add(packet, length);
        }
        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isSupportEchoCancellationViaPhone()) {
            IEchoCancelProcesser processer = ISSSEEchoCancel.getInstance();
            // Stored even when init failed, so release frees it in both cases.
            mEchoCancel = processer;
            if (processer.initSucceed()) {
                // Once pushed, the listeners get this audio only through onEchoResult, not from
                // here.
                processer.push(packet, length);
                return 0;
            }
        }
        // Without phone-side echo cancelling, or when the canceller failed to start, the raw
        // packet goes straight to the listeners.
        onEchoResult(packet, length);
        return 0;
    }

    /**
     * Audio ready for the listeners (after echo cancelling, or as received).
     */
    public void onEchoResult(byte[] buffer, int length) {
        // The order is recorder, system, then MVM callback. Each field is read once, so a callback
        // cleared meanwhile is skipped rather than called on null.
        dispatch(mRecordCallBack, buffer, length);
        dispatch(mRecordCallBackOfSystem, buffer, length);
        dispatch(mRecordMVMCallBack, buffer, length);
    }

    private void dispatch(RecordCallBack callBack, byte[] buffer, int length) {
        if (callBack != null) {
            // Always reports one channel, at the current mRate.
            callBack.recordBufferByCar(buffer, length, mRate, 1);
        }
    }

    @Override
    public boolean needReceiveReply() {
        return false;
    }

    public RecordCallBack getRecordCallBack() {
        return mRecordCallBack;
    }

    public void setRecordCallBack(RecordCallBack recordCallBack) {
        mRecordCallBack = recordCallBack;
    }

    public void setRecordCallBackOfSystem(RecordCallBack recordCallBack) {
        mRecordCallBackOfSystem = recordCallBack;
    }

    public void setRecordMVMCallBack(RecordCallBack recordCallBack) {
        mRecordMVMCallBack = recordCallBack;
    }

    public void setRate(int rate) {
        mRate = rate;
    }

    /**
     * Drops the recorded audio when the car disconnects, and the echo canceller if one was made.
     */
    public void release() {
        synchronized (mOneShotLock) {
            mRingByteCache.reset();
        }
        // Read into a local so the null check and the release act on the same object. The field is
        // cleared first.
        IEchoCancelProcesser echoCancel = mEchoCancel;
        mEchoCancel = null;
        if (echoCancel != null) {
            echoCancel.release();
        }
    }

    /**
     * Debug aid: appends audio to a file under the app's external files, when debug mode is on.
     */
    public static void append2File(byte[] data, int length, String name) {
        if (!DebugManager.get().isDebugMode()) {
            return;
        }
        File dir = MainApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir gives null when shared storage is unavailable; the audio is then
        // skipped.
        if (dir == null) {
            return;
        }
        // Opened in append mode, so repeated calls with one name grow one .pcm file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".pcm"), true)) {
            out.write(data, 0, length);
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    @Override
    public int getCMD() {
        return CMD;
    }

    /**
     * An echo canceller for the car's microphone audio.
     */
    public interface IEchoCancelProcesser {
        boolean initSucceed();

        void push(byte[] data, int length);

        void clear();

        long getCnt();

        void onEngineEnd();

        void release();
    }
}
