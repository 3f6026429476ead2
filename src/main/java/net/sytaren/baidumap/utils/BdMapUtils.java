/*
 * Turns navigation distances in meters and durations in seconds into display strings, and computes
 * an arrival clock time. One distance scheme gives slash-separated text such as "1.5/km" with
 * resource or fixed unit names. The cycle scheme uses m, km and thousand-km units capped at 9.
 * Durations become whole hours and rounded minutes, or fractional hours above one hour.
 * DecimalFormat is not synchronized, so the two methods that share zeroPointZeroDecimalFormat and
 * zeroDecimalFormat are synchronized on the class.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class BdMapUtils {
    private static final double ONE_THOUSAND_KILOMETERS = 1000000;//千公里
    private static final double ONE_HUNDRED_KILOMETERS = 100000;//百公里
    private static final double ONE_KILOMETERS = 1000;//一公里
    private static final int ONE_METERS = 1;//一米
    public final static float ONE_MINUTE_SECOND = 60f;//分钟
    private final static float ONE_HOUR_SECOND = 3600f;//小时
    public final static String TAG = "BdMapUtils";

    /**
     * 格式化导航距离
     * 规则：
     * d<1000m:显示米
     * 1000m<=d<1000000m:显示保留一位小数的千米，小数为0时去掉
     * d>=1000000m:显示取整后的千米
     */
    private static DecimalFormat zeroPointZeroDecimalFormat = new DecimalFormat("0.0");//一位小数格式化
    private static DecimalFormat zeroDecimalFormat = new DecimalFormat("0");//取整格式化

    /**
     * For example, 850 gives "850/" plus the meter string, 1000 formats as "1.0" and is cut to
     * "1", 1500 stays "1.5", and 1234567 rounds to "1235" km.
     */
    public synchronized static String getFormatNaviDistance(Context context, int length) {
        String distance;
        if (length < 1000) {
            distance = length + "/" + context.getString(R.string.m);
        } else if (length < 1000000) {
            String dis = zeroPointZeroDecimalFormat.format(length / 1000d);
            // The "0.0" pattern always gives exactly one decimal, so a match can only be a
            // trailing ".0", and cutting it leaves whole kilometers.
            int index = dis.lastIndexOf(".0");
            if (index != -1) {
                dis = dis.substring(0, index);
                distance = dis + "/" + context.getString(R.string.km);
            } else {
                distance = dis + "/" + context.getString(R.string.km);
            }

        } else {
            distance = zeroDecimalFormat.format(length / 1000d) + "/" + context.getString(R.string.km);
        }
        return distance;
    }


    /**
     * 格式化车机导航时间
     */
    public static String getCarNaviFormatTime(Context context, int second, boolean isSetPar) {
        String naviFormatTime;
        String hour;
        String minutes;
        // With isSetPar each unit gets a leading slash and hours and minutes are joined by "-", so
        // 9000 s gives "2/" hour unit, "-30/" minute unit.
        if (isSetPar) {
            hour = "/" + context.getString(R.string.hour_car);
            minutes = "/" + context.getString(R.string.minute_car);
        } else {
            hour = context.getString(R.string.hour_car);
            minutes = context.getString(R.string.minute_car);
        }
        naviFormatTime = getNaviFormatTime(second, hour, minutes, isSetPar);
        return naviFormatTime;
    }

    /**
     * Under 30 seconds both parts round to zero and "1" minute is shown. Whole hours with zero
     * rounded minutes show only the hour part, so 7210 s gives "2" plus the hour unit.
     */
    private static String getNaviFormatTime(int second, String hour, String minutes, boolean isSetPar) {
        String time;
        int hour1 = getHour(second);
        int minute1 = getMinute(second);
        if (hour1 != 0) {
            time = hour1 + hour;
        } else {
            time = "";
        }
        if (minute1 != 0) {
            if (hour1 != 0) {
                time = time + (isSetPar ? "-" : "") + minute1 + minutes;
            } else {
                time = minute1 + minutes;
            }
        } else {
            if (hour1 == 0) {
                time = "1" + minutes;
            }
        }
        return time;
    }


    /**
     * The remainder is taken in float and rounded, so 90 s gives 2 minutes and 3629 s gives 0.
     */
    private static int getMinute(long second) {
        return Math.round((second % ONE_HOUR_SECOND) / ONE_MINUTE_SECOND);
    }


    /**
     * 把距离转换成格式字符串，比如1000转换为1km
     * 规则：
     * d<1km:显示跟实际导航距离相等的m
     * 1km<=d<100km:显示保留一位小数的公里
     * 100km<=d<1000km:显示四舍五入后的**公里
     * 1000km<=d<9000km:显示四舍五入后的**千公里
     * d>=9000km:显示9千公里
     *
     * @param length 单位（m）
     * @return 转换后的距离字符串
     */
    private static final DecimalFormat ONE_POINT = new DecimalFormat("0.0");

    /**
     * Bounds are in meters. 12345 gives "12.3" km, 123456 gives "123" km, 3400000 gives "3"
     * thousand-km, and anything from 9000000 up shows 9. DecimalFormat rounds half-even.
     */
    public static String getNaviFormatDistanceByCycle(Context context, int length) {
        String distance;
        String unitM = context.getString(R.string.unit_m_en);
        String unitKm = context.getString(R.string.unit_km_en);
        String unitKkm = context.getString(R.string.unit_kkm_en);
        if (length < ONE_KILOMETERS) {
            distance = length + unitM;
        } else if (length < ONE_HUNDRED_KILOMETERS) {
            double dis = length / ONE_KILOMETERS;
            DecimalFormat dec = new DecimalFormat("0.0");
            distance = dec.format(dis) + unitKm;
        } else if (length < ONE_THOUSAND_KILOMETERS) {
            double dis = length / ONE_KILOMETERS;
            DecimalFormat dec = new DecimalFormat("0");
            distance = dec.format(dis) + unitKm;
        } else if (length < ONE_THOUSAND_KILOMETERS * 9) {
            double dis = length / ONE_THOUSAND_KILOMETERS;
            DecimalFormat dec = new DecimalFormat("0");
            distance = dec.format(dis) + unitKkm;
        } else {
            DecimalFormat dec = new DecimalFormat("0");
            double dis = 9;
            distance = dec.format(dis) + unitKkm;
        }
        return distance;
    }

    /**
     * 转换时间为格式字符串，比如600s转换为10min
     * 规则：
     * 超过1小时:以h显示
     * 不超过1小时:以min显示
     *
     * @return 转换后的时间字符串
     */
    public static String getPhoneNaviFormatTimeByCycle(Context context, int second) {
        return getNaviFormatTimeByCircle(second, "h", "min");
    }

    /**
     * Above one hour the hour count keeps one decimal, and a trailing ".0" is cut off: 5400 s
     * gives "1.5h" and 7200 s gives "2h". Up to one hour rounded minutes are used, with 0 shown as
     * 1, and a negative minute count gives an empty string.
     */
    private static String getNaviFormatTimeByCircle(int second, String hour, String minutes) {
        String time;
        float hour1 = getHourFloat(second);
        int minute1 = getMinute(second);
        if (hour1 > 1) {
            String hourFloatText = ONE_POINT.format(hour1);
            if (hourFloatText.endsWith("0")) {
                if (hourFloatText.length() > 2) {
                    hourFloatText = hourFloatText.substring(0, hourFloatText.length() - 2);
                } else {
                    L.e(TAG, "hourFloatText = " + hourFloatText);
                }
            }
            time = hourFloatText + hour;
        } else {
            if (minute1 >= 0) {
                if (minute1 != 0) {
                    time = minute1 + minutes;
                } else {
                    time = "1" + minutes;
                }
            } else {
                time = "";
            }
        }
        return time;
    }


    private static float getHourFloat(long second) {
        return 1.0f * second / ONE_HOUR_SECOND;
    }


    public synchronized static String getFormatNaviDistanceByCycle(Context context, int length) {
        String distance;
        if (length < 1000) {
            distance = length + "/m";
        } else if (length < 1000000) {
            String dis = zeroPointZeroDecimalFormat.format(length / 1000d);
            int index = dis.lastIndexOf(".0");
            if (index != -1) {
                dis = dis.substring(0, index);
                distance = dis + "/km";
            } else {
                distance = dis + "/km";
            }

        } else {
            distance = zeroDecimalFormat.format(length / 1000d) + "/km";
        }
        return distance;
    }

    /**
     * Adds the duration to the current time and formats it on a 24-hour clock in the default time
     * zone, so 5400 s at 10:15 gives "11:45". The long multiplier keeps large second counts from
     * overflowing int.
     */
    public static String getFormatArriveTime(int second) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        return dateFormat.format(System.currentTimeMillis() + second * 1000L);
    }

    /**
     * 获取小时
     */
    private static int getHour(long second) {
        // Truncates, so 7199 s gives 1.
        return (int) (second / ONE_HOUR_SECOND);
    }

}
