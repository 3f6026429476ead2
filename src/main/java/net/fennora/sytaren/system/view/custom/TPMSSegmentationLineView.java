/*
 * Holds four separator views (top, left, right, bottom) inflated from a layout into this frame,
 * and resizes them when the screen orientation changes. The constructor chain inflates the layout
 * and then looks up the four children, so onOrientationChanged may only be called after
 * construction. That method rewrites each child's existing FrameLayout layout params in place,
 * choosing one set of dimension resources for landscape and another for portrait.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.system.R;

public class TPMSSegmentationLineView extends FrameLayout {

    /**
     * Looked up once in initView. onOrientationChanged casts their layout params to
     * FrameLayout.LayoutParams, so the layout must place them directly inside this frame.
     */
    private View mTop, mLeft, mRight, mBottom;

    public TPMSSegmentationLineView(@NonNull Context context) {
        this(context, null);
    }

    public TPMSSegmentationLineView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPMSSegmentationLineView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_tpms_segmentation_line, this);

        initView();
    }

    private void initView() {
        mTop = findViewById(R.id.top);
        mLeft = findViewById(R.id.left);
        mRight = findViewById(R.id.right);
        mBottom = findViewById(R.id.bottom);
    }

    /**
     * Changes the children's existing layout params objects in place rather than assigning new
     * ones. When portrait is false the landscape sizes apply, and the top and bottom views have
     * their margins set to zero.
     */
    public void onOrientationChanged(boolean portrait) {
        Resources res = getResources();
        LayoutParams topLayoutParams = (LayoutParams) mTop.getLayoutParams();
        LayoutParams leftLayoutParams = (LayoutParams) mLeft.getLayoutParams();
        LayoutParams rightLayoutParams = (LayoutParams) mRight.getLayoutParams();
        LayoutParams bottomLayoutParams = (LayoutParams) mBottom.getLayoutParams();

        if (!portrait) {
            topLayoutParams.height = (int) res.getDimension(R.dimen.x100);
            topLayoutParams.topMargin = 0;

            leftLayoutParams.width = (int) res.getDimension(R.dimen.x600);
            leftLayoutParams.leftMargin = (int) res.getDimension(R.dimen.x174);

            rightLayoutParams.width = (int) res.getDimension(R.dimen.x600);
            rightLayoutParams.rightMargin = (int) res.getDimension(R.dimen.x174);

            bottomLayoutParams.height = (int) res.getDimension(R.dimen.x100);
            bottomLayoutParams.bottomMargin = 0;
        } else {
            topLayoutParams.height = (int) res.getDimension(R.dimen.x360);
            topLayoutParams.topMargin = (int) res.getDimension(R.dimen.x160);

            leftLayoutParams.width = (int) res.getDimension(R.dimen.x300);
            leftLayoutParams.leftMargin = (int) res.getDimension(R.dimen.x54);

            rightLayoutParams.width = (int) res.getDimension(R.dimen.x300);
            rightLayoutParams.rightMargin = (int) res.getDimension(R.dimen.x54);

            bottomLayoutParams.height = (int) res.getDimension(R.dimen.x360);
            bottomLayoutParams.bottomMargin = (int) res.getDimension(R.dimen.x160);
        }
    }
}
