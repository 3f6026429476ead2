package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager of the car home cards: in mode 0 the cards of a page stand in a row and pages turn
 * sideways, in mode 1 they stand in a column and pages turn upwards.
 */
public class MirrorHomeViewPager extends HomeGridViewPager {

    public MirrorHomeViewPager(Context context) {
        super(context);
    }

    public MirrorHomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirrorHomeViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param gap      gap between cards in pixels
     * @param mode     0: a row of cards per page, 1: a column of cards per page
     * @param pageSize cards per page
     */
    @Override
    public void setParams(int gap, int mode, int pageSize) {
        // Any mode other than 1 is treated as mode 0, giving a row with horizontal paging.
        setVertical(mode == 1);
        // The base takes (columns, rows, gap): mode 1 gives 1 x pageSize, a column, and other
        // modes give pageSize x 1, a row.
        if (mode == 1) {
            super.setParams(1, pageSize, gap);
        } else {
            super.setParams(pageSize, 1, gap);
        }
    }
}
