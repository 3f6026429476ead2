/*
 * Shows a dialog with nine nearby-category buttons and a close button. A category tap checks the
 * network, starts a nearby POI search with the button's text as keyword, and opens a
 * SearchResultView given that keyword in a bundle. The close button and a tap on the shade both
 * remove the dialog through the presenter.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseDialogView;
import net.sytaren.baidumap.customview.NearbyButton;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 * 附近搜索类
 *
 */
public class SearchNearbyView extends BaseDialogView implements View.OnClickListener {


    public SearchNearbyView(Context context) {
        this(context, null);
    }

    public SearchNearbyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchNearbyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ConstraintLayout layout_nearby;

    private Context mContext;

    private BdLocationManager mLocationManager;

    private static final String TAG = "SearchNearbyView";

    @Override
    public void clickShade(){
        // A tap on the shade outside the dialog closes it the same way as the close button.
        presenter.removeView(this);
    }

    @Override protected void initPresenter() {
        // Keeps the shared BdLocationManager instance.
        mLocationManager = BdLocationManager.get();
    }

    @Override protected int getLayoutId() {
        // Chooses between the two layouts on the SDK-wide island flag; both must contain every id
        // that initView looks up.
        return SytarenBaiduMapSdk.island ?
                R.layout.view_search_nearby :
                R.layout.view_search_nearby_port;
    }


    @Override protected void initView(Context context) {
        mContext = context;
        layout_nearby = findViewById(R.id.layout_nearby);

        findViewById(R.id.iv_nearby_close).setOnClickListener(this);

        // Every category view shares the onClick handler, which tells them apart by id.
        findViewById(R.id.nearby_parking).setOnClickListener(this);
        findViewById(R.id.nearby_gasstation).setOnClickListener(this);
        findViewById(R.id.nearby_charging).setOnClickListener(this);
        findViewById(R.id.nearby_restaurant).setOnClickListener(this);
        findViewById(R.id.nearby_atm).setOnClickListener(this);
        findViewById(R.id.nearby_repair).setOnClickListener(this);
        findViewById(R.id.nearby_hospital).setOnClickListener(this);
        findViewById(R.id.nearby_hotel).setOnClickListener(this);
        findViewById(R.id.nearby_toilet).setOnClickListener(this);

    }

    @Override
    public void onAdded(Bundle rawBundle) {
        super.onAdded(rawBundle);
        // Sets the presenter's shared mState field to 0 each time this dialog is added.
        presenter.mState = 0;
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume");
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The close button removes the dialog and starts no search.
        if (i == R.id.iv_nearby_close) {
            presenter.removeView(this);
            return;
        } else if (i == R.id.nearby_parking || i == R.id.nearby_gasstation
                || i == R.id.nearby_charging || i == R.id.nearby_restaurant
                || i == R.id.nearby_atm || i == R.id.nearby_repair
                || i == R.id.nearby_hospital || i == R.id.nearby_hotel || i == R.id.nearby_toilet) {

            // Without a network connection a toast is shown and neither a search nor a result view
            // is started.
            if (!NetUtils.isOpenNetWork(getContext())) {
                DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                return;
            }

            // The cast needs each of the nine category ids to be a NearbyButton in both layouts;
            // any other view type would throw ClassCastException here.
            NearbyButton button = (NearbyButton) v;
            String key = button.getText();
            L.d(TAG, "onClick() key=" + key);
            searchNearby(key);
            Bundle bundle = new Bundle();
            // SearchResultView gets the same keyword under this bundle key, so it should match the
            // key that view reads.
            bundle.putString("bundle_key_keywords", key);
            presenter.addView(new SearchResultView(getContext()), bundle);
        }
    }

    private void searchNearby(String str) {

        // 搜索范围内的poi
        L.d(TAG, "searchPoi() key=" + str);

        // The search type is set before searchPoi so this search runs as a nearby search.
        BdSearchManager.get().setSearchType(BdSearchManager.SEARCH_TYPE_NEARBY);
        BdSearchManager.get().searchPoi(str, true);

    }

    @Override
    public String selfTag() {
        return TAG;
    }
}
