/*
 * Draws a horizontal row of oval page dots, with the selected dot larger and in its own color.
 * createIndicators rebuilds the row, onPageSelected moves the highlight by resizing the old and
 * new dots, and onThemeChanged recolors the two shared drawables and reapplies them. Tapping a dot
 * does not move the highlight; it only reports the index to the OnSelectedIndexChanged listener,
 * and the highlight moves only when onPageSelected is called.
 */
package net.fennora.sytaren.ec.twinspace;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class TwinSpaceIntroduceIndicatorView extends LinearLayout implements OnThemeChangedListener {

    /**
     * Sizes in pixels; -1 means unset and is replaced with a dp default in the constructor.
     */
    private int activeWidth = -1;
    private int inactiveWidth = -1;
    private int activeHeight = -1;
    private int indicatorMargin = -1;

    /**
     * Two drawables shared by every dot, so one paint color change recolors all active or all
     * inactive dots at once.
     */
    private final ShapeDrawable activeDrawable = new ShapeDrawable();
    private final ShapeDrawable inactiveDrawable = new ShapeDrawable();

    private OnSelectedIndexChanged selectedListener;

    /**
     * selectedIndex is the child position of the highlighted dot, or -1 when none is highlighted;
     * pageCount records the last count passed to createIndicators.
     */
    private int selectedIndex = -1;
    private int pageCount = -1;

    public TwinSpaceIntroduceIndicatorView(@NonNull Context context) {
        this(context, null);
    }

    public TwinSpaceIntroduceIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceIntroduceIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // The fields are still -1 at this point, so each takes its default: 8dp for the active
        // size, 6dp for the inactive size and a 4dp margin on each side of a dot.
        activeWidth = activeWidth < 0 ? dpToPx(8) : activeWidth;
        inactiveWidth = inactiveWidth < 0 ? dpToPx(6) : inactiveWidth;
        activeHeight = activeHeight < 0 ? dpToPx(8) : activeHeight;
        indicatorMargin = indicatorMargin < 0 ? dpToPx(4) : indicatorMargin;
        activeDrawable.setShape(new OvalShape());
        inactiveDrawable.setShape(new OvalShape());
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0, 8dp gives 16px, and the cast
     * drops any fraction.
     */
    private int dpToPx(int dip) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * Appends each dot as the last child, so dots must be added in index order for
     * getChildAt(index) to match the page.
     */
    private void addIndicatorView(ShapeDrawable shapeDrawable, int width, int height, int index) {
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.leftMargin = layoutParams.rightMargin = indicatorMargin;
        layoutParams.gravity = Gravity.CENTER;
        View indicatorView = new View(getContext());
        indicatorView.setBackground(shapeDrawable);
        addView(indicatorView, layoutParams);
        // Positions 0 to 10 each get their own id from the common R class, and any later dot
        // shares home_page_index.
        int viewId = R.id.home_page_index;
        switch (index) {
            case 0:
                viewId = R.id.home_page_index0;
                break;
            case 1:
                viewId = R.id.home_page_index1;
                break;
            case 2:
                viewId = R.id.home_page_index2;
                break;
            case 3:
                viewId = R.id.home_page_index3;
                break;
            case 4:
                viewId = R.id.home_page_index4;
                break;
            case 5:
                viewId = R.id.home_page_index5;
                break;
            case 6:
                viewId = R.id.home_page_index6;
                break;
            case 7:
                viewId = R.id.home_page_index7;
                break;
            case 8:
                viewId = R.id.home_page_index8;
                break;
            case 9:
                viewId = R.id.home_page_index9;
                break;
            case 10:
                viewId = R.id.home_page_index10;
                break;
            default:
                viewId = R.id.home_page_index;
                break;
        }
        indicatorView.setId(viewId);
        // The lambda captures index; a tap on the dot that is already selected is ignored, and
        // other taps are only reported.
        indicatorView.setOnClickListener(v -> {
            if (selectedIndex == index) return;
            if (selectedListener != null) {
                selectedListener.onSelectIndex(index);
            }
        });
    }

    /**
     * Reuses the dot's existing LinearLayout params, so the margins and centering set in
     * addIndicatorView are kept.
     */
    private void updateIndicatorView(View indicatorView, ShapeDrawable shapeDrawable, int width, int height) {
        LayoutParams layoutParams = (LayoutParams) indicatorView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        indicatorView.setLayoutParams(layoutParams);
        indicatorView.setBackground(shapeDrawable);
    }

    /**
     * Moving from 0 to 2 in a three-dot row shrinks child 0 to the inactive size and grows child 2
     * to the active size. getChildAt returns null for positions outside the row, so those are
     * skipped, though the new index is still stored.
     */
    private void setSelectedIndex(int selectIndex) {
        if (this.selectedIndex != selectIndex) {
            if (this.selectedIndex >= 0) {
                View oldIndicatorView = getChildAt(this.selectedIndex);
                if (oldIndicatorView != null) {
                    updateIndicatorView(oldIndicatorView, inactiveDrawable, inactiveWidth, inactiveWidth);
                }
            }
            View selectIndicatorView = getChildAt(selectIndex);
            if (selectIndicatorView != null) {
                updateIndicatorView(selectIndicatorView, activeDrawable, activeWidth, activeWidth);
            }
            this.selectedIndex = selectIndex;
        }
    }

    /**
     * Clears every existing dot first; with one page or a negative selection the row stays empty
     * while both values are still recorded, so later selection changes find no children to resize.
     */
    public void createIndicators(int pageCount, int selectIndex) {
        removeAllViews();
        this.pageCount = pageCount;
        this.selectedIndex = selectIndex;
        if (pageCount > 1 && selectIndex >= 0) {
            for (int i = 0; i < pageCount; i++) {
                // Dots are square: the active one uses activeWidth for both width and height, and
                // the inactive one uses inactiveWidth.
                addIndicatorView(selectIndex == i ? activeDrawable : inactiveDrawable, selectIndex == i ? activeWidth : inactiveWidth, selectIndex == i ? activeWidth : inactiveWidth, i);
            }
        }
    }

    /**
     * Lights the dot of the selected page; there is one dot per page.
     */
    public void onPageSelected(int position) {
        // Calling with the position that is already selected changes nothing.
        setSelectedIndex(position);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Theme callbacks always take their colors from the theme, not from local resources.
        onThemeChanged(theme, false);
    }

    public void onThemeChanged(Theme theme, boolean loadLocal) {
        // When loadLocal is true, c_page_l and c_page_r are read from the app's own resources
        // instead of the theme.
        if (loadLocal) {
            activeDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_l));
            inactiveDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_r));
        } else {
            activeDrawable.getPaint().setColor(theme.color(R.color.c_page_l));
            inactiveDrawable.getPaint().setColor(theme.color(R.color.c_page_r));
        }
        // After the color change, each dot's background and size are set again, with selectedIndex
        // deciding active or inactive.
        for (int i = 0; i < getChildCount(); i++) {
            if (selectedIndex == i) {
                updateIndicatorView(getChildAt(i), activeDrawable, activeWidth, activeWidth);
            } else {
                updateIndicatorView(getChildAt(i), inactiveDrawable, inactiveWidth, inactiveWidth);
            }
        }
    }

    public void setOnSelectedIndexChanged(OnSelectedIndexChanged listener) {
        this.selectedListener = listener;
    }

    /**
     * Receives the index of a tapped dot that is not already selected.
     */
    public interface OnSelectedIndexChanged {

        void onSelectIndex(int index);

    }

}
