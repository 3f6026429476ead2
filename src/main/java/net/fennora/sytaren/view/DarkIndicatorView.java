/*
 * Draws a horizontal row of oval page dots, where the selected dot uses its own drawable and a
 * larger size. createIndicators builds the dots and, when they would not fit in the screen width
 * minus 80 dp, shrinks the spacing and then the sizes. onPageSelected swaps the size and drawable
 * of the old and new dots, and a tap on an unselected dot reports its index to the listener. All
 * dots share the two ShapeDrawables, so onThemeChanged recolours every dot by changing two paints.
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
import android.widget.LinearLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class DarkIndicatorView extends LinearLayout implements OnThemeChangedListener {
    /**
     * -1 means unset. The constructor always replaces the size fields with dp defaults, since they
     * are still -1 there.
     */
    private int selectedSize = -1;
    private int normalSize = -1;
    private int minDotSize = -1;
    private int dotSpacing = -1;
    /**
     * Shared by every selected dot, while normalDrawable is shared by every other dot; a colour
     * change on either affects all of its dots.
     */
    private final ShapeDrawable selectedDrawable = new ShapeDrawable();
    private final ShapeDrawable normalDrawable = new ShapeDrawable();
    private int selectedIndex = -1;
    private int indicatorCount = -1;

    public DarkIndicatorView(Context context) {
        this(context, null);
    }

    public DarkIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DarkIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.HORIZONTAL);
        this.selectedSize = selectedSize < 0 ? this.dpToPx(8) : selectedSize;
        this.normalSize = normalSize < 0 ? this.dpToPx(6) : normalSize;
        this.minDotSize = minDotSize < 0 ? this.dpToPx(8) : minDotSize;
        this.dotSpacing = dotSpacing < 0 ? this.dpToPx(4) : dotSpacing;
        selectedDrawable.setShape(new OvalShape());
        normalDrawable.setShape(new OvalShape());
    }

    /**
     * Builds dots only when count > 1 and firstSelectedIndex >= 0; otherwise the row is left
     * empty.
     */
    public void createIndicators(int count, int firstSelectedIndex) {
        removeAllViews();
        this.selectedIndex = firstSelectedIndex;
        this.indicatorCount = count;
        if (this.indicatorCount > 1 && this.selectedIndex >= 0) {
            int width = getResources().getDisplayMetrics().widthPixels- dpToPx(80);
            // At density 2.0 (normal 12 px, spacing 8 px), 40 dots in 1000 px need 480 + 2·8·39 =
            // 1104 px, so spacing becomes (1000 − 480) / 78 = 6 px. The selected dot keeps its
            // size because 16 − 12 = 4 is below 12 − 4 = 8.
            if (width < normalSize * count + 2 * dotSpacing * (count - 1)) {
                dotSpacing = (width - normalSize * count) / (2 * (count - 1));
                if (selectedSize - normalSize >= 2 * dotSpacing - dpToPx(2)) {
                    selectedSize = normalSize;
                }
            }
            // When spacing falls below 1 dp, spacing is pinned to 1 dp and normalSize is
            // recomputed to fill the width, with the selected dot about 1/0.84 times larger. These
            // field changes persist into later calls.
            if(dotSpacing<dpToPx(1)){
                dotSpacing=dpToPx(1);
                normalSize =(width-2*(indicatorCount-1)*dotSpacing)/indicatorCount;
                selectedSize =(int)(normalSize/0.84f);
                minDotSize=selectedSize;
            }
            for (int i = 0; i < count; i++) {
                ShapeDrawable drawable = this.selectedIndex == i ? selectedDrawable : normalDrawable;
                int size = this.selectedIndex == i ? selectedSize : normalSize;
                addIndicator(drawable, size, size, i);
            }
        }

    }

    /**
     * Shrinks the previously selected dot and enlarges the new one. A position with no child is
     * skipped but is still stored as selected.
     */
    public void onPageSelected(int position) {
        Log.d("DarkIndicatorView", "onPageSelected:" + position);
        if (selectedIndex != position) {
            if (selectedIndex >= 0) {
                View view = getChildAt(selectedIndex);
                if (view != null) {
                    updateIndicatorSize(view, normalDrawable, normalSize, normalSize);
                }
            }

            {
                View view = getChildAt(position);
                if (view != null) {
                    updateIndicatorSize(view, selectedDrawable, selectedSize, selectedSize);
                }
            }

            selectedIndex = position;
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Margins sit on both sides of each dot, so the visible gap between two dots is twice
     * dotSpacing. Indices 0 to 10 get distinct ids, and any higher index shares home_page_index.
     */
    private void addIndicator(ShapeDrawable drawable, int width, int height, final int index) {
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = this.dotSpacing;
        params.rightMargin = this.dotSpacing;
        // Centres the dot vertically and horizontally.
        params.gravity = Gravity.CENTER;

        View view = new View(getContext());
        view.setBackground(drawable);
        addView(view, params);
        int id;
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
        }
        view.setId(id);
        // A tap only notifies the listener; the highlight moves only when onPageSelected is
        // called.
        view.setOnClickListener(v -> {
            if (selectedIndex == index) {
                return;
            }
            if (selectedListener != null) {
                selectedListener.onSelectIndex(index);
            }
        });
    }

    private void updateIndicatorSize(View view, ShapeDrawable drawable, int width, int height) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
        view.setBackground(drawable);
    }

    /**
     * Colours come from the app resources rather than from the theme argument. Every dot then gets
     * its drawable and size reapplied.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        selectedDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_l_inverse));
        normalDrawable.getPaint().setColor(getResources().getColor(R.color.c_page_r_inverse));
        for (int i = 0; i < getChildCount(); i++) {
            if (selectedIndex == i) {
                updateIndicatorSize(getChildAt(i), selectedDrawable, selectedSize, selectedSize);
            } else {
                updateIndicatorSize(getChildAt(i), normalDrawable, normalSize, normalSize);
            }
        }
    }

    private OnSelectedIndexChanged selectedListener;

    public void setOnSelectedIndexChanged(OnSelectedIndexChanged listener) {
        selectedListener = listener;
    }

    public interface OnSelectedIndexChanged {
        void onSelectIndex(int index);
    }
}
