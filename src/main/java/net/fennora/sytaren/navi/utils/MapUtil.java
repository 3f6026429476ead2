/*
 * Static helpers for a navigation UI. They turn seconds and metres into short display strings with
 * unit labels from resources, and they compute great-circle distances and derived points for
 * coordinates of several map-SDK types. They also draw small marker bitmaps, load circular avatars
 * through Glide, map friend-list error JSON to messages, and pull road names and geohash corners
 * out of map data. The time formatters share getHourPart and getMinutePart, and formatHourMinute
 * serves both the car and phone variants. Every distance overload funnels into the four-double
 * calculateTowPointDistance, which getLastPoint also uses.
 */
package net.fennora.sytaren.navi.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStep;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;
import com.amap.api.services.core.LatLonPoint;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.geohash.GeoHash;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.glide.ImCircleImageViewTarget;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {
    public static final String TAG = "MapUtil";

    public static final long ONE_MINUTE_SECOND = 60;
    /**
     * Shared formatters used by getFormatNaviDistance and getFormatNaviDistanceByCycle. Both of
     * those methods are synchronized on the class, so these instances are not formatted
     * concurrently through them.
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static DecimalFormat integerFormat = new DecimalFormat("0");
    /**
     * Used only by getPhoneNaviFormatTimeByCycle to render fractional hours with one decimal.
     */
    private static final DecimalFormat hourDecimalFormat = new DecimalFormat("0.0");

    /**
     * Builds "<h><hourLabel>" and/or "<m><minuteLabel>" from the whole hours and leftover minutes
     * of a duration in seconds; with withSlash the two parts are joined by "-". Durations under
     * one minute, including 0, show as "1" plus the minute label, and a whole number of hours
     * shows hours only. Example: 3900 s gives hour 1 and minute 5, so
     * "1"+hourLabel+"-"+"5"+minuteLabel when withSlash is true.
     */
    @SuppressWarnings("SameParameterValue")
    private static String formatHourMinute(int duration, String hourLabel, String minuteLabel, boolean withSlash) {
        String result = "";
        int hour = getHourPart(duration);
        int minute = getMinutePart(duration);
        if (hour != 0) {
            result = hour + hourLabel;
        }
        if (minute != 0) {
            if (hour == 0) {
                result = minute + minuteLabel;
            } else {
                String joined = withSlash ? "-" : "";
                result = result + joined + minute + minuteLabel;
            }
        } else {
            if (hour == 0) {
                result = "1" + minuteLabel;
            }
        }

        return result;
    }

    /**
     * 格式化预计到达的时间
     */
    public static Pair<Integer, String> getPlanFormatArriveTime(int allTime) {
        // Returns a pair whose second value is the HH:mm arrival time. The first value is 0 when
        // arrival is on or before 23:59:59 today, 1 when it is by the same time tomorrow (text
        // prefixed with 明天), and 2 otherwise (text prefixed with the weekday). Example: 3600 s
        // requested at 23:30 arrives at 00:30, giving (1, "明天00:30"). Arrivals a week or more away
        // still show only a weekday. allTime is multiplied as a long, so large second counts do
        // not overflow int.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        long currTime = System.currentTimeMillis();
        long expectArriveTime = currTime + allTime * 1000L;

        //当天剩余时间
        Calendar todayLastTimeCal = Calendar.getInstance();
        todayLastTimeCal.setTimeInMillis(System.currentTimeMillis());
        // Moves the calendar to 23:59:59 of today's date in the default time zone, the cutoff for
        // code 0.
        todayLastTimeCal.set(todayLastTimeCal.get(Calendar.YEAR), todayLastTimeCal.get(Calendar.MONTH), todayLastTimeCal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        long todayLastTime = todayLastTimeCal.getTimeInMillis();
        L.d(TAG, "getFormatArriveTime() todayLastTime: " + todayLastTime);

        if (expectArriveTime <= todayLastTime) {
            String arriveTime = formatter.format(expectArriveTime);
            return new Pair<>(0, arriveTime);
        }

        //次日剩余时间
        todayLastTimeCal.add(Calendar.HOUR_OF_DAY, 24);
        long tomorrowLastTime = todayLastTimeCal.getTimeInMillis();
        L.d(TAG, "getFormatArriveTime() tomorrowLastTime: " + tomorrowLastTime);
        if (expectArriveTime <= tomorrowLastTime) {
            String tempTime = formatter.format(expectArriveTime);
            String temp = "明天";
            return new Pair<>(1, temp + tempTime);
        }

        //更晚到达时按星期显示
        Calendar calendarHoursAfter = Calendar.getInstance();
        calendarHoursAfter.setTimeInMillis(expectArriveTime);
        int dayOfWeek = calendarHoursAfter.get(Calendar.DAY_OF_WEEK);
        String week = "";
        // Maps the Calendar weekday constants to Chinese weekday labels; the default case leaves
        // the prefix empty.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                week = "周日";
                break;
            case Calendar.MONDAY:
                week = "周一";
                break;
            case Calendar.TUESDAY:
                week = "周二";
                break;
            case Calendar.WEDNESDAY:
                week = "周三";
                break;
            case Calendar.THURSDAY:
                week = "周四";
                break;
            case Calendar.FRIDAY:
                week = "周五";
                break;
            case Calendar.SATURDAY:
                week = "周六";
                break;
            default:
                break;
        }
        String format = formatter.format(expectArriveTime);
        return new Pair<>(2, week + format);
    }

    /**
     * Intersects two bounds. If either is null, the other is returned. Otherwise the corners are
     * the smaller of the north-east edges and the larger of the south-west edges. Example:
     * latitudes 30..40 and 35..45 give 35..40. The builder spans its box from just these two
     * computed points.
     */
    public static LatLngBounds getDisplayBounds(LatLngBounds mapLatLngBounds, LatLngBounds mapEdgeLatLng) {
        if (mapLatLngBounds == null) {
            return mapEdgeLatLng;
        }
        if (mapEdgeLatLng == null) {
            return mapLatLngBounds;
        }
        //构造矩形范围
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double maxLatitude = Math.min(mapLatLngBounds.northeast.latitude, mapEdgeLatLng.northeast.latitude);
        double maxLongitude = Math.min(mapLatLngBounds.northeast.longitude, mapEdgeLatLng.northeast.longitude);
        double minLatitude = Math.max(mapLatLngBounds.southwest.latitude, mapEdgeLatLng.southwest.latitude);
        double minLongitude = Math.max(mapLatLngBounds.southwest.longitude, mapEdgeLatLng.southwest.longitude);
        builder.include(new LatLng(maxLatitude, maxLongitude));
        builder.include(new LatLng(minLatitude, minLongitude));
        return builder.build();
    }

    /**
     * 格式化到达时刻(HH:mm)
     */
    public static String getFormatArriveTime(int needTime) {
        // Clock time in HH:mm, using the default locale and time zone, of now plus needTime
        // seconds, with no day shown. Example: 90000 s from 10:00 shows 11:00.
        long currentTime = System.currentTimeMillis();
        long arriveTime = currentTime + needTime * 1000L;
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return formatter.format(arriveTime);
    }

    /**
     * Three bands: below 1000 m whole metres, below 1,000,000 m kilometres with one decimal,
     * otherwise whole kilometres. Example: 1500 gives "1.5"+km and 1234567 gives "1235"+km. The
     * unit label is appended with no separator.
     */
    public static String getFormatDistance(Context mContext, int distanceRemain) {
        if (distanceRemain < 1000) {
            return distanceRemain + mContext.getString(R.string.m);
        } else if (distanceRemain < 1000000) {
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            return decimalFormat.format(distanceRemain / 1000.0) + mContext.getString(R.string.km);
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("0");
            return decimalFormat.format(distanceRemain / 1000.0) + mContext.getString(R.string.km);
        }
    }

    /**
     * Uses the same bands as getFormatDistance, but puts "/" before the unit and drops a trailing
     * ".0". So 3000 gives "3/"+km while 1500 gives "1.5/"+km. It is synchronized on the class
     * because it formats with the shared static DecimalFormat instances, which
     * getFormatNaviDistanceByCycle also uses.
     */
    public static synchronized String getFormatNaviDistance(Context mContext, int distanceRemain) {
        String formatDistance;
        if (distanceRemain < 1000) {
            formatDistance = distanceRemain + "/" + mContext.getString(R.string.m);
        } else if (distanceRemain < 1000000) {
            String distanceString = oneDecimalFormat.format(distanceRemain / 1000.0);
            // With a one-decimal pattern, ".0" can only match the decimal point followed by a zero
            // fraction, so "10.0" becomes "10" while "10.5" is kept.
            int index = distanceString.lastIndexOf(".0");
            if (index != -1) {
                distanceString = distanceString.substring(0, index);
                formatDistance = distanceString + "/" + mContext.getString(R.string.km);
            } else {
                formatDistance = distanceString + "/" + mContext.getString(R.string.km);
            }

        } else {
            formatDistance = integerFormat.format(distanceRemain / 1000.0) + "/" + mContext.getString(R.string.km);
        }
        return formatDistance;
    }

    /**
     * Great-circle distance in metres on a sphere. Each point becomes a unit vector (cos lat·cos
     * lng, cos lat·sin lng, sin lat) and the straight chord between the two is measured.
     * asin(chord/2) is half the central angle, so multiplying by the diameter gives the arc
     * length. Identical points give 0; antipodal points give chord 2 and half a circumference.
     */
    public static float calculateTowPointDistance(double srcLatitude, double srcLongitude, double dstLatitude, double dstLongitude) {
        // Degrees to radians. radianSrclatitude and radianDstLatitude receive the longitudes, and
        // the two *Longitude variables receive the latitudes. The sin/cos names below (LatSin,
        // LngSin) match what the variables actually hold.
        double radianSrclatitude = srcLongitude * 0.01745329251994329;
        double radianSrcLongitude = srcLatitude * 0.01745329251994329;
        double radianDstLatitude = dstLongitude * 0.01745329251994329;
        double radianDstLongitude = 0.01745329251994329 * dstLatitude;

        double srcLatSin = Math.sin(radianSrcLongitude);
        double srcLatCos = Math.cos(radianSrcLongitude);
        double srcLngSin = Math.sin(radianSrclatitude);
        double srcLngCos = Math.cos(radianSrclatitude);

        double dstLatSin = Math.sin(radianDstLongitude);
        double dstLatCos = Math.cos(radianDstLongitude);
        double dstLngSin = Math.sin(radianDstLatitude);
        double dstLngCos = Math.cos(radianDstLatitude);

        final double[] a = new double[]{srcLatCos * srcLngCos, srcLatCos * srcLngSin, srcLatSin};
        final double[] b = new double[]{dstLatCos * dstLngCos, dstLatCos * dstLngSin, dstLatSin};

        // 弦长换算为球面距离（地球直径约12742001.58m）
        return (float) (Math.asin(Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2])) / 2.0) * 1.27420015798544E07);
    }

    /**
     * Overload without the "/" unit prefix.
     */
    public static String getNaviFormatDistance(Context mContext, int distanceRemain) {
        return getNaviFormatDistance(mContext, distanceRemain, false);
    }

    /**
     * Same three bands as getFormatDistance; with withSlash both unit labels gain a leading "/",
     * so 800 gives "800/"+m. Each call creates its own DecimalFormat, so this method needs no
     * synchronization.
     */
    public static String getNaviFormatDistance(Context mContext, int distanceRemain, boolean withSlash) {
        String m = mContext.getString(R.string.m);
        String km = mContext.getString(R.string.km);
        if (withSlash) {
            m = "/" + m;
            km = "/" + km;
        }
        if (distanceRemain < 1000) {
            return distanceRemain + m;
        } else if (distanceRemain < 1000000) {
            return new DecimalFormat("0.0").format(distanceRemain / 1000.0) + km;
        } else {
            return new DecimalFormat("0").format(distanceRemain / 1000.0) + km;
        }
    }

    /**
     * Mirror of getFormatNaviDistance that uses the *_en unit resources. It locks the same class
     * monitor and shares the same static formatters.
     */
    public static synchronized String getFormatNaviDistanceByCycle(Context mContext, int distanceRemain) {
        String formatDistance;
        if (distanceRemain < 1000) {
            formatDistance = distanceRemain + "/" + mContext.getString(R.string.m_en);
        } else if (distanceRemain < 1000000) {
            String distanceString = oneDecimalFormat.format(distanceRemain / 1000.0);
            int index = distanceString.lastIndexOf(".0");
            if (index != -1) {
                distanceString = distanceString.substring(0, index);
                formatDistance = distanceString + "/" + mContext.getString(R.string.km_en);
            } else {
                formatDistance = distanceString + "/" + mContext.getString(R.string.km_en);
            }

        } else {
            formatDistance = integerFormat.format(distanceRemain / 1000.0) + "/" + mContext.getString(R.string.km_en);
        }
        return formatDistance;
    }

    /**
     * Five bands: below 1000 m whole metres; below 100 km one-decimal km; below 1000 km whole km;
     * below 9,000,000 m whole thousands of km with the k_km_en label; beyond that the figure is
     * pinned to 9. Example: 8,600,000 m gives 8.6, rounded half-even to "9"+kKm, and 25,000,000 m
     * also gives "9"+kKm.
     */
    public static String getNaviFormatDistanceByCycle(Context mContext, int distanceRemain) {
        String m = mContext.getString(R.string.m_en);
        String km = mContext.getString(R.string.km_en);
        String kKm = mContext.getString(R.string.k_km_en);
        if (distanceRemain < 1000) {
            return distanceRemain + m;
        } else if (distanceRemain < 100000) {
            return new DecimalFormat("0.0").format(distanceRemain / 1000.0) + km;
        } else if (distanceRemain < 1000000) {
            return new DecimalFormat("0").format(distanceRemain / 1000.0) + km;
        } else if (distanceRemain < 9000000) {
            return new DecimalFormat("0").format(distanceRemain / 1000000.0) + kKm;
        } else {
            // 超过上限时固定显示为9
            return new DecimalFormat("0").format(9L) + kKm;
        }
    }

    /**
     * Hours and minutes, with "/" before each unit and "-" between the parts. Minutes are dropped
     * when distance is at least 1,000,000 m, so only hours show. If both parts are 0 the text is
     * "1/"+minute; this also happens for a long route under an hour, so time 1800 with distance
     * 2,000,000 yields "1/"+minute. With a short distance, 3700 s gives "1/"+hour+"-1/"+minute.
     */
    public static String getFormatSurplusTime(Context mContext, int distance, int time) {
        int hour = getHourPart(time);
        int minute = 0;
        if (distance < 1000000) {
            minute = getMinutePart(time);
        }
        StringBuilder tempTime = new StringBuilder();

        if (hour != 0) {
            tempTime.append(hour).append("/").append(mContext.getResources().getString(R.string.hour));
        }

        if (minute != 0) {
            if (tempTime.length() > 0) {
                tempTime.append("-").append(minute).append("/").append(mContext.getResources().getString(R.string.minute));
            } else {
                tempTime.append(minute).append("/").append(mContext.getResources().getString(R.string.minute));
            }
        } else {
            if (tempTime.length() <= 0) {
                tempTime.append("1").append("/").append(mContext.getResources().getString(R.string.minute));
            }
        }
        return tempTime.toString();
    }

    public static String getPhoneNaviFormatTimeByCycle(Context mContext, int time) {
        String h = mContext.getString(R.string.hour_en);
        String m = mContext.getString(R.string.minute_en);

        // Hours as a fraction. From 1 h up the value is shown with one decimal, so 5400 s gives
        // "1.5". A trailing "0" cuts the last two characters, so "2.0" becomes "2".
        float hTime = time * 1.0f / (60 * 60);

        // Minutes within the hour, used only below one hour. A negative time gives a negative
        // value here and therefore an empty result.
        int mTime = getMinutePart(time);

        String leftTime = "";
        if (hTime >= 1.0f) {
            leftTime = hourDecimalFormat.format(hTime);
            if (leftTime.endsWith("0")) {
                if (leftTime.length() > 2) {
                    leftTime = leftTime.substring(0, leftTime.length() - 2);
                } else {
                    L.e(TAG, "hourFloatText = " + leftTime);
                }
            }
            leftTime = leftTime + h;
        } else {
            // Under an hour, 0 minutes (less than 60 s) shows as 1 minute.
            if (mTime >= 0) {
                if (mTime == 0) {
                    leftTime = "1" + m;
                } else {
                    leftTime = mTime + m;
                }
            }
        }
        return leftTime;
    }

    /**
     * Hour and minute parts concatenated with no separator; for example, 3720 s gives
     * "1"+hour+"2"+minute, and whole hours omit the minutes. When both parts are 0 it falls back
     * to a hard-coded label instead of the minute resource.
     */
    public static String getFormatUseTime(Context mContext, long costTime) {
        int hour = getHourPart(costTime);
        int minute = getMinutePart(costTime);
        String tempTime = "";
        if (hour != 0) {
            tempTime += hour + mContext.getResources().getString(R.string.hour);
        }
        if (minute != 0) {
            tempTime += minute + mContext.getResources().getString(R.string.minute);
        }
        return TextUtils.isEmpty(tempTime) ? "1分钟" : tempTime;
    }

    /**
     * Seconds past the whole hour, floored to minutes: 3725 gives 125 / 60 = 2. The result carries
     * the sign of the input.
     */
    private static int getMinutePart(long costTime) {
        return (int) (costTime % (60 * 60) / ONE_MINUTE_SECOND);
    }

    /**
     * Whole hours, truncated toward zero: 3725 gives 1.
     */
    private static int getHourPart(long costTime) {
        return (int) (costTime / (60 * 60));
    }

    /**
     * 获得偏移的位置
     */
    public static LatLng getLastPoint(LatLng mapCurrentPosition, LatLng destinationPoi, double offset) {
        // Moves from the current position toward the destination by offset metres, scaling the
        // latitude and longitude differences by offset/distance. Example: a distance of 1000 m and
        // an offset of 100 shift the point by one tenth of each degree difference. Coincident
        // points give a distance of 0 and NaN coordinates.
        double distance = calculateTowPointDistance(mapCurrentPosition, destinationPoi);
        //换算成经纬度的偏移量
        double lngOffset = offset * (destinationPoi.longitude - mapCurrentPosition.longitude) / distance;
        double latOffset = offset * (destinationPoi.latitude - mapCurrentPosition.latitude) / distance;
        return new LatLng(mapCurrentPosition.latitude + latOffset, mapCurrentPosition.longitude + lngOffset);
    }

    /**
     * Unpacks the LatLng fields into the double-based calculation.
     */
    public static float calculateTowPointDistance(LatLng src, LatLng dst) {
        double srcLatitude = src.latitude;
        double srcLongitude = src.longitude;
        double dstLatitude = dst.latitude;
        double dstLongitude = dst.longitude;
        return calculateTowPointDistance(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
    }

    /**
     * Same as above, reading the LatLonPoint destination through its getters.
     */
    public static float calculateTowPointDistance(LatLng src, LatLonPoint dst) {
        double srcLatitude = src.latitude;
        double srcLongitude = src.longitude;
        double dstLatitude = dst.getLatitude();
        double dstLongitude = dst.getLongitude();
        return calculateTowPointDistance(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
    }

    /**
     * 计算两个导航点间的距离，单位为m
     *
     * @param src 起点
     * @param dst 终点
     * @return 返回距离, -1表示参数为空
     */
    public static float calculateTowPointDistance(NaviLatLng src, NaviLatLng dst) {
        // Null points return the -1 sentinel before any field access, so a negative result signals
        // missing input rather than a distance.
        if (src == null || dst == null) {
            return -1;
        }
        double srcLatitude = src.getLatitude();
        double srcLongitude = src.getLongitude();
        double dstLatitude = dst.getLatitude();
        double dstLongitude = dst.getLongitude();
        return calculateTowPointDistance(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
    }

    /**
     * Measures between the POIs' coordinates; a null POI gives -1, as in the NaviLatLng overload.
     */
    public static float calculateTowPointDistance(NaviPoi sourcePoi, NaviPoi destinationPoi) {
        if (sourcePoi == null || destinationPoi == null) {
            return -1;
        }
        double srcLatitude = sourcePoi.getCoordinate().latitude;
        double srcLongitude = sourcePoi.getCoordinate().longitude;
        double dstLatitude = destinationPoi.getCoordinate().latitude;
        double dstLongitude = destinationPoi.getCoordinate().longitude;
        return calculateTowPointDistance(srcLatitude, srcLongitude, dstLatitude, dstLongitude);
    }

    /**
     * Draws a rounded label showing the route's arrival time. The bitmap is as wide as the
     * measured text plus horizontal padding. Its height is the font's top-to-bottom extent plus
     * vertical padding plus a 4 dp strip at the top. Colours come from the map theme.
     */
    public static Bitmap createArriveTimeBitmap(Context context, RouteData routeData) {
        Theme mapTheme = ThemeManager.get().getMapTheme();

        int arriveTimeTextColor = mapTheme.color(R.color.c_t14);
        int txtBgColor = mapTheme.color(R.color.c_s);
        int mTriangleHeight = DimenUtil.dp2PixelSize(context, 4);
        int mPaddingLeftRight = DimenUtil.dp2PixelSize(context, 4);
        int mPaddingTopBottom = DimenUtil.dp2PixelSize(context, 2);
        float radius = DimenUtil.getDimension(context, R.dimen.r_4);
        Pair<Integer, String> planFormatArriveTime = MapUtil.getPlanFormatArriveTime(routeData.getAllTime());
        String showText;
        // Code 0 (today) gets the 预计 prefix. The tomorrow and weekday texts already carry a day
        // word, so they only get the 到达 suffix.
        if (planFormatArriveTime.first != 0) {
            showText = String.format("%s到达", planFormatArriveTime.second);
        } else {
            showText = String.format("预计%s到达", planFormatArriveTime.second);
        }

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(DimenUtil.getDimension(context, R.dimen.t_4));
        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();

        float textWidth = mPaint.measureText(showText);
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        L.d(TAG, "textWidth:" + textWidth + " textHeight:" + textHeight);
        Bitmap bitmap = Bitmap.createBitmap((int) textWidth + mPaddingLeftRight * 2, (int) textHeight + mPaddingTopBottom * 2 + mTriangleHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // Shifting the origin down by the strip height makes the rounded rectangle span from that
        // strip to the bottom edge, leaving the top strip transparent.
        canvas.translate(0, mTriangleHeight);

        int measuredWidth = canvas.getWidth();
        int measuredHeight = canvas.getHeight();
        int txtHeight = measuredHeight - mTriangleHeight;
        // 画背景
        mPaint.setColor(txtBgColor);
        canvas.drawRoundRect(0, 0, measuredWidth, txtHeight, radius, radius, mPaint);

        // 画文字
        float y = txtHeight / 2.0f + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom);
        mPaint.setColor(arriveTimeTextColor);
        mPaint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(showText, measuredWidth / 2.0f, y, mPaint);

        return bitmap;
    }

    /**
     * Returns an empty 34×48 dp ARGB_8888 bitmap with nothing drawn, so every pixel is
     * transparent. The sizes are converted to pixels and truncated; for example, 34 dp at density
     * 1.5 is 51 px.
     */
    public static Bitmap createTransparentStartPointBitmap(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float width = 34;
        float height = 48;
        float widthDpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics);
        float heightDpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, displayMetrics);
        return Bitmap.createBitmap((int) widthDpValue, (int) heightDpValue, Bitmap.Config.ARGB_8888);
    }

    /**
     * Car variant of the hour/minute text using the *_car labels. With withSlash, a "/" is
     * prefixed to both labels and formatHourMinute joins the parts with "-".
     */
    public static String getCarNaviFormatTime(Context mContext, int time, boolean withSlash) {
        String h;
        String m;
        if (withSlash) {
            h = "/" + mContext.getString(R.string.hour_car);
            m = "/" + mContext.getString(R.string.minute_car);
        } else {
            h = mContext.getString(R.string.hour_car);
            m = mContext.getString(R.string.minute_car);
        }
        return formatHourMinute(time, h, m, withSlash);
    }

    /**
     * Phone variant without slashes.
     */
    public static String getPhoneNaviFormatTime(Context mContext, int time) {
        return getPhoneNaviFormatTime(mContext, time, false);
    }

    /**
     * Same as getCarNaviFormatTime, but with the general hour and minute resources.
     */
    public static String getPhoneNaviFormatTime(Context mContext, int time, boolean withSlash) {
        String h;
        String m;
        if (withSlash) {
            h = "/" + mContext.getString(R.string.hour);
            m = "/" + mContext.getString(R.string.minute);
        } else {
            h = mContext.getString(R.string.hour);
            m = mContext.getString(R.string.minute);
        }
        return formatHourMinute(time, h, m, withSlash);
    }

    /**
     * Removes the marker from the map if there is one; a null marker is ignored.
     */
    public static void onDestroyMarker(Marker startMarker) {
        if (startMarker != null) {
            startMarker.remove();
        }
    }

    /**
     * Binds the load to the application context, so an activity's lifecycle does not cancel it.
     */
    public static void glideDisplayCircleIcon(Context context, String path, ImageView iv, boolean showTag) {
        loadCircleIcon(Glide.with(context.getApplicationContext()), path, iv, showTag);
    }

    /**
     * Binds the request to the fragment's lifecycle, so Glide pauses and clears it together with
     * that fragment.
     */
    public static void glideDisplayCircleIcon(Fragment fragment, String path, ImageView iv, boolean showTag) {
        loadCircleIcon(Glide.with(fragment), path, iv, showTag);
    }

    private static void loadCircleIcon(RequestManager requestManager, String path, ImageView iv, boolean showTag) {
        // Loads the image as a bitmap into a circular target that is given a default user
        // drawable. Nothing is requested when the target rejects the path. DiskCacheStrategy.ALL
        // keeps both the source data and the transformed result on disk.
        if (requestManager != null) {
            ImCircleImageViewTarget circleImageViewTarget = new ImCircleImageViewTarget(iv, showTag, R.drawable.general_icon_im_user_circle);
            if (circleImageViewTarget.isUrlLegal(path)) {
                RequestOptions options = new RequestOptions()
                        .fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL);
                requestManager.asBitmap().load(path).apply(options).into(circleImageViewTarget);
            }
        }
    }

    /**
     * There are three kinds of result. Null or empty input gives null, and codes 6001 to 6005 in
     * the JSON "code" field give a localized message. Any other code, a missing code (read as -1),
     * or text that is not a JSON object gives an empty string.
     */
    public static String getFriendListFailureMessage(Context context, String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return null;
        }
        try {
            JSONObject rootJson = new JSONObject(errorMessage);
            int code = rootJson.optInt("code", -1);
            switch (code) {
                case 6001:
                    return context.getString(R.string.friend_response_code_6001);
                case 6002:
                    return context.getString(R.string.friend_response_code_6002);
                case 6003:
                    return context.getString(R.string.friend_response_code_6003);
                case 6004:
                    return context.getString(R.string.friend_response_code_6004);
                case 6005:
                    return context.getString(R.string.friend_response_code_6005);
                default:
                    break;
            }

        } catch (JSONException e) {
            L.e(TAG, e);
        }
        return "";
    }

    /**
     * 24 dp converted to pixels, e.g. 48 px at density 2. The selected route below is 28 dp, so it
     * draws wider.
     */
    public static float getMapRouteWidth(Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float dpValue = 24;
        float widthDpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
        return widthDpValue;
    }

    /**
     * 28 dp in pixels, 4 dp wider than getMapRouteWidth.
     */
    public static float getMapSelectedRouteWidth(Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float dpValue = 28;
        float widthDpValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
        return widthDpValue;
    }

    /**
     * Returns the first non-empty road name found by walking the steps in order and each step's
     * links in order, or null if there is none. Any exception, including one from a null path, is
     * logged and yields null, because a name, once found, ends both loops before anything else can
     * throw.
     */
    public static String getOriginName(AMapNaviPath naviPath) {
        String originName = null;
        try {
            List<AMapNaviStep> steps = naviPath.getSteps();
            if (steps != null) {
                for (AMapNaviStep step : steps) {
                    List<AMapNaviLink> links = step.getLinks();
                    if (links != null) {
                        for (AMapNaviLink link : links) {
                            String roadName = link.getRoadName();
                            if (!TextUtils.isEmpty(roadName)) {
                                originName = roadName;
                                break;
                            }
                        }
                    }
                    // Stops the outer loop as well once the inner loop has found a name.
                    if (!TextUtils.isEmpty(originName)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return originName;
    }

    /**
     * Formats the point as "latitude,longitude" with Double.toString digits; for example, 39.9 and
     * 116.4 give "39.9,116.4". Null input gives null.
     */
    public static String getPoint(NaviLatLng naviLatLng) {
        if (naviLatLng == null) {
            return null;
        }

        return String.format("%s,%s", naviLatLng.getLatitude(), naviLatLng.getLongitude());
    }

    /**
     * Sorts the four latitudes and the four longitudes independently, so the corners may be passed
     * in any order. The result is the 12-character geohash of (max lat, max lng) followed by that
     * of (min lat, min lng). Each extreme may come from a different input point.
     */
    public static String[] getScreenRectPoint(LatLng point_1, LatLng point_2, LatLng point_3, LatLng point_4) {
        double[] pointArrX = {point_1.latitude, point_2.latitude, point_3.latitude, point_4.latitude};
        double[] pointArrY = {point_1.longitude, point_2.longitude, point_3.longitude, point_4.longitude};
        Arrays.sort(pointArrX);
        Arrays.sort(pointArrY);
        double maxX = pointArrX[3];
        double minX = pointArrX[0];
        double maxY = pointArrY[3];
        double minY = pointArrY[0];

        //最大经纬度角的GeoHash
        GeoHash geoHash_max = GeoHash.withCharacterPrecision(maxX, maxY, 12);
        String base32_max = geoHash_max.toBase32();

        //最小经纬度角的GeoHash
        GeoHash geoHash_min = GeoHash.withCharacterPrecision(minX, minY, 12);
        String base32_min = geoHash_min.toBase32();
        return new String[]{base32_max, base32_min};
    }
}
