/*
 * Answers spoken questions about the clock time, the Gregorian date and the lunar date for today,
 * yesterday, the day before yesterday, tomorrow and the day after tomorrow. process matches the
 * raw recognized text against whole-string patterns in a fixed order. It tries the clock time
 * first, then the five relative-day date patterns, and only then the lunar pattern, whose prefix
 * picks the day offset. The reference moment comes from the recognition result's time stamp, with
 * the device clock as the fallback. The reply is returned as speech text with a Succeed code, or
 * with None when nothing matched.
 */
package net.fennora.sytaren.speech.slaver;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.LunarUtils;

public class SlaverTime extends VoiceSlaver {
    /**
     * Every group is optional, so the whole-string match accepts short forms such as 几点 as well as
     * 现在时间是几点了, and an empty text matches too.
     */
    private static final Pattern timeQueryPattern = Pattern.compile("(现在|当前|目前)?(时间)?是?(几点|啥时候|多少)?([了啦啊])?");

    /**
     * This pattern is tested before the other day patterns, so a question with no day word, such
     * as 几号 or 星期几, is answered for today.
     */
    private static final Pattern todayPattern = Pattern.compile("(今天|当前|目前|今日)?(日期)?是?(啥|什么)?(日子)?((几月)?)(多少|几)?号?(星期几|周几)?([了啦啊])?");

    private static final Pattern yesterdayPattern = Pattern.compile("(昨天|昨日)?(日期)?是?(啥|什么)?(日子)?(多少|几)?号?(星期几|周几)?([了啦啊])?");
    private static final Pattern dayBeforeYesterdayPattern = Pattern.compile("(前天|前日)?(日期)?是?(啥|什么)?(日子)?(多少|几)?号?(星期几|周几)?([了啦啊])?");
    private static final Pattern tomorrowPattern = Pattern.compile("(明天|明日)?(日期)?是?(啥|什么)?(日子)?(多少|几)?号?(星期几|周几)?([了啦啊])?");
    private static final Pattern dayAfterTomorrowPattern = Pattern.compile("(后天|后日)?(日期)?是?(啥|什么)?(日子)?(多少|几)?号?(星期几|周几)?([了啦啊])?");

    /**
     * Group 1 captures whatever comes before 农历 or 阴历, and process matches it against the day-word
     * patterns below. So 明天农历几号 yields the prefix 明天, while 农历几号 yields an empty prefix.
     */
    private static final Pattern lunarDatePattern = Pattern.compile("(.*)?(?:[农阴])历(?:啥|什么)?(?:日子)?(?:多少|几)?号?(?:[了啦啊])?");


    private static final Pattern todayWordPattern = Pattern.compile("今天|当前|目前|今日");
    private static final Pattern yesterdayWordPattern = Pattern.compile("昨天|昨日");
    private static final Pattern dayBeforeYesterdayWordPattern = Pattern.compile("前天|前日");
    private static final Pattern tomorrowWordPattern = Pattern.compile("明天|明日");
    private static final Pattern dayAfterTomorrowWordPattern = Pattern.compile("后天|后日");

    /**
     * Result returned from process; code stays None unless a pattern matched, and isExit reports
     * true for every answer.
     */
    public static class SlaverTimeResult extends ProcessResult {
        private ProcessResultCode code;
        private String tts;

        @Override
        public ProcessResultCode getResult() {
            return code;
        }

        @Override
        public String getTTS() {
            return tts;
        }

        @Override
        public Object getObject() {
            return null;
        }

        @Override
        public boolean isExit() {
            return true;
        }
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }

    @Override
    public ProcessResult process(SRData keepSRData, boolean isCheckProcess) {
        // None is the default, so text that matches no pattern reaches the caller as no match.
        SlaverTimeResult result = new SlaverTimeResult();
        result.code = ProcessResultCode.None;
        String str = keepSRData.getRawText();
        Matcher timeQueryM = timeQueryPattern.matcher(str);
        if (timeQueryM.matches()) {
            result.code = ProcessResultCode.Succeed;
            StringBuilder sb = new StringBuilder();
            sb.append("现在时间");
            String timeStr = keepSRData.getBiz_result().getTime_stamp();
            Date date;
            // The time stamp is read as hours and minutes on a twelve-hour clock; when it is
            // missing, empty or fails to parse, the device clock is used instead.
            SimpleDateFormat smp = new SimpleDateFormat("hh:mm");
            try {
                if(timeStr == null || timeStr.length() == 0) {
                    date = new Date(System.currentTimeMillis());
                }else {
                    date = smp.parse(timeStr);


                }
            }catch (ParseException e) {
                date = new Date(System.currentTimeMillis());
            }
            // The time is reformatted as twelve-hour hh:mm, so the AM_PM field below supplies the
            // 上午 or 下午 prefix; for example, 14:05 is spoken as 下午02:05.
            timeStr = smp.format(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int ap = calendar.get(Calendar.AM_PM);
            if(ap == 0) {
                timeStr = "上午" + timeStr;
            }else {
                timeStr = "下午" + timeStr;
            }
            sb.append(timeStr);
            result.tts = sb.toString();
        } else  if(todayPattern.matcher(str).matches()) {
            result.code = ProcessResultCode.Succeed;
            // Each branch prefixes its day word and passes the matching day offset, from -2 for 前天
            // to 2 for 后天.
            result.tts = "今天" + formatDateOffset(keepSRData.getBiz_result().getTime_stamp(), 0);
        } else if(yesterdayPattern.matcher(str).matches()) {
            result.code = ProcessResultCode.Succeed;
            result.tts = "昨天" + formatDateOffset(keepSRData.getBiz_result().getTime_stamp(), -1);
        } else if(dayBeforeYesterdayPattern.matcher(str).matches()) {
            result.code = ProcessResultCode.Succeed;
            result.tts = "前天" + formatDateOffset(keepSRData.getBiz_result().getTime_stamp(), -2);
        } else if(tomorrowPattern.matcher(str).matches()) {
            result.code = ProcessResultCode.Succeed;
            result.tts = "明天" + formatDateOffset(keepSRData.getBiz_result().getTime_stamp(), 1);
        } else if(dayAfterTomorrowPattern.matcher(str).matches()) {
            result.code = ProcessResultCode.Succeed;
            result.tts = "后天" + formatDateOffset(keepSRData.getBiz_result().getTime_stamp(), 2);
        } else {
            Matcher lunarDateMatcher = lunarDatePattern.matcher(str);
            if(lunarDateMatcher.matches()) {
                String whenWord = lunarDateMatcher.group(1);
                // An empty prefix counts as today, and a prefix that is none of the listed day
                // words leaves the code at None.
                if(TextUtils.isEmpty(whenWord) || todayWordPattern.matcher(whenWord).matches()) {
                    result.code = ProcessResultCode.Succeed;
                    result.tts = "今天农历" + formatLunarDateOffset(keepSRData.getBiz_result().getTime_stamp(), 0);
                } else if(yesterdayWordPattern.matcher(whenWord).matches()) {
                    result.code = ProcessResultCode.Succeed;
                    result.tts = "昨天农历" + formatLunarDateOffset(keepSRData.getBiz_result().getTime_stamp(), -1);
                } else if(dayBeforeYesterdayWordPattern.matcher(whenWord).matches()) {
                    result.code = ProcessResultCode.Succeed;
                    result.tts = "前天农历" + formatLunarDateOffset(keepSRData.getBiz_result().getTime_stamp(), -2);
                } else if(tomorrowWordPattern.matcher(whenWord).matches()) {
                    result.code = ProcessResultCode.Succeed;
                    result.tts = "明天农历" + formatLunarDateOffset(keepSRData.getBiz_result().getTime_stamp(), 1);
                } else if(dayAfterTomorrowWordPattern.matcher(whenWord).matches()) {
                    result.code = ProcessResultCode.Succeed;
                    result.tts = "后天农历" + formatLunarDateOffset(keepSRData.getBiz_result().getTime_stamp(), 2);
                }
            }
        }

        return result;
    }

    /**
     * Builds the spoken Gregorian date for the time stamp shifted by offsetDay whole days. A null
     * stamp uses the device clock, and a stamp that is not in yyyy-MM-dd HH:mm:ss form, including
     * an empty one, falls back to the clock through ParseException. The 1000L factor makes the
     * product a long; an offset of -2 subtracts 172,800,000 ms.
     */
    private String formatDateOffset(String timeStamp, int offsetDay) {
        SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = timeStamp == null ? new Date(System.currentTimeMillis()) : smp.parse(timeStamp);
        }catch (ParseException e) {
            date = new Date(System.currentTimeMillis());
        }
        date = new Date(date.getTime() + offsetDay * 24 * 60 * 60 * 1000L);
        String targetTime = smp.format(date);
        String [] timeTempArr = targetTime.split(" ");
        // The month and day are taken from the formatted text, so they keep their leading zeros:
        // month 03 and day 07 read as 03月07日, followed by the weekday.
        String [] yearMonDay = timeTempArr[0].split("-");
        return yearMonDay[1] + "月" + yearMonDay[2] + "日," + getWeekdayString(date);
    }

    /**
     * Parses and shifts the date the same way as formatDateOffset, then passes the numeric year,
     * month and day to LunarUtils for the lunar wording. It appends the weekday of the shifted
     * Gregorian date.
     */
    private String formatLunarDateOffset(String timeStamp, int offsetDay) {
        SimpleDateFormat smp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = timeStamp == null ? new Date(System.currentTimeMillis()) : smp.parse(timeStamp);
        }catch (ParseException e) {
            date = new Date(System.currentTimeMillis());
        }
        date = new Date(date.getTime() + offsetDay * 24 * 60 * 60 * 1000L);
        String targetTime = smp.format(date);
        LunarUtils lunarUtils = new LunarUtils();
        String [] timeTempArr = targetTime.split(" ");
        String [] yearMonDay = timeTempArr[0].split("-");
        return lunarUtils.getTranslateLunarString(Integer.parseInt(yearMonDay[0]), Integer.parseInt(yearMonDay[1]), Integer.parseInt(yearMonDay[2])) + "," + getWeekdayString(date);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, to its Chinese
     * weekday name.
     */
    private String getWeekdayString(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        switch (weekDay) {
            case 1:return "星期日";
            case 2:return "星期一";
            case 3:return "星期二";
            case 4:return "星期三";
            case 5:return "星期四";
            case 6:return "星期五";
            case 7:return "星期六";
        }
        return "";
    }

    @Override
    public String getStatFriendlyName() {
        return "时间查询";
    }
}
