/*
 * Handles spoken navigation requests. It scores how well a recognition result fits navigation,
 * turns the spoken text and parsed fields into a destination or nearby search, and lets the user
 * pick from the candidates by number, position, distance or pinyin similarity. process reads each
 * utterance through regex intents and the result's focus ("map", "lbs", "restaurant") and hands it
 * to resolveDestination or the two query methods. Those fill naviSpeechItems through
 * MapEventManager, and getSearchSlaverNaviResult then picks one item at once, offers a
 * multi-select list, or exits with a message. The candidate list, the chosen item and the
 * inherited keepSRData carry state between turns, so a later reply can be read as the destination
 * of an earlier request. The framework later calls SlaverNaviResult.doAction, which either
 * requests missing permissions or plans the route; newSession clears the list and the selection.
 */
package net.fennora.sytaren.navi.speech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.baidumap.layer.GroupMapLayer;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.Constant;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.SpeechTextUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.dispatcher.BaseSpeechDispatcher;
import net.fennora.sytaren.navi.speech.dispatcher.BmapNavSpeechDispatcher;
import net.fennora.sytaren.navi.speech.helper.DirectStartNavHelper;
import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.CheckingPermissionEntityUtils;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.inter.MvwForMulSelectListener;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.model.SpeechList;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DynamicPermissionManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Serves both as a voice slaver and as a multi-select listener. onMulSelect only acts on index 0,
 * which pairs with the single phrase in mulSelectArray.
 */
public class SlaverNavi extends VoiceSlaver implements MvwForMulSelectListener {

    /**
     * Radius argument for getNearbyByPoiSpeech and getNearbyByAddress: 35 * 1000 = 35000, in
     * whatever unit MapEventManager expects.
     */
    public static final int NEAR_BY_CENTER = 35 * 1000;

    /**
     * Used with matches(), so the whole reply must fit. Every part except "近" is optional, so both
     * "近" alone and "最近的那个" match. executeNavMultiSelect answers a match by sorting by distance
     * and taking the first item.
     */
    public static final Pattern NAV_NEAREST_PATTERN = Pattern.compile(
            "最?近的?(([那哪])个)?");

    /**
     * Mirror of NAV_NEAREST_PATTERN with "远". A match selects the last item after the ascending
     * distance sort.
     */
    public static final Pattern NAV_FARTHEST_PATTERN = Pattern.compile(
            "最?远的?(([那哪])个)?");


    /**
     * 匹配开始导航意图正则
     */
    public final static Pattern START_NAV = Pattern.compile(
            "^(?:我|朕|你|寡人|俺)?想?要?((发起)|(开启))?导航$");

    /**
     * 匹配开始导航意图正则2
     */
    public final static Pattern START_NAV_2 = Pattern.compile(
            "^(?:我|朕|你|寡人|俺)?想?要?去$");

    /**
     * 匹配导航搜索意图正则
     */
    public final static Pattern NAV_ADDRESS_SEARCH = Pattern.compile("(?:导航[到去区回]|去|哪里有)(.*)?");

    /**
     * 立即导航意图
     */
    public final static Pattern IMMEDIATE_NAV = Pattern.compile("(立即|李记|利济|直接)[去到回](.*)");

    /**
     * 附近搜索意图
     */
    public final static Pattern NAV_NEAR = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:导航)?[去到回]?(.*)?附近的?(.*)?$");

    /**
     * Case-insensitive, anchored at both ends. process returns a result still at code None for a
     * match, so the utterance is never searched as a destination.
     */
    private static final Pattern OPEN_QQ_MUSIC_PATTERN =
            Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)QQ音乐$", Pattern.CASE_INSENSITIVE);

    /**
     * Current candidate list. Each search replaces it, a pinyin match with several hits narrows
     * it, and distance sorts reorder it in place. startDirectNav and newSession clear it. Every
     * selectedIndex handed out refers to positions in this list at the time it is set.
     */
    protected List<NaviSpeechItem> naviSpeechItems;

    /**
     * Used for string resources and for the DAO and navigation helpers that need a Context.
     */
    private final Context context;
    /**
     * Fetched once here; initSlaverTools returns it and newSession resets its session.
     */
    private final TxzMapTools mapTools;
    /**
     * Candidate the next doAction acts on. It is set by single-result searches, multi-select picks
     * and onMulSelect, and cleared by startDirectNav and newSession.
     */
    private NaviSpeechItem selectedItem;

    /**
     * One entry, so onMulSelect only ever has to handle index 0.
     */
    private final String[] mulSelectArray = new String[]{
            "最近的那个"
    };

    public SlaverNavi(Context _context) {
        context = _context;
        mapTools = TxzMapTools.getInstance(context);
    }

    /**
     * SlaverUpdateAddress takes precedence: any setting or action it detects yields 0. "lbs" and
     * "restaurant" focus always yield 1. "map" focus yields 0.8 only when the raw text contains
     * "导航". For example, focus "map" with text "导航去机场" gives 0.8, while the same focus with "去机场"
     * falls through to the final 0.
     */
    @Override
    public float getProcessCertainty(SRData srData) {
        if (SlaverUpdateAddress.getRawTextSettingType(srData.getRawText()) != -1
        || SlaverUpdateAddress.getRawTextActionType(srData) != -1) {
            return 0;
        } else {
            if ("map".equalsIgnoreCase(srData.getFocus())) {
                final String poiOrigName = srData.getResult().getResultObject().getPoi_orig();
                final String name = srData.getResult().getResultObject().getName();
                // A bare "家" or "公司" name without a poi_orig scores 0 even when the text contains
                // "导航", so these requests are not claimed here.
                if (TextUtils.isEmpty(poiOrigName) && !TextUtils.isEmpty(name)
                        && ("家".equalsIgnoreCase(name) || "公司".equalsIgnoreCase(name))) {
                    return 0;
                }
                if (srData.getRawText().contains("导航")) {
                    return 0.8f;
                }
            } else if ("lbs".equalsIgnoreCase(srData.getFocus()) || "restaurant".equalsIgnoreCase(srData.getFocus())) {
                return 1f;
            } else {
                return 0;
            }
            return 0;
        }
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }


    /**
     * Installs a placeholder map/route request (raw text "导航", empty result object) as keepSRData.
     * The user's next reply then takes the keepSRData branch of process and is treated as the
     * destination. Returns the prompt asking for an address.
     */
    @Override
    public String denyAllResult() {
        super.denyAllResult();
        SRData srData;
        SRData.ASR_Result asrResult;
        srData = new SRData();
        srData.setRawText("导航");
        asrResult = new SRData.ASR_Result();
        SRData.ResultObject resultObject = new SRData.ResultObject();
        asrResult.setFocus("map");
        SRData.Action action = new SRData.Action();
        action.setOperation("route");
        asrResult.setAction(action);
        asrResult.setResultObject(resultObject);
        srData.setResult(asrResult);
        keepSRData = srData;
        return context.getString(R.string.please_tell_me_address);
    }

    /**
     * Checks run in a fixed order, and the first that decides the outcome returns: platform
     * support, the Baidu foreground check, the group-layer check, multi-select handling, the QQ
     * music exclusion, exact nearby keys, a bare start-navigation request, the bicycle route
     * check, a follow-up to keepSRData, the regex destination intents, and finally dispatch on
     * focus. A result left at ProcessResultCode.None means nothing was done.
     */
    @Override
    public VoiceSlaver.ProcessResult process(final SRData srData, boolean isMultiSelectMode) {
        final SlaverNaviResult result = new SlaverNaviResult();
        // Navigation is skipped only when both the custom-made config and Baidu support are off.
        if (!CustomMadeManager.config().supportNavi() && !NaviBridge.getImpl().isSupportBaidu()) {
            L.e("SlaverNavi", "skip nav when not support!");
            return result;
        }
        // With the Baidu engine selected, requests are only processed while a BaseActivity is in
        // front.
        if (NaviBridge.getImpl().isSupportBaidu() && MapEngineController.get().isPreMapTypeBd()
                && !(CheckFrontAppUtils.getCurrentActivity() instanceof BaseActivity)) {
            L.e("SlaverNavi", "skip nav when not support baidu!");
            return result;
        }
        if (LayerManager.get().getTop() instanceof GroupMapLayer) {
            result.ttsString = MainApplication.getInstance().getString(R.string.not_support_in_group_notsuppport_tts);
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            return result;
        }
        // executeNavMultiSelect sets a code only when it understands the reply. Text left at None
        // that is not empty after removing dots counts as unrecognized. The first miss speaks a
        // hint, and a second or later miss exits. A reply of only dots such as "..." is not
        // counted.
        if (isMultiSelectMode) {
            executeNavMultiSelect(result, srData);
            String rawText = srData != null ? srData.getRawText() : "";
            final boolean hasRawText = !TextUtils.isEmpty(rawText) && !TextUtils.isEmpty(
                    rawText.replaceAll("\\.", ""));
            if (hasRawText && result.resultCode == ProcessResultCode.None) {
                unRecognizedTimes++;
                if (unRecognizedTimes == 1) {
                    result.ttsString =
                            MainApplication.getInstance().getString(R.string.speech_not_executable_once);
                } else if (unRecognizedTimes >= 2) {
                    result.ttsString =
                            MainApplication.getInstance().getString(R.string.speech_not_executable);
                    result.resultCode = ProcessResultCode.Exit;
                }
            }
            return result;
        }
        String rawText = srData.getRawText();
        if (OPEN_QQ_MUSIC_PATTERN.matcher(rawText).matches()) {
            return result;
        }
        // Compared case-insensitively against the whole raw text. A hit searches with that key as
        // keyword, an empty nearBy and request type -2, and returns the filled result.
        String[] searchNearByKeys = Constant.SEARCH_NEARBY_KEYS;
        String poiName, resultPoiName, strategyString;
        if (!TextUtils.isEmpty(rawText)) {
            for (String key : searchNearByKeys) {
                if (key.equalsIgnoreCase(rawText)) {
                    return queryPoiItemsByKeyWord(result, srData, "", key, -2);
                }
            }
            // Covers a request to start navigation with no destination, further gated by
            // supportPatter. switchContext installs the placeholder keepSRData so the next reply
            // is read as the destination, and the welcome prompt waits with TTS_With_NotSure.
            if ((START_NAV.matcher(rawText).matches() && supportPatter(START_NAV)) || (START_NAV_2.matcher(rawText).matches() && supportPatter(START_NAV_2))) {
                 // On failure the permission check has already written the prompt and code into
                 // result.
                 if (!checkNaviPermission(result)) {
                     return result;
                }
                switchContext();
                result.ttsString = RandomStringUtils.getRandomString(MainApplication.getInstance(), R.array.speech_welcome_navi_idle);
                result.setShowTTsText(true);
                result.switchEasyConnect = false;
                result.resultCode = ProcessResultCode.TTS_With_NotSure;
                return result;
            }
        }
        // These getter chains assume the recognition result carries a result object and a
        // location.
        poiName = srData.getResult().getResultObject().getResultLocation().getLandmark();
        strategyString = srData.getResult().getResultObject().getRouteCondition();
        resultPoiName = srData.getResult().getResultObject().getPoi_orig();
        // For the Gd engine in bicycle mode, any of the four route-condition patterns makes the
        // request unexecutable. It exits before any search is made.
        if (MapEngineController.get().isPreMapTypeGd() && NaviDataManager.setting().isBicycleType()
                && !TextUtils.isEmpty(strategyString)) {
            if (MapHelper.ROUTE_CONDITION_AVOID_JAM.matcher(strategyString)
                    .matches() || MapHelper.ROUTE_CONDITION_AVOID_COST.matcher(strategyString)
                    .matches() || MapHelper.ROUTE_CONDITION_AVOID_HIGH_WAY.matcher(strategyString)
                    .matches() || MapHelper.ROUTE_CONDITION_HIGH_WAY.matcher(
                    strategyString).matches()) {
                result.ttsString =
                        MainApplication.getInstance().getString(R.string.speech_not_executable_once);
                result.resultCode = ProcessResultCode.Exit;
                return result;
            }
        }
        // keepSRData comes from an earlier turn or from denyAllResult/switchContext.
        // Address-update phrasing gets an untouched result. A reply with another focus is treated
        // as the destination for the kept request, using poi_orig or else the raw text. Map, lbs
        // and restaurant focus fall through and are handled as a fresh request.
        if (keepSRData != null) {
            int sType = SlaverUpdateAddress.getRawTextSettingType(rawText);
            if (sType != -1 || SlaverUpdateAddress.getRawTextActionType(srData) != -1) {
                return result;
            }
            if ("map".equalsIgnoreCase(srData.getFocus()) || "lbs".equalsIgnoreCase(srData.getFocus()) || "restaurant".equalsIgnoreCase(srData.getFocus())) {
                // nothing to do.
            } else {
                String resultPoiOrig = TextUtils.isEmpty(resultPoiName) ? rawText : resultPoiName;
                return resolveDestination(keepSRData, result, rawText, poiName, strategyString, resultPoiOrig);
            }
        }
        boolean hasMatcherCity = false;
        // Example: "去机场" or "导航到机场" captures "机场" in group 1, which replaces poi_orig as the
        // destination. matches() requires the text to begin with one of the trigger words.
        final Matcher matcher = NAV_ADDRESS_SEARCH.matcher(srData.getRawText());
        if (matcher.matches()) {
            String dest = matcher.group(1);
            if (!TextUtils.isEmpty(dest)) {
                hasMatcherCity = true;
                resultPoiName = dest;
            }
        }
        boolean directMatcher = false;
        // Example: "直接去机场" captures "机场" in group 2. The flag sends the request down the map
        // branch even when the focus is something else.
        final Matcher immediateMatcher = IMMEDIATE_NAV.matcher(srData.getRawText());
        if (immediateMatcher.matches()) {
            String dest = immediateMatcher.group(2);
            if (!TextUtils.isEmpty(dest)) {
                directMatcher = true;
                resultPoiName = dest;
            }
        }
        // A non-empty address-search capture goes straight to resolveDestination with the captured
        // text.
        if (hasMatcherCity && resultPoiName != null) {
            return resolveDestination(srData, result, rawText, poiName, strategyString, resultPoiName);
        } else if (!"map".equalsIgnoreCase(srData.getFocus()) && !directMatcher) {
            if ("lbs".equalsIgnoreCase(srData.getFocus())) {
                resultPoiName = srData.getResult().getResultObject().getPoi_orig();
                if (!TextUtils.isEmpty(resultPoiName)) {
                    queryPoiItemsByKeyWord(result, srData, "", resultPoiName, -2);
                } else {
                    String near_name = srData.getResult().getResultObject().getNear_name();
                    String nearby = srData.getResult().getResultObject().getNearby();
                    if (!TextUtils.isEmpty(near_name) && !TextUtils.isEmpty(nearby)) {
                        queryPoiItemsByKeyWord(result, srData, nearby, near_name, -1);
                    }
                }
                updateStrategy(strategyString);
            } else if ("restaurant".equalsIgnoreCase(srData.getFocus())) {
                String category = srData.getResult().getResultObject().getCategory();
                String name = srData.getResult().getResultObject().getName();
                if (!TextUtils.isEmpty(category)) {
                    poiName = srData.getResult().getResultObject().getResultLocation().getLandmark();
                    String nearBy = "";
                    if (!TextUtils.isEmpty(poiName) && !"0".equalsIgnoreCase(poiName)) {
                        nearBy = poiName;
                    }
                    queryPoiItemsByKeyWord(result, srData, nearBy, category, -2);
                } else if (!TextUtils.isEmpty(name)) {
                    poiName = srData.getResult().getResultObject().getResultLocation().getLandmark();
                    String nearBy = "";
                    if (!TextUtils.isEmpty(poiName) && !"0".equalsIgnoreCase(poiName)) {
                        nearBy = poiName;
                    }
                    queryPoiItemsByKeyWord(result, srData, nearBy, name, -2);
                } else {
                    return result;
                }
                updateStrategy(strategyString);
            }
            return result;
        } else {
            // From here the request is kept so that a follow-up reply can refine it, and
            // lastProcessTime records when that happened.
            keepSRData = srData;

            lastProcessTime = System.currentTimeMillis();
            // Any exception from the getter chain is logged and treated as having no destination,
            // which leads into the name fallback below.
            try {
                if (!directMatcher) {
                    resultPoiName = srData.getResult().getResultObject().getPoi_orig();
                } else {
                    L.d("SlaverNavi", "change focus by directMatcher");
                    // Rewrites the focus to "map" so that later focus checks, such as the one in
                    // queryPoiItemsByKeyWord, treat the request as a map request.
                    srData.getResult().setFocus("map");
                }
            } catch (Exception e) {
                L.e("SlaverNavi", e);
                resultPoiName = "";
            }
            // Without poi_orig the name is used. A name of "家" or "公司" leaves the result at None.
            // Any other name searches only when both near_name and nearby are present. An empty
            // name means no destination was given, so the welcome prompt is spoken.
            if (TextUtils.isEmpty(resultPoiName)) {
                resultPoiName = srData.getResult().getResultObject().getName();
                if ("家".equalsIgnoreCase(resultPoiName) || "公司".equalsIgnoreCase(resultPoiName)) {
                    // do nothing.
                } else if (!TextUtils.isEmpty(resultPoiName)) {
                    String near_name = srData.getResult().getResultObject().getNear_name();
                    String nearby = srData.getResult().getResultObject().getNearby();
                    if (!TextUtils.isEmpty(near_name) && !TextUtils.isEmpty(nearby)) {
                        queryPoiItemsByKeyWord(result, srData, nearby, near_name, -1);
                        updateStrategy(strategyString);
                    }
                } else { // enter navi.
                    result.ttsString = RandomStringUtils.getRandomString(MainApplication.getInstance(), R.array.speech_welcome_navi_idle);
                    result.setShowTTsText(true);
                    result.resultCode = ProcessResultCode.TTS_With_NotSure;
                }
            } else { // has destination.
                return resolveDestination(srData, result, rawText, poiName, strategyString, resultPoiName);
            }
        }
        return result;
    }

    /**
     * Chooses the destination keyword and landmark, stops early for destinations that cannot be
     * resolved, applies the route strategy, and then runs an address search when a landmark exists
     * or a keyword search otherwise.
     */
    private SlaverNaviResult resolveDestination(SRData srData, SlaverNaviResult result, String rawText, String poiName,
                                                String strategyString, String resultPoiName) {
        String resultPoiOrig = !TextUtils.isEmpty(resultPoiName) ?
                resultPoiName : srData.getResult().getResultObject().getPoi_orig();
        // Route-preference phrases are stripped first so that NAV_NEAR sees only the place words.
        // Example: "去终点附近的加油站" gives poiName "终点" and keyword "加油站".
        if (rawText.contains("终点") || rawText.contains("目的地")) {
            String strategyStringTmp = rawText.replaceAll("(躲避拥堵|不堵车|不走高速|避免收费|优先走高速|高速优先)[了啦吧哦啊呀嗯的]?", "")
                    .replaceAll("(走|选择)?(最|比较)?(经济|省钱)的?路线[了啦吧哦啊呀嗯的]?", "")
                    .replaceAll("(走|选择)?(最快|最短|最近|高速)的?路线[了啦吧哦啊呀嗯的]?", "");
            Matcher matcher = NAV_NEAR.matcher(strategyStringTmp);
            if (matcher.matches() && matcher.groupCount() >= 2) {
                poiName = matcher.group(1);
                resultPoiOrig = matcher.group(2);
            }
        }
        // "家" or "公司" as the keyword leaves the result untouched. As a landmark, each exits with
        // address_not_set, formatted with poiName, when UserDestinationsDao has no entry for its
        // order id (0 for "家", 1 for "公司").
        if ("家".equalsIgnoreCase(resultPoiOrig) || "公司".equalsIgnoreCase(resultPoiOrig)) {
            // do nothing.
        } else if ("家".equalsIgnoreCase(poiName) && UserDestinationsDao.get().getLocationByOrderId(context, 0) == null) {
            result.resultCode = ProcessResultCode.Exit;
            result.ttsString = String.format(context.getString(R.string.address_not_set), poiName);
            return result;
        } else if ("公司".equalsIgnoreCase(poiName) && UserDestinationsDao.get().getLocationByOrderId(context, 1) == null) {
            result.resultCode = ProcessResultCode.Exit;
            result.ttsString = String.format(context.getString(R.string.address_not_set), poiName);
            return result;
        } else if (("目的地".equalsIgnoreCase(poiName) || "终点".equalsIgnoreCase(poiName)) && !MapEngineController.get().isPreMapTypeGd() && NaviDataManager.isOnNavigation()) {
            result.resultCode = ProcessResultCode.Exit;
            result.ttsString = context.getString(R.string.speech_navi_end_point_not_set);
            return result;
        } else {
            L.d("SlaverNavi", "poiLandmark = " + poiName + ",poi_orig = " + resultPoiOrig);
            updateStrategy(strategyString);
            // The type passed here controls what an empty result does in
            // getSearchSlaverNaviResult: -2 exits at once, while -1 keeps the request and allows
            // one retry.
            if (!TextUtils.isEmpty(poiName)) {
                queryPoiItemsByAddress(result, srData, poiName, resultPoiOrig, -2);
            } else {
                queryPoiItemsByKeyWord(result, srData, "", resultPoiOrig, -1);
            }
        }
        return result;
    }

    /**
     * Runs the permission check first, then fills naviSpeechItems. For "map", "app" and "dialog"
     * focus, a plain destination search is used only when the result has no nearby field and the
     * caller did not give both nearBy and keywords. Every other case is a nearby search. Example:
     * focus "map", empty nearby, nearBy "" goes to getDestinationBySpeech(keyWords).
     */
    public SlaverNaviResult queryPoiItemsByKeyWord(SlaverNaviResult result, SRData srData,
            String nearBy,
            String keyWords,int reqSearchType) {
        if (!checkNaviPermission(result)) {
            return result;
        }
        if ("map".equalsIgnoreCase(srData.getFocus()) || "app".equalsIgnoreCase(srData.getFocus()) || "dialog".equalsIgnoreCase(srData.getFocus())) {
            String nearby = srData.getResult().getResultObject().getNearby();
            boolean nearbyEmpty = TextUtils.isEmpty(nearby);
            boolean hasSpecial = !TextUtils.isEmpty(nearBy) && !TextUtils.isEmpty(keyWords);
            if (nearbyEmpty && !hasSpecial) {
                naviSpeechItems = MapEventManager.get().getDestinationBySpeech(keyWords);
            } else {
                naviSpeechItems = MapEventManager.get().getNearbyByPoiSpeech(nearBy, keyWords, NEAR_BY_CENTER);
            }
        } else if ("lbs".equalsIgnoreCase(srData.getFocus()) || "restaurant".equalsIgnoreCase(srData.getFocus())) {
            naviSpeechItems = MapEventManager.get().getNearbyByPoiSpeech(nearBy, keyWords, NEAR_BY_CENTER);
        } else {
            naviSpeechItems = MapEventManager.get().getNearbyByPoiSpeech(nearBy, keyWords, NEAR_BY_CENTER);
        }

        return getSearchSlaverNaviResult(result, srData, nearBy, keyWords,reqSearchType);
    }

    /**
     * The city argument carries the landmark from resolveDestination. The outcome is decided by
     * the same getSearchSlaverNaviResult as keyword searches.
     */
    public SlaverNaviResult queryPoiItemsByAddress(SlaverNaviResult result, SRData srData,
            String city,
            String keyWords,int reqSearchType) {
        if (!checkNaviPermission(result)) {
            return result;
        }
        naviSpeechItems = MapEventManager.get().getNearbyByAddress(city, keyWords, NEAR_BY_CENTER);
        return getSearchSlaverNaviResult(result, srData, city, keyWords,reqSearchType);
    }

    /**
     * Turns naviSpeechItems into the outcome. null, a location error or a timeout exits with a
     * message. Otherwise the list is trimmed, and its size together with the original phrasing
     * chooses between an immediate pick, a multi-select list or a not-found reply. The keepSRData
     * parameter shadows the inherited field.
     */
    protected SlaverNaviResult getSearchSlaverNaviResult(SlaverNaviResult result, SRData keepSRData,
            String city, String keyWords,int reqSearchType) {
        if (null == naviSpeechItems) {
            result.ttsString = context.getString(R.string.speech_understand_map_destination_no_location);
            result.resultCode = ProcessResultCode.Exit;
            return result;
        }
        if (naviSpeechItems instanceof SpeechList) {
            if (((SpeechList) naviSpeechItems).isLocationError()) {
                result.ttsString = context.getString(R.string.speech_understand_map_destination_no_location);
                result.resultCode = ProcessResultCode.Exit;
                return result;
            }
            if (((SpeechList) naviSpeechItems).isTimeOut()) {
                result.ttsString = context.getString(R.string.speech_search_time_out);
                result.resultCode = ProcessResultCode.Exit;
                return result;
            }
        }
        // A list longer than 20 is cut to entries 0 to 18 with subList, which is a view of the
        // original list.
        if (naviSpeechItems.size() > 20) {
            naviSpeechItems = naviSpeechItems.subList(0, 19);
        }
        // 如果其他项目是高德地图模式，但是用户又没有配置 - 显示poi选择，那么也显示第一个
        if (Config.isSdk() && MapEngineController.get().isPreMapTypeGd() && !KeyConfig.sdkConfig()
                .isShowPoiSelectOnNi()) {
            if (naviSpeechItems != null && naviSpeechItems.size() > 0) {
                naviSpeechItems = naviSpeechItems.subList(0, 1);
            }
        }
        // With type -2 an empty search exits at once, with keyWords filled into the "###"
        // placeholder.
        if (naviSpeechItems.size() == 0) {
            if (reqSearchType == -2) {
                result.ttsString = context.getString(
                        R.string.speech_understand_address_no_nearby).replace("###", keyWords);
                result.resultCode = ProcessResultCode.Exit;
            } else {
                // Storing the request sends the next reply through the keepSRData branch of
                // process, where it is read as a corrected destination.
                this.keepSRData = keepSRData;
                result.ttsString = context.getString(R.string.speech_navi_unknow_address).replace("###", keyWords);
                // unFoundTimes is inherited. The exit happens when it reaches exactly 2, so the
                // user gets one retry after the first miss.
                unFoundTimes++;
                if (unFoundTimes == 2) {
                    result.ttsString = context.getString(R.string.speech_unknow_address_twice);
                    result.resultCode = ProcessResultCode.Exit;
                } else {
                    result.resultCode = ProcessResultCode.TTS_With_NotSure;
                }
            }
        } else {
            final Matcher directMatcher = SpeechUtils.immediate_action_pattern.matcher(keepSRData.getRawText());
            final Matcher directNavMatcher = SpeechUtils.immediate_navi_action_pattern.matcher(keepSRData.getRawText());
            resetSelectTimes();
            // A single candidate, or immediate-action wording in the original text, picks the
            // first item without asking. selectedIndex is 0 and doAction runs next.
            if (naviSpeechItems.size() == 1 || directMatcher.find() || directNavMatcher.find()) {
                selectedItem = naviSpeechItems.get(0);
                boolean attentionDialog =
                        SpUtil.getBoolean(context, "SHOW_NAVI_PROTOCOL", true);
                result.ttsString = "";
                // While the lock view is shown and the SHOW_NAVI_PROTOCOL preference is true (its
                // default), the user is asked to finish that first. Otherwise nothing is spoken.
                if (ActivityBridge.getImpl().isShowNiLockView() && attentionDialog) {
                    result.ttsString =
                            context.getString(R.string.please_finish_operate_first);
                }
                result.switchEasyConnect = false;
                result.selectedIndex = 0;
                result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
            } else {
                // The label for the list falls back from keyWords to city to the raw text,
                // whichever is first non-empty.
                customItem.keyWords =
                        !TextUtils.isEmpty(keyWords) ? keyWords : (!TextUtils.isEmpty(city) ? city :
                                keepSRData.getRawText());
                result.payload = naviSpeechItems;
                result.switchEasyConnect = true;
                result.resultCode = ProcessResultCode.MultiSelect;
            }
        }
        return result;
    }

    /**
     * Returns false when navigation must not proceed yet, leaving a prompt in result. On the Gd
     * engine in SDK mode, the navi mode from KeyConfig is synced into NaviDataManager first. Moto
     * mode without a bound driver fails with action still NAV_ACTION. Missing location or type-18
     * permissions set action PERMISSION_LOCATION, so doAction requests them.
     */
    private boolean checkNaviPermission(SlaverNaviResult result) {
        if (MapEngineController.get().isPreMapTypeGd()) {
            int supportNaviMode = KeyConfig.sdkConfig().supportNaviMode();
            if (Config.isSdk() && supportNaviMode != NaviDataManager.setting()
                    .getSupportNaviMode()) {
                NaviDataManager.get().setSupportNaviMode(supportNaviMode);
            }
            if (NaviDataManager.setting().isMotoType() && !NaviDataManager.get().isBindMotoDriver()) {
                result.resultCode = ProcessResultCode.Succeed;
                result.ttsString = context.getString(R.string.please_complete_first_on_ec_moto_navi);
                return false;
            }
        }
        // Fine location is always required. The second check is background location from Android Q
        // on and coarse location before it.
        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)||
                !PermissionCheck.checkPermissionGrant(new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION: Manifest.permission.ACCESS_COARSE_LOCATION})) {
            result.resultCode = ProcessResultCode.Succeed;
            result.action = SlaverNavResultAction.PERMISSION_LOCATION;
            result.ttsString = context.getString(isPhone() ? R.string.please_open_location_permission : R.string.please_open_location_permission_on_phone);
            L.d("SlaverNavi", "need location permission");
        }
        // Checked even after a location failure. When both are missing, the combined
        // please_open_permission_first prompt replaces the location-only text.
        CheckingPermission notifyBarPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(getActivity(), 18);
        if (notifyBarPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
            result.resultCode = ProcessResultCode.Succeed;
            result.ttsString = result.action == SlaverNavResultAction.PERMISSION_LOCATION ?
                    context.getString(R.string.please_open_permission_first)
                    : context.getString(R.string.permission_notification_bar_on_car);
            result.action = SlaverNavResultAction.PERMISSION_LOCATION;
            L.d("SlaverNavi", "need notification permission");
        }
        return !(result.action == SlaverNavResultAction.PERMISSION_LOCATION);
    }

    /**
     * The first matching MapHelper pattern decides the CMDNAVI strategy. Empty or unmatched text
     * leaves the current strategy unchanged.
     */
    private void updateStrategy(String strategyString) {
        if (!TextUtils.isEmpty(strategyString)) {
            L.d("SlaverNavi", "updateStrategyByCondition strategy = " + strategyString);
            if (MapHelper.ROUTE_CONDITION_AVOID_JAM.matcher(strategyString).matches()) {
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_JAM);
            } else if (MapHelper.ROUTE_CONDITION_AVOID_COST.matcher(strategyString).matches()) {
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_COST);
            } else if (MapHelper.ROUTE_CONDITION_AVOID_HIGH_WAY.matcher(strategyString).matches()) {
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED);
            } else if (MapHelper.ROUTE_CONDITION_HIGH_WAY.matcher(strategyString).matches()) {
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_HIGH_SPEED);
            }
        }
    }

    /**
     * Installs the same placeholder keepSRData as denyAllResult but returns the navigation welcome
     * text. process calls it before speaking the idle welcome for a bare start-navigation request.
     */
    @Override
    public String switchContext() {
        SRData srData;
        SRData.ASR_Result asrResult;
        srData = new SRData();
        srData.setRawText("导航");
        asrResult = new SRData.ASR_Result();
        SRData.ResultObject resultObject = new SRData.ResultObject();
        asrResult.setFocus("map");
        SRData.Action action = new SRData.Action();
        action.setOperation("route");
        asrResult.setAction(action);
        asrResult.setResultObject(resultObject);
        srData.setResult(asrResult);
        keepSRData = srData;
        return context.getString(R.string.speech_welcome_navi_desc);
    }

    /**
     * Only index 0 is handled, and only while the presenter reports this slaver as the one in
     * multi-select. The list is sorted by ascending distance and the nearest item is taken. Any
     * other index, or an empty list, returns a result still at None.
     */
    @Override
    public VoiceSlaver.ProcessResult onMulSelect(int selectedIndex) {
        final SlaverNaviResult result = new SlaverNaviResult();
        if (selectedIndex == 0 && VoicePresenter.getPresenter().isMultiSelectSlaver(this)) {
            if (naviSpeechItems != null && naviSpeechItems.size() > 0) {
                VoicePresenter.getPresenter().stopSpeak();
                naviSpeechItems = sortItems(naviSpeechItems);
                selectedItem = naviSpeechItems.get(0);
                result.selectedIndex = 0;
                result.ttsString = "";
                result.setStopSpeak(true);
                result.resultCode = ProcessResultCode.Succeed;
            }
        }
        return result;
    }

    /**
     * Numbers in the phrase are normalized, then each candidate is scored by pinyin containment.
     * The title is scored first, and the location only when the title scores 0. An item is kept
     * when the score used is at least 0.8. Example: title 0.85 is kept with keySimilar 0.85, while
     * title 0.7 is dropped without checking the location. Results are sorted by descending
     * similarity.
     */
    public List<NaviSpeechItem> getNaviSelectResult(String pinyin) {
        String pinyinTmp = pinyin;
        pinyinTmp = SpeechTextUtils.replaceSpecialOtherNumber(pinyinTmp);
        final PinyinMatchUnit pinyinUnit = new PinyinMatchUnit(pinyinTmp, true);
        final List<NaviSpeechItem> selectResult = new ArrayList<>();
        if (naviSpeechItems != null) {
            for (int i = 0; i < naviSpeechItems.size(); i++) {
                final NaviSpeechItem item = naviSpeechItems.get(i);
                // The id records the item's position in naviSpeechItems, so executeNavMultiSelect
                // can still report the original index after filtering.
                item.setId(i);
                double titleSimilar = item.getTitleMatchUnit().containPinyin(pinyinUnit);
                double locationSimilar = 0;
                if (titleSimilar == 0) {
                    locationSimilar = item.getLocationMatchUnit().containPinyin(pinyinUnit);
                }
                L.i("SlaverNavi", "---" + item.getTitle() + "---" + titleSimilar + "---"
                        + item.getLocation() + "----" + locationSimilar + "--------------" + pinyinTmp);
                if (titleSimilar > 0 && !(titleSimilar < 0.8)) {
                    titleSimilar = Math.max(titleSimilar, locationSimilar);
                    if (titleSimilar > 0.6) {
                        item.setKeySimilar(titleSimilar);
                        selectResult.add(item);
                    }
                } else if (locationSimilar > 0 && !(locationSimilar < 0.8)) {
                    locationSimilar = Math.max(titleSimilar, locationSimilar);
                    if (locationSimilar > 0.6) {
                        item.setKeySimilar(locationSimilar);
                        selectResult.add(item);
                    }
                }
            }
        }
        Collections.sort(selectResult, SIMILAR_COMPARATOR);
        return selectResult;
    }


    /**
     * Sorts the given list in place and returns that same list.
     */
    public static List<NaviSpeechItem> sortItems(List<NaviSpeechItem> list) {
        Collections.sort(list, DISTANCE_COMPARATOR);
        return list;
    }

    /**
     * Orders items by ascending distance. For equal distances it returns -1 rather than 0.
     */
    static Comparator<NaviSpeechItem> DISTANCE_COMPARATOR = (item, item1) -> {
        if (item.getDistance() > item1.getDistance()) {
            return 1;
        }
        return -1;
    };

    /**
     * Orders items by descending keySimilar, so the best pinyin match comes first.
     */
    static Comparator<NaviSpeechItem> SIMILAR_COMPARATOR = (item, item1) -> {
        if (item.getKeySimilar() > item1.getKeySimilar()) {
            return -1;
        }
        return 1;
    };

    /**
     * PERMISSION_LOCATION also covers the type-18 permission. NAV_ACTION is the default and makes
     * doAction plan a route.
     */
    protected enum SlaverNavResultAction {
        PERMISSION_LOCATION, NAV_ACTION
    }

    /**
     * Inner class, so doAction and startDirectNav read and clear the outer slaver's selectedItem
     * and naviSpeechItems. Fields are filled by the process paths before the framework reads them
     * through the getters below.
     */
    public class SlaverNaviResult extends ProcessResult {
        protected String ttsString;
        protected ProcessResultCode resultCode = ProcessResultCode.None;
        /**
         * Stays -1 until a path picks a candidate; a picked value is a position in naviSpeechItems
         * at that time.
         */
        private int selectedIndex = -1;
        private Object payload;
        /**
         * Set to 1 for next page or -1 for previous page together with MultiRefresh, and 0
         * otherwise.
         */
        private int refreshPage;
        protected SlaverNavResultAction action = SlaverNavResultAction.NAV_ACTION;

        @Override
        public boolean isReplaceFragment() {
            return true;
        }

        @Override
        public Bundle getBundle() {
            return super.getBundle();
        }

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return ttsString;
        }

        @Override
        public int getSelectedIndexFromDialog() {
            return selectedIndex;
        }

        @Override
        public SpeechConstant.CustomItem getCustomItem() {
            // Returns the outer slaver's single customItem, so its keyWords reflects the most
            // recent list shown.
            return customItem;
        }

        @Override
        public Object getObject() {
            return payload;
        }

        @Override
        public int getRefreshPage() {
            return refreshPage;
        }

        /**
         * Captures selectedItem and the activity first. A permission action collects the missing
         * permissions and requests them. Otherwise the Baidu dispatcher plans the route, or for
         * other engines the item is recorded in history and direct navigation starts.
         */
        @Override
        public void doAction() {
            L.d("SlaverNavi", "doAction");
            final NaviSpeechItem item = SlaverNavi.this.selectedItem;
            final Activity activity = SlaverNavi.this.getActivity();
            if (action == SlaverNavResultAction.PERMISSION_LOCATION) {
                ArrayList<CheckingPermission> permissions = new ArrayList<>();
                // Permission types 13, 8 and 18 are added only for the checks that currently fail,
                // so an empty list is possible.
                if (!PermissionCheck.checkPermissionGrant(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})) {
                    permissions.add(CheckingPermissionEntityUtils.getCheckingPermissionFromType(SlaverNavi.this.getActivity(), 13));
                }
                String backgroundLocationString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
                if (!PermissionCheck.checkPermissionGrant(new String[]{backgroundLocationString})) {
                    permissions.add(CheckingPermissionEntityUtils.getCheckingPermissionFromType(SlaverNavi.this.getActivity(), 8));
                }
                CheckingPermission notifyBarPermission = CheckingPermissionEntityUtils.getCheckingPermissionFromType(SlaverNavi.this.getActivity(), 18);
                L.d("SlaverNavi", "doAction notifyBarPermission" + notifyBarPermission);
                if (notifyBarPermission.checkPermission() != CheckingPermission.PermissionState.STATE_GRANT) {
                    permissions.add(notifyBarPermission);
                }
                PermissionCheck.checkFennoRaPermissions(permissions, new PermissionCheck.RequestResultListener() {
                    @Override
                    public void onResult(boolean allowed) {
                        if (allowed) {
                            LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
                                @Override
                                public void onLbsLocationProvider(LocationInfo location) {
                                    // The listener removes itself on the first fix, so
                                    // notifyPermissionGrant(6) fires once per grant.
                                    LocationProviderProxy.get().removeLbsLocationProviderListener(this);
                                    DynamicPermissionManager.getManager().notifyPermissionGrant(6);
                                }
                            });
                        }
                    }
                });
            } else {
                if (MapEngineController.get().isPreMapTypeBd()) {
                    // Baidu plans the route through its own dispatcher
                    BmapNavSpeechDispatcher.getDispatcher().doPlaning(this, new BaseSpeechDispatcher.onPlanResultListener() {
                        @Override
                        public void onFail(int error, String errResult) {
                            // Both outcomes end the session with Exit. Failure speaks the
                            // dispatcher's message and success speaks nothing. finishListener is
                            // inherited and may be null.
                            resultCode = ProcessResultCode.Exit;
                            ttsString = errResult;
                            if (finishListener != null) {
                                finishListener.onExeFinish(SlaverNaviResult.this);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            resultCode = ProcessResultCode.Exit;
                            ttsString = "";
                            if (finishListener != null) {
                                finishListener.onExeFinish(SlaverNaviResult.this);
                            }
                        }
                    });
                } else {
                    // Without a selection or an activity nothing happens and finishListener is
                    // never called.
                    if (item == null || activity == null) {
                        return;
                    }
                    UserHistoryDao.get().addByPoi(activity, item);
                    item.getPoiId();
                    // The wait flag is set before navigation starts so VoiceStateProxy knows a
                    // layer is about to be added.
                    VoiceStateProxy.get().setWaitToAddLayer(true);
                    startDirectNav();
                }
            }
        }

        /**
         * Starts navigation to the selected item on the shared thread pool and reports the outcome
         * through finishListener.
         */
        private void startDirectNav() {
            if (selectedItem != null) {
                // The local copy is what the background task uses, because the fields are cleared
                // just after the task is submitted.
                final NaviSpeechItem selectedItemTmp = selectedItem;
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> DirectStartNavHelper.directStartNavBySpeechItem(SlaverNavi.this.context, selectedItemTmp, state -> {
                    L.d("SlaverNavi", "state = " + state);
                    // State -1 speaks plan_route_failure, -2 speaks the fixed no-location message,
                    // and 1 exits silently. Any other state triggers no callback.
                    if (state == -1) {
                        resultCode = ProcessResultCode.Exit;
                        ttsString = MainApplication.getInstance().getString(R.string.plan_route_failure);
                        if (finishListener != null) {
                            finishListener.onExeFinish(SlaverNaviResult.this);
                        }
                    } else if (state == -2) {
                        resultCode = ProcessResultCode.Exit;
                        ttsString = "未获取到当前位置";
                        if (finishListener != null) {
                            finishListener.onExeFinish(SlaverNaviResult.this);
                        }
                    } else if (state == 1) {
                        resultCode = ProcessResultCode.Exit;
                        ttsString = "";
                        if (finishListener != null) {
                            finishListener.onExeFinish(SlaverNaviResult.this);
                        }
                    }
                }));
                // Clearing here means a later doAction without a new selection returns early.
                selectedItem = null;
                naviSpeechItems = null;
            }
        }
    }

    @Override
    public String[] getMulSelectArray() {
        return mulSelectArray;
    }

    /**
     * Spoken whenever a multi-select reply picks an item.
     */
    @Override
    protected String getMulSelectString() {
        return "正在为您规划路线";
    }

    /**
     * Reads a reply to the candidate list, trying in order: a number in the text, first or last,
     * nearest or farthest, the parsed serial, next or previous page, and finally a pinyin match.
     * The first success returns. An out-of-range number only sets a TTS message and lets the later
     * checks run. Exceptions are logged and the result is returned as filled so far.
     */
    public VoiceSlaver.ProcessResult executeNavMultiSelect(SlaverNaviResult result,
                                                           SRData srData) {
        String rawText = srData.getRawText();
            // An ASR error, empty text or text of only dots counts as a failed selection attempt
            // and goes to the else branch.
            if (srData.getASRError() == 0 && !TextUtils.isEmpty(rawText) && !TextUtils.isEmpty(
                rawText.replaceAll("\\.", ""))) {
            // With no list the result stays None, which process then counts as unrecognized.
            if (naviSpeechItems == null || naviSpeechItems.size() == 0) {
                return result;
            }
            try {

                int toutch_index;
                toutch_index = SpeechUtils.getMulSelIndexFromText(rawText);
                // The spoken number is 1-based. Example: "第三个" with 5 items gives index 2,
                // assuming getMulSelIndexFromText returns 3.
                if (toutch_index > 0 && toutch_index <= naviSpeechItems.size()) {
                    selectedItem = naviSpeechItems.get(toutch_index - 1);
                    result.selectedIndex = toutch_index - 1;
                    result.ttsString = getMulSelectString();
                    result.switchEasyConnect = true;
                    result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                    return result;
                } else if (toutch_index >= 0) {
                    result.ttsString = getSizeOutOfRangeString(context, naviSpeechItems.size());
                    result.resultCode = ProcessResultCode.TTS;
                }

                Matcher firstMatcher =
                        SpeechUtils.select_first_pattern.matcher(srData.getRawText());
                Matcher lastMatcher = SpeechUtils.select_last_pattern.matcher(srData.getRawText());
                Matcher nearestMatcher = NAV_NEAREST_PATTERN.matcher(srData.getRawText());
                Matcher farthestMatcher = NAV_FARTHEST_PATTERN.matcher(srData.getRawText());
                Matcher nextMatcher = SpeechUtils.next_page_pattern.matcher(srData.getRawText());
                Matcher prevMatcher = SpeechUtils.prev_page_pattern.matcher(srData.getRawText());
                if (firstMatcher.matches()) {
                    selectedItem = naviSpeechItems.get(0);
                    result.selectedIndex = 0;
                    result.switchEasyConnect = true;
                    result.ttsString = getMulSelectString();
                    result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                    return result;
                } else if (lastMatcher.matches()) {
                    selectedItem = naviSpeechItems.get(naviSpeechItems.size() - 1);
                    result.selectedIndex = naviSpeechItems.size() - 1;
                    if (selectedItem != null) {
                        result.ttsString = getMulSelectString();
                    }
                    result.switchEasyConnect = true;
                    result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                    return result;
                } else if (nearestMatcher.matches()) {
                    // Sorting reorders naviSpeechItems itself, so selectedIndex and any later
                    // selection refer to distance order.
                    naviSpeechItems = sortItems(naviSpeechItems);
                    selectedItem = naviSpeechItems.get(0);
                    result.selectedIndex = 0;
                    result.ttsString = getMulSelectString();
                    result.switchEasyConnect = true;
                    result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                    return result;
                } else if (farthestMatcher.matches()) {
                    naviSpeechItems = sortItems(naviSpeechItems);
                    selectedItem = naviSpeechItems.get(naviSpeechItems.size() - 1);
                    result.selectedIndex = naviSpeechItems.size() - 1;
                    if (selectedItem != null) {
                        result.ttsString = getMulSelectString();
                    }
                    result.switchEasyConnect = true;
                    result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                    return result;
                } else {
                    // The serial is 1-based from the start when positive, and 0 or negative counts
                    // from the end. Example: 5 items with serial "-2" select index 3. Serial "0"
                    // fails the range check and gives the out-of-range message. A non-numeric
                    // serial makes parseInt throw, which the catch below logs.
                    String serial = srData.getResult().getResultObject().getSerial();
                    if (!TextUtils.isEmpty(serial)) {
                        int index = Integer.parseInt(serial);
                        if (index > 0 && naviSpeechItems != null) {
                            if (index <= naviSpeechItems.size()) {
                                selectedItem = naviSpeechItems.get(index - 1);
                                result.selectedIndex = index - 1;
                                result.ttsString = getMulSelectString();
                                result.switchEasyConnect = true;
                                result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                                return result;
                            } else {
                                result.ttsString =
                                        getSizeOutOfRangeString(context, naviSpeechItems.size());
                                result.resultCode = ProcessResultCode.TTS;
                            }
                        } else if (index <= 0 && naviSpeechItems != null) {
                            if (Math.abs(index) > 0 && Math.abs(index) <= naviSpeechItems.size()) {
                                selectedItem =
                                        naviSpeechItems.get(naviSpeechItems.size() - Math.abs(index));
                                result.selectedIndex = naviSpeechItems.size() - Math.abs(index);
                                if (selectedItem != null) {
                                    result.ttsString = getMulSelectString();
                                }
                                result.switchEasyConnect = true;
                                result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                                return result;
                            } else {
                                result.ttsString = getSizeOutOfRangeString(context, naviSpeechItems.size());
                                result.resultCode = ProcessResultCode.TTS;
                            }
                        }
                    }
                    // Paging is considered only after no serial selected an item. The framework
                    // pages using refreshPage.
                    if (nextMatcher.matches() && naviSpeechItems != null) {
                        result.resultCode = ProcessResultCode.MultiRefresh;
                        result.refreshPage = 1;
                        return result;
                    }
                    if (prevMatcher.matches() && naviSpeechItems != null) {
                        result.resultCode = ProcessResultCode.MultiRefresh;
                        result.refreshPage = -1;
                        return result;
                    }
                    // Falls back to the whole raw text when no address key can be extracted.
                    String key = SpeechUtils.getNaviAddressKey(srData.getRawText());
                    if (TextUtils.isEmpty(key)) {
                        key = srData.getRawText();
                    }
                    // One pinyin hit is selected by its stored id, which is its original position.
                    // Several hits replace naviSpeechItems and are offered again as a narrower
                    // list labelled with the key.
                    List<NaviSpeechItem> find_nearest = getNaviSelectResult(key);
                    if (find_nearest.size() > 0) {
                        if (find_nearest.size() == 1) {
                            selectedItem = find_nearest.get(0);
                            result.selectedIndex = find_nearest.get(0).getId();
                            result.ttsString = getMulSelectString();
                            result.switchEasyConnect = true;
                            result.resultCode = ProcessResultCode.Succeed_With_WAITING_CLOSE;
                        } else {
                            naviSpeechItems = find_nearest;
                            result.payload = find_nearest;
                            result.switchEasyConnect = true;
                            result.resultCode = ProcessResultCode.MultiSelect;
                            customItem.keyWords = key;
                        }
                        return result;
                    }
                }
            } catch (Exception e) {
                L.e("SlaverNavi", e);
            }
        } else {
            // mSelectTimes is inherited. The first unusable reply gets a hint, and a second or
            // later one exits.
            mSelectTimes++;
            if (mSelectTimes == 1) {
                result.ttsString =
                        RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 0);
            } else if (mSelectTimes >= 2) {
                result.ttsString =
                        RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 1);
                result.resultCode = ProcessResultCode.Exit;
            }
        }
        return result;
    }

    @Override
    public SpeechSource getSource() {
        return SpeechSource.NAVI;
    }

    /**
     * A waitTimes of 0 uses the first idle array, and any other value uses the second.
     */
    @Override
    public String getHelpTips(boolean isPlayingTTs, int waitTimes) {
        if (waitTimes == 0) {
            return RandomStringUtils.getRandomString(MainApplication.getInstance(), R.array.speech_navi_idle_once);
        } else {
            return RandomStringUtils.getRandomString(MainApplication.getInstance(), R.array.speech_navi_idle_twice);
        }
    }

    @Override
    public String getHelpTips(boolean isPlayingTTs) {
        // The idle map hint is only returned while no TTS is playing, otherwise the text is empty.
        if (!isPlayingTTs) {
            return context.getString(R.string.speech_idle_map);
        } else {
            return "";
        }
    }

    /**
     * Caches the four row views of a multi-select list item on the row's tag.
     */
    static class ViewHolder {
        TextView indexView;
        TextView titleView;
        TextView subtitleView;
        TextView distanceView;
    }

    @Override
    public String getStatFriendlyName() {
        return "导航";
    }

    @Override
    public TxzBusiness initSlaverTools() {
        return mapTools;
    }

    /**
     * super runs first, then the map tools session is reset and the candidate list and selection
     * are dropped so nothing carries over into the new session.
     */
    @Override
    public void newSession() {
        super.newSession();
        mapTools.newSession();
        naviSpeechItems = null;
        selectedItem = null;
    }


    /**
     * Row renderer for the multi-select list. keyWords is assigned by getSearchSlaverNaviResult
     * and executeNavMultiSelect before a list is shown.
     */
    SpeechConstant.CustomItem customItem = new SpeechConstant.CustomItem() {

        @Override
        public int getCustomItemType() {
            return 2;
        }

        @Override
        public View bindView(Context context, SpeechConstant.ItemEntry item, int position, View convertView) {
            ViewHolder holder;
            // A recycled row reuses its tagged holder, but the four views are looked up again on
            // every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_speech_multi_navi, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.indexView = convertView.findViewById(R.id.tv_navi_index);
            holder.titleView = convertView.findViewById(R.id.tv_navi_title);
            holder.subtitleView = convertView.findViewById(R.id.tv_navi_subtitle);
            holder.distanceView = convertView.findViewById(R.id.tv_navi_distance);
            // The displayed index is position + 1, the same 1-based numbering
            // executeNavMultiSelect uses for spoken numbers.
            holder.indexView.setText(String.valueOf(position + 1));
            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getSubTitle());
            holder.distanceView.setText(item.getDescription());
            return convertView;
        }
    };
}
