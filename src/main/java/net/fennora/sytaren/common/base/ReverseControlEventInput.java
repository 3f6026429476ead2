/*
 * Turns screen events received as Protocol.ReqScreenEvent into input on the phone, using one of
 * three injection paths, and also sends mapped touches back out to an RV peer. Each path first
 * scales the event's point from the capture's device size, aligned down to a multiple of 16, onto
 * the target display with mapPoint. The split path tracks pointers in mTouchEventMap, builds
 * MotionEvents, retimes them, and hands them to an AIDL callback, the service's system injection,
 * or a per-display queue drained through runOnMainThread. The accessibility path builds a Path
 * from down, move and up events and replays it as a single gesture through GestureRunnable. The RV
 * path clamps the point and queues an ECP_A2R_SCREEN_EVENT command.
 */
package net.fennora.sytaren.common.base;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.CrashReport;
import net.fennora.sytaren.common.base.touchEvent.TouchEvent;
import net.fennora.sytaren.common.base.touchEvent.ValidTouchAction;
import net.fennora.sytaren.sdk.ECSDKService;
import net.fennora.sytaren.sdk.IDataCallback;
import net.fennora.sytaren.sdk_communication.A2R.ECP_A2R_SCREEN_EVENT;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCForRV;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.DisplayMetricsUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Protocol;

public class ReverseControlEventInput {
    public static final String TAG = "ReverseControlEventInput";
    /**
     * Owning service; it supplies mOutListener, virtual display sizes and the mirror flags that
     * decide which injection path is used.
     */
    private final MediaProjectService sInstance;
    private final ECSDKService mECSDKService = ECSDKService.getInstance();

    /**
     * Protocol timeSpan of the last screen event handled by injectMotionEventSplit, including one
     * dropped by the move timing check, so the next event's gap is measured from it.
     */
    private long mPreScreenEventTimeSpan;
    /**
     * Uptime stamp given to the last MotionEvent built by injectMotionEventSplit; the timing logic
     * compares each new event against it.
     */
    private long mPreMotionEventTimeSpan;
    /**
     * One queue runner per display id, created on first use by either injectMotionEvent overload
     * and kept for reuse.
     */
    private final SparseArray<MotionEventRunnable> mMotionEventRunnableMap = new SparseArray<>();
    /**
     * Drains queued MotionEvents for one display into mOutListener.dispatchTouchEventFromCar;
     * isRunning lets producers post the runner only when it is not already scheduled.
     */
    private class MotionEventRunnable implements Runnable{
        final ConcurrentLinkedQueue<MotionEvent> mEvents = new ConcurrentLinkedQueue<>();

        /**
         * Set to true by the producer just before posting and cleared in run's finally block, so
         * at most one post is pending per display.
         */
        final AtomicBoolean isRunning = new AtomicBoolean(false);
        private final int displayId;

        MotionEventRunnable(int displayId) {
            this.displayId = displayId;
        }

        void addEvent2Queue(MotionEvent event) {
            mEvents.add(event);
        }

        /**
         * Synchronized so two posts of the same runner can never drain the queue at the same time;
         * each event is dispatched in queue order and then recycled.
         */
        @Override
        public synchronized void run() {
            try {
                // Loops until the queue is empty, so events added while draining are handled in
                // the same run.
                while (mEvents.size() > 0) {
                    MotionEvent motionEvent = mEvents.poll();
                    if (sInstance.mOutListener != null && motionEvent != null) {
                        L.v(TAG, "dispatchTouchEventFromCar() " + displayId + ", event:" + motionEvent);
                        sInstance.mOutListener.dispatchTouchEventFromCar(motionEvent, displayId);
                        // Recycling is done here because the runner owns each event once it has
                        // been queued.
                        motionEvent.recycle();
                    }
                }
            } finally {
                // Cleared in finally so an exception from the listener does not leave the runner
                // marked as running, which would stop every later post for this display.
                isRunning.set(false);
            }
        }
    }

    private PXCForRV mPxcForRV;
    private long mTimeMillis;
    /**
     * Last MotionEvent action injected by the split path, including any pointer index bits; used
     * to filter repeated down actions.
     */
    private int mLastMotionEventAction;
    /**
     * Stroke being built by injectMotionEventAccessibility; moveTo on down, lineTo on move and up,
     * then read by GestureRunnable.
     */
    private Path mPath;
    /**
     * Single shared runner, so only one accessibility gesture is in flight at a time.
     */
    private final GestureRunnable mGestureRunnable = new GestureRunnable();
    /**
     * These four values come from setActivitySize and are only read by the mirror mode offset
     * correction in injectMotionEventSplit.
     */
    private int mNavigationBarHeight;
    private int mCutOutHeight;
    private int mStatusHeight;
    private boolean mIsFullScreen;

    /**
     * Dispatches mPath as one accessibility stroke lasting duration milliseconds; mRunning stays
     * true from dispatch until the completion or cancel callback, and during that time
     * injectMotionEventAccessibility drops new events.
     */
    @SuppressLint("NewApi")
    public class GestureRunnable implements Runnable {

        /**
         * Written by injectMotionEventAccessibility just before posting; holds the time from down
         * to up.
         */
        private long duration;
        /**
         * Atomic because it is set on the posting thread and cleared from the gesture result
         * callback.
         */
        private final AtomicBoolean mRunning = new AtomicBoolean(false);

        public boolean isRunning() {
            return mRunning.get();
        }

        @Override
        public void run() {
            // A zero or negative duration cannot describe a stroke, so nothing is dispatched.
            if (duration <= 0) {
                L.w(TAG, "duration is negative");
                return;
            }
            if (null == mPath || mPath.isEmpty()) {
                return;
            }
            // Guards against a second post arriving while an earlier gesture has not yet reported
            // back.
            if (mRunning.get()) {
                return;
            }
            if (sInstance.mOutListener == null) {
                return;
            }
            AccessibilityService accessibilityService = sInstance.mOutListener.getAccessibilityService();
            if (accessibilityService == null) {
                L.i(TAG, "AccessibilityService is null");
                return;
            }
            long t = System.currentTimeMillis();
            // Set before dispatchGesture so the callback, which may fire on completion, is the one
            // that clears it.
            mRunning.set(true);
            try {
                // The stroke starts at time 0 and uses the shared mPath; passing a null handler
                // means the callback goes to the service's main thread.
                boolean result = accessibilityService.dispatchGesture(
                        new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(mPath, 0, duration)).build(),
                        new AccessibilityService.GestureResultCallback(){
                            @Override
                            public void onCompleted(GestureDescription gestureDescription) {
                                super.onCompleted(gestureDescription);
                                L.i(TAG,"GestureResultCallback onCompleted");
                                mRunning.set(false);
                            }

                            @Override
                            public void onCancelled(GestureDescription gestureDescription) {
                                super.onCancelled(gestureDescription);
                                L.i(TAG,"GestureResultCallback onCancelled");
                                mRunning.set(false);
                            }
                        },
                        null
                );
               L.i(TAG, " duration is:" + duration + ",  result:" + result+",cost:"+(System.currentTimeMillis()-t));
                // dispatchGesture returned false, so no callback will come and the flag has to be
                // cleared here.
                if (!result) {
                    mRunning.set(false);
                }
            } catch (Throwable er) {
                // Any failure is logged and reported, and the flag is cleared so later gestures
                // are not blocked.
                L.e(TAG, er);
                CrashReport.postCatchedException(er);
                mRunning.set(false);
            }
        }
    }
    private PXCForCar mPxcForCar;

    /**
     * Looks up the car side PXC object once; injectMotionEventByRV fetches it again if it is still
     * null.
     */
    ReverseControlEventInput(MediaProjectService service) throws Exception {
        this.sInstance = service;
        mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
    }

    /**
     * Called with the activity's inset sizes in pixels; the offset correction compares the gap
     * between the decor view and the display against these values.
     */
    void setActivitySize(int cutHeight, int statusHeight, int navigationHeight, boolean isfullScreen) {
        mCutOutHeight = cutHeight;
        mStatusHeight = statusHeight;
        mNavigationBarHeight = navigationHeight;
        mIsFullScreen = isfullScreen;
        L.d(TAG, "setActivitySize() CutOutHeight:" + mCutOutHeight +
                ",NavigationBarHeight:" + mNavigationBarHeight
                + ",StatusHeight:" + mStatusHeight + ",fullscreen:" + mIsFullScreen);
    }

    /**
     * Fits a dst aspect ratio inside a src rectangle, centred, and writes the covered area into
     * out; returns true when the blank bars are on the left and right, false when they are on the
     * top and bottom.
     */
    public static boolean scale(float srcW, float srcH, float dstW, float dstH, Rect out) {
        float dstDraw = dstW / dstH;
        float srcDraw = srcW / srcH;
        // Example: src 1920x720 (ratio 2.67) and dst 1280x720 (ratio 1.78): width used = 1.78 *
        // 720 = 1280, margin = (1920 - 1280) / 2 = 320, out = (320, 0, 1600, 720), returns true.
        if (srcDraw >= dstDraw) {
            float dispalyW = dstDraw * srcH;
            float margin = (srcW - dispalyW) / 2;
            out.set((int) margin, 0, (int) ((srcW + dispalyW) / 2), (int) srcH);
            return true;
        } else {
            // Src is narrower than dst, so full width is kept and the used height is dst's ratio
            // times srcW, centred vertically.
            float displayH = (dstH / dstW) * srcW;
            float margin = (srcH - displayH) / 2;
            out.set(0, (int) margin, (int) srcW, (int) ((srcH + displayH) / 2));
            return false;
        }
    }

    /**
     * Maps a point in src (device) coordinates onto a dst display of the given orientation, writes
     * it into output and returns the scale factor; returns 0 for an orientation other than
     * landscape or portrait, which callers treat as a reason to drop the event.
     */
    static float mapPoint(int oritation, int px, int py, int srcW, int srcH, int dstW, int dstH, PointF output, String tag, StringBuilder stringBuilder) {
        Rect out = new Rect();
        stringBuilder.append("from:").append(tag)
                .append(" in:(").append(px).append(",").append(py)
                .append(") displaySize:(").append(dstW).append(",").append(dstH)
                .append(") deviceSize:(").append(srcW).append(",").append(srcH)
                .append(") rotation:");
        // Except for the Split tag, dst is first ordered to match the orientation: the longer side
        // becomes the width in landscape and the height in portrait.
        switch (oritation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // With the Split tag the caller has already oriented the display size, so it is
                // used as given.
                if (!"Split".equalsIgnoreCase(tag)) {
                    int tmpW = dstW;
                    dstW = Math.max(tmpW, dstH);
                    dstH = Math.min(tmpW, dstH);
                }
                stringBuilder.append("land");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (!"Split".equalsIgnoreCase(tag)) {
                    int tmpW = dstW;
                    dstW = Math.min(tmpW, dstH);
                    dstH = Math.max(tmpW, dstH);
                }
                stringBuilder.append("port");
                break;
            default:
                L.e(TAG, "unknow rotation:" + oritation);
                return 0;
        }
        float scaleRate;
        // Example, landscape, tag mirror, point (400, 360), src 1920x720, dst 1080x2340: dst
        // becomes 2340x1080, the blank bars are left and right with out = (180, 0, 1740, 720),
        // scaleRate = 1080 / 720 = 1.5, and x = (400 - 180) * 1.5 = 330, y = 360 * 1.5 = 540.
        if (scale(srcW, srcH, dstW, dstH, out)) {
            stringBuilder.append(" left and right margins");
            stringBuilder.append(out);
            scaleRate = (float) dstH / srcH;
            px -= out.left;
        } else {
            scaleRate = (float) dstW / srcW;
            stringBuilder.append(" top and bottom margins");
            stringBuilder.append(out);
            py -= out.top;
        }
        // Only the axis with blank bars is shifted by the margin; both axes use the same rate, so
        // the aspect ratio is kept.
        output.x = (px * scaleRate);
        output.y = (py * scaleRate);
        stringBuilder.append(" scaleRate:").append(scaleRate).append(" out:(").append(output.x).append(",").append(output.y).append(")");
        return scaleRate;
    }

    /**
     * Device id stamped on every MotionEvent built in this class.
     */
    public static final int DEVICE_ID_FROM_CAR_EVENT = 34;
    // ORIENTATION_LANDSCAPE:  1
    // ORIENTATION_PORTRAIT:  2

    private HashMap<Integer, TouchEvent> mTouchEventMap = new HashMap<>();

    /**
     * Forgets all tracked pointers and sets the last action to up, so the next down on any slot is
     * accepted as a fresh gesture.
     */
    public void resetAllPoint() {
        L.w(TAG, "resetAllPoint: ");
        mLastMotionEventAction = MotionEvent.ACTION_UP;
        mTouchEventMap.clear();
    }

    /**
     * Split path: maps the point, corrects it for insets in mirror mode, updates per-slot pointer
     * state, turns it into a single or multi pointer MotionEvent, adjusts its time against the
     * protocol timestamps, and injects it on displayId.
     */
    @SuppressLint({"NewApi", "WrongConstant"})
    void injectMotionEventSplit(final Protocol.ReqConfigCapture capture, final Protocol.ReqScreenEvent screenEvent,
                                Point displaySize, final int oritation, final boolean isVirtualDisplay, int displayId) {
        // Clears the low four bits, aligning down to a multiple of 16; for example 1925 becomes
        // 1920.
        int deviceWidth = capture.getDeviceWidth() & ~0xF;
        int deviceHeight = capture.getDeviceHeight() & ~0xF;
        final Point videoSize = capture.getCacheVideoSize();
        // If the cached video has a different aspect than the device, only the part of the device
        // frame that the video covers is used as the source size, so margins are not counted as
        // touchable area.
        if (videoSize.y != deviceHeight || videoSize.x != deviceWidth) {
            Rect out = new Rect();
            boolean isLeftRightBlank = scale(deviceWidth, deviceHeight, videoSize.x, videoSize.y, out);
            L.d(TAG, "resize video :" + out + " ,isLeftRightBlank:" + isLeftRightBlank);
            if (isLeftRightBlank) {
                deviceWidth = out.width();
            } else {
                deviceHeight = out.height();
            }
        }
        PointF output = new PointF();
        int displayW = displaySize.x;
        int displayH = displaySize.y;
        int orientedWidth;
        int orientedHeight;
        // Chooses the target size: a known virtual display size wins; otherwise, in fixed true
        // mirror mode in portrait, the given size is swapped.
        if (isVirtualDisplay) {
            Point virtualDisplaySize = sInstance.getVirtualDisplaySize(displayId);
            if (virtualDisplaySize != null) {
                displayW =  virtualDisplaySize.x;
                displayH =  virtualDisplaySize.y;
            }
        } else if (mPxcForCar.isFixTrueMirror() && oritation == Configuration.ORIENTATION_PORTRAIT) {
            displayW = displaySize.y;
            displayH = displaySize.x;
        }
        // The expected width and height of the root view for this orientation, used by the mirror
        // mode offset check.
        if (oritation == Configuration.ORIENTATION_LANDSCAPE) {
            orientedWidth = displayW;
            orientedHeight = displayH;
        } else {
            orientedWidth = displayH;
            orientedHeight = displayW;
        }

        ImageMixPresenter mixPresenter = ImageMixPresenter.getInstance();
        // A touch inside the image mix overlay is ignored; the raw protocol point is checked,
        // before any mapping.
        if (mixPresenter.isImageMixShowing() && mixPresenter.isTouchInImageMixArea((int) screenEvent.pointX,(int) screenEvent.pointY)){
            L.i(TAG,"touch point in mix error, return");
            return;
        }
        // event type 4: key event
        if (screenEvent.eventType == 4) {
            L.d(TAG, "receive key: IPT_KEY " + screenEvent.keyValue);
            // key 1044: back key of the car
            if (screenEvent.keyValue == 1044) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    IMediaProjectionListener outListener = sInstance.mOutListener;
                    if (outListener != null) {
                        outListener.onCarBackPressed(displayId);
                    }
                });
            }
            // Key events never become touches; only the back key has an effect here.
            L.d(TAG, "Protocol.EIPT.IPT_KEY, return");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // The Split tag makes mapPoint take displayW and displayH as already oriented.
        float scale = mapPoint(oritation, (int) screenEvent.pointX, (int) screenEvent.pointY,
                deviceWidth, deviceHeight, displayW, displayH, output, "Split", stringBuilder);

        stringBuilder.append(" screenEvent:").append(screenEvent);
        L.v(TAG, stringBuilder.toString());
        // A zero rate means the orientation was neither landscape nor portrait.
        if (scale == 0) {
            L.e(TAG, "scaleRate == 0, return");
            return;
        }
        float outX = output.x;
        float outY = output.y;

        View activityDecorView = null;

        // In mirror mode the root view can be smaller than the display by a cutout or status bar,
        // sometimes plus a navigation bar, and the point is moved by that inset so it lands in
        // view coordinates.
        if (mPxcForCar.isMirrorMode()) {
            int viewWidth = 0;
            int viewHeight = 0;
            if (sInstance.mOutListener != null) {
                activityDecorView = sInstance.mOutListener.getDisplayRootView(displayId);
                if (activityDecorView != null) {
                    viewWidth = activityDecorView.getWidth();
                    viewHeight = activityDecorView.getHeight();
                }
            }
            // Example: orientedWidth 2340, view width 2214, cutout 126: offset1 = 126 matches, so
            // outX is reduced by 126; if offset1 were 252 with a navigation bar of 126, offset2 =
            // 126 would match instead.
            if (viewWidth != orientedWidth) {
                int offset1 = orientedWidth - viewWidth;
                int offset2 = offset1 - mNavigationBarHeight;
                if (offset1 == mCutOutHeight || offset2 == mCutOutHeight) {
                    outX -= mCutOutHeight;
                    L.d(TAG, "outx - CutOutHeight " + mCutOutHeight);
                } else if (offset1 == mStatusHeight || offset2 == mStatusHeight) {
                    outX -= mStatusHeight;
                    L.d(TAG, "outx - StatusHeight " + mStatusHeight);
                } else {
                    L.e(TAG, "viewWidth(" + viewWidth + ") != displayW(" + orientedWidth + "),"
                            + "offset1:" + offset1 + ",offset2:" + offset2 + "CutOutHeight " + mCutOutHeight);
                }
            }

            // The vertical shift is only applied in full screen or on a virtual display.
            if (mIsFullScreen || isVirtualDisplay) {
                if (viewHeight != orientedHeight) {
                    int offset1 = orientedHeight - viewHeight;
                    int offset2 = offset1 - mNavigationBarHeight;
                    if (offset1 == mCutOutHeight || offset2 == mCutOutHeight) {
                        outY -= mCutOutHeight;
                        L.d(TAG, "outY - CutOutHeight " + mCutOutHeight);
                    } else if (offset1 == mStatusHeight || offset2 == mStatusHeight) {
                        outY -= mStatusHeight;
                        L.d(TAG, "outY - StatusHeight " + mStatusHeight);
                    } else {
                        L.e(TAG, "viewWHeight("+viewHeight+") != displayH("+orientedHeight +"),"
                                + "offset1:" + offset1+",offset2:" + offset2);
                    }
                }
            }

        }

        // codec 4 supports a single point only
        if (capture.getSupportCodec() == 4) {
            screenEvent.slot = 0;
        }
        // Only slots 0 and 1 are tracked; any higher slot drops the whole event.
        if (screenEvent.slot > 1) {
            if (capture.isSupportMiltPoint()) {
                L.e(TAG, "only two point support");
            } else {
                L.e(TAG, "only one point support");
            }
            L.d(TAG, "reqScreenEvent.slot > 1, return");
            return;
        }
        // Without multi-point support every slot is folded onto pointer id 0.
        int id = capture.isSupportMiltPoint() ? screenEvent.slot : 0;
        final int newAction = convertToTouchEventAction(screenEvent.eventType);

        TouchEvent newTouchEvent = new TouchEvent();
        newTouchEvent.setId(id);
        newTouchEvent.setPosition(outX, outY);
        newTouchEvent.setAction(newAction);
        L.d(TAG, "injectMotionEventSplit: newTouchEvent = " + newTouchEvent);

        // An existing entry takes the new position now, before the state check, even when the
        // event is later rejected.
        TouchEvent existTouchEvent = mTouchEventMap.get(id);
        if (existTouchEvent != null) {
            existTouchEvent.setId(id);
            existTouchEvent.setPosition(outX, outY);
        }

        // touch actions: 0 up, 1 down, 2 move
        int existTouchEventState = existTouchEvent != null ? existTouchEvent.getAction() : 0;
        // Rejects impossible transitions: down after down or move, and up or move with no pointer
        // down; a slot that was never seen counts as up.
        switch (existTouchEventState) {
            case 1:
                if (1 == newAction) {
                    L.w(TAG, "return: A_DOWN->" + TouchEvent.getActionName(newAction));
                    return;
                }
                break;
            case 2:
                if (1 == newAction) {
                    L.w(TAG, "return: A_MOVE->" + TouchEvent.getActionName(newAction));
                    return;
                }
                break;
            case 0:
                if (newAction == 0
                        || 2 == newAction) {
                    L.w(TAG, "return: A_UP->" + TouchEvent.getActionName(newAction));
                    return;
                }
                break;
        }

        // The first event for an id stores the new object; later events update the stored one, so
        // the map holds one entry per id.
        if (existTouchEvent != null) {
            existTouchEvent.setAction(newAction);
        } else {
            mTouchEventMap.put(id, newTouchEvent);
        }

        final int action;
        // Another pointer still down or moving makes this a multi-pointer event, so down and up
        // become pointer down and pointer up with this id as the index.
        boolean isMultiTouch = isMultiTouchEvent(id);
        if (!isMultiTouch) {
            switch (newAction) {
                case 0:
                    action = MotionEvent.ACTION_UP;
                    break;
                case 1:
                    action = MotionEvent.ACTION_DOWN;
                    break;
                case 2:
                    action = MotionEvent.ACTION_MOVE;
                    break;
                default:
                    action = MotionEvent.ACTION_UP;
                    break;
            }
        } else {
            switch (newAction) {
                case 0:
                    action = getPointerAction(MotionEvent.ACTION_POINTER_UP, id);
                    break;
                case 1:
                    action = getPointerAction(MotionEvent.ACTION_POINTER_DOWN, id);
                    break;
                case 2:
                    action = MotionEvent.ACTION_MOVE;
                    break;
                default:
                    action = MotionEvent.ACTION_UP;
                    break;
            }
        }

        // A repeated down of the same kind is dropped; repeated move and up are let through.
        if (mLastMotionEventAction == (action & MotionEvent.ACTION_MASK)
                && MotionEvent.ACTION_MOVE != mLastMotionEventAction
                && MotionEvent.ACTION_UP != mLastMotionEventAction
        ) {
            //相同事件过滤掉
            L.w(TAG, "return: current" + (action & MotionEvent.ACTION_MASK) + ", mLastMotionEventAction=" + mLastMotionEventAction);
            return;
        }
        mLastMotionEventAction = action;

        // A single pointer event carries only this pointer; a multi-pointer event carries every
        // tracked pointer except others that are already up.
        ArrayList<MotionEvent.PointerProperties> pointers = new ArrayList<>();
        ArrayList<MotionEvent.PointerCoords> coords = new ArrayList<>();
        if (!isMultiTouch) {
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
            fillPointerProperties(properties, newTouchEvent.getId());
            fillPointerCoords(pointerCoord, newTouchEvent.getX(), newTouchEvent.getY());
            pointers.add(properties);
            coords.add(pointerCoord);
        } else {
            for (TouchEvent touchEvent : mTouchEventMap.values()) {
                // skip other pointers that are already up
                if (touchEvent.getAction() == 0 && id != touchEvent.getId()) {
                    continue;
                }
                MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
                MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
                fillPointerProperties(properties, touchEvent.getId());
                fillPointerCoords(pointerCoord, touchEvent.getX(), touchEvent.getY());
                pointers.add(properties);
                coords.add(pointerCoord);
            }
        }

        final int pointerCount = pointers.size();
        MotionEvent.PointerProperties[] prop = new MotionEvent.PointerProperties[pointerCount];
        pointers.toArray(prop);
        MotionEvent.PointerCoords[] pointerCoord = new MotionEvent.PointerCoords[coords.size()];
        coords.toArray(pointerCoord);

        // Compares the time between protocol events with the local time between injected events so
        // the injected stream keeps the sender's spacing without lagging behind.
        long now = SystemClock.uptimeMillis();
        long curTimeSpan = screenEvent.timeSpan - mPreScreenEventTimeSpan;
        // Example for a move: protocol gap 30 ms, local gap 10 ms, so now is pushed 20 ms ahead
        // and the check below passes; with a protocol gap of 100 ms the push is capped at 50, so
        // now is only 60 ms after the last event and the move is dropped.
        if (action == MotionEvent.ACTION_MOVE) {
            long eventTimeSpan = now - mPreMotionEventTimeSpan;
            if (eventTimeSpan < curTimeSpan) {
                if (eventTimeSpan > 0) {
                    now += Math.min(curTimeSpan - eventTimeSpan, 50);
                } else {
                    now += Math.min(curTimeSpan, 50);
                }
            }
            // A dropped move still advances the protocol timestamp, so the next gap is measured
            // from it, but the local stamp is kept.
            if (mPreMotionEventTimeSpan + curTimeSpan > now) {
                L.e(TAG, "drop by " + (mPreMotionEventTimeSpan + curTimeSpan) + " > " + now);
                mPreScreenEventTimeSpan = screenEvent.timeSpan;
                return;
            }
        } else {
            // An up that would arrive earlier than the protocol spacing allows is given that later
            // time instead; down and pointer actions keep the current uptime.
            if ((mPreMotionEventTimeSpan + curTimeSpan) > now
                    && action == MotionEvent.ACTION_UP) {
                now = mPreMotionEventTimeSpan + curTimeSpan;
            }
        }
        mPreScreenEventTimeSpan = screenEvent.timeSpan;
        mPreMotionEventTimeSpan = now;

        // Down time and event time are the same value, and the event comes from a finger on a
        // touchscreen.
        MotionEvent event = MotionEvent.obtain(now, now, action, pointerCount, prop, pointerCoord, 0, 0,
                1.0f, 1.0f, DEVICE_ID_FROM_CAR_EVENT, 0, InputDevice.SOURCE_TOUCHSCREEN,
                0);
        injectMotionEvent(event, displayId);
    }

    /**
     * Counts pointers with another id whose action is down (1) or move (2); any such pointer makes
     * the current event part of a multi-touch gesture.
     */
    private boolean isMultiTouchEvent(int currentTouchId) {
        int otherTouchedPointCount = 0;
        for (TouchEvent touchEvent : mTouchEventMap.values()) {
            if (touchEvent != null) {
                if (currentTouchId == touchEvent.getId()) {
                    continue;
                }
                // other pointers that are down or moving
                if (touchEvent.equalAction(1) || touchEvent.equalAction(2)) {
                    otherTouchedPointCount += 1;
                }
            }
        }
        boolean isMulti = otherTouchedPointCount > 0;
        L.d(TAG, "isMultiTouchEvent: " + isMulti + " ,otherTouchedPointCount=" + otherTouchedPointCount);
        return isMulti;
    }

    /**
     * Pointer id is the slot id, so the same finger keeps its id across events.
     */
    @SuppressLint("NewApi")
    private static void fillPointerProperties(MotionEvent.PointerProperties prop, int id) {
        prop.id = id;
        prop.toolType = MotionEvent.TOOL_TYPE_FINGER;
    }

    /**
     * Pressure and size are fixed at 1 since the protocol point carries neither.
     */
    @SuppressLint("NewApi")
    private static void fillPointerCoords(MotionEvent.PointerCoords coord, float x, float y) {
        coord.x = x;
        coord.y = y;
        coord.pressure = 1;
        coord.size = 1;
    }

    /**
     * Picks one sink: the AIDL callback of the current package when a third-party app image is
     * shown, system injection when a system virtual display is usable outside true mirror, and
     * otherwise the per-display queue.
     */
    private void injectMotionEvent(MotionEvent motionEvent, int displayId) {
        if (mECSDKService.showThirdAppImageToCar()) {
            // 车机通过aidl通道接收到点的操作数据
            IDataCallback iDataCallback = mECSDKService.getAIDLCallback().get(mECSDKService.getCurrentPackageName());
            if (iDataCallback != null) {
                try {
                    iDataCallback.sendTouchEvent(motionEvent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                L.w(TAG, "iDataCallback is null");
            }
        } else if (sInstance.canUseSystemVirtualDisplay()
                && !sInstance.isTrueMirror()) {
            sInstance.sendTouchBySystem(motionEvent);
        } else {
            // Events are queued first and the runner is posted only when it is not already
            // pending, so bursts are drained by one post.
            MotionEventRunnable motionEventRunnable = mMotionEventRunnableMap.get(displayId);
            if (motionEventRunnable == null) {
                motionEventRunnable = new MotionEventRunnable(displayId);
                mMotionEventRunnableMap.put(displayId, motionEventRunnable);
            }
            motionEventRunnable.addEvent2Queue(motionEvent);
            if (!motionEventRunnable.isRunning.get()) {
                motionEventRunnable.isRunning.set(true);
                CBThreadPoolExecutor.runOnMainThread(motionEventRunnable);
            }
        }
    }

    /**
     * RV path: maps the point as for mirror output, clamps or skips points outside the display,
     * and queues a screen event command to the RV connection; key events are sent without mapping.
     */
    void injectMotionEventByRV(final Protocol.ReqConfigCapture capture, final Protocol.ReqScreenEvent screenEvent,
                               Point displaySize, final int oritation) {
        // Fetched here as well as in the constructor so this path still works if the field is
        // null.
        if (mPxcForCar == null) {
            mPxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        }
        int deviceWidth = capture.getDeviceWidth() & ~0xF;
        int deviceHeight = capture.getDeviceHeight() & ~0xF;
        final Point videoSize = capture.getCacheVideoSize();
        if (videoSize.y != deviceHeight || videoSize.x != deviceWidth) {
            Rect out = new Rect();
            boolean isLeftRightBlank = scale(deviceWidth, deviceHeight, videoSize.x, videoSize.y, out);
            L.d(TAG, "resize video :" + out + " ,isLeftRightBlank:" + isLeftRightBlank);
            if (isLeftRightBlank) {
                deviceWidth = out.width();
            } else {
                deviceHeight = out.height();
            }
        }
        PointF output = new PointF();
        int displayW = displaySize.x;
        int displayH = displaySize.y;
        int maxWidth;
        int maxHeight;
        // Bounds for the clamp below, ordered by orientation like mapPoint's dst size.
        if (oritation == Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth = Math.max(displayW, displayH);
            maxHeight = Math.min(displayW, displayH);
        } else {
            maxWidth = Math.min(displayW, displayH);
            maxHeight = Math.max(displayW, displayH);
        }

        // A key event skips mapping, so output stays at (0, 0) and only the key value matters to
        // the receiver.
        int action = convertToMotionAction(screenEvent.eventType);
        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            L.d(TAG, "receive key:" + screenEvent.keyValue);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            float scale = mapPoint(oritation, (int) screenEvent.pointX, (int) screenEvent.pointY, deviceWidth, deviceHeight,
                    displayW, displayH, output, "mirror", stringBuilder);
            stringBuilder.append(" action:").append(action)
                    .append(",slot:").append(screenEvent.slot);
            L.v(TAG, stringBuilder.toString());
            if (scale == 0) {
                return;
            }
        }

        // codec 4 supports a single point only
        if (capture.getSupportCodec() == 4) {
            screenEvent.slot = 0;
        }
        // The RV path takes at most slots 0 and 1.
        if (screenEvent.slot > 1) {
            L.e(TAG, "RV only one point support");
            return;
        }
        float outX = output.x;
        float outY = output.y;
        // Only touch actions are bounds checked; keys and cancels pass through as is.
        boolean isDealTouchEvent = action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP;
        if (isDealTouchEvent) {
            boolean changeEventToUp = false;
            // A move that leaves the display is pulled one pixel inside the edge and turned into
            // an up, which ends the drag at the edge; for example outX = -5 becomes 1.
            if (action == MotionEvent.ACTION_MOVE) {
                if (outX < 0) {
                    outX = 1;
                    changeEventToUp = true;
                } else if (outX > maxWidth) {
                    outX = maxWidth - 1;
                    changeEventToUp = true;
                }
                if (outY < 0) {
                    outY = 1;
                    changeEventToUp = true;
                } else if (outY > maxHeight) {
                    outY = maxHeight - 1;
                    changeEventToUp = true;
                }
                // The protocol event type itself is rewritten, so the command sent below carries
                // the up.
                if (changeEventToUp) {
                    // event type 1: up
                    screenEvent.eventType = 1;
                    L.v(TAG, "change event to up:"
                            + outX + "," + outY + " " + output + " (" + maxWidth + "," + maxHeight + ")");
                }
            } else {
                // A down or up outside the display is not sent at all.
                if (outX < 0 || outX > maxWidth || outY < 0 || outY > maxHeight) {
                    L.v(TAG, "skip event :"
                            + outX + "," + outY + " " + output + " (" + maxWidth + "," + maxHeight + ")");
                    return;
                }
            }
        }

        if (mPxcForRV == null) {
            mPxcForRV = PXCService.getInstance(MainApplication.getInstance()).getPXCForRV();
        }
        final ECP_A2R_SCREEN_EVENT request = new ECP_A2R_SCREEN_EVENT(MainApplication.getInstance(), mPxcForRV);
        Display defaultDisplay = ((WindowManager) MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Coordinates are cast to short for the command; the slot, key value and possibly
        // rewritten event type go with it.
        request.sendTouchEventToRV((short) outX, (short) outY, screenEvent.eventType, screenEvent.slot, screenEvent.keyValue, defaultDisplay);
        mPxcForRV.addSendCmdIfConnected(request);
    }

    /**
     * Accessibility path: keys become global actions, and touches are collected into mPath and
     * replayed as one gesture on up, so moves are not shown live; events arriving while a gesture
     * is in flight are dropped.
     */
    void injectMotionEventAccessibility(final Protocol.ReqConfigCapture capture, final Protocol.ReqScreenEvent screenEvent,
                                        Point displaySize, final int oritation) {
        L.d(TAG, "injectMotionEventAccessibility: ");

        // AccessibilityService
        PointF output = new PointF();
        int deviceWidth = capture.getDeviceWidth() & ~0xF;
        int deviceHeight = capture.getDeviceHeight() & ~0xF;
        // In this mode the source size is the cached video size without alignment.
        if (sInstance.isECTester()) {
            Point videoSize = capture.getCacheVideoSize();
            deviceWidth = videoSize.x;
            deviceHeight = videoSize.y;
        }
        // The target is the phone's own display size from DisplayMetricsUtil rather than the
        // passed displaySize.
        Point phoneDisplaySize = DisplayMetricsUtil.getPhoneDisplaySize(MainApplication.getInstance());
        int displayW = phoneDisplaySize.x;
        int displayH = phoneDisplaySize.y;

        if (sInstance.mOutListener == null) {
            L.d(TAG, "CurrentActivity is null!");
            return;
        }

        int action = convertToMotionAction(screenEvent.eventType);
        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            L.d(TAG, "receive key:" + screenEvent.keyValue);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            float scale = mapPoint(oritation, (int) screenEvent.pointX, (int) screenEvent.pointY, deviceWidth, deviceHeight,
                    displayW, displayH, output, "Accessibility", stringBuilder);
            stringBuilder.append(" action:").append(action)
                    .append(",slot:").append(screenEvent.slot);
            L.v(TAG, stringBuilder.toString());
            if (scale == 0) {
                return;
            }
        }
        short keyValue = screenEvent.keyValue;
        // Keys need the accessibility service, and 1044, 1042 and 1043 map to back, home and
        // recents; other keys are ignored.
        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            AccessibilityService accessibilityService = sInstance.mOutListener.getAccessibilityService();
            if (accessibilityService == null) {
                L.i(TAG, "AccessibilityService is null");
                return;
            }
            switch (keyValue) {
                case 1044:
                    if (mPxcForCar.isDAProduct()) {
                        sInstance.mOutListener.switchForegroundIfOnBackground();
                    }
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    break;
                case 1042:
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    break;
                case 1043:
                    accessibilityService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    break;
                default:
                    break;
            }
            return;
        }

        // codec 4 supports a single point only
        if (capture.getSupportCodec() == 4) {
            screenEvent.slot = 0;
        }
        // Only slots 0 and 1 get past here, and both feed the same single mPath.
        if (screenEvent.slot > 1) {
            L.e(TAG, "Accessibility only one point support");
            return;
        }
        float outX = output.x;
        float outY = output.y;

        // Same orientation-ordered bounds as mapPoint uses for dst.
        int maxX;
        int maxY;
        if (oritation == Configuration.ORIENTATION_LANDSCAPE) {
            maxX = Math.max(displayW,displayH);
            maxY = Math.min(displayW,displayH);
        } else {
            maxX = Math.min(displayW,displayH);
            maxY = Math.max(displayW,displayH);
        }


        // Out-of-bounds points are pulled one pixel inside the edge for every action, not only
        // moves.
        boolean changeEventToUp = false;
        if (outX < 0) {
            outX = 1;
            changeEventToUp = true;
        } else if (outX > maxX) {
            outX = maxX - 1;
            changeEventToUp = true;
        }

        if (outY < 0) {
            outY = 1;
            changeEventToUp = true;
        } else if (outY > maxY) {
            outY = maxY - 1;
            changeEventToUp = true;
        }

        // A move that left the display ends the stroke, which makes the gesture dispatch below.
        if (changeEventToUp && action == MotionEvent.ACTION_MOVE) {
            action = MotionEvent.ACTION_UP;
        }

        // While a gesture is being played, input is dropped rather than queued, so a down arriving
        // then is lost and the next move extends the old path.
        if (mGestureRunnable.isRunning()) {
            L.i(TAG, "mGestureRunnable is running ,drop event " + screenEvent);
            return;
        }
        // A down starts a new path and records the start time used for the gesture duration.
        if (action == MotionEvent.ACTION_DOWN) {
            if (mPath == null) {
                mPath = new Path();
            } else {
                mPath.reset();
            }

            mTimeMillis = SystemClock.uptimeMillis();
            mPath.moveTo(outX, outY);

        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mPath != null) {
                mPath.lineTo(outX, outY);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // The up point closes the path; dispatchGesture needs API 24, so on older versions the
            // path is built but never played.
            if (mPath != null) {
                mPath.lineTo(outX, outY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    long duration = SystemClock.uptimeMillis() - mTimeMillis;
                    if (!mGestureRunnable.isRunning()) {
                        mGestureRunnable.duration = duration;
                        CBThreadPoolExecutor.runOnMainThread(mGestureRunnable);
                    }
                }
            }
        }
    }

    /**
     * Direct injection of one already mapped point: keys only handle back, and touches become a
     * single pointer event with the caller's timestamp, queued on the display's runner with no
     * pointer tracking or retiming.
     */
    void injectMotionEvent(final int source, final int eventType, final int keyValue, final long timeStamp, final float x, final float y,
                                  final float pressure, final int displayId) throws InvocationTargetException, IllegalAccessException {
        L.d(TAG, "injectMotionEvent: ");
        int action = convertToMotionAction(eventType);
        if (action == MotionEvent.ACTION_BUTTON_PRESS) {
            // key 1044: back key of the car
            if (keyValue == 1044 &&
                    sInstance.mOutListener != null) {
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        sInstance.mOutListener.onCarBackPressed(displayId);
                    });
            }
            return;
        }
        // Down time and event time both take the caller's timestamp, and the source is set
        // afterwards from the argument.
        MotionEvent motionEvent = MotionEvent.obtain(timeStamp, timeStamp, action, x, y, pressure, 1f, 0, 1f, 1f,
                DEVICE_ID_FROM_CAR_EVENT, 0);
        motionEvent.setSource(source);


        // Same queue and post logic as the private injectMotionEvent's fallback branch.
        MotionEventRunnable motionEventRunnable = mMotionEventRunnableMap.get(displayId);
        if (motionEventRunnable == null) {
            motionEventRunnable = new MotionEventRunnable(displayId);
            mMotionEventRunnableMap.put(displayId, motionEventRunnable);
        }
        motionEventRunnable.addEvent2Queue(motionEvent);

        if (!motionEventRunnable.isRunning.get()) {
            motionEventRunnable.isRunning.set(true);
            CBThreadPoolExecutor.runOnMainThread(motionEventRunnable);
        }
    }

    // protocol event types: 1 up, 2 down, 3 move, 4 key; key events are marked with ACTION_BUTTON_PRESS
    private static int convertToMotionAction(int eventType) {
        int action;
        switch (eventType) {
            case 1:
                action = MotionEvent.ACTION_UP;
                break;
            case 2:
                action = MotionEvent.ACTION_DOWN;
                break;
            case 3:
                action = MotionEvent.ACTION_MOVE;
                break;
            case 4:
                action = MotionEvent.ACTION_BUTTON_PRESS;
                break;
            // Unknown types become CANCEL, which the RV and accessibility paths send or ignore
            // without bounds checks.
            default:
                action = MotionEvent.ACTION_CANCEL;
                break;
        }
        return action;
    }

    // maps protocol event types to touch actions: 0 up, 1 down, 2 move
    private static @ValidTouchAction
    int convertToTouchEventAction(int eventType) {
        @ValidTouchAction int action;
        switch (eventType) {
            case 2:
                action = 1;
                break;
            case 3:
                action = 2;
                break;
            // Types 1 and 4, and any unknown type, all become up (0) in the split path's state
            // machine.
            default:
                action = 0;
                break;
        }
        return action;
    }

    /**
     * Puts the pointer index into the action's index bits; for id 1, ACTION_POINTER_DOWN (5) + (1
     * << 8) = 261.
     */
    private int getPointerAction(int action, int id) {
        return action + (id << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
}
