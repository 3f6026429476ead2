// Stand-in for com.amap.api.navi.view.MirrorDriverWayView, a lane view of the vendor's AMap build
// that the served navi-3dmap jar lacks: the served DriveWayView with a settable size per lane.
package com.amap.api.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class MirrorDriverWayView extends DriveWayView {

    public MirrorDriverWayView(Context context) {
        super(context);
    }

    public MirrorDriverWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirrorDriverWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Each lane image gets width x height; the view is as wide as laneCount lanes. */
    public void setDriverViewParams(int width, int height, int laneCount) {
        imgLp = new LinearLayout.LayoutParams(width, height);
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = width * Math.max(laneCount, 1);
            lp.height = height;
            setLayoutParams(lp);
        }
    }
}
