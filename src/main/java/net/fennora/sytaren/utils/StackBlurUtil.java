/*
 * Produces downscaled, blurred bitmaps with RenderScript's intrinsic blur. Two background
 * drawables are decoded, shrunk to one eighth and blurred on a worker thread. The results are
 * cached in static fields that getBitmap returns and release recycles. rsBlur applies the same
 * shrink-and-blur to a caller's bitmap and recycles that input.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;

public class StackBlurUtil {

    /**
     * Cached blurred backgrounds shared by getBitmap, loadBitmap and release; loadBitmap assigns
     * them from its worker thread.
     */
    private static Bitmap portBitmap;
    private static Bitmap landBitmap;

    /**
     * Shrinks source by scale with nearest-neighbour sampling (filter false), blurs the small copy
     * and writes the result back into it; source is left untouched. With scale 0.125 a 1080×1920
     * image becomes 135×240, and radius 20 there spans about 160 pixels of the original.
     * ScriptIntrinsicBlur accepts radii up to 25.
     */
    private static Bitmap blurScaled(Context context, Bitmap source, float radius, float scale) {

        int scaleWidth = (int) (source.getWidth() * scale);
        int scaleHeight = (int) (source.getHeight() * scale);

        L.d("StackBlurUtil", "rsBlur: radius=" + radius + " ,scale=" + scale + " ,scaleWidth=" + scaleWidth + " ,scaleHeight=" + scaleHeight);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(source, scaleWidth, scaleHeight, false);

        L.i("StackBlurUtil", "rsBlur: size:" + inputBitmap.getWidth() + "," + inputBitmap.getHeight());

        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The output allocation has the same type as the input, so copyTo fits back into
        // inputBitmap.
        Allocation output = Allocation.createTyped(rs, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(input);
        /**
         * Set the blur radius
         */
        script.setRadius(radius);
        /**
         * Start the ScriptIntrinisicBlur
         */
        script.forEach(output);
        /**
         * Copy the output to the blurred bitmap
         */
        output.copyTo(inputBitmap);

        // A new RenderScript context is created for each blur and destroyed here to free its
        // native resources.
        rs.destroy();

        return inputBitmap;
    }

    public static Bitmap getBitmap(boolean isLandscape) {
        // A missing cache entry starts an asynchronous load, so the first call can still return
        // null; a later call returns the cached bitmap.
        if (StackBlurUtil.portBitmap == null || StackBlurUtil.landBitmap == null) {
            loadBitmap();
        }
        return isLandscape ? StackBlurUtil.landBitmap : StackBlurUtil.portBitmap;
    }

    public static void loadBitmap() {
        if (StackBlurUtil.portBitmap == null || StackBlurUtil.landBitmap == null) {
            // Decoding and blurring run off the calling thread. The portrait field is assigned
            // first and the landscape field after its own blur.
            CBThreadPoolExecutor.runOnSubThread(() -> {
                long startMillis;
                startMillis = System.currentTimeMillis();
                Resources resources = MainApplication.getInstance().getResources();
                Bitmap source = BitmapFactory.decodeResource(resources, net.fennora.sytaren.ec.R.drawable.theme_ivi_home_img_verticalbg);
                portBitmap = blurScaled(MainApplication.getInstance(), source, 20, 0.125f);

                L.d("StackBlurUtil", "loadBitmap: port bitmap cost: " + (System.currentTimeMillis() - startMillis));

                startMillis = System.currentTimeMillis();
                Bitmap sourceLand = BitmapFactory.decodeResource(resources, net.fennora.sytaren.ec.R.drawable.theme_ivi_home_img_horizontalbg);
                landBitmap = blurScaled(MainApplication.getInstance(), sourceLand, 20, 0.125f);

                L.d("StackBlurUtil", "loadBitmap: land bitmap cost: " + (System.currentTimeMillis() - startMillis));
            });
        }
    }

    /**
     * Recycles both cached bitmaps and clears the fields, so the next getBitmap reloads them.
     */
    public static void release() {
        if (landBitmap != null) {
            landBitmap.recycle();
            landBitmap = null;
        }
        if (portBitmap != null) {
            portBitmap.recycle();
            portBitmap = null;
        }
    }

    /**
     * 缩小并模糊 Bitmap
     *
     * @param context           上下文
     * @param maxBlurRadius     最大模糊半径
     * @param scale             缩放大小
     * @param srcBitmap         用于缩小的图
     * @return                  缩小并模糊后的Bitmap
     */
    public static Bitmap rsBlur(Context context, int maxBlurRadius,
                                float scale, Bitmap srcBitmap) {
        final long startMs = System.currentTimeMillis();

        // 缩放
        int width = (int) (srcBitmap.getWidth() * scale);
        int height = (int) (srcBitmap.getHeight() * scale);
        // Zoom out picture
        Bitmap bckInRgba = Bitmap.createScaledBitmap(srcBitmap, width, height, false);
        // The caller's bitmap is recycled right after the scaled copy is made, so it must not be
        // used again.
        srcBitmap.recycle();

        // 创建RenderScript
        RenderScript rs = RenderScript.create(context);
        // 由于RenderScript并没有使用VM来分配内存,所以需要使用Allocation类来创建和分配内存空间
        Allocation input = Allocation.createFromBitmap(rs, bckInRgba);
        // 创建一个相同类型和大小的Allocation
        Allocation output = Allocation.createTyped(rs, input.getType());

        /**
         * 设置渲染的模糊程度
         *
         * value 为模糊半径 ,可以在1-25之间选择
         */
        ScriptIntrinsicBlur blurInstrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blurInstrinsic.setInput(input);
        blurInstrinsic.setRadius(maxBlurRadius); // 半径大小
        blurInstrinsic.forEach(output); // 执行模糊并写入输出
        // 将输出复制到缩放图中
        output.copyTo(bckInRgba);
        // 销毁RenderScript
        rs.destroy();

        final long endMs = System.currentTimeMillis();
        L.d("StackBlurUtil", "rsBlur() cost:" + (endMs - startMs));

        return bckInRgba;
    }
}
