/*
 * Starts navigation to a destination picked by voice. It reads the current location, ends any
 * navigation that is still running, plans routes through NaviDataManager, and then reports the
 * result to a listener. The ITmpPathPlanListener overload hands the planned routes back as JSON
 * choices. The PlanStateListener overload goes through a PSN check and DirectPlanRouteListener,
 * and queues navigation on the first route for when the voice UI is destroyed. On a connected
 * virtual-map or NI device it first brings the app to the front and reads an instruction prompt.
 * The static protocolDialog and the single voiceNavigationCallback are the state shared across
 * requests.
 */
package net.fennora.sytaren.navi.speech.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapRestrictionInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.PsnBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MirrorNaviProtocolDialog;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.driver.model.RouteSelectDriverModel;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationPathData;
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.presenter.inter.listener.IPlanRoutesListener;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.state.NavigationPage;
import net.fennora.sytaren.navi.state.NavigationStopType;
import net.fennora.sytaren.navi.utils.PSNChecker;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.presenter.TTSPlayEntry;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.tts.TTS_SPEAK_LEVEL;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPathPlan;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPathPlanResult;
import net.fennora.sytaren.speech.txz.tmp.ITmpPathPlanListener;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectStartNavHelper {
    public static final int DEFAULT_FLAG = 0;
    /**
     * One shared instance serves every voice-started navigation. readyStartNavigation overwrites
     * its end point and tip flag before registering it, so a newer request replaces the values of
     * an older one that has not started yet.
     */
    static final VoiceNavigationDataCallback voiceNavigationCallback = new VoiceNavigationDataCallback();
    /**
     * Set while the navigation protocol dialog exists and cleared in that dialog's dismiss
     * listener. isShowingProtocol reads it.
     */
    static MirrorNaviProtocolDialog protocolDialog;

    /**
     * 按 lat/lng 导航
     */
    public static void directStartNavBySpeechItem(Context context, NaviSpeechItem item, ITmpPathPlanListener listener) {
        // Without a current location there is no start point, so the listener gets onError(-1,
        // ...) and nothing is planned. Past this point the listener is called without a null
        // check, so callers that reach planning must pass one.
        LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
        if (currentLocation == null) {
            if (listener != null) {
                listener.onError(-1, "未获取到当前位置");
            }
            return;
        }
        // Only this overload passes the POI id to planRoutes; the PlanStateListener overload plans
        // by coordinates alone.
        final String poiId = item.getPoiId();
        // The start point is captured now, so when navigation must stop first, the later plan
        // still starts from the position at request time.
        final NaviLatLng naviPoint = currentLocation.naviPoint;
        // A running navigation must end before a new plan. The one-shot completion callback is
        // registered before stopNavigation is called so that the completion event cannot be
        // missed, and planning happens only inside that callback.
        if (NaviDataManager.isOnNavigation()) {
            NavigationDataCallback completeCallback = new NavigationDataCallback() {
                @Override
                public void onNavigationComplete(NavigationCompleteData navigationCompleteData) {
                    super.onNavigationComplete(navigationCompleteData);
                    // The callback removes itself first, so a later, unrelated navigation
                    // completion does not trigger another plan.
                    NaviDataManager.get().unRegisterDataCallback(this);
                    NaviDataManager.get().planRoutes(context, naviPoint,
                            new NaviLatLng(item.getLat(), item.getLng()), poiId, null
                            , new IPlanRoutesListener() {
                                @Override
                                public void onPlanFailure(int i, String s) {
                                    listener.onError(-1, "规划失败");
                                }

                                @Override
                                public void onPlanSuccess(List<RouteData> list) {
                                    // Each route becomes one ITmpDataPathPlan built from JSON
                                    // holding routeId and strategyText. A route whose JSON put
                                    // fails is skipped, so the result can hold fewer plans than
                                    // routes. For example, three routes give onChoice with three
                                    // plans, and an empty list gives onNoChoice.
                                    if (list.size() > 0) {
                                        ITmpDataPathPlanResult result = new ITmpDataPathPlanResult();
                                        for (RouteData data :
                                                list) {
                                            try {
                                                JSONObject renderData = new JSONObject();
                                                renderData.put("routeId", data.getRouteId());
                                                renderData.put("strategyText", data.getStrategyText());
                                                ITmpDataPathPlan itmpDataPathPlan = new ITmpDataPathPlan(renderData);
                                                result.addPathPlan(itmpDataPathPlan);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        L.e("DirectStartNavHelper", "iPathPlanListener.onChoice(result)  routeDatas == " + list.size());
                                        listener.onChoice(result);
                                    } else {
                                        listener.onNoChoice();
                                    }
                                }
                            });
                }
            };
            NaviDataManager.get().registerDataCallback(completeCallback);
            // The stop is tagged as coming from the speech page with the automatic stop type. Its
            // completion is what resumes the flow in completeCallback above.
            NaviDataManager.get().stopNavigation(NavigationPage.SPEECH, NavigationStopType.AUTO, new AgainNavigationData());

        } else {
            // No navigation is running, so planning starts at once with the same result handling
            // as the completion path.
            NaviDataManager.get().planRoutes(context, naviPoint,
                    new NaviLatLng(item.getLat(), item.getLng()), poiId, null
                    , new IPlanRoutesListener() {
                        @Override
                        public void onPlanFailure(int i, String s) {
                            listener.onError(-1, "规划失败");
                        }

                        @Override
                        public void onPlanSuccess(List<RouteData> list) {
                            if (list.size() > 0) {
                                ITmpDataPathPlanResult result = new ITmpDataPathPlanResult();
                                for (RouteData data :
                                        list) {
                                    try {
                                        JSONObject renderData = new JSONObject();
                                        renderData.put("routeId", data.getRouteId());
                                        renderData.put("strategyText", data.getStrategyText());
                                        ITmpDataPathPlan itmpDataPathPlan = new ITmpDataPathPlan(renderData);
                                        result.addPathPlan(itmpDataPathPlan);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                L.e("DirectStartNavHelper", "iPathPlanListener.onChoice(result)  routeDatas == " + list.size());
                                listener.onChoice(result);
                            } else {
                                listener.onNoChoice();
                            }
                        }
                    });
        }


    }

    /**
     * A normal run reports STATE_PLANNING from onPrePlan and then either STATE_SUCCESS or
     * STATE_ERROR. STATE_ERROR_NO_LOCATION is reported only before planning, when no location is
     * known.
     */
    public interface PlanStateListener {

        int STATE_PLANNING = 0;
        int STATE_SUCCESS = 1;
        int STATE_ERROR = -1;
        int STATE_ERROR_NO_LOCATION = -2;

        /**
         * A source-only marker for the state parameter. It declares no allowed values, so the
         * compiler does not restrict what is passed.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface PlanState {
        }

        /**
         * 状态回调
         */
        void onStateCallBack(@PlanState int state);
    }

    /**
     * True only while a dialog reference is held and that dialog reports itself as showing. The
     * reference is cleared on dismiss.
     */
    public static boolean isShowingProtocol() {
        return protocolDialog != null && protocolDialog.isShowing();
    }

    public static void directStartNavBySpeechItem(Context context, NaviSpeechItem item, PlanStateListener listener) {
        LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
        // 没有位置无法导航
        if (currentLocation == null) {
            if (listener != null) {
                listener.onStateCallBack(PlanStateListener.STATE_ERROR_NO_LOCATION);
            }
            return;
        }
        // In SDK builds, the navi mode from the SDK config is written to NaviDataManager only when
        // it differs from the stored setting, so the plan below uses the SDK's mode.
        int supportNaviMode = KeyConfig.sdkConfig().supportNaviMode();
        if (Config.isSdk() && supportNaviMode != NaviDataManager.setting().getSupportNaviMode()) {
            NaviDataManager.get().setSupportNaviMode(supportNaviMode);
        }
        NaviLatLng naviPoint = currentLocation.naviPoint;
        // Stopping and planning happen only if checkCarMotoPSN runs this Runnable. Otherwise no
        // plan is made and the listener receives no further state.
        PSNChecker.checkCarMotoPSN(PsnBridge.getImpl().getCallback(), new Runnable() {
            @Override
            public void run() {
                // This is the same stop-then-plan sequence as the other overload. A fresh
                // DirectPlanRouteListener is created for each plan, so its retry counter and
                // handler are never shared between requests.
                if (NaviDataManager.isOnNavigation()) {
                    // 上一次导航可能未结束
                    NavigationDataCallback completeCallback = new NavigationDataCallback() {
                        @Override
                        public void onNavigationComplete(NavigationCompleteData navigationCompleteData) {
                            super.onNavigationComplete(navigationCompleteData);
                            NaviDataManager.get().unRegisterDataCallback(this);
                            NaviDataManager.get().planRoutes(context, naviPoint, new NaviLatLng(item.getLat(), item.getLng()),
                                    null, new DirectPlanRouteListener(context, item, listener));
                        }
                    };
                    NaviDataManager.get().registerDataCallback(completeCallback);
                    NaviDataManager.get().stopNavigation(NavigationPage.SPEECH, NavigationStopType.AUTO, new AgainNavigationData());
                } else {
                    NaviDataManager.get().planRoutes(context, naviPoint, new NaviLatLng(item.getLat(), item.getLng()),
                            null, new DirectPlanRouteListener(context, item, listener));
                }
            }
        });
    }

    /**
     * Turns the plan result into PlanStateListener states and a deferred navigation start. On a
     * connected virtual-map or NI device with the protocol preference on, it first waits for the
     * app to reach the front and read the instruction prompt. In every other case it queues the
     * start and reports success at once.
     */
    static class DirectPlanRouteListener extends IPlanRoutesListener {
        private final Context context;
        private final PlanStateListener stateListener;
        private final NaviSpeechItem item;
        /**
         * The number of extra one-second re-checks left when the app is not in front.
         * onPlanSuccess sets it to 5, so the handler checks at about 1 s and then at each later
         * second up to 6 s, six checks in all. If the app never comes to the front, the state
         * listener never gets STATE_SUCCESS.
         */
        private int retryCount = 0;
        /**
         * Bound to the main looper, so activity access and TTS setup run on the main thread
         * whatever thread delivered the plan result.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                Activity topActivity;
                if (msg.what == 1) {
                    ActivityStackManager instance = ActivityStackManager.getInstance();
                    boolean appStarted = instance.isAppStarted();
                    topActivity = instance.getTopActivity();
                    // msg.obj is the route list that onPlanSuccess put into the message, and each
                    // retry carries the same list along.
                    final List<RouteData> routes = (List<RouteData>) msg.obj;
                    // The prompt is read only when the app reports itself started and the top
                    // activity is a BaseActivity. Otherwise the check is repeated a second later
                    // while retries remain.
                    if (appStarted && topActivity instanceof BaseActivity) {
                        TTSPlayEntry tts = new TTSPlayEntry() {
                            @Override
                            public TTS_SPEAK_LEVEL playLevel() {
                                return TTS_SPEAK_LEVEL.SELF;
                            }

                            @Override
                            public String ttsContentHead() {
                                return topActivity.getString(R.string.please_read_instruction_first);
                            }

                            @Override
                            public int OnPlayStatusChange(TTSPresenter.TTSPlayStatus ttsPlayStatus) {
                                // Any status other than Start triggers the follow-up. The
                                // navigation start is queued for when the voice presenter is
                                // destroyed, and STATE_SUCCESS is reported. If the presenter is
                                // not alive, success is still reported, but no navigation start is
                                // queued.
                                if (ttsPlayStatus != TTSPresenter.TTSPlayStatus.Start) {
                                    if (routes.size() > 0 && VoicePresenter.getPresenter().isAlive()) {
                                        // The restriction flag is computed now from the same list,
                                        // and the queued lambda captures that value.
                                        boolean hasForbiddenRestriction = hasForbiddenRestriction(routes);
                                        VoicePresenter.getPresenter().addOnDestroy(() ->
                                                startRouteNavigation(context, routes.get(0), item, hasForbiddenRestriction));
                                    }
                                    if (stateListener != null) {
                                        stateListener.onStateCallBack(PlanStateListener.STATE_SUCCESS);
                                    }
                                }
                                return super.OnPlayStatusChange(ttsPlayStatus);
                            }
                        };
                        TTSPresenter.getPresenter(context).addEntry(tts);
                        // The same prompt text that the TTS entry returns is also handed to
                        // VoiceStateProxy.onlyReadAction.
                        VoiceStateProxy.get().onlyReadAction(tts.ttsContentHead());
                    } else {
                        if (retryCount > 0) {
                            sendMessageDelayed(obtainMessage(1, msg.obj), 1000);
                            retryCount--;
                        }
                    }
                }
            }
        };

        public DirectPlanRouteListener(Context mContext, NaviSpeechItem routeItem, PlanStateListener listener) {
            this.context = mContext;
            this.stateListener = listener;
            item = routeItem;
        }

        /**
         * PLANNING is reported the same way for real-time and non-real-time plans.
         */
        @Override
        public void onPrePlan(boolean isRealTime) {
            if (stateListener != null) {
                stateListener.onStateCallBack(PlanStateListener.STATE_PLANNING);
            }
        }

        @Override
        public void onPlanSuccess(List<RouteData> list) {
            // The raw plans and the current path strategy list go through executeMultipleRoutes.
            // The first entry of its output is the route that navigation starts on.
            List<RouteData> routes = RouteSelectDriverModel.executeMultipleRoutes(list, NaviDataManager.get().getPathStrategyList());
            // With no stored value, the preference defaults to true, so the protocol path is taken
            // by default.
            boolean showProtocol = SpUtil.getBoolean(context, "SHOW_NAVI_PROTOCOL", true);
            PXCService pxcService = PXCService.getInstance(context);
            PXCForCar device = pxcService.getPXCForCar();
            // Counts as a virtual map only while the device is connecting and it is either a
            // virtual-map device or an NI product.
            boolean isVirtualMap = device.isConnecting() && (device.isVirtualMap() || device.isNiProduct());
            boolean hasForbiddenRestriction = hasForbiddenRestriction(routes);
            Activity activity = ActivityStackManager.getInstance().getLastRemainActivity();
            // In an SDK build whose last remaining activity is not a BaseActivity, this branch is
            // skipped and navigation is queued directly. In non-SDK builds the activity type does
            // not matter.
            if (showProtocol && isVirtualMap && (!Config.isSdk() || activity instanceof BaseActivity)) {
                // 航图 or NI 显示协议
                // 1. 移到前台
                final Context appContext = MainApplication.getInstance();
                // The application context is moved to the front on the main thread. The delayed
                // message then gives that move about a second before the first check of the top
                // activity.
                CBThreadPoolExecutor.runOnMainThread(() -> CheckFrontAppUtils.moveToFront(appContext));
                // 2. 显示协议，需要等待前台
                Message message = handler.obtainMessage(1, routes);
                handler.sendMessageDelayed(message, 1000);
                retryCount = 5;
                // Returning here leaves STATE_SUCCESS to the prompt's status callback in the
                // handler, not to this method.
                return;
            }
            if (routes != null && routes.size() > 0 && VoicePresenter.getPresenter().isAlive()) {
                VoicePresenter.getPresenter().addOnDestroy(() -> startRouteNavigation(context, routes.get(0), item, hasForbiddenRestriction));
            }
            if (stateListener != null) {
                stateListener.onStateCallBack(PlanStateListener.STATE_SUCCESS);
            }
        }

        /**
         * The failure code and message are only logged. The state listener receives the generic
         * STATE_ERROR.
         */
        @Override
        public void onPlanFailure(int i, String s) {
            L.d("DirectStartNavHelper", "onPlanFailure() code: " + i + " message: " + s);
            if (stateListener != null) {
                stateListener.onStateCallBack(PlanStateListener.STATE_ERROR);
            }
        }

        /**
         * 是否有限行、限重
         */
        private boolean hasForbiddenRestriction(List<RouteData> list) {
            // Only routes flagged as recommended are checked, and one without an AMapNaviPath is
            // skipped. The method returns true on the first recommended route that has non-empty
            // forbidden infos or a restriction title type of 3, 4, 5, 6 or 8. For example, a
            // restriction of title type 7 alone gives false.
            for (RouteData data :
                    list) {
                if (data.isRecommend()) {
                    AMapNaviPath aMapNaviPath = data.getAMapNaviPath();
                    if (aMapNaviPath == null) {
                        continue;
                    }
                    List<?> forbiddenInfos = aMapNaviPath.getForbiddenInfos();
                    if (forbiddenInfos != null && forbiddenInfos.size() > 0) {
                        return true;
                    }
                    // 路线限行
                    final AMapRestrictionInfo limit = aMapNaviPath.getRestrictionInfo();
                    if (limit != null) {
                        int type = limit.getTitleType();
                        if (type == 3 || type == 4 || type == 5 || type == 6 || type == 8) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Posts to the main thread a start request for the chosen route id toward the item's
         * coordinates. NaviDataManager then either calls readyStartNavigation or asks for the
         * protocol dialog through the callback.
         */
        private void startRouteNavigation(Context context, RouteData routeData, NaviSpeechItem item, boolean showForbiddenTips) {
            final NaviLatLng lng = new NaviLatLng(item.getLat(), item.getLng());
            CBThreadPoolExecutor.runOnMainThread(
                    () -> NaviDataManager.get().startNavigation(routeData.getRouteId(), lng,
                            new NaviDataManager.NaviProtocolCallback() {

                                // Per-request flag that onSure sets before it starts navigation.
                                // The dismiss listener reads it to tell acceptance apart from any
                                // other way of closing the dialog.
                                boolean userConfirmed = false;

                                @Override
                                public void readyStartNavigation() {
                                    // The shared voice callback is filled and registered here,
                                    // before navigation begins, so that its onNavigationStart
                                    // receives this start.
                                    L.d("DirectStartNavHelper", "readyStartNavigation");
                                    voiceNavigationCallback.setEndPoint(item);
                                    voiceNavigationCallback.setShowForbiddenTips(showForbiddenTips);
                                    NaviDataManager.get().registerDataCallback(voiceNavigationCallback);
                                }

                                @Override
                                public void showNaviProtocol() {
                                    // Existing dialogs are dismissed before the protocol dialog is
                                    // created. NI products use the overload that takes the
                                    // context.
                                    OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> {
                                        PXCService pxcService = PXCService.getInstance(context);
                                        PXCForCar device = pxcService.getPXCForCar();
                                        if (device.isNiProduct()) {
                                            DialogFactory.dismissAll(context);
                                        } else {
                                            DialogFactory.dismissAll();
                                        }
                                        protocolDialog = DialogFactory.createDialog(context, MirrorNaviProtocolDialog.class);
                                        // If the factory returns no dialog, navigation starts
                                        // without asking for consent.
                                        if (protocolDialog != null) {
                                            protocolDialog.setActionListener(new MirrorNaviProtocolDialog.OnActionListener() {
                                                @Override
                                                public void onRefuse() {
                                                    VoiceStateProxy.get().exitSpeechMultiPage(true);
                                                }

                                                @Override
                                                public void onSure() {
                                                    // Setting the flag before starting means the dismiss
                                                    // listener that follows sees consent and does not
                                                    // send the app to the background.
                                                    userConfirmed = true;
                                                    startNavigation(routeData.getRouteId(), lng);
                                                }
                                            });

                                            // Without consent, when no layer is on top and the
                                            // device is a DA product, the app is switched to the
                                            // background. Any dismiss result other than 1 also
                                            // leaves the speech multi page. Clearing the reference
                                            // makes isShowingProtocol return false.
                                            protocolDialog.setOnDismissListener((result) -> {
                                                if (!userConfirmed) {
                                                    // 未同意协议时切到后台
                                                    final Context appContext = MainApplication.getInstance();
                                                    PXCForCar pxcForCar = PXCService.getInstance(appContext).getPXCForCar();
                                                    Layer top = LayerManager.get().getTop();
                                                    if (top == null && pxcForCar.isDAProduct()) {
                                                        pxcForCar.switchEc2Background("directStartNavBySpeechItem cancel");
                                                    }
                                                }
                                                if (result != 1) {
                                                    // 协议取消，不再导航
                                                    VoiceStateProxy.get().exitSpeechMultiPage(true);
                                                }
                                                protocolDialog = null;
                                            });
                                            protocolDialog.show();
                                        } else {
                                            startNavigation(routeData.getRouteId(), lng);
                                        }
                                    });
                                }
                            }));

        }
    }

    /**
     * Only the static instance exists, since the constructor is private. Each registration fires
     * once, because onNavigationStart unregisters it straight away.
     */
    static final class VoiceNavigationDataCallback extends NavigationDataCallback {
        private NaviSpeechItem endPoint;
        private boolean showForbiddenTips = false;

        private VoiceNavigationDataCallback() {
        }

        @Override
        public void onNavigationStart(NavigationPathData data) {
            super.onNavigationStart(data);
            final Context appContext = MainApplication.getInstance();
            // This removes the shared static instance, which is this object, so navigation starts
            // not begun from voice do not announce a destination.
            NaviDataManager.get().unRegisterDataCallback(voiceNavigationCallback);
            OpenAndSafeDriveAppState.getInstance().runOnEasyConnect(() -> announceNavigation(appContext));
        }

        /**
         * Shows the navigation layer and then speaks a summary. Navigation is not shown when the
         * config asks for a direct start to talkie. An existing NaviLayer on top is refreshed, and
         * otherwise all layers are replaced by a new one.
         */
        private void announceNavigation(Context context) {
            Layer top = LayerManager.get().getTop();
            L.d("DirectStartNavHelper", "onNavigationStart() top: " + top);
            if (KeyConfig.sdkConfig().isDirectStartTalkie()) {
                L.e("DirectStartNavHelper", "skip jump navi when isDirectStartTalkie");
            } else if (top instanceof NaviLayer) {
                ((NaviLayer) top).refreshNavi();
            } else {
                LayerManager.get().replaceAll(new NaviLayer());
            }
            // The speech is built from two parts. For example, an NI product with title X and a
            // restriction gives "去X,沿途有限行无法避开". A non-NI device with no restriction gives an empty
            // string, and nothing is spoken.
            String poiName = endPoint.getTitle();
            final StringBuilder sbSpeech = new StringBuilder();
            PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
            if (pxcForCar.isNiProduct()) {
                sbSpeech.append(String.format("去%s", poiName));
            }
            if (showForbiddenTips) {
                sbSpeech.append(",沿途有限行无法避开");
            }
            final String text = sbSpeech.toString();
            if (!TextUtils.isEmpty(text)) {
                // Queued at a level whose name marks it as real-time and not interruptible by
                // navigation prompts.
                TTSPresenter.getPresenter(context).addEntry(new TTSPlayEntry() {
                    @Override
                    public TTS_SPEAK_LEVEL playLevel() {
                        return TTS_SPEAK_LEVEL.REAL_TIME_CANNOT_BREAK_BY_NAVI;
                    }

                    @Override
                    public String ttsContentHead() {
                        return text;
                    }
                });
            }
        }

        /**
         * Set from readyStartNavigation before registration. announceNavigation reads its title
         * without a null check, so the callback must not be registered without calling this first.
         */
        public void setEndPoint(NaviSpeechItem endPoint) {
            this.endPoint = endPoint;
        }

        /**
         * Carries the restriction flag computed when the plan finished, deciding whether
         * announceNavigation appends the restriction phrase.
         */
        public void setShowForbiddenTips(boolean showForbiddenTips) {
            this.showForbiddenTips = showForbiddenTips;
        }
    }
}
