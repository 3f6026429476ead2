/*
 * Default floating overlay on the map: search history and destination panels, plus buttons for
 * home, satellite/traffic/limit settings, direction mode, zoom and relocation. Button icons start
 * from BdMapSettingManager and BdLocationManager state and stay in sync through listeners
 * registered in initPresenter and initView, which onRemoved unregisters. Map actions go out
 * through presenter.mapUpdateListener. The visible map area is pushed to it as bounds that begin
 * past the history panel, once after the first layout and again on each relocation. Group markers
 * are shown or cleared on resume and pause only while this view is on top of the presenter stack.
 */
package net.sytaren.baidumap.view.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.mapapi.map.MyLocationConfiguration;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.inter.OnBackPressedListener;
import net.sytaren.baidumap.inter.OnMapZoomCallBack;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdMapSettingManager;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.sytaren.baidumap.view.SytarenMapView;
import net.sytaren.baidumap.view.MapSettingView;
import net.sytaren.baidumap.view.SearchDestinationView;
import net.sytaren.baidumap.view.SearchHistoryView;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class FloatFlowView extends BaseFloatChildView implements
        View.OnClickListener, BdMapSettingManager.MapSettingChangeListener, OnBackPressedListener, OnMapZoomCallBack {
    public static final String TAG = "FloatFlowView";

    private ImageView iv_satellite;
    private ImageView iv_traffic;

    private ImageView iv_home_page;
    private ImageView iv_limmit;
    private ImageView iv_zoom_in;
    private ImageView iv_zoom_out;

    private ConstraintLayout layout_right;
    private ConstraintLayout layout_top;
    private ConstraintLayout layout_root;
    private LinearLayout     layout_location;
    private ImageView        iv_direction;
    /**
     * 实时定位变化的回调
     */
    private BdLocationManager.LocationCallback mLocationCallback;

    /**
     * The right edge (landscape) or bottom edge (portrait) of this panel sets where the map bounds
     * begin.
     */
    private SearchHistoryView     historyView;
    private SearchDestinationView destinationView;

    public FloatFlowView(Context context) {
        this(context, null);
    }

    public FloatFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatFlowView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initPresenter() {
        // Registers for traffic, limit and location-mode changes; the matching removal is in
        // onRemoved.
        BdMapSettingManager.getInstance().addListener(this);
    }


    @Override
    protected int getLayoutId() {
        // The same island flag also decides whether the map bounds start to the right of the
        // history panel or below it.
        return SytarenBaiduMapSdk.island ? R.layout.layout_float_flow_land : R.layout.layout_float_flow_port;
    }

    @Override
    public void goneItemWhenBottom() {
        // Only the destination panel is hidden here; onResume makes it visible again once this
        // view is back on top.
        if (null != destinationView) {
            destinationView.setVisibility(GONE);
        }
    }

    @Override
    protected void initView(final Context context) {
        destinationView = findViewById(R.id.searchDestinationView);
        historyView = findViewById(R.id.searchHistoryView);

        iv_home_page = findViewById(R.id.iv_home_page);
        iv_home_page.setOnClickListener(this);


        iv_satellite = ((ImageView) findViewById(R.id.iv_satellite));
        // The initial icon reflects the current signal state; later changes arrive through
        // mLocationCallback.
        iv_satellite.setImageResource(BdLocationManager.get().ifSignalIsGood() ? R.drawable.baidu_button_ic_sat_norm_day : R.drawable.baidu_button_ic_sat_weak);
        iv_satellite.setOnClickListener(this);
        iv_traffic = ((ImageView) findViewById(R.id.iv_traffic));
        iv_traffic.setOnClickListener(this);

        iv_limmit = ((ImageView) findViewById(R.id.iv_limmit));
        iv_limmit.setOnClickListener(this);
        iv_home_page = findViewById(R.id.iv_home_page);
        iv_home_page.setOnClickListener(this);

        iv_traffic.setImageResource(BdMapSettingManager.getInstance().isTrafficEnabled() ? R.drawable.baidu_button_ic_tmc_on : R.drawable.baidu_button_ic_tmc_off);
        iv_limmit.setImageResource(BdMapSettingManager.getInstance().isLimitSwitch() ? R.drawable.baidu_button_ic_ltd_weak : R.drawable.baidu_button_ic_ltd);
        iv_direction = ((ImageView) findViewById(R.id.iv_direction));
        iv_direction.setOnClickListener(this);

        layout_top = findViewById(R.id.layout_top);
        layout_right = findViewById(R.id.layout_right);
        iv_zoom_in = ((ImageView) findViewById(R.id.iv_zoom_in));
        iv_zoom_out = ((ImageView) findViewById(R.id.iv_zoom_out));

        iv_zoom_out.setOnClickListener(this);
        iv_zoom_in.setOnClickListener(this);

        layout_location = ((LinearLayout) findViewById(R.id.layout_location));
        layout_location.setOnClickListener(this);
        // Keeps the satellite icon in step with signal quality. The null check covers a callback
        // that arrives before the view is bound.
        mLocationCallback = signalGood -> {
            if (null != iv_satellite) {
                iv_satellite.setImageResource(signalGood ? R.drawable.baidu_button_ic_sat_norm_day : R.drawable.baidu_button_ic_sat_weak);
            }
        };
        BdLocationManager.get().addLocationCallback(mLocationCallback);

        // Bounds after the first layout are pushed only when isMirror() is false.
        if (!isMirror()) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so it runs for the first layout only
                    // instead of on every layout pass.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (presenter.mapUpdateListener != null) {
                        int width = getMeasuredWidth();
                        int height = getMeasuredHeight();
                        int x = 0, y = 0;
                        // In landscape the bounds start at the history panel's right edge at the
                        // top. In portrait they start at x 0, 10dp below the panel: for a panel
                        // bottom of 300px and dp2Px returning 20, y is 320.
                        if (SytarenBaiduMapSdk.island) {
                            x = historyView.getRight();
                            y = 0;
                        } else {
                            x = 0;
                            y = historyView.getBottom() + DisplayUtil.dp2Px(getContext(), 10);
                        }
                        presenter.mapUpdateListener.onSetMapBounds(x, y, width, height);
                    }
                }
            });
        }
    }



    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_home_page) {
            onBackHome();


        } else if (i == R.id.iv_direction) {
            // Cycles the mode through 1→2→3→1: with 3, 3 % 3 + 1 gives 1, and with 2 it gives 3. A
            // starting value of 0 gives 1, so the result is always in the range 1 to 3.
            int directionMode = SytarenMapView.mDirectionMode % 3 + 1;
            setDirectionModeResource(directionMode);
            BdMapSettingManager.getInstance().setMapDirectionMode(directionMode);

        } else if (i == R.id.iv_zoom_in) {
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onZoomIn();
            }

        } else if (i == R.id.iv_zoom_out) {
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onZoomOut();
            }

        } else if (i == R.id.layout_location) {
            resetLocation();
        }else if(v == iv_satellite || v == iv_traffic || v == iv_limmit){
            openMapSetting();
        }
    }

    private void openMapSetting() {
        // The settings panel is pushed onto the presenter's stack at full size, covering this
        // overlay.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        MapSettingView mapSettingView = new MapSettingView(getContext());
        presenter.addView(mapSettingView,null,fp);
    }

    public void onHideHistoryView() {
        if (null != historyView) {
            historyView.historyBottomClick();
        }
    }

    private void onBackHome() {
        EngineBaiduBridge.getImpl().onHomeBtnClick(getContext());
    }



    @Override
    public String selfTag() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        // Back is delegated to whatever is on top of the stack. When this view is itself on top,
        // or the stack is empty, it returns false so the host handles back.
        BaseFloatChildView topView = presenter.getTopView();
        if (topView != null) {
            if (topView instanceof FloatFlowView) {//当栈顶状态无悬浮窗，此处会被调入
                return false;
            } else {
                return topView.onBackPressed();
            }
        }
        return false;
    }

    @Override
    public void onAdded(Bundle p) {
        super.onAdded(p);
        L.d(TAG, "onAdded this.presenter1 = " + presenter);
        // Copies this view's presenter into both child panels once this view has been added.
        if (null != destinationView) {
            destinationView.presenter = presenter;
        }
        if (null != historyView) {
            historyView.presenter = presenter;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group markers (id 1) are shown only while this view is on top; onPause clears the same
        // id under the same condition.
        if (presenter.getTopView() instanceof FloatFlowView) {
            if (null != destinationView) {
                destinationView.setVisibility(VISIBLE);
            }
            BdSearchManager.get().onAddGroupMarkers(1);
        }
        // The direction icon is refreshed from the static SytarenMapView.mDirectionMode on every
        // resume.
        setDirectionModeResource(SytarenMapView.mDirectionMode);

        if (null != historyView) {
            // History and favorite lists are reloaded on each resume.
            historyView.updateHistoryPoiInfos();
            historyView.updateFavoritePoiInfos();
        }

    }

    private void setDirectionModeResource(int directionMode) {
        // Maps mode 2 to heading-up 2D and mode 3 to 3D. Every other value, including 1, shows
        // north-up.
        if (directionMode == 2) {//车头向上
            iv_direction.setImageResource(R.drawable.baidu_button_ic_2d_vpu);
        } else if (directionMode == 3) {//3d
            iv_direction.setImageResource(R.drawable.baidu_button_ic_3d_vpu);
        } else {//北向
            iv_direction.setImageResource(R.drawable.baidu_button_ic_2d_n);
        }
    }

    @Override
    public void onPause() {
        if (presenter.getTopView() instanceof FloatFlowView) {
            BdSearchManager.get().onClearGroupMarkers(1);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        BdMapSettingManager.getInstance().removeListener(this);
        if (null != mLocationCallback) {
            BdLocationManager.get().removeLocationCallback(mLocationCallback);
        }
    }

    @Override
    public void onChangeTrafficEnabled(boolean trafficEnabled) {
        iv_traffic.setImageResource(trafficEnabled ? R.drawable.baidu_button_ic_tmc_on : R.drawable.baidu_button_ic_tmc_off);
    }

    @Override
    public void onChangeLimitSwitch(boolean limitSwitch) {
        iv_limmit.setImageResource(limitSwitch ? R.drawable.baidu_button_ic_ltd_weak : R.drawable.baidu_button_ic_ltd);
    }

    @Override
    public void onLocationModeChanged(MyLocationConfiguration.LocationMode mode) {
        // The relocate button is shown only in NORMAL mode and hidden in every other location
        // mode.
        layout_location.setVisibility(mode == MyLocationConfiguration.LocationMode.NORMAL ? VISIBLE : GONE);
    }

    @Override
    public void onUpdateHistory(StoragePoiInfo poiInfo) {
        if (null != historyView) {
            historyView.onUpdateHistory(poiInfo);
        }
    }

    @Override
    public void resetLocation() {
        L.ps(TAG, "resetLocation()");
        // Posting defers the work until after pending layout, so the measured size and the history
        // panel edges are current. The bounds are computed the same way as after the first layout,
        // and they are sent before the switch to FOLLOWING mode.
        post(() -> {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int x = 0, y = 0;
            if (SytarenBaiduMapSdk.island) {
                x = historyView.getRight();
                y = 0;
            } else {
                x = 0;
                y = historyView.getBottom() + DisplayUtil.dp2Px(getContext(), 10);
            }
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onSetMapBounds(x, y, width, height);
            }
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
            }
        });

    }

    @Override
    public void callBackZoomLevel(float zoom, float maxZoom, float minZoom) {
        // Posted to the main thread because the button state is changed from this callback. The
        // checks use exact float equality. If max equals min, the first branch wins: zoom-in is
        // disabled and zoom-out stays enabled.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (zoom == maxZoom) {
                iv_zoom_in.setEnabled(false);
                iv_zoom_out.setEnabled(true);
            } else if (zoom == minZoom) {
                iv_zoom_out.setEnabled(false);
                iv_zoom_in.setEnabled(true);
            } else {
                iv_zoom_in.setEnabled(true);
                iv_zoom_out.setEnabled(true);
            }
        });
    }

    /**
     * Returns this view itself as the zoom callback.
     */
    public OnMapZoomCallBack getMapZoomCallBack(){
        return this;
    }
}
