/*
 * Hosts a pager that fills the whole layout, passes adapter, current-item and listener calls
 * through to it, and works out how a fixed-size grid of cells fits each page. The constructor
 * picks the pager's minimum page offset from the orientation and mirror ratio. calculatePageInfo
 * fits grid cells into the measured area inside the padding and spreads the leftover space evenly.
 * It can only run after a measure pass. convertPageList then splits a flat list into pages of
 * colCount times rowCount items.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PalaceGridSizeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagerAppLayout extends ConstraintLayout {
    private final ManagerAppPager pager;

    public ManagerAppLayout(Context context) {
        this(context, null);
    }

    public ManagerAppLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ManagerAppLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The pager fills the whole layout, and every paging call below delegates to it.
        pager = new ManagerAppPager(context);
        addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float offset;
        // In landscape, a mirror ratio at or above the threshold gives the smaller offset 0.15,
        // otherwise 0.35. Portrait reverses the test, so a ratio at or below its threshold gives
        // 0.15, otherwise 0.4.
        if (OrientationManager.get().isLand(getContext())) {
            offset = OrientationManager.get().getMirrorRatio() >= 2.6666667f ? 0.15f : 0.35f;
        } else {
            offset = OrientationManager.get().getMirrorRatio() <= 0.82191783f ? 0.15f : 0.4f;
        }
        pager.setMinPageOffset(offset);
    }

    public void addOnPageChangeListener(ManagerAppPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public void removeOnPageChangeListener(ManagerAppPager.OnPageChangeListener listener) {
        pager.removeOnPageChangeListener(listener);
    }

    /**
     * Returns null until the view has a measured size, and also when not even one cell fits across
     * or down.
     */
    public PageInfo calculatePageInfo() {
        int cWidth = this.getMeasuredWidth(),
                cHeight = this.getMeasuredHeight();
        if (cWidth <= 0 || cHeight <= 0) {
            return null;
        }

        int paddingLeft = this.getPaddingLeft();
        int paddingTop = this.getPaddingTop();
        int paddingRight = this.getPaddingRight();
        int paddingBottom = this.getPaddingBottom();

        int validWidth = cWidth - paddingLeft - paddingRight;
        int validHeight = cHeight - paddingTop - paddingBottom;

        Rect itemSize = PalaceGridSizeUtil.getPalaceGridSize(getContext());
        int itemWidth = itemSize.width();
        int itemHeight = itemSize.height();

        // Integer division floors, so only whole cells count and the remainder becomes spacing.
        int colCount = validWidth / itemWidth;
        int rowCount = validHeight / itemHeight;
        if (colCount <= 0 || rowCount <= 0) {
            return null;
        }
        // The leftover is split into count plus one gaps: before, between and after the cells. For
        // example, validWidth 1000 and itemWidth 300 give 3 columns, 100 px left over and 100 / 4
        // = 25 px per gap. Pixels lost to this integer division are simply dropped.
        int horizontalSpace = (validWidth - itemWidth * colCount) / (1 + colCount);
        int verticalSpace = (validHeight - itemHeight * rowCount) / (1 + rowCount);
        L.d("ManagerAppLayout", String.format("initPage() validWidth:%s validHeight:%s itemWidth:%s, itemHeight:%s, colCount:%s, rowCount:%s, horizontalSpace:%s, verticalSpace:%s", validWidth, validHeight, itemWidth, itemHeight, colCount, rowCount, horizontalSpace, verticalSpace));

        return new PageInfo(colCount, rowCount, horizontalSpace, verticalSpace);
    }

    /**
     * @param list source data
     * @param <T>  data type
     * @return page data list, such as { (1, 2, 3, 4), (5, 6, 7, 8) }
     */
    public <T> List<List<T>> convertPageList(List<T> list, int colCount, int rowCount) {
        // colCount and rowCount must both be positive, as calculatePageInfo guarantees when it
        // returns non-null.
        List<List<T>> page = new ArrayList<>();
        int max = list.size();
        int pageSize = colCount * rowCount;
        // This is ceiling division. For example, 10 items with a page size of 4 give 2 full pages
        // plus 1 for the remainder, so 3 pages. An empty list gives an empty result.
        int pageCount = max / pageSize;
        if (max % pageSize != 0) {
            pageCount++;
        }
        int index = 0;
        for (int i = 0; i < pageCount; i++) {
            List<T> pagePieceData = new ArrayList<>();
            for (int j = 0; j < pageSize; j++) {
                // The index guard leaves the last page short rather than padding it. In the
                // example above, the third page holds only 2 items.
                if (index < max) {
                    T t = list.get(index);
                    pagePieceData.add(t);
                    index += 1;
                }
            }
            page.add(pagePieceData);
        }
        return page;
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        pager.setCurrentItem(item, smoothScroll);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only logs the new size. Page info is not recalculated here, so callers must call
        // calculatePageInfo again themselves.
        super.onSizeChanged(w, h, oldw, oldh);
        L.d("ManagerAppLayout", String.format("onSizeChanged() w:%s, h:%s, oldw:%s, oldh:%s", w, h, oldw, oldh));
    }

    /**
     * Holds the grid layout result. Two instances are equal exactly when all four values match,
     * and hashCode uses the same fields.
     */
    public static class PageInfo {
        int colCount;
        int rowCount;
        int horizontalSpace;
        int verticalSpace;

        public PageInfo(int colCount, int rowCount, int horizontalSpace, int verticalSpace) {
            this.colCount = colCount;
            this.rowCount = rowCount;
            this.horizontalSpace = horizontalSpace;
            this.verticalSpace = verticalSpace;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PageInfo pageInfo = (PageInfo) o;
            return colCount == pageInfo.colCount &&
                    rowCount == pageInfo.rowCount &&
                    horizontalSpace == pageInfo.horizontalSpace &&
                    verticalSpace == pageInfo.verticalSpace;
        }

        @Override
        public int hashCode() {
            return Objects.hash(colCount, rowCount, horizontalSpace, verticalSpace);
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            // JSONException is checked. If it is thrown, the trace is printed and the partly
            // filled object is still returned.
            try {
                jsonObject.put("colCount", colCount);
                jsonObject.put("rowCount", rowCount);
                jsonObject.put("horizontalSpace", horizontalSpace);
                jsonObject.put("verticalSpace", verticalSpace);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            // The string form is the JSON text from toJSONObject.
            return toJSONObject().toString();
        }
    }
}
