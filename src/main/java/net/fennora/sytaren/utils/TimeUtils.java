/*
 * Static helpers for time arithmetic and formatting: day comparison in the default time zone,
 * relative and range labels for display, conversion between epoch millis and several
 * SimpleDateFormat patterns, and the start and end of the current local day. Nothing is shared but
 * constants, and each formatter is created per call with the default time zone. Bad or empty input
 * is reported by return values that differ from method to method (0, -1, null, "" or false)
 * instead of by exceptions.
 */
package net.fennora.sytaren.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	public static final int SECONDS_IN_DAY = 60 * 60 * 24;
	public static final long MILLIS_IN_DAY = 1000L * SECONDS_IN_DAY;
	
	/**
	 * @return timeA与timeB的时间差在一天内，并且为同一天
	 */
	public static boolean isSameDayOfMillis(final long timeA, final long timeB) {
		// Gaps of exactly one day or more fail the strict bounds before the day indices are
		// compared.
		long delta = timeA - timeB;
		return delta < MILLIS_IN_DAY && delta > -MILLIS_IN_DAY
				&& toDay(timeA) == toDay(timeB);
	}

    public static boolean isAfter(final long timeA, final long timeB) {
        // True only when timeB falls on a later local day than timeA; a later time on the same
        // local day gives false.
        return !isSameDayOfMillis(timeA, timeB) && timeB > timeA;
    }
	
	/**
	 * @return 按本地时区计算的天数
	 */
	public static long toDay(final long time) {
		// The zone offset at that instant, daylight saving included, shifts UTC millis to local
		// wall time before the integer division. Example: at +8 h (28,800,000 ms), 57,600,000 ms
		// gives 86,400,000 / 86,400,000 = day 1, while it is still day 0 in UTC.
		final long utcOffset = TimeZone.getDefault().getOffset(time);
		return ((time + utcOffset) / MILLIS_IN_DAY);
	}
	
	/**
	 * @return 格式化活动起止时间
	 */
	public static String getFormatActivityTime(long starttime, long endTime) {
		if (starttime <= 0 || endTime <= 0) {
			return null;
		}
		
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(starttime);
		// Calendar.MONTH is zero-based, hence the +1.
		int startMonth = calendar.get(Calendar.MONTH) + 1;
		int startDay = calendar.get(Calendar.DAY_OF_MONTH);
		int startHoure = calendar.get(Calendar.HOUR_OF_DAY);
		int startMinute = calendar.get(Calendar.MINUTE);
		
		calendar.setTimeInMillis(endTime);
		int endMonth = calendar.get(Calendar.MONTH) + 1;
		int endDay = calendar.get(Calendar.DAY_OF_MONTH);
		int endHoure = calendar.get(Calendar.HOUR_OF_DAY);
		int endMinute = calendar.get(Calendar.MINUTE);
		
		// Minutes are padded to two digits but months, days and hours are not, so 9:05 prints as
		// '9:05'.
		return String.format("%s月%s日 %s:%s - %s月%s日 %s:%s", 
				startMonth, startDay, startHoure, startMinute < 10 ? "0" + startMinute : startMinute,
				endMonth, endDay, endHoure, endMinute < 10 ? "0" + endMinute : endMinute);
	}
	
	static String TAG = TimeUtils.class.getSimpleName();
	/**
	 * The product 3,600,000 fits in an int, so it is exact before widening to long.
	 */
	private static long ONE_HOUR = 60 * 60 * 1000;
	private static long ONE_DAY = ONE_HOUR * 24;
	
	public static String getPartyItemDisplayTime(long createdAt) {
		if (createdAt <= 0) {
			return "";
		}
		long time = System.currentTimeMillis() - createdAt;
		// A createdAt in the future gives a negative difference and lands in the first label too.
		// Hours and days are truncated: 5.9 h shows as 5 hours, 49 h as 2 days.
		if (time <= ONE_HOUR) {
			return "刚刚";
		}else if (time < ONE_DAY) {
			return String.format("%s小时前", (int)(time / ONE_HOUR));
		}else {
			return String.format("%s天前", (int)(time / ONE_DAY));
		}
	}

	public static String formatTime(long message_time) {
		// Zero returns the literal "0" instead of the epoch; every other value, negatives
		// included, is formatted in the default zone.
		if(message_time == 0) return "0";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(new Date(message_time));
	}

	public static String formatTimeStamp(long message_time) {
		if(message_time == 0) return "0";
		// zzz prints the zone's short name, not milliseconds.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.zzz");
		return format.format(new Date(message_time));
	}

	public static long formatStringTime(String dataStr) {
		// The same 0 is returned for empty input, for a parse failure and for the epoch itself, so
		// callers cannot tell them apart.
		if (TextUtils.isEmpty(dataStr)) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return format.parse(dataStr).getTime();
		} catch (ParseException e) {
			L.e(TAG, e);
			return 0;
		}
	}

	public static String dateFormatConversion(String sTime) {
        if (TextUtils.isEmpty(sTime)) {
            return "";
        }
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Returns "" for empty input but null when sTime does not parse as yyyy-MM-dd HH:mm:ss;
		// the next two methods behave the same and differ only in the output pattern.
		String date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(format.parse(sTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
    }

	public static String dateFormatConversion_2(String sTime) {
		if(TextUtils.isEmpty(sTime)) return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = null;
		try {
			date = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(format.parse(sTime));
		}catch (ParseException e){
			e.printStackTrace();
		}
		return date;
	}

	public static String dateFormatReserveTime(String sTime) {
		if(TextUtils.isEmpty(sTime)) return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = null;
		try {
			date = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(format.parse(sTime));
		}catch (ParseException e){
			e.printStackTrace();
		}
		return date;
	}

	public static String getBeforeDays(int days) {
		// Moves the current time back by the given number of days and keeps the time of day;
		// negative days move it forward.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, - days);
		Date d = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(d);
	}

	public static String getToday() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(System.currentTimeMillis());
	}

	public static boolean isToday(String sTime){
		// Only the day part is compared, as formatted strings; an sTime that does not parse gives
		// false.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date d1 = null;
		try {
			d1 = formatter.parse(sTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date today = new Date();
		return d1 != null && formatter.format(today).equals(formatter.format(d1));
	}

	public static long dataToStamp(String sTime) {
		// On a parse failure -1 is returned and the initial Date is discarded; otherwise the
		// result is local midnight of that day in millis.
		Date dt = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			dt = formatter.parse(sTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return -1;
		}
		return dt.getTime();
	}

	public static String getBeforeDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date d = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(d);
	}

	public static Calendar getBeforeDayCal() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return calendar;
	}

	public static Calendar getToDayCal() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, 0);
		return calendar;
	}

	public static long getTimesMorning(){
		Calendar cal = Calendar.getInstance();
		// Clears every field below the day, giving local midnight at the start of today.
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long getTimesNight(){
		Calendar cal = Calendar.getInstance();
		// Hour 24 is accepted by the default lenient Calendar and rolls over to midnight at the
		// start of tomorrow, so the result is the exclusive end of today.
		cal.set(Calendar.HOUR_OF_DAY,24);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static Date getTodayMorningDate(){
		return new Date(getTimesMorning());
	}

	public static Date getTodayNightDate(){
		return new Date(getTimesNight());
	}

	public static String formatDateTime(long timeStamp) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return simpleDateFormat.format(new Date(timeStamp));
	}
}
