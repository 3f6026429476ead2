/*
 * Turns recognised speech into either a route pick from the list on screen or a request to re-plan
 * the route with a different path strategy. process tests the raw text against a fixed order of
 * patterns, and the strategy branches also test the recognised route condition. It stores any pick
 * in selectedItem and returns a SlaverRouteResult, whose doAction applies the choice later. Route
 * lists come from a NewMapView whose current driver is a RouteSelectDriver, or from a
 * MirrorRouteDriver, whichever an init method supplied. Unrecognised input raises a shared failure
 * counter, and once it reaches five the default route is chosen automatically.
 */
package net.fennora.sytaren.navi.speech;

import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.navi.NewMapView;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.RouteSelectDriver;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.L;

/**
 * VoiceSlaver subclass that lets the user pick or re-plan a route by voice
 * while the route selection list is shown.
 */
public class SlaverRouteSelect extends VoiceSlaver {

    // "第几个" / "第几条" / "地几种" style ordinal selection of a listed route
    private static final Pattern ORDINAL_ROUTE_PATTERN = Pattern.compile("(?:第|地)(.*)(?:[种条个])");
    /**
     * Captures everything after the plan word, so the captured text must then be exactly one of
     * the accepted numerals below.
     */
    private static final Pattern PLAN_INDEX_PATTERN = Pattern.compile("方案(.*)");
    /**
     * Resolved later to the size of the current route list, so it picks the last listed route.
     */
    private static final Pattern LAST_ONE_PATTERN = Pattern.compile("最后一[个种]");
    /**
     * The strategy patterns are anchored and allow an optional leading pronoun, optional want
     * words and one trailing particle, so only short whole utterances match. They are protected,
     * so subclasses and the package can see them.
     */
    protected final static Pattern SWITCH_AVOID_JAM = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(躲避拥堵|不堵车|((走|选择|换成|换条)?不堵的路))([了啦吧哦啊呀嗯的])?$");
    protected final static Pattern SWITCH_AVOID_HIGH_WAY = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?不走高速([了啦吧哦啊呀嗯的])?$");
    protected final static Pattern SWITCH_AVOID_COST = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?((避免|少)收费|((走|选择)?(最|比较|换成)?(经济|省钱)的?路线))([了啦吧哦啊呀嗯的])?$");
    protected final static Pattern SWITCH_HIGH_WAY_FIRST = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(优先走高速|高速优先|((走|选择|换成)?(最快|最短|最近|高速)的?路线))([了啦吧哦啊呀嗯的])?$");
    /**
     * Not anchored, but it is only used with matches(), so the whole text must still be this
     * phrase plus at most one particle.
     */
    private final static Pattern SHORT_DISTANCE_PATTERN = Pattern.compile("距离最短([了啦吧哦啊呀嗯的])?");
    private final static Pattern SHORT_TIME_PATTERN = Pattern.compile("时间最短([了啦吧哦啊呀嗯的])?");
    /**
     * Checked before every other pattern in process, so a start or confirm phrase wins over any
     * selection.
     */
    private final static Pattern START_NAV_PATTERN = Pattern.compile("(开始(导航)?)|(确定)");
    private final static Pattern RECOMMEND_ROUTE_PATTERN = Pattern.compile("(走|选择)?推荐路线");
    private static final String TAG = SlaverRouteSelect.class.getSimpleName();
    private Context context;
    /**
     * Static, so every instance of this class shares one count; either init method or newSession
     * resets it. At five or more, the default route is forced.
     */
    private static int failCount = 0;
    /**
     * Set by process or processEmptyOrUnmeaning and read later by SlaverRouteResult.doAction and
     * triggerSpeechStartClick. Index -1 marks the default route, and indices from list selection
     * are one-based.
     */
    private NaviRouteSelectItem selectedItem;
    private MirrorRouteDriver mirrorDriver;
    /**
     * Each init method sets only one of mapView and mirrorDriver. resetRouteViews clears both once
     * navigation is started.
     */
    private NewMapView mapView;
    /**
     * Handed to NaviDataManager.updatePathStrategy when a strategy change is applied; it stays
     * null until setAgainPlanRunnable is called.
     */
    private Runnable againPlanRunnable;
    private int routeCount;
    /**
     * The first switchContext call clears this, so later prompts use the repeat wording.
     */
    private boolean isFirstPrompt = true;

    /**
     * Leaves mirrorDriver as it was. A mirror driver from an earlier init therefore still serves
     * route lists and clicks whenever the map's driver type is not 5.
     */
    public void initSlaverRouteSelect(Context context, NewMapView mapView) {
        this.context = context;
        this.mapView = mapView;
        failCount = 0;
    }

    public void initSlaverRouteSelect(Context context, MirrorRouteDriver mirrorDriver) {
        this.context = context;
        this.mirrorDriver = mirrorDriver;
        failCount = 0;
    }

    @Override
    public String getHelpTips(boolean isCmdError) {
        // isCmdError is ignored. The fallback literal is used only while no context has been set
        // by an init method.
        if (context != null) {
            return context.getString(R.string.speech_route_driver_nounderstand);
        } else {
            return "我没有听懂,请说第几个";
        }
    }

    @Override
    public SpeechSource getSource() {
        return SpeechSource.ROUTE;
    }

    @Override
    public String getStatFriendlyName() {
        return "导航路径选择";
    }

    @Override
    public void newSession() {
        // Clearing selectedItem keeps a pick from an earlier session from being started by a later
        // doAction.
        super.newSession();
        selectedItem = null;
        failCount = 0;
    }

    @Override
    public VoiceSlaver.ProcessResult process(SRData srData, boolean isOutOfRange) {
        SlaverRouteResult result = new SlaverRouteResult();
        String rawText = srData.getRawText();
        // Lets the strategy branches match on the semantic route condition even when the raw text
        // does not fit the anchored patterns.
        String routeCondition = srData.getResult().getResultObject().getRouteCondition();
        // Once failCount has reached five, any input lands here and picks the default route, and
        // in that case no prompt text is set.
        if (START_NAV_PATTERN.matcher(rawText).matches() || failCount >= 5) { // 开始导航
            selectedItem = new NaviRouteSelectItem();
            selectedItem.setIndex(-1);
            selectedItem.setDesc(context.getString(R.string.route_plan_plan1));
            if (failCount < 5) {
                result.ttsText = getMulSelectString();
            }
            result.resultCode = ProcessResultCode.Succeed;
            result.actionType = RouteActionType.SELECT_START_NAV;
            triggerSpeechStartClick();
            return result;
        } else {
            Matcher ordinalMatcher = ORDINAL_ROUTE_PATTERN.matcher(rawText);
            Matcher planIndexMatcher = PLAN_INDEX_PATTERN.matcher(rawText);
            Matcher lastOneMatcher = LAST_ONE_PATTERN.matcher(rawText);
            Matcher recommendRouteMatcher = RECOMMEND_ROUTE_PATTERN.matcher(rawText);
            if (ordinalMatcher.matches() || planIndexMatcher.matches() || lastOneMatcher.matches() || recommendRouteMatcher.matches()) {
                String routeStr = "";
                // The ordinal pattern captures what lies between the leading mark and the final
                // measure word, so 第二条 yields 二 and 第2个 yields 2.
                if (ordinalMatcher.matches()) {//第一个等
                    routeStr = ordinalMatcher.group(1);
                } else if (planIndexMatcher.matches()) {//方案一等
                    routeStr = planIndexMatcher.group(1);
                } else if (lastOneMatcher.matches()) {//最后一个
                    List<RouteData> data = getRouteDatas();
                    // With no route data, routeStr stays empty and falls into the rejection branch
                    // below.
                    if (data != null && data.size() != 0) {
                        routeStr = String.valueOf(data.size());
                    }
                } else {//推荐路线
                    // The recommended route is treated as the first entry in the list.
                    routeStr = "1";
                }
                List<RouteData> routeDatas = getRouteDatas();
                try {
                    // Only the Chinese numerals or digits for one to three are accepted. Anything
                    // else, such as 四 or an empty string, speaks the out-of-range prompt when a
                    // route list exists and the unexecutable prompt when it does not.
                    if ("一".equals(routeStr) || "1".equals(routeStr)) {
                        routeStr = "1";
                    } else if ("二".equals(routeStr) || "2".equals(routeStr)) {
                        routeStr = "2";
                    } else if ("三".equals(routeStr) || "3".equals(routeStr)) {
                        routeStr = "3";
                    } else {
                        if (routeDatas != null) {
                            result.ttsText = getSizeOutOfRangeString(context, routeDatas.size());
                        } else {
                            result.ttsText = getUnExecutableString(context);
                        }
                        result.resultCode = ProcessResultCode.TTS;
                        return result;
                    }

                    // The bound check is skipped when no route list is available. Example: 第三个
                    // with two routes gives 3 > 2, so the user is only re-prompted.
                    int index = Integer.parseInt(routeStr);
                    if (routeDatas != null && index > routeDatas.size()) {
                        result.ttsText = getMulSelectString();
                        result.resultCode = ProcessResultCode.TTS;
                        return result;
                    }

                    // The index is one-based, matching the spoken position. The start click is
                    // posted now, while navigation itself starts later in doAction.
                    selectedItem = new NaviRouteSelectItem();
                    selectedItem.setIndex(index);
                    result.ttsText = getMulSelectString();
                    result.actionType = RouteActionType.SELECT_START_NAV;
                    result.resultCode = ProcessResultCode.Succeed;
                    triggerSpeechStartClick();
                } catch (Exception e) {
                    // Any exception during parsing or selection counts as a failure and returns an
                    // empty prompt.
                    L.e(TAG, e);
                    result.ttsText = recordFailure();
                    result.resultCode = ProcessResultCode.TTS;
                    return result;
                }
            } else {
                PathStrategy prefs = new PathStrategy();
                // Each strategy branch builds a PathStrategy with a single flag and here only
                // compares it with the current setting. The setting itself changes in doAction
                // through applyRouteStrategy.
                if (SWITCH_AVOID_JAM.matcher(rawText).matches() || MapHelper.ROUTE_CONDITION_AVOID_JAM.matcher(routeCondition).matches()) {
                    prefs.setAvoidCongestion(true);
                    // True when the current setting's different() reports a change. When it is
                    // false, or no setting exists, the current-is-goal message is spoken with the
                    // user's words formatted in.
                    boolean isUpdate = applyPathStrategy(prefs);
                    result.resultCode = isUpdate ? ProcessResultCode.Succeed : ProcessResultCode.TTS;
                    if (isUpdate) {
                        result.ttsText = getMulSelectString();
                        result.actionType = RouteActionType.UPDATE_AVOID_JAM;
                    } else {
                        result.ttsText = String.format(context.getString(R.string.speech_current_is_goal), rawText);
                    }
                } else if (SWITCH_AVOID_HIGH_WAY.matcher(rawText).matches() || MapHelper.ROUTE_CONDITION_AVOID_HIGH_WAY.matcher(routeCondition).matches()) {
                    prefs.setAvoidHighSpeed(true);
                    boolean isUpdate = applyPathStrategy(prefs);
                    result.resultCode = isUpdate ? ProcessResultCode.Succeed : ProcessResultCode.TTS;
                    if (isUpdate) {
                        result.ttsText = getMulSelectString();
                        result.actionType = RouteActionType.UPDATE_AVOID_HIGH_SPEED;
                    } else {
                        result.ttsText = String.format(context.getString(R.string.speech_current_is_goal), rawText);
                    }
                } else if (SHORT_DISTANCE_PATTERN.matcher(rawText).matches()) {
                    // A route already labelled with the short-distance strategy text is selected
                    // by its description alone, with no index.
                    if (hasRouteWithStrategyText(context.getString(R.string.short_dis))) {
                        selectedItem = new NaviRouteSelectItem();
                        selectedItem.setDesc(context.getString(R.string.short_dis));
                        result.ttsText = getMulSelectString();
                        result.resultCode = ProcessResultCode.Succeed;
                        result.actionType = RouteActionType.SELECT_START_NAV;
                        triggerSpeechStartClick();
                    } else {
                        // Otherwise the route with the least total distance is picked, and its
                        // zero-based position is shifted by one to match list indices. Example:
                        // distances 12000, 9000, 9000 give position 1 and index 2.
                        int index = findBestRouteIndex(0);
                        if (index > -1) {
                            selectedItem = new NaviRouteSelectItem();
                            selectedItem.setIndex(index + 1);
                            selectedItem.setDesc(context.getString(R.string.short_dis));
                            result.ttsText = getMulSelectString();
                            result.resultCode = ProcessResultCode.Succeed;
                            result.actionType = RouteActionType.SELECT_START_NAV;
                            triggerSpeechStartClick();
                        } else {
                            // findBestRouteIndex returns -1 when the map view has no
                            // RouteSelectDriver or no routes, which includes the mirror-driver
                            // case, so nothing is selected.
                            result.ttsText = getMulSelectString();
                            result.resultCode = ProcessResultCode.TTS;
                        }
                    }
                } else if (SHORT_TIME_PATTERN.matcher(rawText).matches()) {
                    if (hasRouteWithStrategyText(context.getString(R.string.short_time))) {
                        selectedItem = new NaviRouteSelectItem();
                        selectedItem.setDesc(context.getString(R.string.short_time));
                        result.ttsText = getMulSelectString();
                        result.resultCode = ProcessResultCode.Succeed;
                        result.actionType = RouteActionType.SELECT_START_NAV;
                        triggerSpeechStartClick();
                    } else {
                        // Type 1 compares total time instead of distance. Ties keep the earlier
                        // route because the comparison is strict.
                        int index = findBestRouteIndex(1);
                        if (index > -1) {
                            selectedItem = new NaviRouteSelectItem();
                            selectedItem.setIndex(index + 1);
                            selectedItem.setDesc(context.getString(R.string.short_time));
                            result.ttsText = getMulSelectString();
                            result.resultCode = ProcessResultCode.Succeed;
                            result.actionType = RouteActionType.SELECT_START_NAV;
                            triggerSpeechStartClick();
                        } else {
                            result.ttsText = getMulSelectString();
                            result.resultCode = ProcessResultCode.TTS;
                        }
                    }
                } else if (SWITCH_AVOID_COST.matcher(rawText).matches() || MapHelper.ROUTE_CONDITION_AVOID_COST.matcher(routeCondition).matches()) {
                    prefs.setAvoidCost(true);
                    boolean isUpdate = applyPathStrategy(prefs);
                    result.resultCode = isUpdate ? ProcessResultCode.Succeed : ProcessResultCode.TTS;
                    if (isUpdate) {
                        result.ttsText = getMulSelectString();
                        result.actionType = RouteActionType.UPDATE_AVOID_COST;
                    } else {
                        result.ttsText = String.format(context.getString(R.string.speech_current_is_goal), rawText);
                    }
                } else if (SWITCH_HIGH_WAY_FIRST.matcher(rawText).matches() || MapHelper.ROUTE_CONDITION_HIGH_WAY.matcher(routeCondition).matches()) {
                    prefs.setPriorityHighSpeed(true);
                    boolean isUpdate = applyPathStrategy(prefs);
                    result.resultCode = isUpdate ? ProcessResultCode.Succeed : ProcessResultCode.TTS;
                    if (isUpdate) {
                        result.ttsText = getMulSelectString();
                        result.actionType = RouteActionType.UPDATE_HIGH_SPEECH_FIRST;
                    } else {
                        result.ttsText = String.format(context.getString(R.string.speech_current_is_goal), rawText);
                    }
                } else {
                    // Unmatched text counts toward the five-failure limit and speaks nothing,
                    // since recordFailure returns an empty string.
                    result.ttsText = recordFailure();
                    result.resultCode = ProcessResultCode.TTS;
                }
            }
        }
        return result;
    }

    @Override
    public ProcessResult processEmptyOrUnmeaning() {
        SlaverRouteResult result = new SlaverRouteResult();
        if (failCount < 5) {
            result.ttsText = recordFailure();
            result.resultCode = ProcessResultCode.TTS;
        } else {
            selectedItem = new NaviRouteSelectItem();
            selectedItem.setIndex(-1);
            selectedItem.setDesc(context.getString(R.string.route_plan_plan1));
            result.resultCode = ProcessResultCode.Succeed;
            triggerSpeechStartClick();
        }
        return result;
    }

    private List<RouteData> getRouteDatas() {
        List<RouteData> routeDatas = null;
        // The map view's driver type 5 takes priority, and its current driver is cast to
        // RouteSelectDriver. Otherwise the mirror driver's list is used, and null is returned when
        // neither source is set.
        if (mapView != null && mapView.getCurrentDriverType() == 5) {
            RouteSelectDriver currentDriver = (RouteSelectDriver) mapView.getmCurrentDriver();
            if (currentDriver != null) {
                routeDatas = currentDriver.getmRouteDatas();
            }
        } else {
            if (mirrorDriver != null) {
                routeDatas = mirrorDriver.getmRouteDatas();
            }
        }
        return routeDatas;
    }

    private boolean hasRouteWithStrategyText(String strategyText) {
        List<RouteData> routeDatas = getRouteDatas();
        if (routeDatas != null) {
            for (RouteData data : routeDatas) {
                // Each route's strategy text must equal the given text exactly; a null list gives
                // false.
                if (data.getStrategyText().equals(strategyText)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 连续5次失败之后选择推荐路线
     */
    private String recordFailure() {
        // The empty string becomes the result's prompt, so failures stay silent. process and
        // processEmptyOrUnmeaning compare the count with five.
        failCount++;
        return "";
    }

    public void setAgainPlanRunnable(Runnable againPlanRunnable) {
        this.againPlanRunnable = againPlanRunnable;
    }

    public void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }

    /**
     * Gives a single-route message when routeCount is 1. Otherwise it gives a message whose ###
     * placeholder is replaced by the count, for example 3. The finally block clears isFirstPrompt
     * on every call, so only this instance's first prompt uses the first wording.
     */
    @Override
    public String switchContext() {
        try {
            if (routeCount == 1) {
                return MainApplication.getInstance().getString(R.string.route_driver_tts_notice_for_one);
            } else {
                return MainApplication.getInstance().getString(isFirstPrompt ? R.string.route_driver_tts_notice : R.string.route_driver_tts_notice_again).replace("###", String.valueOf(routeCount));
            }
        } finally {
            isFirstPrompt = false;
        }
    }

    /**
     * A non-static inner class, so doAction reads the enclosing selectedItem, mapView and
     * mirrorDriver as they are when it runs, not when process built the result. resultCode starts
     * as None and actionType as null.
     */
    public class SlaverRouteResult extends ProcessResult {
        private RouteActionType actionType;
        private ProcessResultCode resultCode = ProcessResultCode.None;
        private String ttsText;

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return ttsText;
        }

        @Override
        public Object getObject() {
            return null;
        }

        @Override
        public void doAction() {
            // Any of the four UPDATE types re-plans. Null or SELECT_START_NAV falls to the
            // selection path.
            boolean isUpdateStrategy = actionType == RouteActionType.UPDATE_AVOID_JAM || actionType == RouteActionType.UPDATE_AVOID_COST
                    || actionType == RouteActionType.UPDATE_AVOID_HIGH_SPEED || actionType == RouteActionType.UPDATE_HIGH_SPEECH_FIRST;
            if (isUpdateStrategy) {
                L.d(TAG, "addReference");
                VoicePresenter.getPresenter().addReference();
                applyRouteStrategy(actionType);
            } else {
                if (selectedItem != null) {
                    // && binds tighter than ||, so this runs when the map view has driver type 5
                    // or any mirror driver is set.
                    if (mapView != null && mapView.getCurrentDriverType() == 5 || mirrorDriver != null) {
                        // Navigation starts after a 500 ms delay on the main thread. The map view
                        // is checked again inside, since its driver may change during the delay.
                        // Both views are cleared afterwards, so this instance holds no view until
                        // it is initialised again.
                        Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(aLong -> {
                                    if (mapView != null && mapView.getmCurrentDriver() instanceof RouteSelectDriver) {
                                        ((RouteSelectDriver) mapView.getmCurrentDriver()).speechStartNavi(selectedItem);
                                    } else if (mirrorDriver != null) {
                                        mirrorDriver.speechStartNavi();
                                    }
                                    resetRouteViews();
                                });
                    } else {
                        // With no usable view nothing starts, but the view references are still
                        // dropped.
                        resetRouteViews();
                    }
                }
            }
        }
    }

    /**
     * Only compares and changes no setting; returns false when no NavigationSetting exists.
     */
    private boolean applyPathStrategy(PathStrategy pathStrategy) {
        NavigationSetting setting = NaviDataManager.get().getNavigationSetting();
        return setting != null && setting.pathStrategy().different(pathStrategy);
    }

    private void applyRouteStrategy(RouteActionType actionType) {
        // The strategy is reset first. Then a PathStrategy carrying only the flag for this action
        // type goes to updatePathStrategy together with againPlanRunnable.
        NaviDataManager.get().getNavigationSetting().resetStrategy();
        PathStrategy prefs = new PathStrategy();
        if (actionType == RouteActionType.UPDATE_AVOID_COST) {
            prefs.setAvoidCost(true);
        } else if (actionType == RouteActionType.UPDATE_AVOID_HIGH_SPEED) {
            prefs.setAvoidHighSpeed(true);
        } else if (actionType == RouteActionType.UPDATE_AVOID_JAM) {
            prefs.setAvoidCongestion(true);
        } else if (actionType == RouteActionType.UPDATE_HIGH_SPEECH_FIRST) {
            prefs.setPriorityHighSpeed(true);
        }
        NaviDataManager.get().updatePathStrategy(prefs, againPlanRunnable);
    }

    private void triggerSpeechStartClick() {
        // Runs the click on the Android main thread. The map driver gets only the item, and the
        // mirror driver gets the item with true. Does nothing when neither view is usable.
        if (mapView != null && mapView.getCurrentDriverType() == 5 || mirrorDriver != null) {
            Observable.just(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> {
                        if (mapView != null && mapView.getmCurrentDriver() instanceof RouteSelectDriver) {
                            ((RouteSelectDriver) mapView.getmCurrentDriver()).speechStartClick(selectedItem);
                        } else if (mirrorDriver != null) {
                            mirrorDriver.speechStartClick(selectedItem, true);
                        }
                    });
        }
    }

    private int findBestRouteIndex(int type) {
        // Reads routes only from a map view whose current driver is a RouteSelectDriver; the
        // mirror driver is not consulted.
        RouteSelectDriver currentDriver = mapView != null && mapView.getmCurrentDriver() instanceof RouteSelectDriver ? (RouteSelectDriver) mapView.getmCurrentDriver() : null;
        List<RouteData> routeDatas = currentDriver != null ? currentDriver.getmRouteDatas() : null;
        int index = -1;
        RouteData bestData = null;
        if (routeDatas != null) {
            for (int i = 0; i < routeDatas.size(); i++) {
                RouteData data = routeDatas.get(i);
                if (bestData == null) {
                    bestData = data;
                    index = i;
                } else {
                    if (type == 0) {
                        if (bestData.getAllDistance() > data.getAllDistance()) {
                            bestData = data;
                            index = i;
                        }
                    } else if (type == 1) {
                        if (bestData.getAllTime() > data.getAllTime()) {
                            bestData = data;
                            index = i;
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * After this, getRouteDatas returns null and triggerSpeechStartClick does nothing until an
     * init method supplies a view again.
     */
    private void resetRouteViews() {
        mapView = null;
        mirrorDriver = null;
    }

    /**
     * The four UPDATE values make doAction re-plan with the matching flag. SELECT_START_NAV makes
     * it start navigation with selectedItem.
     */
    public enum RouteActionType {
        UPDATE_AVOID_HIGH_SPEED,
        UPDATE_HIGH_SPEECH_FIRST,
        UPDATE_AVOID_COST, UPDATE_AVOID_JAM, SELECT_START_NAV
    }
}
