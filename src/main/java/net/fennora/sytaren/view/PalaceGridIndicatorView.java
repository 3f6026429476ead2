/*
 * Shows a row of round page dots, one per page, with the dot at the current index drawn larger
 * using its own drawable. createIndicators rebuilds the row and shrinks margins and dot sizes
 * until they fit the available width. onPageSelected then moves size and drawable from the old
 * current dot to the new one without rebuilding. All dots share the two ShapeDrawables, so
 * onThemeChanged recolors them once and reapplies them. Tapping a dot only reports its index to
 * the listener; the caller must call onPageSelected to move the highlight.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class PalaceGridIndicatorView extends LinearLayout implements OnThemeChangedListener {
    private int mSelectedWidth = -1;
    private int mUnSelectedWidth = -1;
    private int mIndicatorHeight = -1;
    private int mIndicatorMargin = -1;
    /**
     * Unselected-to-selected width ratio, computed once in the constructor from the default sizes
     * and used to keep the two widths in proportion when createIndicators shrinks them.
     */
    private float mRatio = 0;
    /**
     * Every dot uses one of these two drawables as its background, so changing a paint color here
     * recolors all dots of that kind at once.
     */
    private final ShapeDrawable mSelectedDrawable = new ShapeDrawable();
    private final ShapeDrawable mUnselectedDrawable = new ShapeDrawable();
    private OnSelectedIndexChanged mOnSelectedIndexListener;

    private int mCurrendIndex = -1;
    private int pageCount = -1;

    public PalaceGridIndicatorView(Context context) {
        this(context, null);
    }

    public PalaceGridIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PalaceGridIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        // The size fields start at -1, so each of these always takes its dp default here.
        mSelectedWidth = mSelectedWidth < 0 ? dpToPx(12) : mSelectedWidth;
        mUnSelectedWidth = mUnSelectedWidth < 0 ? dpToPx(10) : mUnSelectedWidth;
        mIndicatorHeight = mIndicatorHeight < 0 ? dpToPx(12) : mIndicatorHeight;
        mIndicatorMargin = mIndicatorMargin < 0 ? dpToPx(6) : mIndicatorMargin;
        mRatio = mUnSelectedWidth / (float) mSelectedWidth;
        mSelectedDrawable.setShape(new OvalShape());
        mUnselectedDrawable.setShape(new OvalShape());
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    public void createIndicators(int pageCount, int curIndex) {
        removeAllViews();
        // Sizes are reset on every call so shrinking done by an earlier call does not pile up.
        mSelectedWidth = dpToPx(12);
        mUnSelectedWidth = dpToPx(10);
        mIndicatorHeight = dpToPx(12);
        mIndicatorMargin = dpToPx(6);
        this.pageCount = pageCount;
        this.mCurrendIndex = curIndex;
        // With one page or fewer, or a negative index, the row stays empty but both values are
        // still stored; requiring two pages also makes dotMargin at least 2, so the division below
        // is never by zero.
        if (pageCount <= 1 || curIndex < 0) {
            return;
        }
        int adjustWidth;
        ViewParent parent = getParent();
        if (parent instanceof View && ((View) parent).getWidth() > 0) {
            // Leaves 80dp of the parent's width free; if the parent has not been laid out yet the
            // screen width below is used instead.
            adjustWidth = ((View) parent).getWidth() - dpToPx(80);
            L.d("PalaceGridIndicatorView", "adjust: isView: width=" + adjustWidth);
        } else {
            adjustWidth = getResources().getDisplayMetrics().widthPixels - dpToPx(80);
            L.d("PalaceGridIndicatorView", "adjust: !isView: width=" + adjustWidth);
        }
        // 所需最小宽度
        int needCurrentMinWidth = pageCount * mUnSelectedWidth;
        // 间距
        int dotMargin = (pageCount - 1) * 2;
        // Shrinks only when the unselected-width dots plus two margins for each of the pageCount -
        // 1 gaps do not fit. Example at one pixel per dp, 10 pages, adjustWidth 180: 100 + 6 * 18
        // = 208 > 180, so the margin becomes (180 - 100) / 18 = 4.
        if (adjustWidth < needCurrentMinWidth + mIndicatorMargin * dotMargin) {
            // 间距调整
            mIndicatorMargin = (adjustWidth - needCurrentMinWidth) / dotMargin;
            // When the selected dot's extra width is at least twice the margin minus 2dp, both
            // widths step down: selected takes the old unselected width and unselected is scaled
            // by mRatio. With margin 4 above, 2 >= 6 is false, so 12 and 10 stay; with margin 1
            // they become 10 and 8.
            if (mSelectedWidth - mUnSelectedWidth >= mIndicatorMargin * 2 - dpToPx(2)) {
                mUnSelectedWidth = (int) ((mSelectedWidth = mUnSelectedWidth) * mRatio);
            }
            L.d("PalaceGridIndicatorView", "adjust mIndicatorMargin=" + mIndicatorMargin + ",mSelectedWidth=" + mSelectedWidth + ",mUnSelectedWidth=" + mUnSelectedWidth);
        }
        // Covers widths too small even for 1dp margins, including a negative margin from the
        // division above. Example at one pixel per dp, 20 pages, adjustWidth 120: unselected =
        // (120 - 38) / 20 = 4, selected = (int) (4 / 0.833) = 4.
        if (mIndicatorMargin < dpToPx(1)) {
            mIndicatorMargin = dpToPx(1);
            mUnSelectedWidth = (adjustWidth - (pageCount - 1) * 2 * mIndicatorMargin) / pageCount;
            // The shrunk sizes are kept in the fields until the next call resets them to the
            // defaults.
            mIndicatorHeight = mSelectedWidth = (int) (mUnSelectedWidth / mRatio);
            L.d("PalaceGridIndicatorView", "adjust: mSelectedWidth=" + mSelectedWidth + ",mUnSelectedWidth=" + mUnSelectedWidth);
        }
        // Dots are added in index order, so child i is dot i, which onPageSelected and
        // onThemeChanged rely on.
        for (int i = 0; i < pageCount; i++) {
            if (curIndex == i) {
                addIndicatorView(mSelectedDrawable, mSelectedWidth, mSelectedWidth, i);
            } else {
                addIndicatorView(mUnselectedDrawable, mUnSelectedWidth, mUnSelectedWidth, i);
            }
        }
    }

    private void addIndicatorView(ShapeDrawable shapeDrawable, int width, int height, int index) {
        LinearLayout.LayoutParams dotParams = new LayoutParams(width, height);
        dotParams.leftMargin = mIndicatorMargin;
        dotParams.rightMargin = mIndicatorMargin;
        dotParams.gravity = Gravity.CENTER;
        View view = new View(getContext());
        view.setBackground(shapeDrawable);
        addView(view, dotParams);
        int id;
        // Indices 0 to 10 get their own view id; every later dot shares the fallback id.
        switch (index) {
            case 0: id = R.id.home_page_index0; break;
            case 1: id = R.id.home_page_index1; break;
            case 2: id = R.id.home_page_index2; break;
            case 3: id = R.id.home_page_index3; break;
            case 4: id = R.id.home_page_index4; break;
            case 5: id = R.id.home_page_index5; break;
            case 6: id = R.id.home_page_index6; break;
            case 7: id = R.id.home_page_index7; break;
            case 8: id = R.id.home_page_index8; break;
            case 9: id = R.id.home_page_index9; break;
            case 10: id = R.id.home_page_index10; break;
            default: id = R.id.home_page_index; break;
        }
        view.setId(id);
        // The lambda keeps this dot's index and compares it with mCurrendIndex at tap time, so
        // tapping the highlighted dot does nothing; it never changes the selection itself.
        view.setOnClickListener(view1 -> {
            if (mCurrendIndex == index) {
                return;
            }
            if (mOnSelectedIndexListener != null) {
                mOnSelectedIndexListener.onSelectIndex(index);
            }
        });
    }

    /**
     * getChildAt returns null for an index with no dot, so such an index is still stored as
     * current but nothing is redrawn; a stored -1 skips un-highlighting.
     */
    public void onPageSelected(int i) {
        Log.d("PalaceGridIndicatorView", "onPageSelected:" + i);
        if (mCurrendIndex == i) {
            return;
        }
        if (mCurrendIndex >= 0) {
            View view = getChildAt(mCurrendIndex);
            if (view != null) {
                updateIndicatorView(view, mUnselectedDrawable, mUnSelectedWidth, mUnSelectedWidth);
            }
        }
        View view = getChildAt(i);
        if (view != null) {
            updateIndicatorView(view, mSelectedDrawable, mSelectedWidth, mSelectedWidth);
        }
        this.mCurrendIndex = i;
    }

    public interface OnSelectedIndexChanged {
        void onSelectIndex(int index);
    }

    private void updateIndicatorView(View view, ShapeDrawable shapeDrawable, int width, int height) {
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        // 设置宽高
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        view.setBackground(shapeDrawable);
    }



    @Override
    public void onThemeChanged(Theme theme) {
        onThemeChanged(theme, false);
    }

    /**
     * In night mode the colors come straight from app resources rather than the theme; the loop
     * then reapplies size and drawable to each child by the current index.
     */
    public void onThemeChanged(Theme theme, boolean nightMode) {
        if (nightMode) {
            mSelectedDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_l));
            mUnselectedDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_r));
        } else {
            mSelectedDrawable.getPaint().setColor(theme.color(R.color.c_page_l));
            mUnselectedDrawable.getPaint().setColor(theme.color(R.color.c_page_r));
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (mCurrendIndex == i) {
                updateIndicatorView(getChildAt(i), mSelectedDrawable, mSelectedWidth, mSelectedWidth);
            } else {
                updateIndicatorView(getChildAt(i), mUnselectedDrawable, mUnSelectedWidth, mUnSelectedWidth);
            }
        }
    }

    public void setOnSelectedIndexChanged(OnSelectedIndexChanged mOnSelectedIndexListener) {
        this.mOnSelectedIndexListener = mOnSelectedIndexListener;
    }
}
