/*
 * Base for network location providers: it runs start and stop one at a time on a dedicated
 * HandlerThread and turns AMap results into listener callbacks. requestStart and requestStop clear
 * pending messages and post what 1 or 2. GpsLocationHandler carries them out, using the atomic
 * running flag so startLocating and stopLocating only run when the state changes. handleLocation
 * checks a result, maps its location type or error code to a text and reports it through
 * onLocationProvider or onLocationError. release() clears the queue and quits the looper, after
 * which no further requests are handled.
 */
package net.fennora.sytaren.navi.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

abstract class LbsLocationProvider {
    protected Context mContext;
    private ILbsLocationListener listener;
    /**
     * Bound to the "LbsLocation" thread's looper; all start and stop work runs there.
     */
    private Handler handler;
    /**
     * True between a handled start and the next handled stop; only handleMessage reads and writes
     * it.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    LbsLocationProvider(Context context, ILbsLocationListener listener) {
        mContext = context;
        this.listener = listener;

        if (null == handler) {
            HandlerThread handlerThread = new HandlerThread("LbsLocation");
            // Uncaught exceptions on this thread go to the shared handler from
            // CBThreadPoolExecutor.
            handlerThread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
            handlerThread.start();
            // The handler holds the provider weakly, so a pending message does not keep it alive.
            handler = new GpsLocationHandler(this, handlerThread.getLooper());
        }
    }

    void release() {
        // Pending messages are dropped before the looper quits; messages posted after quit are not
        // delivered.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
    }

    void requestStart() {
        // Clearing first means only the newest request counts: a stop followed quickly by a start
        // leaves just the start queued.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1);
    }

    void requestStop() {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(2);
    }

    abstract String getTag();

    abstract Location getLastLocation3();

    abstract void startLocating();

    abstract void stopLocating();

    /**
     * @return 处理结束时返回 true
     */
    boolean handleLocation(AMapLocation location) {
        // A null result counts as finished and reaches no listener method.
        if (null == location) {
            return true;
        }
        int errorCode = location.getErrorCode();
        String errorMsg = "";
        if (errorCode == 0) {
            //判断坐标圈非法区域
            if (!GeneralUtil.isCoordinateValid(location.getLatitude(), location.getLongitude())) {
                // Out-of-range coordinates are reported as error -1005 and no location is
                // delivered.
                listener.onLocationError(-1005, "经纬度非法");
                return true;
            }
            //error code(0)表示服务正常，定位结果可以使用，定位的类型通过getLocationType获取
            int locationType = location.getLocationType();
            // The type only picks a descriptive text; an unknown type leaves it empty, and the
            // location is still delivered.
            switch (locationType) {
                case 1:
                    errorMsg = "LOCATION_TYPE_GPS 卫星定位结果 通过设备卫星定位模块返回的定位结果";
                    break;
                case 5:
                    errorMsg = "LOCATION_TYPE_WIFI Wifi定位结果 属于网络定位，定位精度相对基站定位会更好";
                    break;
                case 6:
                    errorMsg = "LOCATION_TYPE_CELL 基站定位结果 属于网络定位";
                    break;
                case 4:
                    errorMsg = "LOCATION_TYPE_FIX_CACHE 缓存定位结果 返回一段时间前设备在相同的环境中缓存下来的网络定位结果，节省无必要的设备定位消耗";
                    break;
                case 7:
                    errorMsg = "LOCATION_TYPE_AMAP 高德定位结果";
                    break;
                case 8:
                    errorMsg = "LOCATION_TYPE_OFFLINE 离线定位结果";
                    break;
                case 9:
                    errorMsg = "LOCATION_TYPE_LAST_LOCATION_CACHE 最后位置缓存";
                    break;
                case 2:
                    errorMsg = "LOCATION_TYPE_SAME_REQ 前次定位结果 网络定位请求低于1秒、或两次定位之间设备位置变化非常小时返回，设备位移通过传感器感知";
                    break;
                default:
                    break;
            }
            // On success errorMsg holds the type description, not an error.
            listener.onLocationProvider(location, errorMsg);
        } else {
            //定位错误
            switch (errorCode) {
                case 1:
                    errorMsg = "一些重要参数为空,如context, " + location.getLocationDetail();
                    break;
                case 2:
                    errorMsg = "定位失败，由于设备仅扫描到单个wifi，不能精准的计算出位置信息。";
                    break;
                case 3:
                    errorMsg = "获取到的请求参数为空，可能获取过程中出现异常, " + location.getLocationDetail();
                    break;
                case 4:
                    errorMsg = "网络连接异常, " + location.getLocationDetail();
                    break;
                case 5:
                    errorMsg = "解析XML出错, " + location.getLocationDetail();
                    break;
                case 6:
                    errorMsg = "定位结果错误, " + location.getLocationDetail();
                    break;
                case 7:
                    errorMsg = "KEY错误, " + location.getLocationDetail();
                    break;
                case 8:
                    errorMsg = "其他错误, " + location.getLocationDetail();
                    break;
                case 9:
                    errorMsg = "初始化异常, " + location.getLocationDetail();
                    break;
                case 10:
                    errorMsg = "定位服务启动失败，请检查是否配置service并且manifest中service标签是否配置在application标签内";
                    break;
                case 11:
                    errorMsg = "错误的基站信息，请检查是否安装SIM卡";
                    break;
                case 12:
                    errorMsg = "缺少定位权限,请检查是否配置定位权限,并在安全软件和设置中给应用打开定位权限";
                    break;
                case 13:
                    errorMsg = "网络定位失败，请检查设备是否插入sim卡、开启移动网络或开启了wifi模块";
                    break;
                case 14:
                    errorMsg = "卫星定位失败，可用卫星数不足";
                    break;
                case 15:
                    errorMsg = "定位位置可能被模拟";
                    break;
                case 18:
                    errorMsg = "定位失败，飞行模式下关闭了WIFI开关，请关闭飞行模式或者打开WIFI开关";
                    break;
                case 19:
                    errorMsg = "定位失败，没有检查到SIM卡，并且关闭了WIFI开关，请打开WIFI开关或者插入SIM卡";
                    break;
                default:
                    break;
            }
            // Every error result is logged, mapped or not.
            L.v(getTag(), "onError() location: " + location);

            // Codes with no text here, such as 16, 17 or anything above 19, are logged but not
            // sent to the listener.
            if (errorMsg.length() > 0) {
                listener.onLocationError(errorCode, errorMsg);
            }
        }

        // Every path returns true, so callers treat each result as final.
        return true;
    }

    //静态内部类避免对外部类的引用及潜在内存泄漏
    private static class GpsLocationHandler extends WeakReferenceHandler<LbsLocationProvider> {
        GpsLocationHandler(LbsLocationProvider instance, Looper looper) {
            super(instance, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the provider has already been garbage-collected, the message is ignored.
            LbsLocationProvider outer = mWeakReferenceInstance.get();
            if (null == outer) {
                return;
            }
            switch (msg.what) {
                // Start runs only when not running; the flag is set before startLocating, so it
                // stays true if startLocating throws, and the exception is only printed.
                case 1:
                    try {
                        if (!outer.running.get()) {
                            outer.running.set(true);
                            outer.startLocating();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Stop runs only when running; the flag is cleared before stopLocating, so a throw
                // there still leaves it false.
                case 2:
                    try {
                        if (outer.running.get()) {
                            outer.running.set(false);
                            outer.stopLocating();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * handleLocation uses onLocationProvider with the AMap result and type text for a valid fix,
     * and onLocationError for invalid coordinates or mapped error codes.
     */
    protected interface ILbsLocationListener {
        void onLocationProvider(AMapLocation location, String errorMsg);

        void onLocationProvider(Location location);

        void onLocationError(int errorCode, String errorMsg);
    }
}
