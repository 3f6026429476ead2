/*
 * Shows toasts centred on the screen in three forms: a plain text toast, short or long; a default
 * toast with an image inserted before its text; and a custom toast inflated from
 * layout_toast_hint, with its root sized to the given dimensions. The two custom overloads build
 * the same view and differ only in whether the text comes from a string resource id or is a
 * literal string.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fennora.sytaren.common.R;

public class ToastUtils {

    public static void showImageToast(Context context, int resImg, String msg) {

        Toast mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);

        // The cast means this depends on the default toast view being a LinearLayout; its minimum
        // width is 160 dp, converted to pixels.
        LinearLayout toastView = (LinearLayout) mToast.getView();
        toastView.setMinimumWidth(DensityUtils.dip2px(context, 160));
        toastView.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resImg);
        // Index 0 puts the image ahead of the existing message text.
        toastView.addView(imageView, 0);

        mToast.show();
    }

    /**
     * @param resId   R.string.XXX
     */
    public static void showToast(Context context, int resId, int residth, int resHeight) {
        // Width and height go straight into LayoutParams, so they are pixels or
        // MATCH_PARENT/WRAP_CONTENT; setText(int) looks resId up as a string resource.
        View mToastView = LayoutInflater.from(context).inflate(R.layout.layout_toast_hint, null);
        ((LinearLayout)mToastView.findViewById(R.id.ll_root)).setLayoutParams(new LinearLayout
                .LayoutParams(residth, resHeight));
        ((TextView)mToastView.findViewById(R.id.tv_content)).setText(resId);
        // A Toast created with new has no text of its own and needs setView before show().
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER , 0 , 0);
        toast.setView(mToastView);
        toast.show();
    }

    public static void showToast(final Context context, final String resId) {
        // Despite its name, resId is the literal message text.
        Toast toast1 = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER , 0 , 0);
        toast1.show();
    }

    public static void showToastLong(final Context context, final String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 在中心显示一个时间短的、指定宽度和高度的自定义Toast
     */
    public static void showToast(Context ctx, String resId, int width, int height) {
        // Same as the resource-id overload, but the given string is shown as it is.
        View mToastView = LayoutInflater.from(ctx).inflate(R.layout.layout_toast_hint, null);
        ((LinearLayout)mToastView.findViewById(R.id.ll_root)).setLayoutParams(new LinearLayout
                .LayoutParams(width, height));
        ((TextView)mToastView.findViewById(R.id.tv_content)).setText(resId);

        Toast toast = new Toast(ctx);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER , 0 , 0);
        toast.setView(mToastView);

        toast.show();
    }
}
