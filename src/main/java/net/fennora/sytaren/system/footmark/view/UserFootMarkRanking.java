/*
 * Shows the current user's footprint totals (distance, trip count, city count) in an inflated
 * layout. showData reads the totals from static fields on FootMarkUiHelper and from shared
 * preferences at the moment it is called, so a caller must call it again to see values that have
 * changed since.
 */
package net.fennora.sytaren.system.footmark.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.SpUtil;

public class UserFootMarkRanking extends FrameLayout {

    private TextView mTvMileage, mTvNavigationCount, mTvCityNumber;
    /**
     * One fixed decimal place. A value of 12340 becomes 12.34 after the division in showData and
     * shows as "12.3".
     */
    private DecimalFormat format = new DecimalFormat("0.0");
    private Context mContext;

    public UserFootMarkRanking(Context context) {
        super(context);
        init(context);
    }

    public UserFootMarkRanking(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserFootMarkRanking(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The text views below can only be found after the layout is inflated into this frame.
        inflate(context, R.layout.foot_mark_ranking, this);
        mTvMileage = (TextView) findViewById(R.id.tv_mileage);
        mTvNavigationCount = (TextView) findViewById(R.id.tv_navigation_count);
        mTvCityNumber = (TextView) findViewById(R.id.tv_city_number);
    }

    public void showData() {
        //显示总里程和总车次
        mTvMileage.setText(format.format((FootMarkUiHelper.totalNavigationDistance / 1000.0F)));
        // The count is shown as a plain integer with no grouping or padding.
        mTvNavigationCount.setText(Integer.toString(FootMarkUiHelper.totalNavigationCount));
        // When no city count has been stored in preferences yet, this shows 1.
        mTvCityNumber.setText(Integer.toString(SpUtil.getInt(mContext,"navigation_city_number",1)));
    }

}
