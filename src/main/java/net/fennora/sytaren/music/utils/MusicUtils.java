/*
 * Static helpers for the music screens: they format play times and publish dates, check URLs, file
 * suffixes and network state, read embedded album art, download bitmaps on a shared thread pool,
 * map source keys to display names and set up a local play list when nothing is loaded. Three
 * static fields are shared state: sMusicTime is a reused string buffer, sdf is one date parser
 * used by both publish-date methods, and sourceMap is loaded once from preferences and then reused
 * by getSourceName.
 */
package net.fennora.sytaren.music.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

public class MusicUtils {
    /**
     * Shared buffer for convertMusicDur2Time, which clears it with setLength(0) before each use;
     * the caller gets a separate String from toString.
     */
    static StringBuilder sMusicTime = new StringBuilder();
    public static final String TAG = MusicUtils.class.getSimpleName();
    /**
     * Receives the decoded bitmap, or null on failure, from getBitmapFromURL; it is called on the
     * pool thread, not the caller's thread.
     */
    public  interface URLBitmapCallBack {
        void onResult(Bitmap bitmap);
    }

    /**
     * 将时间转换格式
     * @param time 音乐进度时间数字
     */
    public static String convertMusicDur2Time(int time) {
        // time is in milliseconds: 125000 gives dur 125, so 2 min 5 s and "02:05". Minutes are not
        // wrapped into hours, so 3725000 gives "62:05".
        if (time <= 0) return "00:00";
        int dur = time / 1000;
        int minDur = dur / 60;
        int secondDur = dur % 60;
        // This only logs; the value is still formatted as minutes.
        if (minDur > 60) {
            L.d(TAG, "what?? : dur = " + dur + ", minDur = " + minDur);
        }

        sMusicTime.setLength(0);
        if (minDur < 10) {
            sMusicTime.append('0').append(minDur).append(':');
        } else {
            sMusicTime.append(minDur).append(':');
        }
        if (secondDur < 10) {
            sMusicTime.append('0').append(secondDur);
        } else {
            sMusicTime.append(secondDur);
        }
        return sMusicTime.toString();
    }

    /**
     * Returns true only when the active network is of mobile type; no network, or any other type,
     * gives false.
     */
    public static boolean isNetWork(Context context){
        boolean has = false;
        ConnectivityManager cmg = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cmg != null) {
            info = cmg.getActiveNetworkInfo();
        }
        if(info != null && info.getType() == ConnectivityManager.TYPE_MOBILE)  return true;
        return has;
    }

    public static boolean isHttpUrl(String path){
        boolean isHttp = false;
        String http = "http://";String https = "https://";
        if(path == null) return false;
        if (path.startsWith(http) || path.startsWith(https)){
            isHttp = true;
        }
        return isHttp;
    }

    // 后缀白名单
    public static boolean formatFilter(String url) {
        // url must be non-null. The suffix runs from the last '.' and is lowercased, so "a.MP3"
        // passes, while "dir.v1/song" yields ".v1/song" and fails.
        boolean result = false;
        int index = url.lastIndexOf('.');
        if (index < 0) return result;
        String format = url.substring(index).toLowerCase();
        if (".wav".equals(format) ||
                ".mp3".equals(format) ||
                ".aac".equals(format) ||
                ".m4a".equals(format) ||
                ".flac".equals(format) ||
                ".ogg".equals(format) ||
                ".amr".equals(format) ||
                ".wma".equals(format))
            result = true;
        return result;
    }

    /**
     * Keeps only the text before the first space, parses it as yyyy-MM-dd (midnight, local time)
     * and counts whole 24-hour periods to now. A count of 0 gives "today" plus the update suffix,
     * 1 to MAX_DIFF_DAYS gives "N" plus the before and update strings, and anything else gives the
     * date part plus the update suffix. For example, 34 hours since that midnight gives 1.
     */
    public static String getFormatPublishDate(String time,Context context){
        Resources resources = context.getResources();

        if(TextUtils.isEmpty(time)){
            return "";
        }
        String changTime = time;
        String newtime = time;
        // A space at index 0 is not a separator, so the whole string is parsed.
        if(time != null && time.indexOf(" ")>0){
            changTime = time.substring(0, time.indexOf(" "));
            newtime = time.substring(0, time.indexOf(" "));
        }

        try {
            Date date = sdf.parse(newtime);
            //new Date().getTime()当前毫秒数 date.getTime()获取date毫秒数。两个时间差再除1000ms再除60 s 再除60min 再除24 就是剩余天数
            long bDays = (new Date().getTime()-date.getTime())/1000/60/60/24;
            if(bDays == 0){
                return resources.getString(R.string.music_date_today)+resources.getString(R.string.music_date_update);
            }else if(bDays<=MAX_DIFF_DAYS){
                //输出几天前
                changTime = bDays+resources.getString(R.string.music_date_before);
                return changTime+resources.getString(R.string.music_date_update);
            }
        }catch (ParseException e){
            // Unparseable input yields an empty string rather than the raw text.
            L.e(TAG, e);
            return "";
        }
        changTime = changTime + resources.getString(R.string.music_date_update);
        return changTime;
    }

    /**
     * A list variant with no update suffix. Up to 24 whole hours it shows hours, raising 0 to 1.
     * Beyond that it shows days up to MAX_DIFF_DAYS, and after that the bare date. For example, 30
     * hours gives bDays 1, so "1" plus the before string.
     */
    public static String getFormatPublishDateForXmlyList(String time,Context context){
        Resources resources = context.getResources();

        if(TextUtils.isEmpty(time)){
            return "";
        }
        String changTime = time;
        String newtime = time;
        if(time != null && time.indexOf(" ")>0){
            changTime = time.substring(0, time.indexOf(" "));
            newtime = time.substring(0, time.indexOf(" "));
        }

        try {
            Date date = sdf.parse(newtime);
            Date now = new Date();
            long bHours = (now.getTime()-date.getTime())/1000/60/60;

            if (bHours <= 24){
                if(bHours <= 0) {
                    bHours = 1;
                }
                changTime = bHours+resources.getString(R.string.hour_before);
            }else {
                long bDays = (now.getTime()-date.getTime())/1000/60/60/24;
                if(bDays == 0){
                    return resources.getString(R.string.music_date_today);
                }else if(bDays<=MAX_DIFF_DAYS){
                    //输出几天前
                    changTime = bDays+resources.getString(R.string.music_date_before);
                }
            }
        }catch (ParseException e){
            L.e(TAG, e);
            return "";
        }
        return changTime;
    }

    /**
     * Returns "" when getSourceName gives null or empty; otherwise the from-prefix string followed
     * by the name.
     */
    public static String getFromSourceName(String sourceName,Context context){
        String from = getSourceName(sourceName,context);
        if (TextUtils.isEmpty(from)){
            return "";
        }else {
            return context.getResources().getString(R.string.music_source_from)+from;
        }
    }

    public static boolean isUnknown(String unknown) {
        // True for "<unknown>" in any case, for null or empty, and for whitespace-only text.
        // isEmpty runs before trim, so null never reaches trim.
        return "<unknown>".equalsIgnoreCase(unknown) || TextUtils.isEmpty(unknown) || unknown == null || "".equals(unknown.trim());
    }

    public static <T> void removeSameItem(List<T> list) {//去除list中重复的元素
        // Keeps the first occurrence of each element by equals, in order, then rewrites the list
        // in place. The list must be modifiable, and the contains scan makes this quadratic.
        if (list != null && list.size() > 0) {
            List<T> result = new ArrayList<>();
            for (T eachCity : list){
                if (!result.contains(eachCity)){
                    result.add(eachCity);
                }
            }
            list.clear();
            list.addAll(result);
        }
    }

    /**
     * The pattern holds a date only, which is why both publish-date methods strip the time part
     * before parsing.
     */
    private static final SimpleDateFormat sdf  = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Age in days above which publish dates are shown as the raw date instead of "N days before".
     */
    public static final int MAX_DIFF_DAYS = 3;

    /**
     * Text length at which the album index text size steps down.
     */
    private static final int INDEX_LEN = 3;

    /**
     * 设置字长
     * @param tv
     */
    public static void setAlbumIndexTextSize(TextView tv) {
        if (tv != null && tv.getText() != null) {
            int len = tv.getText().length();
            // Lengths 0–2 use 18dp, exactly 3 uses 14dp and longer text uses 12dp.
            if (len < INDEX_LEN && len >= 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            } else if (len == INDEX_LEN) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
        }
    }

    /**
     * Returns the embedded cover bytes. It gives null when the file has no picture or the source
     * cannot be opened; release runs either way and its own failures are ignored.
     */
    public static byte[] getAlbumThumbnail(String url) {
        byte[] data = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            data = retriever.getEmbeddedPicture();//获得音频中的图片。
        } catch (Exception e) {
            L.e(TAG, e);//获取数据错误
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ignored) {
            }
        }
        return data;
    }

    public static boolean checkNetwork(Context context) {
        // Same check, with no toast shown.
        return checkNetwork(context, false);
    }

    public static boolean checkNetwork(Context context, boolean isDisplayToast) {
        // The NetUtils result is returned unchanged. The toast only chooses its display, and only
        // when offline and asked to show it.
        boolean network = NetUtils.isOpenNetWork(context);
        if (!network && isDisplayToast) {
            if (MediaProjectService.getInstance().isSplitScreenMode()) {
                MToast.show(R.string.stander_network_avoid);
            } else {
                CToast.show(R.string.stander_network_avoid);
            }
        }
        return network;
    }

    /**
     * 从网络中获取图片转换成Bitmap
     * @param path
     */
    public static void getBitmapFromURL(final String path, final URLBitmapCallBack callBack) {
        // All of the work runs on the shared pool, so the callback fires on that thread. An
        // IOException, which includes a malformed URL, yields null. decodeStream also returns null
        // for data that is not an image.
        CBThreadPoolExecutor.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Connect timeout 5 s, read timeout 10 s.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    callBack.onResult(bitmap);
                } catch (IOException e) {
                    callBack.onResult(null);
                }
            }
        });
    }

    /**
     * 部分字符串的获取
     *
     * @param seconds 秒数
     * @return String 时分秒字符串
     */
    public static String getStrOfSeconds(long seconds) {
        // seconds is a plain second count, and whole days are dropped by % 86400. So 45 gives
        // "00:45", 125 gives "02:05", 3725 gives "1:02:05" and 90000 gives "1:00:00".
        if (seconds <= 0) return "00:00";
        long daySeconds = seconds % 86400;
        long hour = daySeconds / 3600;
        long hourRest = daySeconds % 3600;
        long min = hourRest / 60;
        long sec = hourRest % 60;
        if (seconds < 60) return String.format(Locale.getDefault(), "00:%02d", sec);
        return seconds < 3600 ? String.format(Locale.getDefault(), "%02d:%02d", min, sec) :
                String.format(Locale.getDefault(), "%d:%02d:%02d", hour, min, sec);
    }

    public static Runnable getInitSourceMapRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Reads the stored timestamp under "music_source_map_date", parses it with
                // Constant.DATE_FORMAT_COMMON and converts the elapsed milliseconds to days. A
                // parse failure is only logged.
                String timeStr = SpUtil.getString(MainApplication.getInstance(), "music_source_map_date", "");
                if (!TextUtils.isEmpty(timeStr)){
                    try {
                        Date before = Constant.DATE_FORMAT_COMMON.parse(timeStr);
                        Date now = new Date();
                        long ms = now.getTime() - before.getTime();
                        TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS);
                    } catch (ParseException e) {
                        L.e(TAG, e);
                    }
                }
            }
        };
    }

    /**
     * Loaded lazily from the "music_source_map" preference. It stays null if parsing fails, so the
     * load is tried again on the next call.
     */
    private static Map<String, String> sourceMap;

    public static String getSourceName(String source,Context context){
        if (sourceMap == null){
            try {
                sourceMap = GsonUtils.fromJson(SpUtil.getString(context,"music_source_map",""),HashMap.class);
            }catch (Exception e){
            }
        }
        // Once the map is loaded, its lookup is final even when the key is missing (null); the
        // fixed table in getSource is used only when the map could not be loaded.
        if (sourceMap != null) {
            return sourceMap.get(source);
        }else {
            return getSource(source);
        }
    }

    public static String getSource(String source) {
        // A fixed case-insensitive table of display names; unknown keys give "".
        if ("local".equalsIgnoreCase(source)) {
            return "本地音乐";
        } else if ("ximalaya".equalsIgnoreCase(source)) {
            return "喜马拉雅FM";
        } else if ("duotin".equalsIgnoreCase(source)) {
            return "多听FM";
        } else if ("kaola".equalsIgnoreCase(source)) {
            return "考拉FM";
        } else if ("qingting".equalsIgnoreCase(source)) {
            return "蜻蜓FM";
        } else if ("qplay".equalsIgnoreCase(source)) {
            return "QQ音乐";
        }
        return "";
    }

    /**
     * 校验本地播放的音乐列表是否有效
     */
    public static void checkInitLocalAudioList(){
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (playing!=null) {
            // The current type must be non-null, since equals runs before the emptiness check.
            // Only the local or empty type is handled.
            String currentType = playing.getCurrentMusicType();
            if (currentType.equals("local") || TextUtils.isEmpty(currentType)) {
                // With no album loaded, this builds a local "play_all" album, loads its list with
                // index -1 and sets the type to local if it was empty. It returns early when there
                // are no local albums.
                if (playing.getPlayingAudioAlbum() == null) {
                    //如果当前没有播放记录
                    List<AudioAlbum> albumList = LocalMusicController.get().getAudioAlbumList();
                    if (albumList == null || albumList.size() == 0){
                        return;
                    }
                    AudioAlbum album = new AudioAlbum();
                    album.setName("play_all");
                    album.setSource("local");
                    playing.setAudioAlbum(album);
                    playing.setAudioInfoList(LocalMusicController.get().getAudioInfoList(album.getName()), -1);
                    if (TextUtils.isEmpty(currentType)){
                        playing.setCurrentMusicType("local");
                    }
                } else {
                    AudioInfo info = playing.getPlayingAudioInfo();
                    L.d(TAG,"playingAduioInfo: "+info);
                }
            }

        }
    }
}
