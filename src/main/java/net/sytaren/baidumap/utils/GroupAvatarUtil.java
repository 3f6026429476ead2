/*
 * Builds map marker bitmaps from avatar URLs. The marker layout is inflated on the calling thread,
 * and the image is fetched through Glide on a background pool. The main thread then rounds the
 * image, draws it into the layout and hands the result to the Callback. A load failure or a null
 * bitmap swaps in the default group avatar drawable, so the callback gets a bitmap either way,
 * paired with the requested URL.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;

//队里头像地图获取
public class GroupAvatarUtil {
    /**
     * Each download blocks its thread in get(), so at most five run at once and further ones wait
     * in the pool's queue.
     */
    private static final Executor executor = Executors.newScheduledThreadPool(5);//用于下载图片的executor

    private static final float[] OFFLINE_VALUES = new float[]{
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0, 0, 0, 1, 0};
    private static final ColorMatrixColorFilter OFFLINE_FILTER = new ColorMatrixColorFilter(OFFLINE_VALUES);

    private static final Paint CIRCLE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 获取头像图像
     *
     * @param avatar       头像url
     * @param callbackInfo 返回的callBack
     */
    public static void getBitmap(Context context,
                                 final String avatar,
                                 final Callback callbackInfo) {

        // The throwaway FrameLayout only gives the inflater a parent for the root's layout
        // parameters; with attachToRoot false the view stays detached and is later measured and
        // drawn by hand.
        final View view = LayoutInflater.from(context).inflate(R.layout.driver_group_back_user_marker_view,
                new FrameLayout(MainApplication.getInstance()), false);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // submit().get() blocks this pool thread until Glide delivers the
                    // circle-cropped bitmap or throws, which is why it runs on the executor rather
                    // than on the caller's thread.
                    final Bitmap bitmap = Glide.with(context)
                            .asBitmap().circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .load(avatar)
                            .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL)).submit().get();
                    CBThreadPoolExecutor.runOnMainThread(() -> {
                        if (bitmap != null) {
                            callbackInfo.invoke(avatar, getMarkerBitmap(view, bitmap));
                        } else {
                            callbackInfo.invoke(avatar, getMarkerBitmap(view, GroupInfoManager.drawableToBitmap(MainApplication.getInstance().getDrawable(R.drawable.general_icon_im_user_circle_group))));
                        }
                    });
                } catch (Exception e) {
                    CBThreadPoolExecutor.runOnMainThread(() -> callbackInfo.invoke(avatar, getMarkerBitmap(view, GroupInfoManager.drawableToBitmap(MainApplication.getInstance().getDrawable(R.drawable.general_icon_im_user_circle_group)))));
                }
            }
        });
    }

    /**
     * Puts the rounded bitmap into the layout's iv_user_icon, measures with UNSPECIFIED so the
     * view takes its natural size, lays it out at the origin and copies its drawing cache; the
     * copy survives destroyDrawingCache. A null view returns the input bitmap untouched.
     */
    private static Bitmap getMarkerBitmap(View view, Bitmap bitmap) {
        if (view != null) {
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap2 = getRoundedBitmap(bitmap);
            ImageView imageView = view.findViewById(R.id.iv_user_icon);
            imageView.setImageBitmap(bitmap2);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            bitmap = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
            view.destroyDrawingCache();
        }
        return bitmap;
    }


    /**
     * 把图片变成圆角
     *
     * @param bitmap 需要修改的图片
     * @return 圆角图片
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        //画笔
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        //圆形图像半径
        final float roundPx = bitmap.getWidth() / 2.0F;
        // 开启抗锯齿
        paint.setAntiAlias(true);
        // The canvas starts fully transparent. The round rect drawn next acts as a mask, and
        // SRC_IN then keeps bitmap pixels only where that mask is opaque. The radius is half the
        // width, so a 96x96 image becomes a circle of radius 48.
        canvas.drawARGB(0, 0, 0, 0);
        //开始绘画
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Receives the requested URL along with the finished bitmap, so one callback can tell several
     * concurrent requests apart.
     */
    public interface Callback {
        void invoke(String avatar, Bitmap bitmap);
    }
}
