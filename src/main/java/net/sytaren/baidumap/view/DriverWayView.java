/*
 * Builds a chain of icons from a list of drawables. The constructor inflates view_driver_way into
 * this layout, and setDriverWay appends one inflated item per drawable. Each item holds the icon
 * and a connector line that separates it from the next item.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class DriverWayView extends LinearLayout {
    private static final String TAG = "DriverWayView";

    public DriverWayView(Context context) {
        this(context, null);
    }

    public DriverWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DriverWayView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DriverWayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(getContext(), R.layout.view_driver_way, this);
    }

    /**
     * Appends to whatever children already exist, so calling this twice shows both sets. Null
     * entries are logged and skipped.
     */
    public void setDriverWay(List<Drawable> drawableList) {

        for (int i = 0; i < drawableList.size(); i++) {
            Drawable drawable = drawableList.get(i);
            if (drawable == null) {
                L.e(TAG, "setDriverWay This drawable is NULL");
                continue;
            }
            // Inflated with no parent, so the item gets no layout params from its XML. The next
            // line supplies wrap-content width and full height.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_driver_way_item, null, false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView iv_driver_way_img = view.findViewById(R.id.iv_driver_way_img);
            View iv_driver_way_line = view.findViewById(R.id.iv_driver_way_line);
            iv_driver_way_img.setImageDrawable(drawable);
            iv_driver_way_img.setAdjustViewBounds(true);
            // The connector is decided by list index, not by how many items were added. With three
            // drawables, items 0 and 1 show the line and item 2 hides it. If the last entry is
            // null and skipped, the item before it keeps its line.
            if (i < drawableList.size() - 1) {
                iv_driver_way_line.setVisibility(VISIBLE);
            } else {
                iv_driver_way_line.setVisibility(GONE);
            }
            addView(view);
        }
    }


}
