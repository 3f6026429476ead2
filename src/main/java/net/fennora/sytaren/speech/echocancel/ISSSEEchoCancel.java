/*
 * Removes echo from car microphone audio. push hands each incoming chunk to a dedicated handler
 * thread, which appends it to a RepackageByte buffer until one full frame of mic plus reference
 * channels is collected. That frame then goes through ISSSEPresenter, and the result is forwarded
 * to the car mic record data object. initSucceed must be called first, because until it creates
 * the presenter and buffer, queued chunks are discarded. pendingCount tracks chunks queued but not
 * yet handled, and clear and release reset it along with the queue.
 */
package net.fennora.sytaren.speech.echocancel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.atomic.AtomicLong;

import net.fennora.sytaren.RepackageByte;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_MICRECORD_DATA;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_START_CAR_MICRECORD;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.L;

public class ISSSEEchoCancel implements ECP_C2P_MICRECORD_DATA.IEchoCancelProcesser {

    private static final String TAG = "ISSSEEchoCancel";

    /**
     * Raised in push and lowered in the handler's finally block, so a chunk counts as handled even
     * when appending fails or is skipped.
     */
    private final AtomicLong pendingCount = new AtomicLong(0);
    private final PXCForCar pxcForCar;
    private final ECP_C2P_MICRECORD_DATA micRecordData;
    private ISSSEPresenter presenter;

    private int initResult = -1;

    private final Handler handler;

    private final Object processLock = new Object();

    private RepackageByte repackager;

    /**
     * 重要，输出缓存得全局变量，防止放在out字段重复new
     */
    private final byte[] outBuffer = new byte[4096];
    /**
     * Only index 0 is read: the processed length in 16-bit units, so 256 means 512 bytes of
     * output.
     */
    int[] outLength = new int[2];

    private ISSSEEchoCancel() {
        // handlerThread is declared below the constructor, but field initializers run before the
        // constructor body, so it already exists when started here.
        handlerThread.start();
        pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        micRecordData = pxcForCar.getMicRecordDataInstance();

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 0x1:

                        byte[] data = (byte[]) msg.obj;
                        int length = msg.arg1;

                        try {
                            synchronized (processLock) {
                                // Chunks arriving before initSucceed or after release are dropped
                                // here, while still counted as handled.
                                if (repackager != null && presenter != null) {
                                    repackager.appendData(data, 0, length);
                                }
                            }
                        } catch (Exception e) {
                            L.e(TAG, e);
                        } finally {
                            pendingCount.decrementAndGet();
                        }

                        break;
                }
            }
        };
    }


    private final HandlerThread handlerThread = new HandlerThread("IssseEcho");

    private static ISSSEEchoCancel instance = null;

    /**
     * After release sets instance to null, the next call builds a new object with a new handler
     * thread.
     */
    public static synchronized ECP_C2P_MICRECORD_DATA.IEchoCancelProcesser getInstance() {
        if (instance == null) {
            instance = new ISSSEEchoCancel();
        }

        return instance;
    }

    @Override
    public synchronized void clear() {
        handler.removeMessages(0x1);
        pendingCount.set(0);
    }

    @Override
    public long getCnt() {
        return pendingCount.get();
    }

    @Override
    public boolean initSucceed() {
        // The presenter is made only once. Later calls return the cached init result without
        // retrying, and any result other than 0 means failure.
        if (presenter == null) {
            this.presenter = new ISSSEPresenter();
            ECP_P2C_START_CAR_MICRECORD p2CStartCarMicRecord = ECP_P2C_START_CAR_MICRECORD.getInstance(MainApplication.getInstance());
            int mic_number = p2CStartCarMicRecord.getMic_number();
            int ref_number = p2CStartCarMicRecord.getRef_number();
            // Frame size is 512 bytes per channel. For example, 2 mic channels and 1 reference
            // channel give (2 + 1) * 512 = 1536 bytes before one frame is processed.
            final int requireLength = (mic_number + ref_number) * 512;
            repackager = new RepackageByte(requireLength) {
                @Override
                public void onOnePackageFinished(byte[] data) {
                    //收集到一帧数据 开始处理
                    processEcho(ISSSEEchoCancel.this, data);
                }
            };
            this.initResult = presenter.init(mic_number, ref_number);
        }
        return this.initResult == 0;
    }

    public static final int DEFAULT_SAMPLE_RATE = 16000;


    @Override
    public void onEngineEnd() {
        this.clear();
    }

    @Override
    public synchronized void push(final byte[] data, final int length) {
        final int what = 0x1;
        // The data array is queued by reference and read later on the handler thread, so its
        // contents must stay unchanged until then.
        Message msg = handler.obtainMessage(what, length, 0, data);
        handler.sendMessage(msg);
        pendingCount.incrementAndGet();
    }

    /**
     * 回声处理
     */
    static void processEcho(ISSSEEchoCancel that, final byte[] data) {

        //use mic and ref to get out
        int lastResult = that.presenter.process(data, 256, that.outBuffer, that.outLength);
        // Only a result of exactly 256 samples is forwarded. Any other length, or a nonzero error
        // code, is logged and that frame is lost.
        if (lastResult == 0) {
            //单位是short 所以要 *2
            if (that.outLength[0] == 256) {
                if(DebugManager.get().isWriteVoice2File()) {
                    ECP_C2P_MICRECORD_DATA.append2File(that.outBuffer, that.outLength[0] * 2, "car_mic_record_issse_echo");
                }
                that.micRecordData.onEchoResult(that.outBuffer, that.outLength[0] * 2);
            } else {
                L.e(TAG, "process " + data.length + ", out:" + that.outLength[0] * 2);
            }
        } else {
            L.v(TAG, "isssePresenter.process error:" + lastResult + " length:" + that.outLength[0] * 2);
        }
    }



    /**
     * Clears queued chunks first, then frees the presenter under processLock, the same lock held
     * while chunks are appended, and finally stops the thread.
     */
    @Override
    public void release() {
        this.clear();
        synchronized (processLock) {
            if (this.presenter != null) {
                this.presenter.release();
                this.presenter = null;
            }
        }
        if (this.handlerThread != null) {
            handlerThread.quit();
        }
        instance = null;
    }
}
