/*
 * Runs the phone side of screen projection as one shared instance: it listens on TCP server
 * sockets, accepts control and data connections per display, and keeps per-display execute
 * threads, virtual display sizes and image cachers in maps keyed by display id. Captured or cover
 * bitmaps go through onScreenShot into each display's MediaProjectServiceDoubleImageCacher. Touch
 * events from the head unit come back through processTouchEvent or dispatchTouchEventForRV into
 * ReverseControlEventInput. Mirror mode, overlay type and overlay position are kept here and sent
 * to the car as app-status messages through PXCForCar. startListener must run before connections
 * can arrive, and releaseSocket tears everything down.
 */
package net.fennora.sytaren.common.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.HardCodec;
import net.fennora.sytaren.bridge.BuildConfigBridge;
import net.fennora.sytaren.common.MediaBitmapCache;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk_communication.AbstractServerSocket;
import net.fennora.sytaren.sdk_communication.AbstractSocket;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.NetServerSocket;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_APPSTATUS_BACKGROUND;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_APPSTATUS_FOREGROUND;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.RemoveableRunnable;
import net.fennora.sytaren.utils.EcFps;
import net.fennora.sytaren.utils.EncodeQuality;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.Protocol;
import net.fennora.sytaren.utils.ScreenUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.model.SoTimeout;

/**
 * Only one instance exists, obtained through getInstance, because the constructor is private and
 * all socket, thread and map state lives in instance fields shared by the accept threads and
 * callers.
 */
public class MediaProjectService {

    public final static String TAG = "MediaProjectService";

    public static int HOME_CARD_SIZE = 4;//首页卡片数量
    public static Point HOME_CARD_GRID = new Point();//首页卡片网格

    /**
     * Created lazily inside the synchronized getInstance, so the first caller pays for
     * constructing the PXC handles and the event input.
     */
    private static MediaProjectService mMediaProjectService;
    private boolean waterPrint;//水印标志位
    private boolean isUseSoftEncode;//是否使用软编码
    /**
     * Defaults to HIGH until setEncodeQuality is called; nothing in this class changes it on its
     * own.
     */
    private EncodeQuality mEncodeQuality = EncodeQuality.HIGH;
    private EcFps mEcFps = EcFps.MIDDLE;
    private IPhoneRomInterface iPhoneRomInterface;

    /**
     * Almost every caller checks this for null first, so state messages, listener callbacks and
     * split or accessibility touch handling are skipped until setMediaProjectListener has been
     * called.
     */
    IMediaProjectionListener mOutListener;

    /**
     * Written by the connect callback, startMirror and setTrueMirror, and cleared by
     * resetMirrorFlag; it decides which mode value sendCurrentStateToCar puts in the status
     * message.
     */
    private boolean mTrueMirror;

    /**
     * Keyed by display id; entries for ids above 0 are dropped in removeCtrlThread, while the
     * entry for display 0 stays until it is overwritten.
     */
    private final Hashtable<Integer, Point> mVirtualDisplaySize = new Hashtable<>();

    //车机端收到发送的数据
    private final Hashtable<Integer, MediaProjectServiceDoubleImageCacher> mEncodingDataMap = new Hashtable<>();


    public EncodeQuality getEncodeQuality() {
        return mEncodeQuality;
    }

    public void setEncodeQuality(EncodeQuality encodeQuality) {
        mEncodeQuality = encodeQuality;
    }

    public boolean isUseSoftEncode() {
        return isUseSoftEncode;
    }

    void setUseSoftEncode(boolean userSoftEncode) {
        this.isUseSoftEncode = userSoftEncode;
    }

    void setEcFps(EcFps ecFps) {
        this.mEcFps = ecFps;
    }

    public EcFps getEcFps() {
        return mEcFps;
    }

    /**
     * Kept separately from mTrueMirror; this atomic is only read and written through its own
     * accessors and plays no part in mode selection here.
     */
    private final AtomicBoolean isTrueMirrorFlag = new AtomicBoolean();

    public boolean isTrueMirrorFlag() {
        return isTrueMirrorFlag.get();
    }

    void setTrueMirrorFlag(boolean trueMirrorFlag) {
        this.isTrueMirrorFlag.set(trueMirrorFlag);
    }

    /**
     * Atomic because it can be set from another thread than the one that reads it; this class only
     * stores the value.
     */
    protected final AtomicLong frameClockTimeMillis = new AtomicLong(0);

    public void setFrameClockTimeMillis(long frameClockTimeMillis) {
        this.frameClockTimeMillis.set(frameClockTimeMillis);
    }

    /**
     * Returns null when no size has been stored for the id, which processTouchEventFormRV relies
     * on having been set for the default display.
     */
    public Point getVirtualDisplaySize(int displayId) {
        return mVirtualDisplaySize.get(displayId);
    }

    public void setVirtualDisplaySize(int displayId, Point virtualDisplaySize) {
        mVirtualDisplaySize.put(displayId, virtualDisplaySize);
    }

    /**
     * All three parts must hold: a ROM interface has been set, the ROM reports system support, and
     * canUseSystemVirtualDisplay passes its connection checks.
     */
    public boolean getUseSystemVirtualDisplayFlag() {
        return iPhoneRomInterface != null && iPhoneRomInterface.isCurrentRomSupportSystem() && canUseSystemVirtualDisplay();
    }

    public boolean isConnectToSystem() {
        return iPhoneRomInterface != null && iPhoneRomInterface.isConnectedToSystem();
    }

    void onReceiveConfigCaptureByEC5_0() {
        if (null != mOutListener) {
            mOutListener.onReceiveConfigCaptureByEC5_0();
        }
    }

    /**
     * 通知外部是否连接上
     *
     * @param bConnect 标志位
     */
    void onProjectionStatusChanged(boolean bConnect) {
        // The flag is set before the listener is told, so a listener that calls
        // isProjectionConnected from its callback sees the new value; touch points are reset on
        // both connect and disconnect so no pointer stays pressed across the change.
        isProjectionConnected.set(bConnect);
        if (null != mOutListener) {
            mOutListener.onProjectionConnectStatusChange(bConnect);
        }
        if (!bConnect) {//断开后清除位置
            mirrorOverlayPos = null;
        }
        mEventInput.resetAllPoint();
    }

    private final AtomicBoolean isProjectionConnected = new AtomicBoolean(false);

    /**
     * Under the isLHU build check this always reports connected, whatever the last status change
     * said.
     */
    public boolean isProjectionConnected() {
        if (BuildConfigBridge.getImpl().isLHU()) return true;
        return isProjectionConnected.get();
    }

    /**
     * The BuildConfigBridge flavour check combined with a system connection short-cuts to true.
     * Otherwise the car link must be connecting, have client info, not be a Ni product and have
     * the card flag set, and only then does the system connection decide the result.
     */
    public boolean canUseSystemVirtualDisplay() {
        if (BuildConfigBridge.getImpl().isVivo() && isConnectToSystem()) {
            return true;
        }
        if (!mPxcForCar.isConnecting()) {
            return false;
        }

        ECP_C2P_CLIENT_INFO clientInfo = mPxcForCar.getClientInfo();
        if (clientInfo == null) {
            return false;
        }

        if (mPxcForCar.isNiProduct()) {
            return false;
        }

        if (!mPxcForCar.isIsShowJoviCard()) {
            return false;
        }


        return isConnectToSystem();
    }

    /**
     * The loop only accepts an id equal to 0 that has a non-null thread, and the fallback is also
     * 0, so the result is 0 whether or not display 0 has a control thread; the map lock keeps the
     * key set stable while iterating.
     */
    public int getDefaultDisplayId() {
        synchronized (mCtrlExecuteThreads) {
            int minDisplayId = Integer.MAX_VALUE;
            for (int displayId : mCtrlExecuteThreads.keySet()) {
                MediaProjectServerCtrlExecuteThread ctrlExecuteThread = mCtrlExecuteThreads.get(displayId);
                if (ctrlExecuteThread != null && displayId == 0 && displayId < minDisplayId) {
                    minDisplayId = displayId;
                }
            }
            return minDisplayId == Integer.MAX_VALUE ? 0 : minDisplayId;
        }
    }

    public Protocol.ReqConfigCapture getReqConfigCapture() {
        // 使用系统能力只支持车机第一块屏
        return getReqConfigCapture(0);
    }

    /**
     * Returns null when no control thread is registered for the display, for example before the
     * first control connection has started.
     */
    public Protocol.ReqConfigCapture getReqConfigCapture(int displayId) {
        MediaProjectServerCtrlExecuteThread executeThread = mCtrlExecuteThreads.get(displayId);
        if (executeThread != null) {
            return executeThread.getConfigCapture();
        }
        return null;
    }

    /**
     * Always reads the extension from the display 0 control thread, whichever display is current.
     */
    public Protocol.ReqConfigCaptureExtend getReqConfigCaptureExtend() {
        MediaProjectServerCtrlExecuteThread executeThread = mCtrlExecuteThreads.get(0);
        if (executeThread != null) {
            return executeThread.getConfigCaptureExtend();
        }
        return null;
    }

    /**
     * Null when there is no display 0 control thread or its extended capture config carries none.
     */
    public Protocol.ViewAreaConfig getViewAreaConfig() {
        Protocol.ReqConfigCaptureExtend extend = getReqConfigCaptureExtend();
        if (extend != null) {
            return extend.getViewAreaConfig();
        }
        return null;
    }

    /**
     * Sends the bitmap through the normal screenshot path with config 0, marked as a cover image
     * and tagged "cover", so every display with a control thread gets a resized copy; a null
     * bitmap is ignored.
     */
    public void setImageCoverData(Bitmap bitmap) {
        if (bitmap != null) {
            onScreenShot(bitmap, 0, true, "cover");
        }
    }


    /**
     * Only drops the map entry and leaves the thread running; quitDataThread is the path that
     * stops it first.
     */
    public void removeDataThread(int displayId) {
        synchronized (mDataExecuteThreads) {
            mDataExecuteThreads.remove(displayId);
        }
    }

    /**
     * Display ids of 0 or below are kept, so the primary display's control thread, virtual display
     * size and image cacher survive; for other ids all three per-display entries are removed
     * together.
     */
    public void removeCtrlThread(int displayId) {
        if (displayId <= 0) {
            L.d(TAG, "keep thread " + displayId);
            return;
        }
        synchronized (mCtrlExecuteThreads) {
            mCtrlExecuteThreads.remove(displayId);
        }

        mVirtualDisplaySize.remove(displayId);

        mEncodingDataMap.remove(displayId);

        L.ps(TAG, "removeCtrlThread " + displayId);
    }

    /**
     * Reads the HashMap without taking the mDataExecuteThreads lock.
     */
    public MediaProjectServerDataExecuteThread getDataExecuteThread(int displayId) {
        return mDataExecuteThreads.get(displayId);
    }

    private HandlerThread mImageReaderThread;

    /**
     * Started on first use and quit and nulled in releaseSocket, so the next call after a release
     * starts a fresh handler thread.
     */
    HandlerThread getImageReaderThread() {
        if (mImageReaderThread == null) {
            mImageReaderThread = new HandlerThread("ImageReaderHandler");
            mImageReaderThread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
            mImageReaderThread.start();
        }
        return mImageReaderThread;
    }

    /**
     * The instance fields mPxcForCar and mPxcForRv are initialised before this body runs, even
     * though they are declared lower down, so the callback can be registered here. Because
     * removeWhenExecute returns false, the callback stays registered and runs on every connection.
     */
    private MediaProjectService() {
        mPxcForCar.addConnectCallBack(new RemoveableRunnable() {
            @Override
            public void run() {
                // Same rule as in startMirror: a car that fixes true mirror forces true mirror
                // unless the BuildConfigBridge flavour check is true.
                if (mPxcForCar.isFixTrueMirror() && !BuildConfigBridge.getImpl().isVivo()) {
                    mTrueMirror = true;
                }
            }

            @Override
            public boolean removeWhenExecute() {
                return false;
            }
        });
        // If creating the event input throws, the error is only logged and mEventInput stays null.
        try {
            mEventInput = new ReverseControlEventInput(this);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Main listening sockets created by startListener and closed in releaseSocket; the RV pair
     * below is managed separately by startOldRVStartListen and releaseOldRVListen.
     */
    private ServerSocket mServerCtrlSocket;
    private ServerSocket mServerDataSocket;

    private ServerSocket mServerCtrlSocketRV;
    private ServerSocket mServerDataSocketRV;

    /**
     * Shared by every accept loop, main and RV alike: setting it ends all loops after their
     * current accept, and both start methods clear it again.
     */
    private final AtomicBoolean mQuitListen = new AtomicBoolean(false);

    private boolean showTips;//展示提示页面的标志位

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    public boolean isShowTips() {
        return this.showTips;
    }

    public void setShowWaterPrint(boolean waterPrint) {
        this.waterPrint = waterPrint;
    }

    public boolean showWaterPrint() {
        return this.waterPrint;
    }

    public boolean isTrueMirror() {
        return mTrueMirror;
    }

    /**
     * Null is ignored, so once an interface has been set this method cannot clear it.
     */
    public void setPhoneRomInterface(IPhoneRomInterface iPhoneRomInterface) {
        if (iPhoneRomInterface != null) {
            this.iPhoneRomInterface = iPhoneRomInterface;
        }
    }

    /**
     * Returns 0 when the display has no control thread, which dispatchTouchEventForRV treats as an
     * unknown size.
     */
    private int getBitmapWidth(int displayId) {
        MediaProjectServerCtrlExecuteThread executeThread = mCtrlExecuteThreads.get(displayId);
        if (executeThread != null) {
            return executeThread.getBitmapWidth();
        }
        return 0;
    }

    private int getBitmapHeight(int displayId) {
        MediaProjectServerCtrlExecuteThread executeThread = mCtrlExecuteThreads.get(displayId);
        if (executeThread != null) {
            return executeThread.getBitmapHeight();
        }
        return 0;
    }

    /**
     * Set by startOverLay and reset to 0 by stopOverLay and stopAndCloseSocket. Values above 2
     * make getControlType return 2, and only 0 allows the background status message to use mode 1.
     */
    private int mCurrentOverlayType;

    public int getCurrentOverlayType() {
        return mCurrentOverlayType;
    }

    /**
     * 查询当前包名Tips是否关闭
     */
    private final List<String> mShowedTipsPackageNames = new ArrayList<>();
    /**
     * Checks whether the current foreground package, as reported by the listener, was earlier
     * added by closeThisPackageTips.
     */
    boolean isTipsClosed(){
        String packageName = "";
        if(null != mOutListener) {
            packageName = mOutListener.getForegroundPackageName();
        }
        return mShowedTipsPackageNames.contains(packageName);
    }

    /**
     * 关闭当前包名Tips
     */
    void closeThisPackageTips(){
        // Adds the foreground package only once; the private list is never cleared, so a closed
        // package stays closed for the life of the instance.
        String packageName = "";
        if(null != mOutListener) {
            packageName = mOutListener.getForegroundPackageName();
        }
        if(!mShowedTipsPackageNames.contains(packageName))
            mShowedTipsPackageNames.add(packageName);
    }

    /*镜像浮层位置*/
    private ECP_P2C_APPSTATUS_BACKGROUND.MirrorOverlayPos mirrorOverlayPos = null;

    /**
     * The value is copied into every status message built by sendCurrentStateToCar and
     * sendCurrentStateToCarBySelf.
     */
    public void setEnableAOAHid(boolean enableAOAHid) {
        this.enableAOAHid = enableAOAHid;
    }

    private boolean enableAOAHid = true;

    /**
     * Both position and screenRect are needed, otherwise the stored position is cleared; the sub
     * position is nested only when subPosition and subRect are both given. Example: position
     * (10,20) with a 300x200 rect and no sub data stores (10,20,300,200) with no nested position.
     * The new state is sent at once.
     */
    public void setMirrorOverlayPosition(Point position, Rect screenRect, Point subPosition, Rect subRect) {
        if (position != null && screenRect != null) {
            ECP_P2C_APPSTATUS_BACKGROUND.MirrorOverlayPos p1 = null;
            if (subPosition != null && subRect != null) {
                p1 = new ECP_P2C_APPSTATUS_BACKGROUND.MirrorOverlayPos(subPosition.x, subPosition.y, subRect.width(), subRect.height());
            }
            mirrorOverlayPos = new ECP_P2C_APPSTATUS_BACKGROUND.MirrorOverlayPos(position.x, position.y, screenRect.width(), screenRect.height(), p1);
        } else {
            mirrorOverlayPos = null;
        }
        sendCurrentStateToCar();
    }

    public void sendCurrentStateToCar() {
        sendCurrentStateToCar(isTrueMirror());
    }

    /**
     * Sends nothing without a listener, when the car link is not connecting, or when the listener
     * sends mirror state itself. Otherwise it builds a foreground or background status message
     * carrying the accessibility state, the HID flag and the current overlay position.
     */
    public void sendCurrentStateToCar(boolean isTrueMirror) {
        if (mOutListener == null) return;
        Application app = MainApplication.getInstance();
        PXCForCar pxcForCar = PXCService.getInstance(app).getPXCForCar();
        if (pxcForCar.isConnecting() && !mOutListener.isSendCurrentMirrorStateBySelf()) {
            ECP_P2C_APPSTATUS_BACKGROUND withForegroundData;

            // In the foreground the mode is 1 for true mirror, 2 when there is no overlay
            // position, and 3 when a position is stored.
            if (mOutListener.isOnForeground()) {
                withForegroundData = new ECP_P2C_APPSTATUS_FOREGROUND(app, isAccessibilityEnable(app), enableAOAHid, mirrorOverlayPos);
                if (isTrueMirror) {
                    withForegroundData.setMode(1);
                } else if (mirrorOverlayPos == null) {
                    withForegroundData.setMode(2);
                } else {
                    withForegroundData.setMode(3);
                }
            } else {
                withForegroundData = new ECP_P2C_APPSTATUS_BACKGROUND(app, isAccessibilityEnable(app), enableAOAHid, mirrorOverlayPos);

                // In the background, mode 1 additionally needs third-app images not shown to the
                // car and overlay type 0. A fixed-true-mirror car with overlay type 0 gives 1, or
                // 2 under the BuildConfigBridge flavour check. Anything else falls back to 2 or 3
                // depending on the overlay position, as in the foreground.
                if (isTrueMirror && !ECSDKService.getInstance().showThirdAppImageToCar() && mCurrentOverlayType == 0) {
                    withForegroundData.setMode(1);
                } else if(pxcForCar.isFixTrueMirror() && mCurrentOverlayType == 0) {
                    if (BuildConfigBridge.getImpl().isVivo()) {
                        withForegroundData.setMode(2);
                    } else {
                        withForegroundData.setMode(1);
                    }
                } else {
                    withForegroundData.setMode(mirrorOverlayPos == null ? 2 : 3);
                }
            }
            // Queued only if the link is connected at send time.
            pxcForCar.addSendCmdIfConnected(withForegroundData);
        }
    }

    /**
     * Unlike sendCurrentStateToCar it does not check the listener or the connection first and
     * never sends an overlay position, so the mode can only be 1 (true mirror) or 2.
     */
    public void sendCurrentStateToCarBySelf(boolean isTrueMirror, boolean isForeground) {
        Application app = MainApplication.getInstance();

        ECP_P2C_APPSTATUS_BACKGROUND withForegroundData;
        if (isForeground) {
            withForegroundData = new ECP_P2C_APPSTATUS_FOREGROUND(app, isAccessibilityEnable(app), enableAOAHid, null);
        } else {
            withForegroundData = new ECP_P2C_APPSTATUS_BACKGROUND(app, isAccessibilityEnable(app), enableAOAHid, null);
        }
        withForegroundData.setMode(isTrueMirror ? 1 : 2);
        mPxcForCar.addSendCmdIfConnected(withForegroundData);
    }

    /**
     * Asks the application context's WindowManager for its default display.
     */
    public static Display getDefaultDisplay() {

        WindowManager wm = (WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Copies the key set first so control threads added or removed during the loop do not break
     * iteration. Each display gets the image resized to its own bitmap size, for example a
     * 1280x720 and an 800x480 display each receive their own copy. Displays whose size is still 0
     * are skipped with a log.
     */
    public void onScreenShot(Bitmap image, int config, boolean isCover, String from) {
        ArrayList<Integer> displayIds = new ArrayList<>(mCtrlExecuteThreads.keySet());
        for (int displayId : displayIds) {
            MediaProjectServerCtrlExecuteThread ctrlExecuteThread = mCtrlExecuteThreads.get(displayId);
            if (ctrlExecuteThread != null) {
                int targetWidth = ctrlExecuteThread.getBitmapWidth();
                int targetHeight = ctrlExecuteThread.getBitmapHeight();
                if (image != null && targetWidth > 0 && targetHeight > 0) {

                    Bitmap newBitmap = MediaBitmapCache.getResizedBitmap(image,
                            targetWidth, targetHeight, config);
                    try {
                        // Passes the whole bitmap, rows 0 to its height, together with the colour
                        // index of that display's HardCodec.
                        getEncodingData(displayId).setImage(newBitmap, null, newBitmap.getWidth(), newBitmap.getHeight(), 0, newBitmap.getHeight(), HardCodec.getInstance(displayId).getColorIndex(), isCover, displayId, from);
                    } finally {
                        // The resized copy goes back to the bitmap cache only when
                        // getResizedBitmap made a new one, so the caller's own bitmap is never put
                        // into the cache.
                        if (newBitmap != image) {
                            MediaBitmapCache.pushBackBitmaptoCache(newBitmap);
                        }
                    }
                } else if (image == null) {
                    L.e(TAG, "bitmap is null");
                } else {
                    L.e(TAG, "image size =" + targetWidth + "*" + targetHeight);
                }
            }
        }
    }

    /**
     * True mirror is possible either through the system virtual display path or when a
     * MediaProjection has been obtained.
     */
    public boolean canUseTrueMirror() {
        return MediaProjectService.getInstance().canUseSystemVirtualDisplay() || MediaProjectImageAvailableListener.getMediaProjection() != null;
    }

    /**
     * Returns -1 if either argument is null, otherwise the value returned by the thread's switch
     * request. Before switching it applies the same forced true-mirror rule as the connect
     * callback, so the request uses the current mTrueMirror.
     */
    public synchronized int startMirror(MediaProjectServerCtrlExecuteThread ctrlExecuteThread, Protocol.ReqConfigCapture reqConfigCapture) {
        if (ctrlExecuteThread == null || reqConfigCapture == null) {
            L.e(TAG, "ctrlExecuteThread is " + ctrlExecuteThread + " reqConfigCapture is " + reqConfigCapture);
            return -1;
        }
        int displayId = reqConfigCapture.getDisplayId();
        L.d(TAG, "startMirror() displayId:" + displayId + ", productType:" + mPxcForCar.getDisplayProductType(displayId));
        if (mPxcForCar.isFixTrueMirror() && !BuildConfigBridge.getImpl().isVivo()) {
            mTrueMirror = true;
        }
        return ctrlExecuteThread.requestSwitchMirrorMode(mTrueMirror, reqConfigCapture);
    }

    /**
     * Turning true mirror off is refused on cars that fix true mirror. Only control threads whose
     * capture config is for display 0 are switched. If the map is not empty but holds no such
     * thread, mTrueMirror is left unchanged.
     */
    public synchronized void setTrueMirror(boolean mTrueMirror) {
        L.ps(TAG, "start setMirror:" + mTrueMirror);
        if (mPxcForCar.isFixTrueMirror() && !mTrueMirror) {
            L.e(TAG, "skip split mirror by fix true mirror");
            return;
        }
        ArrayList<Integer> displayIds = new ArrayList<>(mCtrlExecuteThreads.keySet());
        for (int displayId : displayIds) {
            MediaProjectServerCtrlExecuteThread ctrlExecuteThread = mCtrlExecuteThreads.get(displayId);
            if (ctrlExecuteThread != null) {
                // 使用系统能力只支持车机第一块屏
                Protocol.ReqConfigCapture reqConfigCapture = ctrlExecuteThread.getConfigCapture();
                if (reqConfigCapture != null && reqConfigCapture.getDisplayId() == 0) {
                    MediaProjectServerCtrlExecuteThread executeThread = mCtrlExecuteThreads.get(displayId);
                    L.d(TAG, "mTrueMirror: " + this.mTrueMirror + " trueMirror: " + mTrueMirror + ",displayId:" + displayId);
                    // A missing or quitting thread cannot take a switch request, so only the flag
                    // is stored and the loop moves on.
                    if (executeThread == null || executeThread.isQuit()) {
                        L.d(TAG, "else trueMirror: " + mTrueMirror);
                        this.mTrueMirror = mTrueMirror;
                        continue;
                    }
                    int status;
                    try {
                        status = executeThread.requestSwitchMirrorMode(mTrueMirror, reqConfigCapture);
                        // Switching on is committed, and the listener told, only when the thread
                        // returns status 113; switching off is committed whatever status comes
                        // back.
                        if (mTrueMirror) {
                            if (status == 113) {
                                this.mTrueMirror = mTrueMirror;
                                if (null != mOutListener) {
                                    mOutListener.onSetTrueMirror(mTrueMirror);
                                }
                            }
                        } else {
                            this.mTrueMirror = mTrueMirror;

                            if (null != mOutListener) {
                                mOutListener.onSetTrueMirror(mTrueMirror);
                            }
                        }
                        L.d(TAG, "setTrueMirror 0x" + Integer.toHexString(status));
                    } finally {
                        // Runs even if the switch request throws, so the car always receives the
                        // mode that is now stored.
                        sendCurrentStateToCar(this.mTrueMirror);
                    }
                }
            }
        }
        // With no control threads at all there is nothing to switch, so the requested value is
        // just stored for the next startMirror.
        if (displayIds.isEmpty()) {
            L.e(TAG, "CtrlExecuteThread is null");
            this.mTrueMirror = mTrueMirror;
        }
    }

    public static synchronized MediaProjectService getInstance() {
        if (mMediaProjectService == null) {
            mMediaProjectService = new MediaProjectService();
        }
        return mMediaProjectService;
    }

    public boolean startListener(final boolean isNetCon) {
        return startListener(isNetCon, null);
    }

    /**
     * Clears the quit flag and creates each listening socket only if it is missing or closed, so
     * repeated calls do not start duplicate accept threads. A null bind address when isNetCon is
     * true listens on all interfaces; otherwise only the local host. Any failure returns false,
     * and a control socket that was already opened stays open.
     */
    public synchronized boolean startListener(final boolean isNetCon, SoTimeout soTimeout) {
        L.d(TAG, "startListener: " + isNetCon + ", soTimeout:" + soTimeout);
        try {
            mQuitListen.set(false);
            if (mServerCtrlSocket == null || mServerCtrlSocket.isClosed()) {
                mServerCtrlSocket = new ServerSocket(10921, 1000, isNetCon ? null : InetAddress.getLocalHost());
                new ServerCtrlThread(new NetServerSocket(mServerCtrlSocket, soTimeout)).start();
            }

            if (mServerDataSocket == null || mServerDataSocket.isClosed()) {
                mServerDataSocket = new ServerSocket(10920, 1000, isNetCon ? null : InetAddress.getLocalHost());
                new ServerDataThread(new NetServerSocket(mServerDataSocket, soTimeout)).start();
            }

            return true;
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
            return false;
        }
    }

    /**
     * Accept loop for control connections; it runs until the quit flag is set, the socket is
     * closed, or any error is thrown.
     */
    class ServerCtrlThread extends Thread {
        AbstractServerSocket mServerSocket;

        ServerCtrlThread(AbstractServerSocket serverSocket) {
            super("MediaServerCtrlThread");
            mServerSocket = serverSocket;
            setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        }

        @Override
        public void run() {
            L.d(TAG, "ServerCtrlThread: run " + mQuitListen.get());
            while (!mQuitListen.get()) {
                if (mServerSocket == null || mServerSocket.isClosed()) {
                    L.d(TAG, "mServerSocket is null or closed");
                    break;
                }
                try {
                    AbstractSocket socket = mServerSocket.accept();
                    L.d(TAG, "mServerCtrlSocket ******************************* accept ctrl:" + socket);
                    MediaProjectServerCtrlExecuteThread ctrlExecuteThread = null;
                    // Picks whichever entry the HashMap iterates first as the existing thread to
                    // compare against.
                    if (mCtrlExecuteThreads.size() > 0) {
                        synchronized (mCtrlExecuteThreads) {
                            for (int displayId : mCtrlExecuteThreads.keySet()) {
                                ctrlExecuteThread = mCtrlExecuteThreads.get(displayId);
                                break;
                            }
                        }
                    }
                    if (ctrlExecuteThread != null) {
                        L.d(TAG, "ctrlExecuteThread:" + ctrlExecuteThread.getId());
                        // Waits at most 5 x 100 ms = 500 ms for an existing thread that is being
                        // released before judging the new connection.
                        for (int waitReleaseCount = 0; ctrlExecuteThread.onReleased.get() && waitReleaseCount < 5; waitReleaseCount++) {
                            try {
                                Thread.sleep(100);
                                L.d(TAG, "wait ctrlExecuteThread release sleep 100ms waitReleaseCount:" + waitReleaseCount);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    // While a control thread exists, a new socket is closed unless it comes from
                    // the connected car's client address or from the same client as the existing
                    // thread. With no thread yet, every connection is accepted.
                    if (ctrlExecuteThread != null && (!mPxcForCar.isConnecting() || !mPxcForCar.isSameClientAddress(socket)) && !ctrlExecuteThread.isSameClientAddress(socket)) {
                        L.e(TAG, "skip connect");
                        socket.close();
                        continue;
                    }
                    // The new thread starts only if its first command reads correctly; this loop
                    // does not put it into mCtrlExecuteThreads.
                    ctrlExecuteThread = new MediaProjectServerCtrlExecuteThread(socket);
                    if (ctrlExecuteThread.receiveFirstCmd()) {
                        ctrlExecuteThread.start();
                        L.d(TAG, "start new control thread:" + ctrlExecuteThread.getId() + ",cnt:" + mCtrlExecuteThreads.size());
                    } else {
                        L.e(TAG, "invalid control connect");

                        socket.close();
                    }

                } catch (Throwable throwable) {
                    // Any error, including one from accept after the socket has been closed, ends
                    // this accept thread instead of retrying.
                    L.e(TAG, throwable);
                    break;
                }
            }
            L.d(TAG, "quit while loop!");
        }
    }

    /**
     * Accept loop for data connections. It applies the same client-address filter as the control
     * loop, but it also registers each new thread under the display id read from its first
     * command.
     */
    class ServerDataThread extends Thread {
        AbstractServerSocket mServerSocket;

        ServerDataThread(AbstractServerSocket serverSocket) {
            super("ServerDataThread");
            mServerSocket = serverSocket;
            setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        }

        @Override
        public void run() {
            L.d(TAG, "ServerDataThread: run： " + mQuitListen.get());
            while (!mQuitListen.get()) {
                if (mServerSocket == null || mServerSocket.isClosed()) {
                    break;
                }
                try {
                    AbstractSocket socket = mServerSocket.accept();
                    L.d(TAG, "mDataExecuteThread ******************************* accept data:" + socket);
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    MediaProjectServerDataExecuteThread dataExecuteThread = null;
                    if (mDataExecuteThreads.size() > 0) {
                        synchronized (mDataExecuteThreads) {
                            for (int displayId : mDataExecuteThreads.keySet()) {
                                dataExecuteThread = mDataExecuteThreads.get(displayId);
                                break;
                            }
                        }
                    }

                    if (dataExecuteThread != null && (!mPxcForCar.isConnecting() || !mPxcForCar.isSameClientAddress(socket)) && !dataExecuteThread.isSameClientAddress(socket)) {
                        L.e(TAG, "skip connect");
                        socket.close();
                        continue;
                    }
                    dataExecuteThread = new MediaProjectServerDataExecuteThread(socket);
                    if (dataExecuteThread.receiveFirstCmd()) {
                        // Stops any earlier data thread for the same display before starting the
                        // new one, so each display has at most one; this can block the accept loop
                        // for up to 500 ms.
                        quitDataThread(dataExecuteThread.getDisplayId());

                        // The new thread gets the highest thread priority.
                        dataExecuteThread.setPriority(Thread.MAX_PRIORITY);
                        dataExecuteThread.start();
                        synchronized (mDataExecuteThreads) {
                            mDataExecuteThreads.put(dataExecuteThread.getDisplayId(), dataExecuteThread);
                        }
                        L.d(TAG, "start new data thread:" + dataExecuteThread.getId() + ",cnt:" + mDataExecuteThreads.size());
                    } else {
                        L.e(TAG, "invalid data connect");
                        socket.close();
                    }
                } catch (Throwable throwable) {
                    L.e(TAG, throwable);
                    break;
                }
            }
        }
    }

    /**
     * Writes to both maps take the map's own lock, but several reads, such as isDataReceiving and
     * getReqConfigCapture, read them without it.
     */
    private final HashMap<Integer, MediaProjectServerDataExecuteThread> mDataExecuteThreads = new HashMap<>();
    private final HashMap<Integer, MediaProjectServerCtrlExecuteThread> mCtrlExecuteThreads = new HashMap<>();

    /**
     * 添加mirror回调
     *
     * @param onMediaProjectionListener 输入
     */
    public void setMediaProjectListener(IMediaProjectionListener onMediaProjectionListener) {
        this.mOutListener = onMediaProjectionListener;
    }

    /**
     * Opens the RV pair always on the local host, on ports 10711 and 10710, with no socket
     * timeout, and resets the same quit flag used by the main listeners.
     */
    public boolean startOldRVStartListen() {
        L.d(TAG, "startOldRVStartListen: ");

        try {
            mQuitListen.set(false);
            if (mServerCtrlSocketRV == null || mServerCtrlSocketRV.isClosed()) {
                mServerCtrlSocketRV = new ServerSocket(10711, 1000, InetAddress.getLocalHost());
                new ServerCtrlThread(new NetServerSocket(mServerCtrlSocketRV, null)).start();
            }

            if (mServerDataSocketRV == null || mServerDataSocketRV.isClosed()) {
                mServerDataSocketRV = new ServerSocket(10710, 1000, InetAddress.getLocalHost());
                new ServerDataThread(new NetServerSocket(mServerDataSocketRV, null)).start();
            }

            return true;
        } catch (Throwable throwable) {
            L.e(TAG, throwable);
            return false;
        }
    }

    /**
     * Closes the RV sockets on a pool thread so the caller does not wait. It does not set the quit
     * flag; closing the sockets is what ends the RV accept loops, since they break on a closed
     * socket or any thrown error.
     */
    public void releaseOldRVListen() {
        L.d(TAG, "releaseOldRVListen");
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            if (mServerCtrlSocketRV != null) {
                try {
                    mServerCtrlSocketRV.close();
                } catch (IOException e) {
                    L.e(TAG, e);
                }
                mServerCtrlSocketRV = null;
            }

            if (mServerDataSocketRV != null) {

                try {
                    mServerDataSocketRV.close();
                } catch (IOException e) {
                    L.e(TAG, e);
                }
                mServerDataSocketRV = null;
            }
        });
    }

    private ReverseControlEventInput mEventInput;

    /**
     * Passes the activity's cutout, status bar and navigation bar heights and its full-screen
     * state to the event input; a null activity leaves the previous values.
     */
    public void setActivitySize(Activity currentActivity) {
        if (currentActivity != null) {
            mEventInput.setActivitySize(ScreenUtils.getCutoutHeight(currentActivity), ScreenUtils.getStatusHeight(currentActivity), ScreenUtils.getNavigationBarHeight(currentActivity), ScreenUtils.isFullScreen(currentActivity));
        }
    }

    /**
     * Asks the thread to quit and waits at most 500 ms for it, then removes the map entry whether
     * or not the thread has ended.
     */
    private synchronized void quitDataThread(int displayId) {
        MediaProjectServerDataExecuteThread dataExecuteThread = mDataExecuteThreads.get(displayId);
        if (dataExecuteThread != null && !dataExecuteThread.isQuit()) {
            long currentTimeMillis = System.currentTimeMillis();
            dataExecuteThread.quit();
            // 给一定的处理数据时间
            try {
                dataExecuteThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            L.ps(TAG, "quitDataThread cost:" + (System.currentTimeMillis() - currentTimeMillis));
        } else {
            L.ps(TAG, "quitDataThread mDataExecuteThread " + dataExecuteThread);
        }
        synchronized (mDataExecuteThreads) {
            mDataExecuteThreads.remove(displayId);
        }
    }

    /**
     * isExit is passed to the thread's quit. Afterwards removeCtrlThread drops the entry only for
     * ids above 0, so display 0 keeps its entry.
     */
    private synchronized void quitCtrlThread(int displayId, boolean isExit) {
        MediaProjectServerCtrlExecuteThread ctrlExecuteThread = mCtrlExecuteThreads.get(displayId);
        if (ctrlExecuteThread != null && !ctrlExecuteThread.isQuit()) {
            long currentTimeMillis = System.currentTimeMillis();
            ctrlExecuteThread.quit(isExit);
            // 给一定的处理数据时间
            try {
                ctrlExecuteThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            L.d(TAG, "quitCtrlThread " + (System.currentTimeMillis() - currentTimeMillis));
        }
        removeCtrlThread(displayId);
    }

    /**
     * Data threads are stopped before control threads, each with up to a 500 ms join. Because
     * removeCtrlThread keeps ids of 0 or below, the display 0 control entry stays in the map after
     * this returns.
     */
    public synchronized void stopAndCloseSocket() {
        L.ps(TAG, "stopAndCloseSocket");

        // 先关闭数据线程
        ArrayList<Integer> displayIds;
        synchronized (mDataExecuteThreads) {
            displayIds = new ArrayList<>(mDataExecuteThreads.keySet());
        }
        for (int displayId : displayIds) {
            quitDataThread(displayId);
        }

        synchronized (mCtrlExecuteThreads) {
            displayIds = new ArrayList<>(mCtrlExecuteThreads.keySet());
        }

        L.d(TAG, "mCtrlExecuteThreads size = " + mCtrlExecuteThreads.size());
        // 再关闭控制线程
        for (int displayId : displayIds) {
            quitCtrlThread(displayId, true);
        }

        // 重置浮层类型
        mCurrentOverlayType = 0;
    }

    /**
     * Returns -1 when no rule applies. Overlay types above 2 give 2, split-screen gives 0, and an
     * RV link used alone gives 1 when its own control type is 0. Otherwise accessibility gives 3,
     * or 0 when the app is in the foreground with no keyboard. Example: car over Wi-Fi, reverse
     * control supported and accessibility on gives 3.
     */
    public int getControlType() {
        int result = -1;
        int currentOverlayType = getCurrentOverlayType();
        if (currentOverlayType > 2) {
            result = 2;
        } else {
            if (mOutListener != null) {
                if (mOutListener.isSplitScreenType()) {
                    result = 0;
                } else {
                    ECP_C2P_CLIENT_INFO clientInfo = mPxcForCar.getClientInfo();
                    // The RV rules apply only when the car link reports no client info or
                    // transport type 0.
                    if (mPxcForRv.isConnecting() && (clientInfo == null || clientInfo.getTransportType() == 0)) {
                        if (mPxcForRv.getControlType() == 0) {
                            result = 1;
                        } else {
                            if (isAccessibilityEnable(MainApplication.getInstance())) {
                                result = 3;
                            } else {
                                if (mOutListener.isOnForeground() && !mOutListener.isKeyboardShowed()) {
                                    result = 0;
                                }
                            }
                        }
                    } else {
                        if (supportReverseControl(clientInfo) && isAccessibilityEnable(MainApplication.getInstance())) {
                            result = 3;
                        } else {
                            if (mOutListener.isOnForeground()) {
                                if (!mOutListener.isKeyboardShowed()) {
                                    result = 0;
                                }
                            } else if(ECSDKService.getInstance().showThirdAppImageToCar()){
                                result = 0;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets the quit flag first so the accept loops stop, then closes and nulls the main sockets.
     * Execute threads are stopped on a pool thread because each join may wait up to 500 ms, and
     * the image reader thread is quit so getImageReaderThread makes a new one.
     */
    public void releaseSocket() {
        L.d(TAG, "releaseSocket()");
        mQuitListen.set(true);
        if (mServerCtrlSocket != null) {
            try {
                mServerCtrlSocket.close();
            } catch (IOException e) {
                L.e(TAG, e);
            }
            mServerCtrlSocket = null;
        }

        if (mServerDataSocket != null) {
            try {
                mServerDataSocket.close();
            } catch (IOException e) {
                L.e(TAG, e);
            }
            mServerDataSocket = null;
        }
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            stopAndCloseSocket();
        });
        if (mImageReaderThread != null) {
            mImageReaderThread.quit();
            mImageReaderThread = null;
        }
    }

    /**
     * Both static shortcuts check the default display, which getDefaultDisplayId always resolves
     * to 0.
     */
    public static boolean isDataReceiving() {
        return isDataReceiving(getInstance().getDefaultDisplayId());
    }

    public static boolean isCtrlReceiving() {
        return isCtrlReceiving(getInstance().getDefaultDisplayId());
    }

    /**
     * A registered data thread counts as receiving only while it is not quitting; the map is read
     * without its lock.
     */
    public static boolean isDataReceiving(int displayId) {
        MediaProjectServerDataExecuteThread dataExecuteThread = getInstance().mDataExecuteThreads.get(displayId);
        boolean isDataReceiving = dataExecuteThread != null && !dataExecuteThread.isQuit();
        L.d(TAG, "isDataReceiving: " + isDataReceiving);
        return isDataReceiving;
    }

    public static boolean isCtrlReceiving(int displayId) {
        MediaProjectServerCtrlExecuteThread ctrlExecuteThread = getInstance().mCtrlExecuteThreads.get(displayId);
        boolean isCtrlReceiving = ctrlExecuteThread != null && !ctrlExecuteThread.isQuit();
        L.d(TAG, "isCtrlReceiving: " + isCtrlReceiving);
        return isCtrlReceiving;
    }

    public synchronized void resetMirrorFlag() {
        this.mTrueMirror = false;
    }

    /**
     * Resets the overlay type to 0 and tells every display's cacher to skip its cover image; this
     * creates a cacher for any display that has none yet.
     */
    public void stopOverLay() {
        mCurrentOverlayType = 0;
        final ArrayList<Integer> displayIds = new ArrayList<>(mCtrlExecuteThreads.keySet());
        for (int displayId : displayIds) {
            // 跳过覆盖图片
            getEncodingData(displayId).skipCoverImage();
        }
    }

    /**
     * Creates the cacher for a display on first request. It is dropped in removeCtrlThread only
     * for ids above 0, so display 0 keeps its cacher across connections.
     */
    public MediaProjectServiceDoubleImageCacher getEncodingData(int displayId) {
        if (!mEncodingDataMap.containsKey(displayId)) {
            synchronized (mEncodingDataMap) {
                mEncodingDataMap.put(displayId, new MediaProjectServiceDoubleImageCacher(this, displayId));
            }
        }
        return mEncodingDataMap.get(displayId);
    }

    /**
     * Stores the overlay type before telling the listener, so getControlType and status messages
     * built during the callback see it.
     */
    public void startOverLay(int pos) {
        mCurrentOverlayType = pos;
        if (mOutListener != null) {
            mOutListener.onProjectionOverlayStartTransfer(pos);
        }
    }

    public void sendTouchBySystem(MotionEvent motionEvent) {
        if (iPhoneRomInterface != null) {
            iPhoneRomInterface.sendTouchBySystem(motionEvent);
        }
    }

    /**
     * The old thread for the display is quit with isExit false and given up to 500 ms before the
     * new one is stored; for display 0 the old entry is not removed but is overwritten by the put.
     */
    public void addControlThread(int displayId, MediaProjectServerCtrlExecuteThread ctrlExecuteThread) {
        // 新增之前先结束旧的
        quitCtrlThread(displayId, false);
        synchronized (mCtrlExecuteThreads) {
            mCtrlExecuteThreads.put(displayId, ctrlExecuteThread);
        }
        L.d(TAG, "add new control thread,displayId:" + displayId + ",cnt:" + mCtrlExecuteThreads.size());
    }

    /**
     * Works on a copy of the keys taken under the lock, so threads can be removed while their
     * image readers are released.
     */
    public void releaseImageReader() {
        ArrayList<Integer> displayIds;
        synchronized (mCtrlExecuteThreads) {
            displayIds = new ArrayList<>(mCtrlExecuteThreads.keySet());
        }
        for (int displayId : displayIds) {
            MediaProjectServerCtrlExecuteThread ctrlExecuteThread = mCtrlExecuteThreads.get(displayId);
            if (ctrlExecuteThread != null) {
                ctrlExecuteThread.releaseImageReader();
            }
        }
    }

    /**
     * @PARAM_IN loc_x : x 轴坐标, loc_y : y轴坐标, action : MotionEvent 动作
     */
    public void dispatchTouchEventForRV(int width, int height, int loc_x, int loc_y, int action, int id, int pointType) {
        L.d(TAG, "dispatchTouchEventForRV: action:" + action + " x:" + loc_x + " y:" + loc_y);
        try {
            int defaultDisplayId = getDefaultDisplayId();
            if (width == 0 || height == 0) {
                width = getBitmapWidth(defaultDisplayId);
                height = getBitmapHeight(defaultDisplayId);
            }
            if (width != 0 && height != 0 && isDataReceiving()) {
                processTouchEventFormRV(4098, action, id, SystemClock.uptimeMillis(), width, height, loc_x, loc_y, 1.0f, pointType);
            } else {
                mEventInput.injectMotionEvent(4098, action, id, SystemClock.uptimeMillis(), loc_x, loc_y, 1.0f, defaultDisplayId);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Control type 0 goes through the split injector, 1 through the RV injector and 3 through
     * accessibility. Any other value, including the 2 that getControlType returns for large
     * overlays, is only logged.
     */
    void processTouchEvent(Protocol.ReqConfigCapture reqCapture, Protocol.ReqScreenEvent event, Point virtual_screen_size, int screenRotate, int controlType, int displayId) throws InvocationTargetException, IllegalAccessException {
        if (mEventInput != null && mOutListener != null) {
            switch (controlType) {
                case 0:
                    boolean isAllowOutSide = true;
                    // When third-app images are not shown to the car, clicks outside the shown
                    // area are allowed only in virtual-map or split-screen types, and cars that
                    // fix true mirror force screenRotate to 2.
                    if (!ECSDKService.getInstance().showThirdAppImageToCar()) {
                        isAllowOutSide = mOutListener.isVirtualMapType() || mOutListener.isSplitScreenType();
                        if (mPxcForCar.isFixTrueMirror()) {
                            screenRotate = 2;
                        }
                    }
                    // 车机点击超越界面区域设置
                    mEventInput.injectMotionEventSplit(reqCapture, event, virtual_screen_size, screenRotate, isAllowOutSide, displayId);
                    break;
                case 1:
                    mEventInput.injectMotionEventByRV(reqCapture, event, virtual_screen_size, screenRotate);
                    break;
                case 3:
                    mEventInput.injectMotionEventAccessibility(reqCapture, event, virtual_screen_size, screenRotate);
                    break;
                default:
                    L.e(TAG, "mEventInput is " + mEventInput + ",controlType is " + controlType);
                    break;
            }
        } else {
            L.e(TAG, "mEventInput is " + mEventInput + ",mCurrentActivity is " + mOutListener);
        }
    }

    /**
     * Maps the RV coordinates from the width x height source frame into the default display's
     * stored virtual display size using the mirror orientation. A return of 0 from mapPoint drops
     * the event; otherwise the mapped point is injected on the default display.
     */
    private void processTouchEventFormRV(int source, int action, int motionId, long eventTime, int width, int height, float loc_x, float loc_y, float pressur, int pointType) throws InvocationTargetException, IllegalAccessException {
        L.d(TAG, "processTouchEventFormRV: ");
        if (mEventInput != null) {
            PointF point = new PointF();
            int orientation = OrientationManager.get().getMirrorOrientation();
            Point size = MediaProjectService.getInstance().getVirtualDisplaySize(MediaProjectService.getInstance().getDefaultDisplayId());
            int displayWidth = size.x;
            int displayHeight = size.y;
            L.v(TAG, "rv use virtual display size " + size);
            StringBuilder pointInfo = new StringBuilder();

            float mapPoint = ReverseControlEventInput.mapPoint(orientation, (int) loc_x, (int) loc_y, width, height, displayWidth, displayHeight, point, "rv", pointInfo);
            L.v(TAG, pointInfo.append(" action:").append(action).append(",slot:").append(pointType).toString());

            if (mapPoint == 0f) {
                return;
            }
            loc_x = point.x;
            loc_y = point.y;
            mEventInput.injectMotionEvent(source, action, motionId, eventTime, loc_x, loc_y, pressur, getDefaultDisplayId());
        }
    }

    /**
     * Lists the control threads and then the data threads, one per line, each map read under its
     * own lock.
     */
    public String dump() {
        StringBuilder result = new StringBuilder();
        synchronized (mCtrlExecuteThreads) {
            for (MediaProjectServerCtrlExecuteThread ctrlExecuteThread : mCtrlExecuteThreads.values()) {
                result.append("ctrl:");
                result.append(ctrlExecuteThread);
                result.append('\n');
            }
        }
        synchronized (mDataExecuteThreads) {
            for (MediaProjectServerDataExecuteThread dataExecuteThread : mDataExecuteThreads.values()) {
                result.append("data:");
                result.append(dataExecuteThread);
                result.append('\n');
            }
        }
        return result.toString();
    }

    /**
     * True only when the car's client info carries the fixed test HUID; with no client info the
     * answer is false.
     */
    public boolean isECTester() {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
        if (clientInfo != null) {
            return "mideto_sdk_test_uuid".equals(clientInfo.getHUID());
        }
        return false;
    }

    /**
     * These initialisers run before the constructor body even though they appear last, so the
     * constructor's callback registration can use mPxcForCar.
     */
    private final PXCForRV mPxcForRv = PXCService.getInstance(MainApplication.getInstance()).getPXCForRV();
    private final PXCForCar mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();

    /**
     * For DA products the result needs no data thread, only no true mirror, cover mode and a live
     * car link. The isLHU build check is always split. All others need a data thread for the
     * default display, no true mirror and cover mode.
     */
    public boolean isSplitScreenMode() {
        if (isDAProduct()) {
            return !isTrueMirror() && mPxcForCar.isCoverMode() && mPxcForCar.isConnecting();
        }
        if (BuildConfigBridge.getImpl().isLHU()) {
            return true;
        }
        return isDataReceiving() && !isTrueMirror() && mPxcForCar.isCoverMode();
    }

    public boolean isDAProduct() {
        return mPxcForCar.isDAProduct();
    }

    public boolean isNiProduct() {
        return mPxcForCar.isNiProduct();
    }

    public boolean isStandardProduct(){
        return mPxcForCar.isStandardProduct();
    }

    public boolean isFixTrueMirror() {
        return mPxcForCar.isFixTrueMirror();
    }

    /**
     * Needs client info and the stored accessibility-control preference. Wi-Fi transport then
     * always qualifies, and transport type 0 qualifies only above Android P. Example: type 0 on
     * Android 10 with the preference on gives true.
     */
    public static boolean supportReverseControl(ECP_C2P_CLIENT_INFO clientInfo) {
        if (clientInfo == null) {
            return false;
        }
        if (!SpUtil.getBoolean(MainApplication.getInstance(), "sp_accessibility_control", false)) {
            return false;
        }
        int transportType = clientInfo.getTransportType();
        L.v(TAG, "transport type is:" + transportType);
        if (clientInfo.isWifiTransportType()) {
            return true;
        }
        return transportType == 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * The context argument is not read: the system virtual display path counts as enabled,
     * otherwise the listener decides, and without a listener the result is false.
     */
    public boolean isAccessibilityEnable(Context context) {
        boolean enableAccessibilty = false;
        if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
            enableAccessibilty = true;
        } else if (mOutListener != null) {
            enableAccessibilty = mOutListener.isAccessibilityEnable();
        }
        return enableAccessibilty;
    }

    /**
     * Prompts only when a listener exists, accessibility is off and client info is present.
     * Transport type 0 above Android P prompts before the channel preference is checked; otherwise
     * the preference must be on and the transport must be Wi-Fi.
     */
    public boolean showAccessiblyPremise(Context context) {
        if (mOutListener == null) return false;
        if (isAccessibilityEnable(context)) {//已有障碍权限，不再提示
            return false;
        }
        ECP_C2P_CLIENT_INFO clientInfo = mPxcForCar.getClientInfo();
        if (clientInfo == null) {//没有车机信息，不提示
            return false;
        }
        if (clientInfo.getTransportType() == 0 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return true;
        }
        if (!SpUtil.getBoolean(context, "sp_accessibility_control", false)) {
            L.i(TAG, "accessibility control is disable in current channel");
            return false;
        }

        return clientInfo.isWifiTransportType();
    }

    /**
     * Holds the map lock for the whole loop so no cacher is added or removed while each one is
     * cleared, and logs how long clearing took together with the caller's reason.
     */
    public void clearEncodingData(String reason) {
        synchronized (mEncodingDataMap) {
            long startTime = System.currentTimeMillis();
            for (int displayId : mEncodingDataMap.keySet()) {
                final MediaProjectServiceDoubleImageCacher encodingData = mEncodingDataMap.get(displayId);
                if (encodingData != null) {
                    encodingData.clear();
                }
            }
            L.d(TAG, "clearEncodingData() from:" + reason + ", cost:" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Key events and ASR text below are forwarded only when a ROM interface has been set;
     * otherwise they are dropped silently.
     */
    public void sendKeyEventBySystem(int keyCode) {
        if (iPhoneRomInterface != null) {
            iPhoneRomInterface.sendKeyEventBySystem(keyCode);
        }
    }

    public void sendAsrTextToSystem(String asrText) {
        if (iPhoneRomInterface != null) {
            iPhoneRomInterface.sendAsrTextToSystem(asrText);
        }
    }
}
