/*
 * Static helpers that rescale Android views. autoSizeScale multiplies the layout size by a ratio
 * and shrinks the drawing scale by its inverse. scaleViewForRight enlarges the drawing around the
 * middle of the right edge. scaleViewGroup sets every descendant's layout size to its current size
 * times a ratio. The first two run their work later through View.post and read width and height at
 * that point. scaleViewGroup reads sizes immediately, so the group must already be laid out.
 */
package net.sytaren.baidumap.utils;

import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * 视图缩放业务工具包
 */
public class ViewScaleUtils {

    private static final String TAG = "ViewScaleUtils";

    /**
     * 最近一次设置给 fl_navi_container 的自定义缩放比例
     */
    public static Float mirrorCustomScale = 1.0f;

    /**
     * 在原有视图大小基础上缩放
     *
     * @param view       需要缩放的view
     * @param scaleRatio 缩放比率
     */
    public static void autoSizeScale(View view, Float scaleRatio) {
        view.post(() -> {
            L.d(TAG, "autoSizeScale view=" + view + " , customScale=" + scaleRatio);
            //保留当前主页面的右侧自定义缩放比例，作为一个宽度参考值使用
            if (view.getId() == R.id.fl_navi_container) {
                // Stored even when scaleRatio is null, whereas the layout below falls back to
                // 1.25.
                mirrorCustomScale = scaleRatio;
                L.d(TAG, "autoSizeScale mirrorCustomScale=" + mirrorCustomScale);
            }
            // Example: a 400x200 view with ratio 1.25 gets layout 500x250 and a drawing scale of
            // 0.8, so it still looks 400x200 but lays out its content with more room. Each call
            // starts from the current size, so repeated calls compound.
            float temp = scaleRatio != null ? scaleRatio : 1.25f;
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = (int) (view.getWidth() * temp);
            layoutParams.height = (int) (view.getHeight() * temp);
            view.setLayoutParams(layoutParams);
            float scale = 1f / temp;//取倒数
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.requestLayout();
        });
    }

    /**
     * 视图未明确实际大小情况下，需要对当前view做手动放大。
     * 以右边缘、垂直居中为缩放中心。
     *
     * @param view 需要缩放的view
     * @param ratio 缩放比率
     */
    public static void scaleViewForRight(View view, Float ratio) {
        final View viewHolder = view;
        viewHolder.post(() -> {
            float scale = ratio != null ? ratio : 1.25f;
            viewHolder.setScaleX(scale);
            viewHolder.setScaleY(scale);
            // The pivot is the right edge at half the height (height >> 1), so the view grows
            // leftward and evenly up and down.
            viewHolder.setPivotX(viewHolder.getWidth());
            viewHolder.setPivotY(viewHolder.getHeight() >> 1);
            viewHolder.requestLayout();
        });
    }

    /**
     * 对于一个viewGroup内的所有子item等比例缩放
     */
    public static void scaleViewGroup(ViewGroup viewGroup, float scaleRatio) {
        // 获取容器的宽度和高度
        int containerWidth = viewGroup.getWidth();
        int containerHeight = viewGroup.getHeight();
        // 遍历容器中的所有子View，并设置它们的尺寸
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            int childWidth = child.getWidth();
            int childHeight = child.getHeight();

            // 计算子View的缩放后尺寸
            int scaledChildWidth = (int) (childWidth * scaleRatio);
            int scaledChildHeight = (int) (childHeight * scaleRatio);

            // 如果子View是容器，则递归缩放其子View
            if (child instanceof ViewGroup) {
                // Grandchildren are resized from their own current sizes before this child's new
                // size is set.
                scaleViewGroup((ViewGroup) child, scaleRatio);
            }

            //通过LayoutParams来改变宽高能实现
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();

            layoutParams.width = scaledChildWidth;
            layoutParams.height = scaledChildHeight;
            // 设置子View的新尺寸
            child.setLayoutParams(layoutParams);
        }

    }

}
