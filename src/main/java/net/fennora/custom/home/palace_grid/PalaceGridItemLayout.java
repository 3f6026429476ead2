/*
 * Custom frame that sizes and places a grid cell's parts from its own measured height: a click
 * area and an icon, with wave progress and pause overlays stacked on the icon, plus a hint dot,
 * two corner badges, and a title below. onMeasure lets FrameLayout measure everything and then
 * re-measures the square parts as fixed fractions of the height. onLayout then overrides the
 * frame's placement, centering the icon block with the title and putting the badges on corners
 * that flip for right-to-left layouts. PalaceGridItem looks up the same child ids in this view.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

import net.fennora.custom.home.CornerRadiusImageView;
import net.fennora.custom.home.R;

public class PalaceGridItemLayout extends FrameLayout {

    private static final String TAG = "PalaceGridItemLayout";

    private View vClick;
    private CornerRadiusImageView vIcon;
    private CornerRadiusImageView vHintPoint;
    private CornerRadiusImageView vNewSubscript;
    private CornerRadiusImageView vSubscript;
    private WaveProgressView vProgress;
    private CornerRadiusImageView vIconPause;
    private TextView vTitle;

    public PalaceGridItemLayout(@NonNull Context context) {
        this(context, null);
    }

    public PalaceGridItemLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PalaceGridItemLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the item layout into this frame; all eight children must exist in it, because
        // measuring and layout use them without null checks.
        inflate(context, R.layout.palace_grid_item_custom, this);
        vClick = findViewById(R.id.v_click);
        vIcon = findViewById(R.id.iv_icon);
        vHintPoint = findViewById(R.id.iv_hint_point);
        vNewSubscript = findViewById(R.id.iv_new_subscript);
        vSubscript = findViewById(R.id.iv_subscript);
        vProgress = findViewById(R.id.iv_progress);
        vIconPause = findViewById(R.id.iv_pause);
        vTitle = findViewById(R.id.tv_title);
    }

    /**
     * Squares are derived from the measured height. For a height of 200px, the click area is 124,
     * the icon, progress and pause views are 112, the hint dot is 20 and the subscript is 40. The
     * new badge keeps the frame's own measurement.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int iconSize = (int) (getMeasuredHeight() * 0.622f);
        vClick.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        iconSize = (int) (getMeasuredHeight() * 0.562f);
        vIcon.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        vProgress.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        vIconPause.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        iconSize = (int) (getMeasuredHeight() * 0.100f);
        vHintPoint.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        iconSize = (int) (getMeasuredHeight() * 0.200f);
        vSubscript.measure(
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
        // The title is measured against the parent's specs, so its width follows its text and is
        // not tied to the icon.
        measureChild(vTitle, widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Ignores the frame's gravity-based placement. The click area and the title, together with a
     * 4dp gap, are centered vertically as one block, and the other parts are placed relative to
     * that block.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final boolean isLayoutRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        int vWidth = getMeasuredWidth();
        int vHeight = getMeasuredHeight();
        int iconWidth = vClick.getMeasuredWidth();
        int iconHeight = vClick.getMeasuredHeight();
        int titleWidth = vTitle.getMeasuredWidth();
        int titleHeight = vTitle.getMeasuredHeight();
        int padding = dip2px(4f);
        Rect iconRect = new Rect();
        iconRect.left = (vWidth - iconWidth) / 2;
        // For example, with a height of 200, a click area of 124, a title of 40 and a padding of
        // 8, the top is (200 − 124 − 40 − 8) / 2 = 14.
        iconRect.top = (vHeight - iconHeight - titleHeight - padding) / 2;
        iconRect.right = iconRect.left + iconWidth;
        iconRect.bottom = iconRect.top + iconHeight;
        vClick.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);


        int iconWidth_inner = vIcon.getMeasuredWidth();
        int iconHeight_inner = vIcon.getMeasuredHeight();

        // Centers the icon inside the click area; with 124 and 112 the inset is 6px on each side.
        int iconLeft_inner = iconRect.left + (iconWidth - iconWidth_inner) / 2;
        int iconTop_inner = iconRect.top + (iconHeight - iconHeight_inner) / 2;
        vIcon.layout(iconLeft_inner, iconTop_inner, iconLeft_inner + iconWidth_inner, iconTop_inner + iconHeight_inner);

        int hintWidth = vHintPoint.getMeasuredWidth();
        int hintHeight = vHintPoint.getMeasuredHeight();
        // The dot's end edge sits at the click area's top end corner: the right edge in
        // left-to-right layouts, the left edge in right-to-left ones.
        int hintPointEndX = isLayoutRtl ? iconRect.left : iconRect.right;
        int hintPointEndY = iconRect.top;
        vHintPoint.layout(hintPointEndX - hintWidth, hintPointEndY, hintPointEndX, hintPointEndY + hintHeight);

        int subscriptNewWidth = vNewSubscript.getMeasuredWidth();
        int subscriptNewHeight = vNewSubscript.getMeasuredHeight();
        // In right-to-left layouts the badge's left edge lines up with the icon's left edge;
        // otherwise its right edge lines up with the icon's right edge.
        int subscriptEndX = isLayoutRtl ? (iconLeft_inner + subscriptNewWidth) : (iconLeft_inner + iconWidth_inner);
        int subscriptEndY = iconTop_inner;
        vNewSubscript.layout(subscriptEndX - subscriptNewWidth, subscriptEndY, subscriptEndX,
                subscriptEndY + subscriptNewHeight);

        int progressWidth = vProgress.getMeasuredWidth();
        int progressHeight = vProgress.getMeasuredHeight();
        // Progress and pause were measured the same size as the icon, so both cover it exactly.
        vProgress.layout(iconLeft_inner, iconTop_inner, iconLeft_inner + progressWidth, iconTop_inner + progressHeight);

        int pauseWidth = vIconPause.getMeasuredWidth();
        int pauseHeight = vIconPause.getMeasuredHeight();
        vIconPause.layout(iconLeft_inner, iconTop_inner, iconLeft_inner + pauseWidth, iconTop_inner + pauseHeight);

        int subscriptWidth = vSubscript.getMeasuredWidth();
        int subscriptHeight = vSubscript.getMeasuredHeight();
        int subscriptR;
        int subscriptB;
        // END places the subscript on the end side of the click area and any other horizontal
        // value on the start side, mirrored for right-to-left. BOTTOM anchors it to the bottom
        // edge, and anything else to the top.
        if ((mSubscriptGravity & GravityCompat.END) == GravityCompat.END) {
            if (isLayoutRtl) {
                subscriptR = iconRect.left + subscriptWidth;
            } else {
                subscriptR = iconRect.right;
            }
        } else {
            if (isLayoutRtl) {
                subscriptR = iconRect.right;
            } else {
                subscriptR = iconRect.left + subscriptWidth;
            }
        }
        if ((mSubscriptGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            subscriptB = iconRect.bottom;
        } else {
            subscriptB = iconRect.top + subscriptHeight;
        }
        vSubscript.layout(subscriptR - subscriptWidth, subscriptB - subscriptHeight, subscriptR, subscriptB);

        int titleWidth_inner = vTitle.getMeasuredWidth();
        int titleHeight_inner = vTitle.getMeasuredHeight();
        // The title is centered horizontally across the whole frame and placed one padding below
        // the click area.
        int titleLeft = (vWidth - titleWidth_inner) / 2;
        int titleTop = iconRect.bottom + padding;
        vTitle.layout(titleLeft, titleTop, titleLeft + titleWidth_inner, titleTop + titleHeight_inner);
    }

    /**
     * Defaults to the bottom end corner; setSubscriptTop and setSubscriptGravity in PalaceGridItem
     * change it.
     */
    private int mSubscriptGravity = Gravity.BOTTOM | GravityCompat.END;

    protected void setSubscriptGravity(int subscriptGravity) {
        this.mSubscriptGravity = subscriptGravity;
        this.invalidate();
    }


    /**
     * Adding 0.5 rounds to the nearest pixel: 4dp at a density of 2.625 gives 10.5 + 0.5 = 11.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
