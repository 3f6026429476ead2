/*
 * Serves encoded screen frames for one display to one socket client, replying to each request with
 * a 4-byte length prefix followed by the frame bytes, or a zero length when no frame is ready. In
 * synchronous mode (the capture config's wantFps is 0) the run loop reads a request header and
 * answers command 114 with one frame; otherwise it produces frames back to back without reading.
 * handleNextCmd picks the source per reply: the JEP memory stream, the soft encoder behind the
 * double image cacher, or a MediaCodec hardware encoder whose config buffer is sent together with
 * the first picture buffer. receiveFirstCmd must run before start, because it consumes the first
 * header and keeps it in mFirstCmd, which also fixes the display id. quit closes the socket,
 * reports disconnect and unregisters the thread. Static tables shared by all instances pick the
 * debug H.264 dump file per display.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.media.MediaCodec;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.sdk_communication.AbstractSocket;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.ByteUtils;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.FrameRecordUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Protocol;

import org.json.JSONObject;

/**
 * Runs on its own thread named "RV-Data"; all socket reads and frame writes for the connection
 * happen on that thread, apart from quit, which other code may also call.
 */
class MediaProjectServerDataExecuteThread extends Thread {
    public static final String TAG = "ServerDataExecute";

    /**
     * Per-display connection counter, shared by every instance; run's finally increments it when a
     * connection ends, which tells getFileName to open a new dump file.
     */
    private static final Hashtable<Integer, AtomicInteger> mIndex = new Hashtable<>();
    /**
     * The mIndex value that was current when mCurrentFile was chosen for a display; a mismatch
     * with mIndex means the dump file is stale.
     */
    private static final Hashtable<Integer, Integer> mCurrentIndex = new Hashtable<>();
    /**
     * Dump file in use per display, reused for as long as mIndex and mCurrentIndex stay equal.
     */
    private static final Hashtable<Integer, File> mCurrentFile = new Hashtable<>();
    /**
     * Timestamp pattern with millisecond resolution, so dump files opened in the same second still
     * get different names.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS", Locale.ENGLISH);
    /**
     * Buffered, so the length prefix and payload of one reply reach the socket together on flush.
     */
    private final OutputStream mOutputStream;
    /**
     * Wraps the same buffered stream, so ByteBuffer payloads written here stay in order with
     * byte[] writes made directly to mOutputStream; the flush on mOutputStream pushes both out.
     */
    private final WritableByteChannel mWritableByteChannel;
    private final AbstractSocket clientSocket;
    /**
     * Reused soft-encoder output buffer, allocated lazily by the cacher on the first soft reply
     * and dropped in quit.
     */
    private byte[] mFFMPEGEncodeData;
    /**
     * Zero until the first reply has been handled; handleNextCmd sets it to 1 to report the
     * connection once, and quit reads it to decide whether a disconnect must be reported.
     */
    private int succeedProcessedCnt = 0;
    /**
     * Reset at the start of run and after every header received without error.
     */
    private int timeOutCnt = 0;
    /**
     * Set by quit; every wait loop and reply path checks it, so a quit from any thread stops the
     * work at its next check.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    /**
     * Header consumed by receiveFirstCmd; it is kept for the life of the thread because
     * getDisplayId reads its display id.
     */
    private Protocol.ReqBase mFirstCmd;
    private final MediaProjectService sInstance = MediaProjectService.getInstance();
    /**
     * Scratch array for the 4-byte length prefix, reused on every reply to avoid allocating one
     * per frame.
     */
    private final byte[] intBytes = new byte[4];

    /**
     * Counts replies on this connection for the log entries; the first command gets index 0.
     */
    private int frameIndex = 0;

    /**
     * In callback mode (display 0 has a nonzero wantFps) the display is always 0; otherwise it is
     * the first command's display, or -1 when no first command was stored. The result is
     * recomputed on each call, so it follows later changes to display 0's config.
     */
    public Integer getDisplayId() {
        Protocol.ReqConfigCapture reqConfigCapture = sInstance.getReqConfigCapture(0);
        if (reqConfigCapture != null && reqConfigCapture.getWantFps() != 0) {
            return 0;
        }
        Protocol.ReqBase firstCmd = this.mFirstCmd;
        return firstCmd == null ? -1 : firstCmd.getDisplayId();
    }

    public int getTimeOutCnt() {
        return timeOutCnt;
    }

    /**
     * Chooses the reply path and records it in rvLogInfo.type: 1 when wantEncoder is 1 (JEP data),
     * 2 when the service uses soft encoding, 3 for the MediaCodec encoder. The return values of
     * the reply methods are ignored here, so a reply that only wrote a zero length also counts as
     * handled.
     */
    private void handleNextCmd(RVLogInfo rvLogInfo, Protocol.ReqConfigCapture reqConfigCapture) throws Exception {
        long start = System.currentTimeMillis();

        if (reqConfigCapture.getWantEncoder() == 1) {
            rvLogInfo.type = 1;
            replyJEPData(rvLogInfo, reqConfigCapture.getDisplayId());
        } else {
            // 支持软编
            if (sInstance.isUseSoftEncode()) {
                rvLogInfo.type = 2;
                replyFFMPEGStreamData(rvLogInfo, reqConfigCapture.getDisplayId());
            } else {
                rvLogInfo.type = 3;
                replyMediaCodecStreamData(rvLogInfo);
            }
        }

        // localCost covers the whole reply, including any wait for data and the socket write.
        rvLogInfo.localCost = System.currentTimeMillis() - start;

        L.v(TAG, rvLogInfo.toString());

        if (DebugManager.get().showEncodeFps()) {
            // 调试用
            FrameRecordUtil.writeCost(rvLogInfo.toCSVString());
        }

        // Only the first handled reply on a connection that is not quitting reports the connect
        // version and notifies the service on the main thread; setting the counter to 1 stops it
        // from repeating on later frames.
        if (succeedProcessedCnt == 0 && !mQuit.get()) {
            succeedProcessedCnt = 1;
            statusProjectionConnect();
            CBThreadPoolExecutor.runOnMainThread(() -> sInstance.onProjectionStatusChanged(true));
        }
    }

    private DebugManager mDebugManager;

    /**
     * The read timeout is set only when the car link has no client info; a read that times out
     * then reports status -2 to the run loop instead of blocking forever. A USB IP host gets 5 s
     * and any other host 9 s.
     */
    MediaProjectServerDataExecuteThread(AbstractSocket clientSocket) throws IOException {
        super("RV-Data");
        this.clientSocket = clientSocket;
        if (null == PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().getClientInfo()) {
            // 在非连接架构下, 需要防止因数据线断开导致读取socket无限期阻塞
            if (AbstractSocket.isUSBIP(clientSocket.getHostAddress())) {
                // ip数据 timeout 5s
                clientSocket.setSoTimeout(5000);
            } else {
                // 其他 timeout 9s
                clientSocket.setSoTimeout(9 * 1000);
            }
        }
        // All replies go through this buffer; nothing reaches the socket until a flush.
        mOutputStream = new BufferedOutputStream(clientSocket.getOutputStream());
        mWritableByteChannel = Channels.newChannel(mOutputStream);
        // Uncaught exceptions on this thread go to the executor's shared handler instead of the
        // default one.
        setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        mDebugManager = DebugManager.get();
    }

    /**
     * On a background thread, reads the update JSON from the app's private "my-bins" directory and
     * reports its version_name, or "OLD" when the file does not exist. Any read or parse failure
     * is logged and nothing is reported.
     */
    private void statusProjectionConnect() {
        CBThreadPoolExecutor.runOnNewSubThread(() -> {
            String binPath = MainApplication.getInstance()
                    .getDir("my-bins", Context.MODE_PRIVATE)
                    .getAbsolutePath();
            File f = new File(binPath + "/net_fennora_update_5.0.json");
            if (f.exists()) {
                try (FileInputStream is = new FileInputStream(f);) {
                    // Sizes the buffer from available() and reads once, using the count actually
                    // read; an empty file makes read return -1, so building the String throws and
                    // the failure is logged.
                    byte[] bs = new byte[is.available()];
                    int offset = is.read(bs);
                    String json = new String(bs, 0, offset);
                    JSONObject obj = new JSONObject(json);
                    String version = obj.optString("version_name");
                    MobclickAgent.onAction(NewMotion.GLOBAL_CAR_MACHINE_CONNECT_VERSION, version);
                } catch (Throwable th) {
                    L.e(TAG, th);
                }
            } else {
                MobclickAgent.onAction(NewMotion.GLOBAL_CAR_MACHINE_CONNECT_VERSION, "OLD");
            }
        });
    }

    @Override
    public void run() {
        try {
            // The config is fetched once and cached for the whole connection; the loop below only
            // re-checks that the display still has a config.
            int displayId = getDisplayId();
            final Protocol.ReqConfigCapture localCacheConfigCapture = sInstance.getReqConfigCapture(displayId);
            if (localCacheConfigCapture == null) {
                L.e(TAG, displayId + " reqconfigcapture is null!");
                return;
            }
            L.d(TAG, "run() ---->>>> displayId:" + displayId
                    + ", timeout:" + clientSocket.getSoTimeout()
                    + ", localCacheConfigCapture:" + localCacheConfigCapture);
            // The counters are reset here so a new connection starts from the not-yet-reported
            // state and frame 0.
            this.succeedProcessedCnt = 0;
            this.timeOutCnt = 0;
            frameIndex = 0;
            RVLogInfo rvLogInfo = new RVLogInfo();
            // 首条消息已在receiveFirstCmd中读取, 需要独立处理
            if (mFirstCmd != null) {
                short cmdType = this.mFirstCmd.getCmdType();
                rvLogInfo.displayId = displayId;
                rvLogInfo.titleMsg = "First";
                rvLogInfo.frameIndex = frameIndex++;
                switch (cmdType) {
                    case 114:
                        MediaProjectServiceDoubleImageCacher jepEncodingData = sInstance.getEncodingData(displayId);
                        if (jepEncodingData != null) {
                            // The cacher is told that the first frame was requested before the
                            // first reply is produced.
                            jepEncodingData.onFirstFrame();
                        }
                        handleNextCmd(rvLogInfo, localCacheConfigCapture);
                        break;
                    default:
                        L.e(TAG, "not support:" + Integer.toHexString(cmdType));
                        return;
                }
            }

            // Creates the display's dump counter on its first connection, so the increment in
            // finally and getFileName have an entry to use.
            if (mIndex.get(displayId) == null) {
                mIndex.put(displayId, new AtomicInteger(0));
            }

            // receiveData fills header, and the command length and type are then read from mReq,
            // so the loop depends on header being the bytes that mReq decodes.
            Protocol.ReqBase mReq = new Protocol.ReqBase();
            int headerLen = Protocol.ReqBase.size();
            byte[] header = mReq.toByteArray();
            int status;
            // The body buffer only grows; a request with a smaller body reuses the larger array.
            byte[] body = null;
            while (!mQuit.get()) {
                // A removed config ends the loop right away instead of waiting for the next socket
                // read to time out.
                if (sInstance.getReqConfigCapture(displayId) == null) {
                    // 提前假死, 不用等到消息阻塞
                    break;
                }
                rvLogInfo.reset();
                // 同步方式
                if (localCacheConfigCapture.getWantFps() == 0) {
                    long receiveStart = System.currentTimeMillis();
                    // Status 0 means a full header arrived and -2 means the read timed out; any
                    // other value ends the loop.
                    status = clientSocket.receiveData(header, 0, headerLen);
                    rvLogInfo.displayId = displayId;
                    rvLogInfo.frameIndex = frameIndex++;
                    rvLogInfo.timeStamp = System.currentTimeMillis();
                    rvLogInfo.cmd = header;
                    rvLogInfo.receiveCost = System.currentTimeMillis() - receiveStart;
                    if (status != 0 && status != -2) {
                        L.panic(TAG, null, "ServerDataExecuteThread status:" + status);
                        break;
                    } else if (status == -2) {
                        boolean pxcConnecting = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting();

                        L.d(TAG, "ServerDataExecuteThread status:SyncSocket.SOCKET_TIMEOUT " + this.timeOutCnt
                                + ", cost:" + (System.currentTimeMillis() - receiveStart) + ", pxc connecting:" + pxcConnecting);
                        // A timeout while the car link is still connecting just retries the read;
                        // otherwise the client is treated as gone and the listener is told the
                        // data stopped because of a timeout.
                        if (pxcConnecting) continue;

                        L.panic(TAG, null, "quit by timeout!");
                        IMediaProjectionListener outListener = sInstance.mOutListener;
                        if (outListener != null) {
                            outListener.onProjectionDataStopTransfer(ProjectionStopReason.TIMEOUT_DATA);
                        }
                        break;
                    }
                    // The body is read only to keep the stream aligned on the next header; its
                    // contents are not used.
                    int bodyLen = mReq.getCmdLength();
                    if (bodyLen > 0) {
                        if (body == null || body.length < bodyLen) {
                            body = new byte[bodyLen];
                        }
                        clientSocket.receiveData(body, 0, bodyLen);
                    }
                    this.timeOutCnt = 0;
                    short cmdType = mReq.getCmdType();
                    switch (cmdType) {
                        case 114:
                            handleNextCmd(rvLogInfo, localCacheConfigCapture);
                            break;
                        // For an unknown command, the thread replies with command 32514 and no
                        // body, tells the listener, and returns; the finally block still runs
                        // quit.
                        default:
                            L.e(TAG, "not support cmd [" + ByteUtils.join(",", header) + "]");
                            clientSocket.sendData(TAG
                                    , (short) 32514
                                    , null);
                            IMediaProjectionListener outListener = sInstance.mOutListener;
                            if (outListener != null) {
                                outListener.onProjectionDataStopTransfer(ProjectionStopReason.UN_SUPPORT_COMMAND);
                            }
                            return;
                    }
                } else {
                    // 用回调方式
                    handleNextCmd(rvLogInfo, localCacheConfigCapture);
                    HardCodec.getInstance(localCacheConfigCapture.getDisplayId()).computePresentationTime(rvLogInfo);
                }
            }
        } catch (Exception e) {
            // Any exception ends the connection; the finally block below still cleans up.
            L.panic(TAG, e, "");
        } finally {
            // quit runs on every exit path, including the early returns, so the socket is always
            // closed and the thread is always unregistered.
            quit();
            FrameRecordUtil.stop();
            // 连接关闭就自增序号, 下次保存到新的h264文件
            AtomicInteger atomicInteger = mIndex.get(getDisplayId());
            if (atomicInteger != null) {
                atomicInteger.incrementAndGet();
            }
        }
    }

    /**
     * Polls the JEP memory stream every 100 ms until it has data. The loop sleeps at most 100
     * times (availCount runs 100 down to 1, and breaks at 0), so the wait is about 10 s; it
     * returns false without writing if the thread is quitting. For a 3000-byte image, it writes a
     * prefix of 3000 and then the 3000 bytes.
     */
    private boolean replyJEPData(RVLogInfo rvLogInfo, int displayId) throws IOException {
        int availCount = 100;
        long start = System.currentTimeMillis();
        ByteArrayOutputStreamExt memoryStream = sInstance.getEncodingData(displayId).getMemoryStream();
        while (memoryStream == null || memoryStream.size() == 0) {
            if (availCount-- <= 0) {
                break;
            }
            if (mQuit.get()) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            memoryStream = sInstance.getEncodingData(displayId).getMemoryStream();
            L.d(TAG, "wait img data;");
        }
        // encodeCost here measures only the wait for data; this path does no encoding.
        rvLogInfo.encodeCost = System.currentTimeMillis() - start;
        if (memoryStream != null) {
            if (memoryStream.size() > 0) {
                // The stream stays locked while its size is read and its raw array is written, so
                // the prefix and the bytes come from the same contents.
                memoryStream.lock();
                try {
                    start = System.currentTimeMillis();
                    mOutputStream.write(ByteUtils.getIntBytes(intBytes, memoryStream.size()));
                    mOutputStream.write(memoryStream.getRawByteArray(), 0, memoryStream.size());
                    mOutputStream.flush();
                    rvLogInfo.writeSize = memoryStream.size();
                    rvLogInfo.writeCost = System.currentTimeMillis() - start;
                } finally {
                    memoryStream.unlock();
                }
                return true;
            }
        }
        // Reached when the wait ran out with no data; the client still gets a reply, a zero
        // length, so the request and reply stay paired.
        mOutputStream.write(Protocol.INT_ZERO);
        mOutputStream.flush();
        L.e(TAG, "write 0");
        return false;
    }

    /**
     * Codec config bytes that arrived without a following picture buffer; the next picture reply
     * sends them in front of its frame and clears them. quit also clears them.
     */
    private byte[] firstBufferNeedSend;

    /**
     * Returns the encoder output buffer narrowed to the valid region [offset, offset+size), or
     * null when the buffer is missing or empty. The caller still releases the index in its finally
     * block, so a null result does not leak the buffer. The casts to Buffer call the base-class
     * position and limit methods, which keeps the calls usable on runtimes without the ByteBuffer
     * overrides.
     */
    private ByteBuffer getOutputBuffer(HardCodec hardCodec, MediaCodec.BufferInfo bufferInfo
            , int outputBufferIndex) throws IOException {
        ByteBuffer encoderOutputBuffer = hardCodec.getOutputBuffer(outputBufferIndex);
        if (encoderOutputBuffer == null) {
            L.e(TAG, new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null"));
            return null;
        }
        if (bufferInfo.size == 0) {
            return null;
        }
        ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
        ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
        return encoderOutputBuffer;
    }

    /**
     * Dequeues at most one encoded frame while holding the codec lock and writes it as one
     * length-prefixed reply. sent records that a reply was written, fced records a format change,
     * and feed records that the encoder should get the next image afterwards. Every path that
     * returns without writing a frame writes a zero length, except the quit checks.
     */
    private synchronized boolean replyMediaCodecStreamData(RVLogInfo logInfo) throws Exception {
        boolean sent = false;
        boolean fced = false;
        // 解锁后是否需要继续编码下一帧
        boolean feed = false;
        HardCodec hardCodec = HardCodec.getInstance(getDisplayId());
        if (hardCodec == null) {
            L.e(TAG, "encoder  is null,id: " + getDisplayId());
            mOutputStream.write(Protocol.INT_ZERO);
            mOutputStream.flush();
            return false;
        }
        // Checked once cheaply here, and again under the lock below, because the codec can be
        // released in between.
        if (hardCodec.isRelease()) {
            L.e(TAG, "encoder  is released,id: " + getDisplayId());
            mOutputStream.write(Protocol.INT_ZERO);
            mOutputStream.flush();
            return false;
        }
        if (mQuit.get()) {
            return false;
        }
        long start = System.currentTimeMillis();
        hardCodec.lockCodec(TAG);
        try {
            if (hardCodec.isRelease()) {
                // 有锁机制, 能保证以下操作每次只有一个在调用
                L.e(TAG, "encoder  is released!!");
                mOutputStream.write(Protocol.INT_ZERO);
                mOutputStream.flush();
                return false;
            }

            if (mQuit.get()) {
                return sent;
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits up to 200 ms for output; the timeout is in microseconds.
            int outputBufferIndex = hardCodec.dequeueOutputBuffer(info, 200000);
            logInfo.dequeueIndex = outputBufferIndex;
            logInfo.dequeueCost = System.currentTimeMillis() - start;
            // After a format change, the next buffer holds the codec config. The config is copied,
            // then the first picture buffer is awaited (up to 400 ms each), and both go out as one
            // message: a 30-byte config and a 5000-byte frame give a prefix of 5030.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                fced = true;
                logInfo.mediaFormat = hardCodec.getOutputFormat();
                int outputBufferIndex2 = hardCodec.dequeueOutputBuffer(info, 400000);
                if (outputBufferIndex2 >= 0) {
                    try {
                        ByteBuffer encoderOutputBuffer = getOutputBuffer(hardCodec, info, outputBufferIndex2);
                        if (encoderOutputBuffer != null) {
                            byte[] byteData = new byte[info.size];
                            // The hex dump reads from a duplicate, so the get below still starts
                            // at the buffer's position.
                            logInfo.spspps = bytesToHexString(encoderOutputBuffer.duplicate(), info.size);
                            encoderOutputBuffer.get(byteData, 0, info.size);

                            int configSize = info.size + 0;
                            int outputBufferIndex1 = hardCodec.dequeueOutputBuffer(info, 400000);
                            if (outputBufferIndex1 >= 0) {
                                try {
                                    encoderOutputBuffer = getOutputBuffer(hardCodec, info, outputBufferIndex1);
                                    if (encoderOutputBuffer != null) {
                                        int totalLength = configSize + info.size;
                                        // In delay-test mode the prefix counts 8 extra bytes for a
                                        // double timestamp written before the data; it is the
                                        // frame clock time when positive, otherwise the current
                                        // wall time.
                                        if (mDebugManager.isEnableTestDelay()) {
                                            mOutputStream.write(ByteUtils.getIntBytes(intBytes, totalLength + 8));
                                            long time = sInstance.frameClockTimeMillis.get();
                                            mOutputStream.write(ByteUtils.getDoubleBytes(time <= 0 ? System.currentTimeMillis() : time));
                                            mOutputStream.write(byteData);
                                            mWritableByteChannel.write(encoderOutputBuffer);
                                        } else {
                                            mOutputStream.write(ByteUtils.getIntBytes(intBytes, totalLength));
                                            // Duplicates are dumped so the dump does not move the
                                            // buffer that is written to the socket next.
                                            if (mDebugManager.isEnableSaveH264ToFile()) {
                                                write2File(ByteBuffer.wrap(byteData));
                                                write2File(encoderOutputBuffer.duplicate());
                                            }
                                            mOutputStream.write(byteData);
                                            mWritableByteChannel.write(encoderOutputBuffer);
                                        }
                                        mOutputStream.flush();

                                        sent = true;
                                        feed = true;
                                        if (mDebugManager.showEncodeFps()) {
                                            FrameRecordUtil.start();
                                        }
                                    }
                                } finally {
                                    hardCodec.releaseOutputBuffer(outputBufferIndex1, false);
                                }
                            } else {
                                // Only the config arrived, so it is held in firstBufferNeedSend,
                                // the client gets a zero length, and the next picture reply
                                // carries the config.
                                L.e(TAG, "only csd??");
                                firstBufferNeedSend = byteData;
                                mOutputStream.write(Protocol.INT_ZERO);
                                mOutputStream.flush();
                                sent = true;
                                feed = true;
                            }
                        }
                    } finally {
                        hardCodec.releaseOutputBuffer(outputBufferIndex2, false);
                    }
                }
                // The format changed but no frame went out; the zero reply keeps the client in
                // step, and finally then notifies the cacher of the format change before feeding.
                if (!sent) {
                    mOutputStream.write(Protocol.INT_ZERO);
                    mOutputStream.flush();
                    feed = true;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output within 200 ms: if the display is attached, its root view is asked to
                // redraw so a new image can be produced, and the client gets a zero length.
                IMediaProjectionListener listener = sInstance.mOutListener;
                if (listener != null && listener.isDisplayAttached(getDisplayId())) {
                    View displayRootView = sInstance.mOutListener.getDisplayRootView(getDisplayId());
                    if (displayRootView != null) {
                        L.d(TAG, "postInvalidate ");
                        displayRootView.postInvalidate();
                    }
                }
                feed = true;
                mOutputStream.write(Protocol.INT_ZERO);
                mOutputStream.flush();
            } else if (outputBufferIndex < 0) {
                // Any other negative index writes a zero length but leaves feed false, so no new
                // image is fed to the encoder.
                L.e(TAG, "send: 0 by outputBufferIndex is " + outputBufferIndex);
                mOutputStream.write(Protocol.INT_ZERO);
                mOutputStream.flush();
            } else {
                try {
                ByteBuffer encoderOutputBuffer = getOutputBuffer(hardCodec, info, outputBufferIndex);
                if (encoderOutputBuffer != null) {
                    int totalLength = info.size;
                    // A held config from an earlier format change is prepended here: a 30-byte
                    // config with a 4000-byte frame gives a prefix of 4030.
                    if (firstBufferNeedSend != null) {
                        totalLength += firstBufferNeedSend.length;
                    }

                    if (mDebugManager.isEnableTestDelay()) {
                        mOutputStream.write(ByteUtils.getIntBytes(intBytes, totalLength + 8));
                        long time = sInstance.frameClockTimeMillis.get();
                        mOutputStream.write(ByteUtils.getDoubleBytes(time <= 0 ? System.currentTimeMillis() : time));
                        if (firstBufferNeedSend != null) {
                            mOutputStream.write(firstBufferNeedSend);
                            firstBufferNeedSend = null;
                        }
                        mWritableByteChannel.write(encoderOutputBuffer);
                    } else {
                        mOutputStream.write(ByteUtils.getIntBytes(intBytes, totalLength));
                        if (mDebugManager.isEnableSaveH264ToFile()) {
                            if (firstBufferNeedSend != null) {
                                write2File(ByteBuffer.wrap(firstBufferNeedSend));
                            }
                            write2File(encoderOutputBuffer.duplicate());
                        }

                        if (firstBufferNeedSend != null) {
                            mOutputStream.write(firstBufferNeedSend);
                            firstBufferNeedSend = null;
                        }

                        long writeStart = System.currentTimeMillis();
                        mWritableByteChannel.write(encoderOutputBuffer);
                        logInfo.writeCost = System.currentTimeMillis() - writeStart;
                    }
                    MediaBitmapCache.recordSendFrameLength(totalLength);
                    logInfo.writeSize = totalLength;
                } else {
                    L.e(TAG, "send: 0 by encodedData null");
                    mOutputStream.write(Protocol.INT_ZERO);
                }
                mOutputStream.flush();
                } finally {
                // Always returns the output buffer to the codec, even when a write fails, so the
                // encoder does not run out of output buffers.
                hardCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
                sent = true;
                feed = true;
            }

            return sent;
        } finally {
            // The codec is unlocked before the next image is fed, so feeding happens outside this
            // method's hold on the codec lock.
            hardCodec.unlockCodec();
            int displayId = getDisplayId();
            if (feed) {
                if (fced && !sent) {
                    onFormatChanged(displayId);
                }
                feedNextImage(hardCodec, displayId, logInfo, start);
            }
        }
    }

    private void onFormatChanged(int displayId) {
        sInstance.getEncodingData(displayId).onFormatChanged();
    }

    /**
     * Asks the display's double image cacher to encode its newest image through the codec; start
     * is passed on for timing.
     */
    private void feedNextImage(HardCodec hardCodec, int displayId, RVLogInfo rvLogInfo, long start) throws IllegalStateException {
        final MediaProjectServiceDoubleImageCacher doubleCacheHelper = sInstance.getEncodingData(displayId);
        doubleCacheHelper.encodeNewestImage(hardCodec, rvLogInfo, start);
    }

    /**
     * Fills the reused buffer from the cacher's soft encoder and writes the frame with its length
     * prefix, then lets the cacher control the frame rate. With no frame, it writes a zero length,
     * sleeps 50 ms and asks the attached display view to redraw. An IOException is rethrown
     * unchecked so the run loop ends on a broken socket; other failures are logged and the method
     * returns false, so the loop continues.
     */
    private synchronized boolean replyFFMPEGStreamData(RVLogInfo rvLogInfo, int displayId) {
        int mFrameSize = 0;
        try {
            MediaProjectServiceDoubleImageCacher doubleCacher = sInstance.getEncodingData(displayId);
            if (doubleCacher != null) {
                if (mFFMPEGEncodeData == null) {
                    mFFMPEGEncodeData = doubleCacher.allocImageData();
                }
                if (mFFMPEGEncodeData != null) {
                    long start = System.currentTimeMillis();
                    mFrameSize = doubleCacher.getFFMPEGEncodeData(mFFMPEGEncodeData, getDisplayId(), rvLogInfo);
                    rvLogInfo.encodeCost = System.currentTimeMillis() - start;
                    if (mFrameSize > 0){
                        MediaBitmapCache.recordSendFrameLength(mFrameSize);
                        start = System.currentTimeMillis();
                        mOutputStream.write(ByteUtils.getIntBytes(intBytes, mFrameSize));
                        mOutputStream.write(mFFMPEGEncodeData, 0, mFrameSize);
                        if (mDebugManager.isEnableSaveH264ToFile()) {
                            write2File(ByteBuffer.wrap(mFFMPEGEncodeData, 0, mFrameSize));
                        }
                        mOutputStream.flush();
                        rvLogInfo.writeSize = mFrameSize;
                        rvLogInfo.writeCost = System.currentTimeMillis() - start;

                        HardCodec hardCodec = HardCodec.getInstance(displayId);
                        doubleCacher.controlFrameRate(hardCodec, rvLogInfo);
                        return true;
                    }
                }
            }
            mOutputStream.write(Protocol.INT_ZERO);
            mOutputStream.flush();
            Thread.sleep(50);
            L.e(TAG, "postInvalidate bitmap null!!!mFrameSize=" + mFrameSize);
            IMediaProjectionListener listener = sInstance.mOutListener;
            if (listener != null && listener.isDisplayAttached(getDisplayId())) {
                View dummyView = sInstance.mOutListener.getDisplayRootView(getDisplayId());
                if (dummyView != null) {
                    dummyView.postInvalidate();
                }
            }
        } catch (Throwable t) {
            L.e(TAG, t);
            if (t instanceof IOException) {
                throw new RuntimeException(t);
            }
        }
        return false;
    }

    public boolean isQuit() {
        return mQuit.get();
    }

    /**
     * Closes the socket first, then reports the disconnect on the main thread, but only when a
     * reply had been handled and the thread was not already quitting, so a connection that never
     * delivered a frame reports nothing. It then clears the per-connection buffers, removes this
     * thread from the service, and calls unlockCodecIfLock on the display's codec.
     */
    protected void quit() {
        final long start = System.currentTimeMillis();
        if (clientSocket != null) {
            clientSocket.close();
        }
        firstBufferNeedSend = null;
        if (!mQuit.get() && succeedProcessedCnt > 0) {
            mQuit.set(true);
            this.succeedProcessedCnt = 0;
            CBThreadPoolExecutor.runOnMainThread(() -> sInstance.onProjectionStatusChanged(false));
        }
        mQuit.set(true);
        this.succeedProcessedCnt = 0;
        this.mFFMPEGEncodeData = null;
        sInstance.removeDataThread(getDisplayId());

        HardCodec hardCodec = HardCodec.getInstance(getDisplayId());
        hardCodec.unlockCodecIfLock();
        L.e(TAG, "quit! cost:" + (System.currentTimeMillis() - start));
    }

    @Override
    public String toString() {
        return "name:" + this.getName() + "\n"
                + "running:" + !mQuit.get() + "\n"
                + "socket:" + clientSocket
                + "\n\n";
    }

    /**
     * An absent or closed socket counts as a match, so this returns true; otherwise the socket
     * decides the comparison.
     */
    public boolean isSameClientAddress(AbstractSocket newSocket) {
        if (this.clientSocket == null || clientSocket.isClosed()) {
            return true;
        }
        return this.clientSocket.isSameClientAddress(newSocket);
    }

    /**
     * Must be called before start. In callback mode it accepts without reading anything. A timeout
     * is accepted only when the default display's config is synchronous, and then no first command
     * is stored. Otherwise it accepts only a complete header of command 114, keeps it in
     * mFirstCmd, and reads its body so the stream is aligned for the run loop.
     */
    public boolean receiveFirstCmd() {
        Protocol.ReqConfigCapture reqConfigCapture = sInstance.getReqConfigCapture(0);
        if (reqConfigCapture != null && reqConfigCapture.getWantFps() != 0) {
            return true;
        }
        Protocol.ReqBase mReq = new Protocol.ReqBase();
        int headerLen = Protocol.ReqBase.size();
        byte[] header = mReq.toByteArray();
        int status = clientSocket.receiveData(header, 0, headerLen);
        if (status == -2) {
            final int displayId = sInstance.getDefaultDisplayId();
            reqConfigCapture = sInstance.getReqConfigCapture(displayId);
            return reqConfigCapture.getWantFps() == 0;
        } else if (status != 0) {
            return false;
        }
        if (mReq.getCmdType() != 114) {
            return false;
        }
        this.mFirstCmd = mReq;
        int bodyLen = mReq.getCmdLength();
        String cmd = String.format("0x%04X", mReq.getCmdType());
        L.v(TAG, "receive <<<<<<<<<<<< first cmd " + cmd + " body length:"
                + "0x" + Integer.toHexString(bodyLen));
        // 读取cmd内容
        byte[] body = null;
        if (bodyLen > 0) {
            body = new byte[bodyLen];
            clientSocket.receiveData(body, 0, bodyLen);
            // 设置包体
            mReq.setExtData(body);
        }
        return true;
    }

    /**
     * Appends the buffer's remaining bytes to the display's current dump file, opening and closing
     * the file on each call. Errors are logged and not thrown, so a failing dump never stops the
     * socket reply.
     */
    public void write2File(ByteBuffer byteBuffer) {
        File file = getFileName(getDisplayId());
        if (file != null) {
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(file, true);
                WritableByteChannel outChannel = Channels.newChannel(outStream);
                outChannel.write(byteBuffer);
                outStream.flush();
            } catch (Exception e) {
                L.e(TAG, e);
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Reuses the display's dump file while the connection counter matches the value recorded for
     * it. After a connection ends, the counter has been incremented (for example, recorded 0 and
     * now 1), so a new file named "mirror" plus a timestamp and the calling thread's id, with the
     * .h264 extension, is created in the H.264 directory and recorded.
     */
    private static File getFileName(int displayId) {
        AtomicInteger index = mIndex.get(displayId);
        Integer integer = mCurrentIndex.get(displayId);
        if (index != null && integer != null && index.get() == integer && mCurrentFile.get(displayId) != null) {
            return mCurrentFile.get(displayId);
        }
        String s = format.format(new Date());
        File oFile = new File(FileStorageManager.getH264Dir(),
                "mirror" + s + "_" + Thread.currentThread().getId() + ".h264");
        mCurrentFile.put(displayId, oFile);
        mCurrentIndex.put(displayId, index.get());
        return oFile;
    }

    //提取字节转换为Hex字符串
    private static String bytesToHexString(ByteBuffer buffer, int len) {
        // Reads from the buffer's current position, which moves it, so the caller passes a
        // duplicate. The length is capped at the buffer's capacity.
        len = Math.min(buffer.capacity(), len);
        byte[] src = new byte[len];
        buffer.get(src, 0, len);
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < src.length; i++) {
            //整数转十六进制
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading 0, so each byte prints as two uppercase digits:
            // bytes 0x0A and 0xFF give "[0A,FF]".
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv.toUpperCase(Locale.getDefault()));
            builder.append(",");
        }
        // Replaces the trailing comma with the closing bracket.
        return builder.replace(builder.length() - 1, builder.length(), "]").toString();
    }
}
