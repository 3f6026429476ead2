/*
 * FrameLayout hosting a stack of floating child views managed by FloatRootViewPresenter. It feeds
 * the presenter through a ViewHost that returns this layout as the container and reports each
 * addition and removal. It keeps one default overlay, a flow view or a group talk view, created by
 * adDefaultFloatView. It forwards lifecycle, back presses, location mode and the map listener to
 * that overlay or to the presenter, and hides or shows the overlay when the top of the stack
 * changes.
 */
package net.sytaren.baidumap.view.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.mapapi.map.MyLocationConfiguration;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.inter.BaiduViewChangeListener;
import net.sytaren.baidumap.inter.OnBackPressedListener;
import net.sytaren.baidumap.inter.OnMapUpdateListener;
import net.sytaren.baidumap.inter.OnMapZoomCallBack;
import net.sytaren.baidumap.presenter.FloatRootViewPresenter;
import net.sytaren.baidumap.presenter.ViewHost;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.sytaren.baidumap.view.MapSettingView;
import net.sytaren.baidumap.view.SearchNearbyView;
import net.sytaren.baidumap.view.group.GroupTalkView;
import net.fennora.sytaren.utils.L;

public class FloatRootView extends FrameLayout implements OnBackPressedListener {
    private static final String TAG = "FloatRootView";

    /**
     * 缓存默认显示的浮游窗
     */
    private BaseFloatChildView view = null;
    private final FloatRootViewPresenter floatRootViewPresenter;
    /**
     * 栈顶view发生变更时的监听
     */
    private BaiduViewChangeListener viewChangeListener;

    public FloatRootView(@NonNull Context context) {
        this(context, null);
    }

    public FloatRootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both add and remove events go through onTopViewChange with the view that the presenter
        // reports.
        final ViewHost viewHost = new ViewHost() {
            @Override
            public ViewGroup getContainer() {
                return FloatRootView.this;
            }

            @Override
            public void onViewAdd(BaseFloatChildView view) {
                L.d(TAG, "onViewAdd  = " + view);
                onTopViewChange(view);
            }

            @Override
            public void onViewRemove(BaseFloatChildView view) {
                L.d(TAG, "onViewRemove = " + view);
                onTopViewChange(view);
            }
        };
        floatRootViewPresenter = new FloatRootViewPresenter(viewHost);
        // StoragePoiManager is initialised with the context on every construction of this view.
        StoragePoiManager.get().init(context);
    }

    /**
     * The external listener is notified of every change first. A FloatFlowView or MapSettingView
     * on top leaves the default overlay untouched. SearchNearbyView, GroupTalkView or an empty top
     * shows it, and any other view hides it. For example, opening MapSettingView from the flow
     * view keeps the flow view visible underneath.
     */
    private void onTopViewChange(BaseFloatChildView topView) {
        if (viewChangeListener != null) {
            viewChangeListener.onTopViewChanged(topView);
        }
        if (topView instanceof FloatFlowView || topView instanceof MapSettingView) {
            return;
        }
        L.d(TAG, "topView:" + topView);
        if (null != view) {
            if (topView instanceof SearchNearbyView || topView instanceof GroupTalkView ||topView == null) {
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(GONE);
            }
        }
    }



    public void adDefaultFloatView(int viewtype) {
        L.d(TAG, "adDefaultFloatView type="+viewtype);
        // Type 1 adds the default flow view, type 2 clears the stack and drops the default
        // overlay, and type 4 adds a group talk view. Any other value does nothing. After type 2,
        // the null checks below skip the default overlay.
        switch (viewtype) {
            case 1://默认
                view = new FloatFlowView(getContext());
                floatRootViewPresenter.addView(view);
                break;
            case 2://领航
                view = null;
                floatRootViewPresenter.removeAllView();
                break;
            case 4://组队
                view = new GroupTalkView(getContext());
                floatRootViewPresenter.addView(view);
                break;
        }
    }

    public FloatRootViewPresenter getFloatRootViewPresenter() {
        return floatRootViewPresenter;
    }

    public View getTopView() {
        return floatRootViewPresenter.getTopView();
    }

    public void onHideHistoryView() {
        if (view != null && view instanceof FloatFlowView) {
            FloatFlowView mapView = (FloatFlowView) view;
            mapView.onHideHistoryView();
        }
    }

    public void onDestroy() {
    }

    public void popReserveFollow() {
        if (floatRootViewPresenter != null) {
            floatRootViewPresenter.popReserveFollow();
        }
    }

    public void setViewChangeListener(BaiduViewChangeListener viewChangeListener) {
        this.viewChangeListener = viewChangeListener;
    }

    public void onResume() {
        // The default overlay resumes first and then the stack top; onPause runs in the reverse
        // order.
        if (view != null) {
            view.onResume();
        }
        if (floatRootViewPresenter.getTopView() != null) {
            floatRootViewPresenter.getTopView().onResume();
        }
    }

    public void onPause() {
        if (floatRootViewPresenter.getTopView() != null) {
            floatRootViewPresenter.getTopView().onPause();
        }
        if (view != null) {
            view.onPause();
        }
    }


    public void setOnMapUpdateListener(OnMapUpdateListener mapUpdateListener) {
        // Stored on the presenter rather than here, so child views holding that presenter can
        // reach it.
        floatRootViewPresenter.mapUpdateListener = mapUpdateListener;
    }

    public void onLocationModeChanged(MyLocationConfiguration.LocationMode mode) {
        floatRootViewPresenter.onLocationModeChanged(mode);
    }

    @Override
    public boolean onBackPressed() {
        // Back goes to the default overlay only; a FloatFlowView in turn delegates to the stack
        // top.
        if (view != null) {
            return view.onBackPressed();
        }
        return false;
    }

    public OnMapZoomCallBack getMapZoomCallBack(){
        // Returns null when there is no default overlay or it is not a FloatFlowView, so callers
        // must check the result.
        if(view != null && view instanceof FloatFlowView){
            return ((FloatFlowView)view).getMapZoomCallBack();
        }
        return null;
    }

}
