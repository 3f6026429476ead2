/*
 * Base for mirror app-management layers that lay apps out as a grid split over pages of a
 * ThirdAppViewPager, with a page indicator. initPage uses the mirror size, margins, status bar and
 * pager padding to work out how many columns and rows fit and the even gaps between them.
 * convertPageList then slices data into pages of rowCount * colCount items and sets pageCount.
 * initPage must run before convertPageList, because a grid size of 0 would divide by zero.
 * onCreate binds the views and picks the pager's minimum page offset, and page selection moves the
 * indicator.
 */
package net.fennora.sytaren.thirdapp.ui.mirror;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.ui.view.ThirdAppViewPager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.PagerIndicatorView;

public abstract class MirrorManagerAppBaseLayer extends BaseLayer implements ThirdAppViewPager.OnPageChangeListener {
    protected ThirdAppViewPager viewPager;
    protected PagerIndicatorView vIndicator;
    protected int rowCount;// 行
    protected int colCount;// 列
    protected int horizontalSpace;// 横行间距
    protected int verticalSpace;// 列间距
    /**
     * Overwritten by every convertPageList call.
     */
    protected int pageCount;// 总页数
    /**
     * Icon corner radius and icon size in pixels, read from dimens in onCreate for subclasses to
     * use.
     */
    protected int mAppIconRadius;
    protected int mAppIconSize;


    /**
     * 将数据按页分组，每页最多 rowCount * colCount 个item
     *
     * @param data 数据
     * @param <T>
     * @return 最终组装完成的列表
     */
    protected <T> List<List<T>> convertPageList(List<T> data) {
        List<List<T>> pageList = new ArrayList<>();
        int dataCount = data.size();
        int pageItemCount = rowCount * colCount;
        // Ceiling division: for example, 13 items on a 2 by 4 grid give 13/8 = 1, plus 1 for the
        // remainder, so 2 pages, and the last page holds 5.
        pageCount = dataCount / pageItemCount;
        if (dataCount % pageItemCount != 0) {
            pageCount++;
        }

        pageList.clear();

        int index = 0;
        for (int i = 0; i < pageCount; i++) {
            List<T> perPageList = new ArrayList<>();
            // Items stop being added once index passes the data, so only the last page can be
            // short; empty data gives no pages.
            for (int j = 0; j < pageItemCount; j ++) {
                if (index < dataCount) {
                    perPageList.add(data.get(index));
                    index ++;
                }
            }
            pageList.add(perPageList);
        }

        return pageList;
    }

    protected void initPage() {
        // Passing -1 means the real mirror width and height from OrientationManager are used.
        initPage(-1, -1);
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        viewPager = (ThirdAppViewPager) root.findViewById(R.id.view_pager2);
        vIndicator = (PagerIndicatorView) root.findViewById(R.id.indicator_view);
        mAppIconRadius = getResources().getDimensionPixelSize(R.dimen.r_2);
        mAppIconSize = getResources().getDimensionPixelSize(R.dimen.mirror_app_manager_item_icon_size);
        // Keeps one page on each side of the current page built.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
        // In landscape, a mirror ratio of at least 16/6 (about 2.67) gives an offset of 0.15,
        // otherwise 0.35. In portrait, a ratio of at most 12/14.6 (about 0.82) gives 0.15,
        // otherwise 0.4.
        if (OrientationManager.get().isLand(getContext())) {
            if (OrientationManager.get().getMirrorRatio() >= ((float) 16 / 6)) {
                viewPager.setMinPageOffset(0.15f);
            } else {
                viewPager.setMinPageOffset(0.35f);
            }
        } else {
            if (OrientationManager.get().getMirrorRatio() <= ((float) (12 / 14.6))) {
                viewPager.setMinPageOffset(0.15f);
            } else {
                viewPager.setMinPageOffset(0.4f);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (vIndicator != null) {
            vIndicator.onPageSelected(position);
        }
        L.d(TAG(), "select position = " + position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vIndicator.onThemeChanged(theme);
    }

    /**
     *
     * @param width 传入临时值，模拟用
     * @param height
     */
    protected void initPage(int width, int height) {
        int validWidth = width == -1 ? OrientationManager.get().getMirrorWidth() : width;
        int validHeight = width == -1 ? OrientationManager.get().getMirrorHeight() : height;
        int marginTopAll = getResources().getDimensionPixelSize(R.dimen.L_t);
        int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.manager_app_indicator_height);
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.manager_app_indicator_margin_bottom);
        int statusBarInLayerId = SplitScreenStatusBarManager.get().getLayerStatusBarHeightResId();
        // A layer status bar resource id of 0 or less means no status bar height is subtracted.
        int statusBarHeight = statusBarInLayerId > 0
                ? getResources().getDimensionPixelSize(statusBarInLayerId) : 0;
        // Height left for the grid after the top margin, the indicator, its bottom margin and the
        // status bar; pager padding is taken off next.
        validHeight = validHeight - marginTopAll - indicatorHeight - marginBottom - statusBarHeight;
        int paddingLeft = viewPager.getPaddingLeft();
        int paddingRight = viewPager.getPaddingRight();
        int paddingTop = viewPager.getPaddingTop();
        int paddingBottom = viewPager.getPaddingBottom();
        validWidth = validWidth - paddingLeft - paddingRight;
        validHeight = validHeight - paddingTop - paddingBottom;
        // 单个item的宽度
        int itemSize = getResources().getDimensionPixelSize(R.dimen.mirror_app_manager_item_size);
        L.d("MirrorManagerAppBaseLayer", String.format("onGlobalLayout() validWidth:%s validHeight:%s itemSize:%s",
                validWidth, validHeight, itemSize));
        // For example, validWidth 1000 and itemSize 200 give 5 columns with 0 left over. 0/4 is at
        // most 20, so colCount drops to 4 and horizontalSpace is (1000-800)/5 = 40. With a width
        // of 1100, the leftover is 100 and 100/4 = 25, so 5 columns stay and the gap is
        // (1100-1000)/6 = 16.
        int horizontalCount = validWidth / itemSize;// 计算可容纳列数
        colCount = horizontalCount;
        int allItemsWidth = horizontalCount * itemSize;
        int remainWidth = validWidth - allItemsWidth;// 剩余空间
        // 剩余间隙过小时减少一列，以便等距排列
        if (horizontalCount > 1 && (remainWidth / (horizontalCount - 1)) <= 20) {
            colCount = colCount - 1;
        }

        // Whatever the width allows, the result is clamped to between 2 and 6 columns.
        if (colCount <= 1) {// 不允许一列
            colCount = 2;
        }
        if (colCount > 6) {// 最多6列
            colCount = 6;
        }
        // The spare width is split into colCount + 1 gaps: before, between and after the columns.
        horizontalSpace = (int) ((validWidth - colCount * itemSize) / (colCount + 1.0f));

        // For example, validHeight 650 and itemSize 200 give 3 rows with 50 left over. 50/2 = 25
        // is above 10, so 3 rows stay and verticalSpace is (650-600)/4 = 12. At 610 the leftover
        // is 10, 10/2 = 5, so there are 2 rows and a gap of 70.
        int verticalCount = validHeight / itemSize;// 计算可容纳行数
        rowCount = verticalCount;
        int allItemHeight = verticalCount * itemSize;
        int remainHeight = validHeight - allItemHeight;// 剩余空间
        // 剩余间隙过小时减少一行，以便等距排列
        if (verticalCount > 1 && (remainHeight / (verticalCount - 1)) <= 10) {
            rowCount = rowCount - 1;
        }

        // Rows have a floor of 2 but, unlike columns, no upper limit.
        if (rowCount <= 1) {// 不允许一行
            rowCount = 2;
        }

        verticalSpace = (int) ((validHeight - rowCount * itemSize) / (rowCount + 1.0f));
    }
}
