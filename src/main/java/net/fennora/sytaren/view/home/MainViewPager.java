/*
 * Grid view pager that, while its MainAction reports edit mode, treats a short tap as either
 * keeping or leaving edit mode. onInterceptTouchEvent records the touch-down point, and
 * onTouchEvent checks the release against it using the paging touch slop. A tap then finds the
 * item position with HomeGridViewPager's getPositionByXY, called by reflection, and hit-tests the
 * item's delete icon and app area. Edit mode is left unless the tap lands in one of those areas of
 * an item that isClickThirdApp accepts. Every event is still passed to the superclass, so paging
 * and child handling go on as usual.
 */
package net.fennora.sytaren.view.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewConfigurationCompat;

import java.lang.reflect.Method;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.view.HomeGridViewPager;

public class MainViewPager extends HomeGridViewPager {

    private MainAction mainAction;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public MainViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Touch slop
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchX;
    private int mTouchY;

    /**
     * Initialize the touch slop
     *
     * @param context Context
     */
    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        // This is the paging slop in pixels, already scaled for screen density.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Masking removes the pointer-index bits, so a down event compares equal to ACTION_DOWN.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // The down point is recorded here because the intercept hook sees the down event even
            // when a child view goes on to handle it.
            mTouchX = (int) (mDownX = event.getX());
            mTouchY = (int) (mDownY = event.getY());
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Click when in edit mode
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP && mainAction != null && mainAction.isEditState()) {
            mTouchX = (int) event.getX();
            mTouchY = (int) event.getY();
            // This is a tap test: with slop 16, a down at (100,200) and an up at (110,205) differ
            // by 10 and 5, so it counts as a tap. An up at (120,200) differs by 20, so edit mode
            // is left untouched.
            if (Math.abs(mTouchX - mDownX) < mTouchSlop && Math.abs(mTouchY - mDownY) < mTouchSlop) {
                // Determine which position is pressed(x, y)
                int position = -1;
                try {
                    // If reflection fails for any reason, the error is logged and position stays
                    // -1, which falls through to leaving edit mode.
                    Method method = HomeGridViewPager.class.getDeclaredMethod("getPositionByXY", int.class, int.class);
                    method.setAccessible(true);
                    position = (int) method.invoke(this, mTouchX, mTouchY);
                } catch (Exception e) {
                    L.e("MainViewPager", e);
                    position = -1;
                }
                if (position != -1 && mainAction.isClickThirdApp(position)) {
                    int x = mTouchX;
                    int y = mTouchY;
                    // The item is taken as the child at index position, but findViewById returns
                    // the first matching view anywhere in the pager, so that view's offsets are
                    // applied to every item.
                    View appParent = getChildAt(position);
                    View itemView = findViewById(R.id.iv_delete);
                    int deleteLeft = appParent.getLeft() + itemView.getLeft();
                    int deleteTop = appParent.getTop() + itemView.getTop();
                    int deleteRight = deleteLeft + itemView.getWidth();
                    int deleteBottom = deleteTop + itemView.getHeight();
                    // Click on the delete icon
                    boolean isDeleteArea = x >= deleteLeft && x <= deleteRight && y >= deleteTop && y <= deleteBottom;

                    // A tap inside the delete box leaves edit mode unchanged.
                    if (!isDeleteArea) {
                        x = mTouchX;
                        y = mTouchY;
                        appParent = getChildAt(position);
                        itemView = findViewById(R.id.rl_bottom_app);
                        int appLeft = appParent.getLeft() + itemView.getLeft();
                        int appTop = appParent.getTop() + itemView.getTop();
                        int appRight = appLeft + itemView.getWidth();
                        int appBottom = appTop + itemView.getHeight();
                        // Click on the app area
                        boolean isItemArea = x >= appLeft && x <= appRight && y >= appTop && y <= appBottom;

                        // Leave edit mode unless the delete icon or the app area was clicked
                        if (!isItemArea) {
                            mainAction.refreshEditState(false);
                        }
                    }
                } else {
                    // A tap with no resolved position, or on a position isClickThirdApp rejects,
                    // always leaves edit mode.
                    mainAction.refreshEditState(false);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public interface MainAction {
        boolean isClickThirdApp(int position);

        /**
         * Is it currently editing?
         *
         * @return true:yes; false:no
         */
        boolean isEditState();

        /**
         * Determine which state to display
         *
         * @param isEdit whether to show the edit state
         */
        void refreshEditState(boolean isEdit);
    }

    /**
     * Until an action is set, the edit-mode tap handling in onTouchEvent is skipped.
     */
    public void setAction(MainAction mainAction) {
        this.mainAction = mainAction;
    }
}
