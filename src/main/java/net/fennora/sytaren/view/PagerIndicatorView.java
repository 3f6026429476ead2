/*
 * Draws a row of rounded page dots, with the selected page shown as a wider pill, and reports taps
 * on a dot through OnSelectedIndexChanged. createIndicators rebuilds every dot from a count and a
 * selected index, which it stores. onPageSelected swaps the size and drawable of the old and new
 * selected dots in place. onDataSetChanged and onThemeChanged rebuild the row from the stored
 * values. All unselected dots share one ShapeDrawable and the selected dot uses another, so
 * recolouring the two drawables recolours every dot.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

/**
 * 分页pager组件
 */
public class PagerIndicatorView extends LinearLayout implements OnThemeChangedListener {

    private ShapeDrawable selectedDrawable;
    private ShapeDrawable normalDrawable;

    /**
     * Child index drawn as selected, -1 until createIndicators or onPageSelected sets it.
     */
    private int selectedIndex = -1;

    private int selectedWidth = -1;
    private int normalWidth = -1;
    private int indicatorHeight = -1;
    private int indicatorMargin = -1;

    /**
     * Last count accepted by createIndicators; it stays -1 until then, so a theme rebuild before
     * that produces no dots.
     */
    private int indicatorCount = -1;

    private OnSelectedIndexChanged listener;

    public interface OnSelectedIndexChanged {

        /**
         * 选中的位置
         * @param selectedIndex 选中的位置
         */
        void onSelectIndex(int selectedIndex);
    }



    /* constructor 区 */
    public PagerIndicatorView(Context context) {
        this(context, null);
    }

    public PagerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        selectedDrawable = new ShapeDrawable();
        normalDrawable = new ShapeDrawable();
        // The size fields start at -1, so each of these checks picks its dp default: 16 dp wide
        // when selected, 8 dp wide otherwise, 8 dp high, and an 8 dp margin on each side.
        if (selectedWidth < 0) {
            selectedWidth = dpToPx(16);
        }
        if (normalWidth < 0) {
            normalWidth = dpToPx(8);
        }
        if (indicatorHeight < 0) {
            indicatorHeight = dpToPx(8);
        }
        if (indicatorMargin < 0) {
            indicatorMargin = dpToPx(8);
        }
        // 一个独立的近乎充满的圆角矩形
        float radius = indicatorHeight / 2f;
        // A radius of half the height makes the ends round: at the default sizes an unselected 8
        // by 8 dp dot becomes a circle and the selected 16 by 8 dp dot a pill.
        float[] radii = new float[]{radius,radius,radius,radius,radius,radius,radius,radius};
        selectedDrawable.setShape(new RoundRectShape(radii,null,null));
        normalDrawable.setShape(new RoundRectShape(radii,null,null));
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void addIndicator(ShapeDrawable drawable, int width, int height, final int index) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.leftMargin = lp.rightMargin = indicatorMargin;
        View view = new View(getContext());
        view.setBackground(drawable);
        addView(view, lp);

        int id;
        // Indexes 0 to 10 each get their own id resource, so each dot can be found by id; any
        // later index shares home_page_index.
        switch (index) {
            case 0:
                id = R.id.home_page_index0;
                break;
            case 1:
                id = R.id.home_page_index1;
                break;
            case 2:
                id = R.id.home_page_index2;
                break;
            case 3:
                id = R.id.home_page_index3;
                break;
            case 4:
                id = R.id.home_page_index4;
                break;
            case 5:
                id = R.id.home_page_index5;
                break;
            case 6:
                id = R.id.home_page_index6;
                break;
            case 7:
                id = R.id.home_page_index7;
                break;
            case 8:
                id = R.id.home_page_index8;
                break;
            case 9:
                id = R.id.home_page_index9;
                break;
            case 10:
                id = R.id.home_page_index10;
                break;
            default:
                id = R.id.home_page_index;
                break;
        }
        view.setId(id);
        // A tap only reports the index; the dot's look changes only when onPageSelected is called.
        view.setOnClickListener((v) -> {if(null != listener) listener.onSelectIndex(index);});
    }

    public void createIndicators(int indicatorsSize, int selected) {
        removeAllViews();
        // Old dots are removed first, so a size of 0 or 1, or a negative selected index, leaves
        // the row empty and keeps the previously stored count and selection.
        if (indicatorsSize <= 0 || selected < 0 || 1 == indicatorsSize) return;
        this.indicatorCount = indicatorsSize;
        this.selectedIndex = selected;
        ShapeDrawable drawable;
        int width;
        for (int i = 0; i < indicatorsSize; i++) {
            if (selected == i) {
                drawable = selectedDrawable;
                width = selectedWidth;
            } else {
                drawable = normalDrawable;
                width = normalWidth;
            }
            addIndicator(drawable, width, indicatorHeight, i);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Uses the theme's colours rather than the plain resource colours.
        onThemeChanged(theme, false);
    }

    /**
     * Returns the previously selected child to the normal size and drawable, and gives the child
     * at position the selected look. A position with no child changes no dot, but it still becomes
     * the stored selection.
     */
    public void onPageSelected(int position) {
        if (selectedIndex >= 0) {
            View previous = getChildAt(selectedIndex);
            if (null != previous) {
                ShapeDrawable drawable = normalDrawable;
                int width = normalWidth;
                int height = indicatorHeight;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previous.getLayoutParams();
                lp.width = width;
                lp.height = height;
                previous.setLayoutParams(lp);
                previous.setBackground(drawable);
            }
        }
        View next = getChildAt(position);
        if (null != next) {
            ShapeDrawable drawable = selectedDrawable;
            int width = selectedWidth;
            int height = indicatorHeight;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) next.getLayoutParams();
            lp.width = width;
            lp.height = height;
            next.setLayoutParams(lp);
            next.setBackground(drawable);
        }
        selectedIndex = position;
    }

    public void onThemeChanged(Theme theme, boolean defaultColor) {
        if (defaultColor) {
            // With defaultColor set, the colours come from plain resources and the theme is not
            // read.
            selectedDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_l));
            normalDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_r));
        } else {
            selectedDrawable.getPaint().setColor(theme.color(R.color.c_page_l));
            normalDrawable.getPaint().setColor(theme.color(R.color.c_page_r));
        }
        // Rebuilding re-applies the stored count and selection; before the first createIndicators
        // the count is -1, so this only empties the row.
        createIndicators(indicatorCount, selectedIndex);
    }

    public void onDataSetChanged(int indicatorsSize) {
        int count = getChildCount();
        // Rebuilds only when the count changes, and keeps the stored selection. If that selection
        // is past the new count, for example index 4 with a new count of 3, no dot is drawn as
        // selected.
        if (indicatorsSize == count) return;
        createIndicators(indicatorsSize, selectedIndex);
    }

    public void setOnSelectedIndexChanged(OnSelectedIndexChanged listener) {
        this.listener = listener;

    }
}
