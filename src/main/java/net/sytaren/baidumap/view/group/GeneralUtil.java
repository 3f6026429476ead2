/*
 * Holds unrelated static helpers that share no state beyond the log tag. They work out an age from
 * a date's year field and check network state. They wrap keyword matches in an HTML font color,
 * clear Glide targets or memory, and change an EditText's cursor drawable through the public API
 * on newer SDKs and reflection on older ones. The last helper range-checks map coordinates.
 */
package net.sytaren.baidumap.view.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 *  这里只放置一些公用的函数
 */
public class GeneralUtil {
    public static final String TAG = "GeneralUtil";

    /**
     * 通过生日年份计算年龄
     *
     * @param date 格式为 年-月-日，取4位年份
     */
    public static int getAge(String date) {
        // Only the first dash-separated field is used. The result is the current calendar year
        // minus that field, with month and day ignored. Input with fewer than three fields, a
        // "0000" year or a non-numeric year gives 0. A year later than the current one gives a
        // negative age.
        try {
            if (!TextUtils.isEmpty(date)) {
                String[] splitDate = date.split("-");
                if (splitDate.length > 2 && !("0000".equals(splitDate[0]))) {
                    int time = Integer.parseInt(splitDate[0]);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    return calendar.get(Calendar.YEAR) - time;
                }
            }
        } catch (NumberFormatException e) {
            L.e(TAG, e);
        }
        return 0;
    }

    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkConnectToast(Context context) {
        // When the network is down on a thread without a looper, the thread gets one that is quit
        // before its loop, so the loop runs what is already queued and false is returned.
        if (!NetUtils.isOpenNetWork(context)) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
            // Only the boolean is produced here; nothing is displayed by this method.
            return false;
        }
        return true;
    }

    /**
     * 关键词高亮变色
     *
     * @param keywords 关键词
     * @param target   目标文字
     */
    public static Spanned getHeightLightText(String keywords, String target, int color) {
        // Callers must handle null, which is returned when either string is empty.
        if (TextUtils.isEmpty(keywords) || TextUtils.isEmpty(target)) {
            return null;
        }
        // String.replace is literal and replaces every occurrence of the keyword. The color int is
        // written as its decimal value. The rest of target is not escaped, so any markup it
        // contains is parsed by Html.fromHtml as well.
        return Html.fromHtml(target.replace(keywords, "<font color='" + color + "'>" + keywords + "</font>"));
    }

    public static void onClearTarget(Context context, Target target) {
        // A null target is ignored. Clearing goes through the application-level Glide request
        // manager rather than the passed context.
        if (target != null) {
            Glide.with(MainApplication.getInstance()).clear(target);
        }
    }

    /**
     * 清空Glide的内存缓存
     *
     * @param context
     */
    public static void onClearGlideMemory(Context context) {
        // Glide requires clearMemory to be called on the main thread.
        Glide.get(context).clearMemory();
    }

    /**
     * 控制光标样式
     * EditText editText 需要改变光标的EditText
     * Drawable drawable 光标的Drawable
     * */
    public static void setEditTextCursorDrawable(EditText editText, Drawable drawable) {
        // Above P, the public setTextCursorDrawable is used. Otherwise reflection looks up mEditor
        // on the direct superclass of the runtime class, which is TextView for a plain EditText.
        // For a deeper subclass, getDeclaredField throws and the outer catch only logs.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            editText.setTextCursorDrawable(drawable);
        else {
            try {
                Field textEditor = editText.getClass().getSuperclass().getDeclaredField("mEditor");
                if (textEditor == null) return;
                textEditor.setAccessible(true);
                Object mEditor = textEditor.get(editText);
                if (mEditor == null) return;

                try {
                    // First attempt: a field holding an array of two cursor drawables, with both
                    // slots filled by the same drawable. Any exception is swallowed so the next
                    // attempt runs.
                    Field cursorDrawable = mEditor.getClass().getDeclaredField("mCursorDrawable");
                    cursorDrawable.setAccessible(true);
                    Drawable[] drawables = {drawable, drawable};
                    cursorDrawable.set(mEditor, drawables);
                    return;//方法1成功则直接返回
                } catch (Exception e) {
                }

                try {
                    // Second attempt: a single-drawable field declared on the editor's own class.
                    // A failure again falls through silently.
                    Field cursorDrawable = mEditor.getClass().getDeclaredField("mDrawableForCursor");
                    cursorDrawable.setAccessible(true);
                    cursorDrawable.set(mEditor, drawable);
                    return;//方法2成功则直接返回
                } catch (Exception e) {

                }

                try {
                    // Third attempt: the same field looked up on the editor's superclass. Only
                    // this attempt logs its failure before the method returns.
                    Class cls = mEditor.getClass().getSuperclass();
                    if(cls != null){
                        Field cursorDrawable = cls.getDeclaredField("mDrawableForCursor");
                        cursorDrawable.setAccessible(true);
                        cursorDrawable.set(mEditor, drawable);
                        return;//方法3成功则直接返回
                    }
                    L.e(TAG, "superClass null");
                } catch (Exception e) {
                    L.e(TAG, e);
                }


                return;
            } catch (Exception e) {
                L.e(TAG, e);
            }
        }
    }

    /***
     *  百度SDK 经纬度业务约束
     *  限制范围： -180 <= longitude <= +180; -90 <= latitude <= +90，且均不为0
     */
    public static boolean isCoordinateValid(double lat, double lon) {

        // Bounds are inclusive, and a zero in either coordinate is rejected, so points on the
        // equator or prime meridian count as invalid. For example, (39.9, 116.4) is valid, (0,
        // 116.4) is not, and NaN fails the range comparisons and is rejected.
        return lat != 0 && lon != 0
                // 経度
                && lon <= 180 && lon >= -180
                //緯度
                && lat <= 90 && lat >= -90;
    }



}
