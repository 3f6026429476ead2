/*
 * Destination-search panel with a search entry and home, company and nearby shortcuts. Each tap
 * either pushes another view through the inherited presenter or starts route planning. getLayoutId
 * chooses between two layouts, and initView binds the shared ids and makes this view the click
 * handler for all five tappable views. Home and company taps read a stored point from
 * StoragePoiManager. With none saved, a SearchTipsView opens in setting mode. Otherwise a route is
 * planned to the stored coordinates when a network is available, and a toast is shown when it is
 * not.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

public class SearchDestinationView extends BaseFloatChildView implements View.OnClickListener{

    private static final String TAG = "SearchDestinationView";

    private ConstraintLayout layout_search_destination;
    private ConstraintLayout bg_input;
    private LinearLayout bg_home, bg_company, bg_nearby;
    public int ii;

    public SearchDestinationView(@NonNull Context context) {
        this(context, null);
    }

    public SearchDestinationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchDestinationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        // Picks the layout by SytarenBaiduMapSdk.island; both layouts must contain every id looked
        // up in initView, otherwise a listener call hits null.
        if(SytarenBaiduMapSdk.island) {
            return R.layout.view_search_destination;
        }
        return R.layout.view_search_destination_port;
    }

    @Override
    protected void initView(Context context) {
        // Each cast assumes the chosen layout declares that id with that widget type; a different
        // type throws ClassCastException here.
        layout_search_destination = (ConstraintLayout)findViewById(R.id.layout_search_destination);
        bg_input = (ConstraintLayout) findViewById(R.id.bg_input);
        TextView tv_search = (TextView) findViewById(R.id.tv_search);
        bg_home = (LinearLayout) findViewById(R.id.bg_home);
        bg_company = (LinearLayout) findViewById(R.id.bg_company);
        bg_nearby = (LinearLayout) findViewById(R.id.bg_nearby);

        tv_search.setOnClickListener(this);
        bg_input.setOnClickListener(this);
        bg_home.setOnClickListener(this);
        bg_company.setOnClickListener(this);
        bg_nearby.setOnClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public void onClick(View v) {
        // The text and its input background both open the tips view without a bundle, so it runs
        // as a plain search rather than a setting flow.
        if (v.getId() == R.id.tv_search|| v.getId() == R.id.bg_input) {
            L.d(TAG, "onClick() tv_search");
            presenter.addView(new SearchTipsView(getContext()));
        }else if(R.id.bg_home == v.getId()){ //家
            L.d(TAG, "onClick() STATE_SETTING_HOME");
            StoragePoiInfo storagePoiInfo = StoragePoiManager.get().getHomePoi(getContext());
            // With no saved home point, the bundle asks SearchTipsView for search type 1 in
            // setting mode. It records TAG, the same value selfTag returns, as the view that
            // started the setting. For example, a first tap with nothing stored opens the tips
            // view; once a point is stored, the next tap goes straight to planRoute.
            if(storagePoiInfo == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_search_type", 1);
                bundle.putBoolean("bundle_from_setting", true);
                bundle.putString("bundle_where_to_setting", TAG);
                presenter.addView(new SearchTipsView(getContext()), bundle);
            }else {
                // Without a network the stored point is ignored and only the no-network toast
                // appears.
                if (NetUtils.isOpenNetWork(getContext())) {
                    //开始算路线
                    presenter.planRoute(getContext(), storagePoiInfo.getLatitude(), storagePoiInfo.getLongitude(), storagePoiInfo.getName(), storagePoiInfo.getAddress());
                } else {
                    DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                }
            }
        }else if(R.id.bg_company == v.getId()){ // 公司
            L.d(TAG, "onClick() STATE_SETTING_COMPANY");
            StoragePoiInfo storagePoiInfo = StoragePoiManager.get().getCompanyPoi(getContext());
            // Same flow as home, with search type 2 and the company point.
            if(storagePoiInfo == null) {
                Bundle bundle = new Bundle();
                bundle.putInt("bundle_key_search_type", 2);
                bundle.putBoolean("bundle_from_setting", true);
                bundle.putString("bundle_where_to_setting", TAG);
                presenter.addView(new SearchTipsView(getContext()), bundle);
            }else {
                if (NetUtils.isOpenNetWork(getContext())) {
                    //开始算路线
                    presenter.planRoute(getContext(), storagePoiInfo.getLatitude(), storagePoiInfo.getLongitude(), storagePoiInfo.getName(), storagePoiInfo.getAddress());
                } else {
                    DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                }
            }
        }else if(R.id.bg_nearby == v.getId()){
            // Nearby is added with an explicit MATCH_PARENT by MATCH_PARENT layout and a null
            // bundle, while the tips views above are added without layout params.
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            presenter.addView(new SearchNearbyView(getContext()), null, lp2);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public String selfTag() {
        return TAG;
    }



}
