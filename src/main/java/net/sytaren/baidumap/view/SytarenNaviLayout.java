/*
 * Hosts the route-planning stage and then live guidance inside one container, vRoot. init either
 * jumps straight into guidance when the global navigation flag is already set, or attaches the
 * navigation SDK map, shows the route plan view and registers a plan listener and a settings
 * listener. Plan results flow from DefRoutePlanListener to the plan manager, which is handed
 * RoutePlanHandler, and then to the plan view on the main thread. onStartNavi swaps the plan view
 * for the guidance view. Exiting the plan or ending guidance tears everything down by calling
 * onPause, onStop and onDestroy in that order.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.struct.BNRoutePlanInfos;

import java.lang.ref.WeakReference;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseMapView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.bridge.EngineBaiduBridgeInterface;
import net.sytaren.baidumap.inter.RoutePlanListener;
import net.sytaren.baidumap.presenter.SytarenNaviLayoutPresenter;
import net.sytaren.baidumap.route.BdRoutePlanManager;
import net.sytaren.baidumap.route.RoutePlanRunnable;
import net.sytaren.baidumap.utils.BdMapSettingManager;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * 导航显示的 View
 * 此处默认展示[路径规划]详情,点击[开始导航]进入开始导航界面
 */
public class SytarenNaviLayout extends BaseMapView implements BdMapSettingManager.MapSettingChangeListener,
        SytarenRoutePlanView.OnRoutePlanStateListener, SytarenNaviView.OnNaviEndListener {
    private static final String TAG = "SytarenNaviLayout";
    private SytarenNaviLayoutPresenter naviLayoutPresenter;
    private ViewGroup vRoot;
    private ImageView vHomeIcon;
    // 规划路径的回调
    private RoutePlanHandler handler;

    private Context naviContext;
    /**
     * isLand and isRealNavi come from setNaviConfig and are read when the runnable posted by
     * onStartNavi runs, so config set before that runnable executes is used.
     */
    private boolean isLand = false;
    private boolean isRealNavi = true;
    // 规划路径View
    private SytarenRoutePlanView routePlanView;
    // 路劲规划的监听
    private DefRoutePlanListener routePlanListener;

    public interface OnViewNaviStatusListener {
        void onNaviStart();
        void onNaviExit();
    }

    public SytarenNaviLayout(Context context) {
        super(context);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.navi_view_layout;
    }

    @Override
    protected void init() {
        L.d(TAG, "init isNavigation=" + SytarenBaiduMapSdk.isNavigation);
        vRoot = findViewById(R.id.fl_root);
        vHomeIcon = findViewById(R.id.iv_home);
        naviLayoutPresenter = new SytarenNaviLayoutPresenter();
        // In this branch routePlanView is never created, so showNaviView later receives true for
        // its routePlanView == null argument.
        if (SytarenBaiduMapSdk.isNavigation) {
            // 如果处在开始导航中
            onStartNavi();
        } else {
            // 规划界面不应该采用全屏
            BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setStartByFullView(false);
            handler = new RoutePlanHandler(this);
            // The SDK map view is attached to vRoot here and detached again in onDestroy.
            BaiduNaviManagerFactory.getMapManager().attach(vRoot);
            // 初始化展示的
            BaiduNaviManagerFactory.getRouteResultManager().onCreate(context);
            // 展示规划路径View
            routePlanView = naviLayoutPresenter.showRoutePlan(vRoot);
            // 设置监听
            routePlanView.setRoutePlanStateListener(this);

            routePlanListener = new DefRoutePlanListener();
            // Both listeners registered here are removed in onDestroy.
            BdRoutePlanManager.getInstance().addRoutePlanCallBack(routePlanListener);
            BdMapSettingManager.getInstance().addListener(this);
        }
        // Runs in both branches, so the route-result traffic setting matches the stored switch
        // from the start.
        onChangeTrafficEnabled(BdMapSettingManager.getInstance().isTrafficEnabled());
        vHomeIcon.setOnClickListener(v -> {
            BdNaviDataManager.get().onHomeClick();
        });
    }

    /*
      用于判断是否消费事件, 便于根据不同的情况路由不同的 页面
      <p>例如两个页面同时有退出处理时候, 需要根据当前页面再次处理不同的响应</p>
      @return {@code true}: 事件被消费<br> {@code false}: 事件没有被消费
     */
    public boolean onBackPressed() {
        // After navigation starts or the plan is exited, routePlanView is null and back presses
        // are left unconsumed here.
        if (routePlanView != null) {
            return routePlanView.onBackPressed();
        }
        return false;
    }

    @Override
    public void onStart() {
        L.d(TAG, "onStart");
        naviLayoutPresenter.onStart();
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume");
        naviLayoutPresenter.onResume();
        // The route-result page is only driven while not navigating, matching init, which creates
        // it only in the planning branch.
        if (!SytarenBaiduMapSdk.isNavigation) {
            BaiduNaviManagerFactory.getRouteResultManager().onResume();
        }
        BaiduNaviManagerFactory.getMapManager().getMapView().onResume();
    }

    @Override
    public void onPause() {
        L.d(TAG, "onPause");
        naviLayoutPresenter.onPause();
        if (!SytarenBaiduMapSdk.isNavigation) {
            BaiduNaviManagerFactory.getRouteResultManager().onPause();
        }
        BaiduNaviManagerFactory.getMapManager().getMapView().onPause();
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop");
        naviLayoutPresenter.onStop();
    }


    @Override
    public void onDestroy() {
        L.d(TAG, "onDestroy");
        // The data manager is told of the exit first, so it is notified on every teardown path,
        // including onExitRoutePlan and onNaviEnd.
        BdNaviDataManager.get().onNaviExit();
        naviLayoutPresenter.onDestroy();
        BdMapSettingManager.getInstance().removeListener(this);
        // 删除监听
        BdRoutePlanManager.getInstance().removeRoutePlanCallBack(routePlanListener);
        BaiduNaviManagerFactory.getMapManager().detach(vRoot);
        if (!SytarenBaiduMapSdk.isNavigation) {
            BaiduNaviManagerFactory.getRouteResultManager().onDestroy();
        }
        // Clears the context so the layout no longer holds it after destroy.
        naviContext = null;
        isLand = false;
    }

    public void setNaviConfig(Context context, boolean isLand, boolean isRealNavi) {
        this.naviContext = context;
        this.isLand = isLand;
        this.isRealNavi = isRealNavi;
    }

    public void updateParams(int left) {
        if (naviLayoutPresenter != null) {
            naviLayoutPresenter.updateParams(left);
        }
    }

    /**
     * StartNavi 话题, 准备开始导航
     */
    @Override
    public void onStartNavi() {
        L.d(TAG, "onStartNavi");
        // Registration runs at once on the caller's thread, while the view swap below is posted to
        // the UI queue.
        BdNaviDataManager.get().registerBdNavi();
        // routePlanView is cleared only when this runnable runs, so until then onBackPressed still
        // delegates to the plan view.
        post(() -> {
            vHomeIcon.setVisibility(VISIBLE);
            // 展示实际的导航View
            naviLayoutPresenter.showNaviView(vRoot, naviContext,
                    isLand, routePlanView == null, isRealNavi)
                    .setOnNaviEndListener(SytarenNaviLayout.this);
            // 主画面对导航的情况进行处理
            EngineBaiduBridge.getImpl().notifyNaviStatus(true);
            BdNaviDataManager.get().onStartNavi();
            // 进入到导航中,移除线路规划的View
            naviLayoutPresenter.removeRoutePlan(vRoot);
            routePlanView = null;
        });
    }

    /**
     * 退出规划线路
     */
    @Override
    public void onExitRoutePlan() {
        L.d(TAG, "onExitRoutePlan");
        // Cancels any plan still in progress before both views are removed and the full teardown
        // runs, and the data manager is notified last.
        BdRoutePlanManager.getInstance().cancelPlanRoute();
        naviLayoutPresenter.removeRoutePlan(vRoot);
        routePlanView = null;
        naviLayoutPresenter.removeNaviView(vRoot);
        onPause();
        onStop();
        onDestroy();
        BdNaviDataManager.get().onExitRoutePlan();
    }


    @Override
    public void onNaviEnd(int type) {
        L.d(TAG, "onNaviEnd() code = " + type);
        // Same teardown as onExitRoutePlan, but no plan is cancelled and no exit-plan notification
        // is sent.
        naviLayoutPresenter.removeNaviView(vRoot);
        onPause();
        onStop();
        onDestroy();
    }

    // 路况开关状态改变
    @Override
    public void onChangeTrafficEnabled(boolean open) {
        // Called from init with the stored value and again whenever the settings manager reports a
        // change.
        BaiduNaviManagerFactory.getRouteResultSettingManager()
                .setRealRoadCondition(getContext(), open);
    }

    /**
     * Inner, non-static class, so it can reach handler and the outer onStartNavi and
     * onExitRoutePlan.
     */
    private class DefRoutePlanListener implements RoutePlanListener {

        @Override
        public void onParseRouteSuccess() {
            if (handler != null) {
                // handler implements RoutePlanRunnable.ResultCallBack and is passed to the plan
                // manager here.
                BdRoutePlanManager.getInstance().asyncRoutePlans(handler);
            }
            // For a speech-started plan the navigation protocol is shown: agreeing starts guidance
            // and refusing runs the full exit path.
            if (BdRoutePlanManager.getInstance().isSpeechRoutePlan()) {
                EngineBaiduBridge.getImpl().showNaviProtocol(new EngineBaiduBridgeInterface.OnActionListener() {
                    @Override
                    public void onAgree() {
                        // 在回调中 request开始导航
                        SytarenNaviLayout.this.onStartNavi();
                    }

                    @Override
                    public void onRefuse() {
                        SytarenNaviLayout.this.onExitRoutePlan();
                    }
                });
            }
        }

        @Override
        public void onRoutePlanFailed(int errorCode, String errorStr) {
            L.e(TAG, "onRoutePlanFailed() errorCode=" + errorCode + " ,msg=" + errorStr);
            if (handler != null) {
                Message msg = Message.obtain();
                // Matches RoutePlanHandler.ERROR_ROUTE, so the failure reaches the plan view
                // through the same main-thread path as results.
                msg.what = 2;
                msg.arg1 = errorCode;
                msg.obj = errorStr;
                handler.sendMessage(msg);
            }
        }
    }

    // 在主线程中把规划结果交给规划路径View
    private static class RoutePlanHandler extends Handler implements RoutePlanRunnable.ResultCallBack {
        /**
         * Weak reference, so a message still queued does not keep the layout reachable after it is
         * dropped.
         */
        private final WeakReference<SytarenNaviLayout> weakReference;
        private static final int REFRESH_ROUTE = 1;
        private static final int ERROR_ROUTE = 2;

        public RoutePlanHandler(SytarenNaviLayout manager) {
            // Bound to the main looper, so handleMessage touches views on the UI thread whatever
            // thread sends the message.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            SytarenNaviLayout manager = weakReference.get();
            if (manager == null) {
                L.e(TAG, "RoutePlanHandler() handleMessage == null");
                return;
            }
            // Read at handling time; once guidance has started it is null and late results are
            // dropped.
            SytarenRoutePlanView view = manager.routePlanView;
            // 刷新规划
            if (msg.what == REFRESH_ROUTE) {
                BNRoutePlanInfos planInfos = (BNRoutePlanInfos) msg.obj;
                if (view != null) {
                    view.refreshRoutePlan(planInfos.getRouteTabInfos());
                }
            // 出错
            } else if (msg.what == ERROR_ROUTE) {
                String errorMsg = (String) msg.obj;
                if (view != null) {
                    view.errorRoutePlan(msg.arg1, errorMsg);
                }
            }
        }

        @Override
        public void onRoutePlanResult(BNRoutePlanInfos planInfo) {
            Message msg = Message.obtain();
            // A null result becomes an error message with arg1 -1 and the localized route-error
            // text, so the view always gets either a refresh or an error.
            if (planInfo != null) {
                msg.what = REFRESH_ROUTE;
                msg.obj = planInfo;
            } else {
                L.e(TAG, "onRoutePlanResult() routePlanInfo == null");
                msg.what = ERROR_ROUTE;
                msg.arg1 = -1;
                msg.obj = MainApplication.getInstance().getString(R.string.ec_route_error);
            }
            sendMessage(msg);
        }
    }

    /**
     * Removes only the guidance view; listeners and the map attachment stay in place until
     * onDestroy.
     */
    public void closeNaviView() {
        naviLayoutPresenter.removeNaviView(vRoot);
    }

}
