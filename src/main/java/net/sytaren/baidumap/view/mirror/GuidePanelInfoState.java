/*
 * Guide-state panel that uses a ViewAnimator to show one of three children: nothing, lane
 * guidance, or a junction enlargement with a small lane strip. loadLaneInfo and loadEnlarge are
 * the entry points, and both switch children through displayedChild, which also reports the new
 * index to an optional callback. The static isEnlarge flag records whether the enlargement is
 * showing. While it is set, lane updates are ignored, until loadEnlarge receives action 2 or a
 * view it cannot use.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sytaren.baidumap.inter.OnAnimationCallback;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.NavigationInfo;
import net.sytaren.baidumap.view.DriverWayView;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class GuidePanelInfoState extends ConstraintLayout {
    private final static String TAG = "GuidePanelState";
    private ViewAnimator viewAnimator;
    private LinearLayout vDriveWayContainer, vDriveSmallContainer;
    private ImageView vCrossEnlarge, vCrossEnlargeBj;
    private RelativeLayout vRelativeLayout;
    /**
     * Child indexes inside view_animator_container; they must match the order of the children in
     * the layout.
     */
    private final static int NAVI_NONE = 0, NAVI_LANE_INFO = 1, NAVI_ENLARGE = 2;
    /**
     * Static, so every instance of this panel shares and overwrites the same flag.
     */
    private final static AtomicBoolean isEnlarge = new AtomicBoolean(false);
    private OnAnimationCallback onAnimationCallback;

    public GuidePanelInfoState(Context context) {
        this(context, null);
    }

    public GuidePanelInfoState(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuidePanelInfoState(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GuidePanelInfoState(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(getContext(), R.layout.navi_guide_info_state, this);
        viewAnimator = findViewById(R.id.view_animator_container);
        vDriveWayContainer = findViewById(R.id.guide_lane_info);
        vCrossEnlarge = findViewById(R.id.guide_enlarge);
        vCrossEnlargeBj = findViewById(R.id.guide_enlarge_bj);
        vDriveSmallContainer = findViewById(R.id.iv_drive_small_layout);
        vRelativeLayout = findViewById(R.id.guide_enlarge_layout);
    }

    public void setOnAnimationCallback(OnAnimationCallback onAnimationCallback) {
        this.onAnimationCallback = onAnimationCallback;
    }

    /**
     * The callback fires right after the switch, on the same call, whatever animation the animator
     * then plays.
     */
    private void displayedChild(int index) {
        viewAnimator.setDisplayedChild(index);
        if(onAnimationCallback != null)onAnimationCallback.onAnimationEnd(index);
    }


    public void loadNaviNone() {
        L.d(TAG, "loadNaviNone");
        displayedChild(NAVI_NONE);
    }

    public void loadLaneInfo(int key, List<BNavLineInfo> naviLineList) {
        L.d(TAG, "loadLaneInfo action=" + key);
        // While the enlargement shows, lane data reaches the screen only through
        // showEnlargeMapLine.
        if (isEnlarge.get()) return;
        // Key 2, a null list or an empty list clears the panel to the empty child.
        if (key == 2 || naviLineList == null || naviLineList.size() == 0) {
            loadNaviNone();
            return;
        }

        DriverWayView driverWayView = new DriverWayView(getContext());
        driverWayView.setDriverWay(getLaneInfoItems(naviLineList));
        L.d(TAG, "This vDriveWayContainer size=" + driverWayView.getChildCount());
        // When every item lacked a drawable, the view has no children and the displayed child
        // stays as it was.
        if (driverWayView.getChildCount() != 0) {
            vDriveWayContainer.removeAllViews();
            vDriveWayContainer.addView(driverWayView);
            displayedChild(NAVI_LANE_INFO);
        }
    }

    /**
     * Collects the lane drawables and skips items without one, e.g. four items with one null
     * drawable give three; a null or empty input gives an empty list, never null.
     */
    public List<Drawable> getLaneInfoItems(List<BNavLineInfo> naviLineList) {
        List<Drawable> drawables = new ArrayList<>();
        if (naviLineList == null || naviLineList.size() == 0) return drawables;
        for (BNavLineInfo info : naviLineList) {
            if (info.getDrawable() == null) continue;
            drawables.add(info.getDrawable());
        }
        return drawables;

    }

    public void loadEnlarge(int action, View extraView, String imagePath, int size, String cacheMapId, Bitmap bitmap) {
        L.d(TAG, "loadEnlarge action=" + action);
        // Action 2 clears the flag first, so lane updates are accepted again.
        if (action == 2) {
            isEnlarge.set(false);
            loadNaviNone();
            return;
        }
        if (extraView instanceof ImageView) {
            addRoundRect();
            ImageView tmp = (ImageView) extraView;
            int width = -1, height = -1;
            Drawable drawable = tmp.getDrawable();
            Drawable drawableBj = tmp.getBackground();
            if (drawable != null) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
            }
            L.d(TAG, "loadEnlarge width=" + width + " ,height=" + height);
            // The enlargement is shown only for a drawable with a positive size; otherwise the
            // flag is cleared but the displayed child stays the same.
            if (width > 0 && height > 0) {
                Drawable d = drawable.getConstantState().newDrawable();//用于多个imageView共享同一个图片
                vCrossEnlarge.setImageDrawable(d);
                // The source's background is copied too, and cleared when absent, so an earlier
                // junction's background does not linger.
                if (drawableBj != null) {
                    Drawable dBj = drawableBj.getConstantState().newDrawable();
                    vCrossEnlargeBj.setImageDrawable(dBj);
                } else {
                    vCrossEnlargeBj.setImageDrawable(null);
                }

                // The small lane strip is filled before the switch, and the flag is set only after
                // the enlargement is displayed.
                showEnlargeMapLine();
                displayedChild(NAVI_ENLARGE);
                isEnlarge.set(true);

            } else {
                isEnlarge.set(false);
            }

        } else {
            isEnlarge.set(false);
        }

    }

    private void showEnlargeMapLine() {
        DriverWayView driverWayView = new DriverWayView(getContext());
        // Lane items come from the NavigationInfo singleton, not from an argument; if none have
        // drawables, the previous strip is kept.
        driverWayView.setDriverWay(getLaneInfoItems(NavigationInfo.getNaviGationInfo().getbNavLineItems()));
        L.d(TAG, "showEnlargeMapLine driverWayView size=" + driverWayView.getChildCount());
        if (driverWayView.getChildCount() != 0) {
            vDriveSmallContainer.removeAllViews();
            vDriveSmallContainer.addView(driverWayView);
        }
    }

    private void addRoundRect() {
        Path path = new Path();
        RectF rectF = new RectF(0.0f, 0.0f, vRelativeLayout.getWidth(), vRelativeLayout.getHeight());
        float[] floats = new float[]{8.0f, 8.0f, 8.0f, 8.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        path.addRoundRect(rectF, floats, Path.Direction.CW);
    }

}
