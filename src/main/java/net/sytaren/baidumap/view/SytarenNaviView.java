/*
 * Wraps the navigation SDK's route-guidance view inside a layout view. init builds the presenter
 * and applies the professional navigation settings. createNaviView then fills a guide config,
 * creates the SDK view for a FragmentActivity, forces a portrait configuration and inserts the
 * view. It registers an end callback that clears the children and the shared navigation info, then
 * reports code 1 to the listener. The lifecycle methods forward to the presenter with null checks.
 */
package net.sytaren.baidumap.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.baidu.navisdk.adapter.struct.BNGuideConfig;

import net.sytaren.baidumap.base.BaseMapView;
import net.sytaren.baidumap.model.NavigationInfo;
import net.sytaren.baidumap.presenter.SytarenNaviViewPresenter;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * 百度导航View的展示
 */
public class SytarenNaviView extends BaseMapView {
    private static final String TAG = "SytarenNaviView";
    private SytarenNaviViewPresenter presenter;
    private View baiduNaviView;
    private ScreenTransView screenTransView;
    /**
     * Set by the hosting layout; it is invoked only from the presenter end callback, always with
     * code 1.
     */
    private OnNaviEndListener onNaviEndListener;

    public interface OnNaviEndListener {
        void onNaviEnd(int code);
    }

    public SytarenNaviView(Context context) {
        this(context, null);
    }

    public SytarenNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SytarenNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_navi_baidu;
    }

    @Override
    protected void init() {
        presenter = new SytarenNaviViewPresenter();
        presenter.initProfessionalNaviSetting();
    }

    // 创建百度导航View
    public void createNaviView(Context context, boolean isLand, boolean isSupportHUD,
                               boolean isRealNavi) {
        // On any other context no SDK view is created and no end callback is registered, so no end
        // is ever reported.
        if (!(context instanceof FragmentActivity)) {
            L.e(TAG, "createNaviView error is not fragmentActivity");
            return;
        }
        Bundle bundle = new Bundle();
        // 是否真实导航
        bundle.putBoolean("is_realnavi", isRealNavi);
        // 采用地图方式
        bundle.putBoolean("add_map", isSupportHUD);
        // 不支持全屏方式
        bundle.putBoolean("is_support_full_screen", false);
        // isSupportHUD feeds the add_map key, and full screen is always switched off.
        BNGuideConfig config = new BNGuideConfig.Builder()
                .params(bundle)
                .build();
        baiduNaviView = presenter.getRouteGuideManager().onCreate((FragmentActivity) context, config);
        // A new Configuration with only portrait orientation is sent whatever isLand is; isLand is
        // used only in the log line below.
        Configuration configuration = new Configuration();
        configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
        presenter.getRouteGuideManager().onConfigurationChanged(configuration);
        L.d(TAG, "createNaviView: "
                + String.format("[context %s, isLand %s]",
                context.getClass().getName(), isLand)
                + " ,baiduNaviView=" + baiduNaviView);
        if (null != baiduNaviView) {
            // Index 0 places the SDK view beneath any other children of this layout.
            addView(baiduNaviView, 0);
        }
        presenter.setCallBack(() -> {
            // Removes every child, including the SDK view, and the shared navigation info is
            // cleared before the listener runs, so the listener sees the cleared state.
            removeAllViews();
            NavigationInfo.getNaviGationInfo().clear();
            if (null != onNaviEndListener) {
                onNaviEndListener.onNaviEnd(1);
            }
        });
    }

    @Override
    public void onStart() {
        L.d(TAG, "onStart: [] ");
        if (null != presenter) {
            presenter.onStart();
        }
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume: [] ");
        if (null != presenter) {
            presenter.onResume();
        }
        // context comes from BaseMapView; only an Activity context has a window whose
        // keep-screen-on flag can be set.
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause: [] ");
        if (null != presenter) {
            presenter.onPause();
        }
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop: [] ");
        if (null != presenter) {
            presenter.onStop();
        }
    }

    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy: [] ");
        if (null != presenter) {
            presenter.onDestroy();
        }
        // Drops the reference after the presenter has been destroyed.
        baiduNaviView = null;
    }

    public void setOnNaviEndListener(OnNaviEndListener onNaviEndListener) {
        this.onNaviEndListener = onNaviEndListener;
    }

    public void updateParams(int left) {
        // Requires the parent's LayoutParams to be MarginLayoutParams, or the cast throws; every
        // margin gets the same value, so left = 16 gives 16 on all four sides.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (left > 0) {
            layoutParams.leftMargin = left;
            layoutParams.rightMargin = left;
        } else {
            layoutParams.leftMargin = left;
            layoutParams.rightMargin = left;
        }
        layoutParams.topMargin = left;
        layoutParams.bottomMargin = left;
        this.setLayoutParams(layoutParams);
    }
}
