/*
 * Links the Baidu navigation SDK's route-guide page to a ScreenTransView overlay. Both
 * constructors register a NaviDataInterface with BdNaviDataManager. It copies road, remaining
 * distance and time, guide and lane data into the NavigationInfo singleton, and it schedules a
 * spoken notice when the voice mode changes. coverNativeMoreClick walks the SDK's view tree and
 * saves the native controls, so overlay clicks can be replayed with performClick and native text
 * can be mirrored into the overlay through text watchers. Call it after the SDK view exists; until
 * then the overlay click handlers do nothing. Lifecycle calls go to the route guide manager, and
 * onDestroy also unregisters the data listener.
 */
package net.sytaren.baidumap.presenter;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.navisdk.adapter.IBNOuterSettingParams;
import com.baidu.navisdk.adapter.IBNRouteGuideManager;
import com.baidu.navisdk.embed.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.communication.NaviDataInterface;
import net.sytaren.baidumap.model.BNavLineInfo;
import net.sytaren.baidumap.model.BNaviGuideInfo;
import net.sytaren.baidumap.model.NavigationInfo;
import net.sytaren.baidumap.utils.BdNaviDataManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.sytaren.baidumap.view.ScreenTransView;
import net.fennora.sytaren.utils.L;

public class SytarenNaviViewPresenter {


    private static final String TAG = "SytarenNaviViewPresenter";
    /**
     * Set in init, which both constructors call; the lifecycle methods use it without a null
     * check.
     */
    private IBNRouteGuideManager mRouteGuideManager;

    /**
     * Native SDK views found by coverNativeMoreClick. Each stays null until its id is found, and a
     * later scan overwrites it.
     */
    private View vBdTouchContainer;
    private View vBdBottomBarContainerLand;
    private View vBdBottomBarEta;
    private View vBdBottomBarNewContinue;
    private View vBdExpendTop;
    private View nsdk_rg_left_bottom_bucket;
    private View vBdAllLookBottom;
    private View vBdBottomBarLeft;
    private View vBdBottomBarRight;
    private View vBdBottomBar;
    private View bn_rg_bottombar_new_continue_ly;

    /**
     * Leaf text views found during the recursive scan, each with a watcher that mirrors its text
     * into the overlay.
     */
    private TextView bnav_rg_toolbox_remain_time_and_dist;
    private TextView bnav_rg_toolbox_arrive_time;
    /**
     * May be null; the end-of-guidance event is then dropped.
     */
    private NaviInfoCallBack callBack;

    public interface NaviInfoCallBack {
        void onNaviGuideEnd();
    }

    public void setCallBack(NaviInfoCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Null when the no-argument constructor is used, so every watcher and listener checks it
     * first.
     */
    private ScreenTransView screenTransView;

    /**
     * Clicks are wired before init, but they can only fire after construction, so the manager
     * exists by then.
     */
    public SytarenNaviViewPresenter(ScreenTransView screenTransView) {
        this.screenTransView = screenTransView;
        setTransClick(screenTransView);
        init();
    }

    public SytarenNaviViewPresenter() {
        init();
    }

    /**
     * 初始化核心数据
     */
    private void init() {
        // dataOutputInterface is a field initializer, so it is already built when the constructor
        // body reaches this call.
        registerUpdateNaviDataListener();
        mRouteGuideManager = BaiduNaviManagerFactory.getRouteGuideManager();
    }


    public IBNRouteGuideManager getRouteGuideManager() {
        return mRouteGuideManager;
    }

    /**
     * 导航数据监听
     */
    private final NaviDataInterface dataOutputInterface = new NaviDataInterface() {

        @Override
        public void onNaviGuideEnd() {
            if (callBack != null) {
                callBack.onNaviGuideEnd();
            }
        }


        //声音模式改变 ： 2 - 无声音  ； 0 - 开启声音 ； 3 - 仅提示音
        @Override
        public void onVoiceModeChanged(int type) {
            CBThreadPoolExecutor.removeOnMainDelayRunnable(speakVoiceRunnable);
            CBThreadPoolExecutor.runOnMainThread(speakVoiceRunnable, 100);
        }

        @Override
        public void onRoadNameUpdate(String road) {
            // Each update overwrites the singleton's value, so the latest one wins.
            NavigationInfo.getNaviGationInfo().setCurrentRoad(road);
        }

        //距离目的地剩余距离与剩余时间
        @Override
        public void onRemainInfoUpdate(int leftDistance, int leftTime) {
            NavigationInfo.getNaviGationInfo().setRemainDistance(leftDistance);
            NavigationInfo.getNaviGationInfo().setRemainTime(leftTime);
        }

        @Override
        public void onGuideInfoUpdate(BNaviGuideInfo bNaviGuideInfo) {
            NavigationInfo.getNaviGationInfo().onGuideInfoUpdate(bNaviGuideInfo);
        }

        @Override
        public void onLaneInfoUpdate(int i, List<BNavLineInfo> list) {
            // Only the list is stored; the int argument is ignored.
            NavigationInfo.getNaviGationInfo().setbNavLineItems(list);
        }

        @Override
        public void onEnlargeMapUpdate(int i, View view, String s, int i1, String s1, Bitmap bitmap) {


        }
    };

    /**
     * 反注册数据监听
     */
    private void unregisterUpdateNaviDataListener() {
        // Must receive the same instance that was registered; the final field makes sure of that.
        BdNaviDataManager.get().unregisterNaviDataCallBack(dataOutputInterface);
    }

    private void registerUpdateNaviDataListener() {
        BdNaviDataManager.get().registerNaviDataCallBack(dataOutputInterface);
    }

    /**
     * 声音模式改变时播报当前模式
     */
    private final Runnable speakVoiceRunnable = () -> {
        // A mode other than the three cases below speaks nothing.
        int mode = BaiduNaviManagerFactory.getProfessionalNaviSettingManager().getVoiceMode(2);
        switch (mode) {
            case 0:
                //开启导航声音
                EngineBaiduBridge.getImpl().onPlayTTSText("开启导航声音", 1, "");
                break;
            case 2:
                //关闭导航声音
                EngineBaiduBridge.getImpl().onPlayTTSText("关闭导航声音", 1, "");
                break;
            case 3:
                //仅播放导航提醒声音
                EngineBaiduBridge.getImpl().onPlayTTSText("仅播放导航提醒声音", 1, "");
                break;
        }
    };

    public void onStart() {
        mRouteGuideManager.onStart();

    }

    public void onResume() {
        mRouteGuideManager.onResume();
    }

    public void onPause() {
        mRouteGuideManager.onPause();
    }

    public void onStop() {
        mRouteGuideManager.onStop();

    }

    /**
     * After this the listener is gone, so later SDK data no longer reaches NavigationInfo or
     * callBack through this instance.
     */
    public void onDestroy() {
        mRouteGuideManager.onDestroy(false);
        unregisterUpdateNaviDataListener();
    }

    /**
     * 初始化导航参数
     */
    public void initProfessionalNaviSetting() {
        // The map controls which items the SDK settings page shows; only route preference is set
        // to true. The calls after it adjust buttons and map behaviour on the settings manager.
        Map<IBNOuterSettingParams.BNavSettingItem, Boolean> map = new HashMap<>();
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_BLUETOOTH_SOUND, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_GROUP_SHORTCUT, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_NAVI_ANGLE, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_ROUTE_PREFER, true);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_VOICE_SELECTOR, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_DAY_NIGHT, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_DIY_SPEAK, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_HD_NAVI_SETTING_ITEM, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_NAVI_SCALE, false);
        map.put(IBNOuterSettingParams.BNavSettingItem.FUNC_ROAD_CONDITION_SWITCH, false);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setSettingPageItemVisible(map);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setBottomMoreBtnEnable(false);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().enableRouteSort(true);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setDayNightMode(2, 2);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().useOldSetting(false);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setAutoScale(true, 2);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setRoadNameEnable(true);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().enableMoreSettings(false);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setUgcButtonEnable(false);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setRoadConditionButtonVisible(true);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setVoiceButtonVisible(true);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setMeasurementEnable(true);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setShowMainAuxiliaryOrBridge(true);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setShowRoadEnlargeView(true, 2);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager()
                .setZoomButtonVisible(false);
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager()
                .setRoadConditionUgcEnable(true, false);

    }

    /**
     * 递归查找导航页面的原生控件并保存引用，
     * 同时监听剩余时间距离与到达时间文字的变化
     */

    public void coverNativeMoreClick(View view) {
        // Logs and returns on null, which also guards the recursive calls.
        if (view == null) {
            L.e(TAG, "coverNativeMoreClick: [view == null]");
            return;
        }

        // A non-group root is ignored; leaf views are only checked as children of a group, in the
        // loop below.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // findViewById searches the whole subtree, so the same view is found again at each
            // ancestor level of the recursion; reassigning it is harmless.
            View vLeftContainer = view.findViewById(R.id.bnav_rg_touch_container);
            if (vLeftContainer != null) {
                vBdTouchContainer = vLeftContainer;
            }
            View vBnBarContainer = view.findViewById(R.id.bn_rg_bottombar_container_land);
            if (vBnBarContainer != null) {
                vBdBottomBarContainerLand = vBnBarContainer;
                // Hidden again on each pass that finds it.
                vBnBarContainer.setVisibility(View.INVISIBLE);  //隐藏横屏工具条
            }
            View vBottomBarEta = view.findViewById(R.id.bn_rg_bottom_bar_eta_view);
            if (vBottomBarEta != null) {
                vBdBottomBarEta = vBottomBarEta;

            }
            View vBottomBarNewContinue = view.findViewById(R.id.bn_rg_bottombar_new_continue_ly);
            if (vBottomBarNewContinue != null) {
                vBdBottomBarNewContinue = vBottomBarNewContinue;
            }
            View vExpandFix = view.findViewById(R.id.bn_expend_top_dynamic_parent);
            if (vExpandFix != null) {
                vBdExpendTop = vExpandFix;
            }
            View vNsdkLeftBottom = view.findViewById(R.id.nsdk_rg_left_bottom_bucket);
            if (vNsdkLeftBottom != null) {
                nsdk_rg_left_bottom_bucket = vNsdkLeftBottom;

                ((ViewGroup) vNsdkLeftBottom).setOnHierarchyChangeListener(allLookParentChangeListener);
            }

            //全览
            View vAllLookBottom = view.findViewById(R.id.bn_expand_bottom_fix_item_ly);
            if (vAllLookBottom != null) {
                vBdAllLookBottom = vAllLookBottom;
                L.d(TAG, "findViewById vBdAllLookBottom = " + vBdAllLookBottom + " hasOnClickListeners = " + vBdAllLookBottom.hasOnClickListeners());
            }

            //余距离 时间
            View vBottomBarLeft = view.findViewById(R.id.bn_rg_bottombar_new_left_ly);
            if (vBottomBarLeft != null) {
                vBdBottomBarLeft = vBottomBarLeft;
            }

            //退出导航
            View vBottomRight = view.findViewById(R.id.bnav_rg_bottombar_new_right_btn);
            if (vBottomRight != null) {
                vBdBottomBarRight = vBottomRight;
            }

            //底部工具条
            View vBottomBar = view.findViewById(R.id.bn_rg_bottombar_new_ly);
            if (vBottomBar != null) {
                vBdBottomBar = vBottomBar;
            }
            //底部继续导航模块
            View vCountinueBar = view.findViewById(R.id.bn_rg_bottombar_new_continue_ly);
            if (vCountinueBar != null) {
                bn_rg_bottombar_new_continue_ly = vCountinueBar;
            }

            // Groups recurse, and leaf children are matched against the two text ids. Each leaf is
            // visited once per call, so each call adds one watcher; a second call on the same tree
            // adds another. The casts assume these ids belong to TextViews.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view1 = viewGroup.getChildAt(i);

                if (view1 instanceof ViewGroup) {
                    coverNativeMoreClick(view1);
                } else {

                    if (view1.getId() == R.id.bnav_rg_toolbox_remain_time_and_dist) {
                        bnav_rg_toolbox_remain_time_and_dist = (TextView) view1;
                        bnav_rg_toolbox_remain_time_and_dist.addTextChangedListener(textWatcher1);
                    }

                    if (view1.getId() == R.id.bnav_rg_toolbox_arrive_time) {
                        bnav_rg_toolbox_arrive_time = (TextView) view1;
                        bnav_rg_toolbox_arrive_time.addTextChangedListener(textWatcher2);
                    }

                }
            }

        }


    }


    /**
     * 递归查找原生地图模式主布局并将其隐藏
     */
    public void hideNativeViews(View view) {
        // Once the main map-mode layout is found anywhere below this view, it is set to GONE and
        // the method returns without going further.
        L.d(TAG, "hideNativeViews");
        if (view == null) {
            L.e(TAG, "coverNativeMoreClick: [view == null]");
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            View vMapView = view.findViewById(R.id.bnav_rg_mapmode_main_layout_new);
            if (vMapView != null) {

                L.d(TAG, "hideNativeViews goalView = " + vMapView);

                vMapView.setVisibility(View.GONE);
                return;
            }


            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View view1 = viewGroup.getChildAt(i);
                if (view1 instanceof ViewGroup) {
                    hideNativeViews(view1);
                }

            }
        }
    }

    /**
     * Only afterTextChanged acts: the remaining time and distance text goes to the overlay, with
     * null passed for the arrival time.
     */
    private final TextWatcher textWatcher1 = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            L.d(TAG, " bnav_rg_toolbox_remain_time_and_dist afterTextChanged s " + s.toString());
            if (screenTransView != null) {

                screenTransView.setNaviDestInfo(s.toString(), null);
            }

        }
    };
    /**
     * Mirrors the arrival-time text into the overlay, passing null for the remaining time and
     * distance.
     */
    private final TextWatcher textWatcher2 = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            L.d(TAG, "bnav_rg_toolbox_arrive_time afterTextChanged s " + s.toString());
            if (screenTransView != null) {

                screenTransView.setNaviDestInfo(null, s.toString());
            }


        }
    };
    /**
     * Registered on the overview button's label; each text change is sent with true, while the
     * first read in the hierarchy listener sends false.
     */
    private final TextWatcher textWatcher3 = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            L.d(TAG, "bnav_rg_toolbox_arrive_time afterTextChanged s " + s.toString());
            if (screenTransView != null) {
                screenTransView.setLookAll(s.toString(), true);
            }
        }
    };
    private final ViewGroup.OnHierarchyChangeListener allLookParentChangeListener = new ViewGroup.OnHierarchyChangeListener() {


        @Override
        public void onChildViewAdded(View parent, View child) {
            // Re-looks up the overview button on every child add; the text is read only when the
            // bucket contains it.
            vBdAllLookBottom = parent.findViewById(R.id.bn_expand_bottom_fix_item_ly);
            // The cast assumes the label with this id is a TextView.
            TextView textView = vBdAllLookBottom != null
                    ? (TextView) vBdAllLookBottom.findViewById(R.id.bn_img_txt_btn_text) : null;
            if (textView != null) {


                L.e(TAG, "onChildViewAdded: [parent, child] textView + " + textView.getText());
                if (screenTransView != null) {
                    screenTransView.setLookAll(textView.getText().toString(), false);
                }

                // Each child addition that finds the label adds another copy of this watcher.
                textView.addTextChangedListener(textWatcher3);
            }
            // Runs after every addition, found or not; the field is non-null because the listener
            // is attached only after it is assigned.
            nsdk_rg_left_bottom_bucket.setVisibility(View.INVISIBLE);

        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }
    };

    /**
     * A null overlay is ignored. Each handler except exit does nothing until coverNativeMoreClick
     * has found its target.
     */
    public void setTransClick(ScreenTransView screenTransView) {
        if (screenTransView != null) {
            screenTransView.setOnClickListener(new ScreenTransView.OnClickListener() {
                @Override
                public void onMoreClick() {
                    // The click goes to vBdBottomBarEta.
                    if (vBdBottomBarEta != null) {
                        L.d(TAG, "onMoreClick");
                        vBdBottomBarEta.performClick();
                    }
                }

                @Override
                public void onContinueClick() {
                    if (bn_rg_bottombar_new_continue_ly != null) {
                        bn_rg_bottombar_new_continue_ly.performClick();
                    }
                }

                @Override
                public void onExitNaviClick() {
                    // Goes straight to the route guide manager, so it needs no scanned view.
                    getRouteGuideManager().stopNavi();
                }

                @Override
                public void onLookAllClick() {
                    if (vBdAllLookBottom != null) {
                        vBdAllLookBottom.performClick();
                    }
                }
            });
        }
    }

    /**
     * 模拟点击继续导航
     */
    private final Runnable autoContinueRunnable = new Runnable() {
        // Clicks the continue bar, then removes itself from that view's pending callbacks; the bar
        // must already have been found when this runs.
        @Override
        public void run() {
            bn_rg_bottombar_new_continue_ly.performClick();
            bn_rg_bottombar_new_continue_ly.removeCallbacks(autoContinueRunnable);
        }
    };
}
