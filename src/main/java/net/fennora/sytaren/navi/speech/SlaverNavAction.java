/*
 * Decides how the navigation voice handler answers each recognised command: it turns the
 * recognition into a CMDNAVI command and returns a SlaverNavActionResult that carries a result
 * code and the text to speak. process() handles a full semantic result and dispatchMvw() handles a
 * bare wake-word phrase. Both parse the input through NavActionParser, first mark the result as
 * Succeed, and then lower it to Exit with an explanatory prompt when a precondition fails, such as
 * no active navigation, no map on screen, or the requested state already being in effect. The
 * traffic, head-up and north-up checks sit in shared helpers that both paths call.
 * isConflictWord() tells the speech framework which wake-word phrases this handler claims, and
 * with which code.
 */
package net.fennora.sytaren.navi.speech;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.navi.speech.result.SlaverNavActionResult;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.inter.MvwForSlaverListener;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 导航指令语意 相关 SlaverHandler
 */
public class SlaverNavAction extends VoiceSlaver implements MvwForSlaverListener {
    /**
     * Conflict phrases are tested with matches(), so the whole phrase must fit. For example, "第三个"
     * and "第2页" fit this pattern, but "去第三个" does not, because of the leading text.
     */
    private static final Pattern conflictPatternFirst = Pattern.compile("第(.*)[个条页]");
    private static final Pattern conflictPatternSecond = Pattern.compile("上一页");
    /**
     * Matches exactly "下一页" or "翻页"; the group has no effect on the result.
     */
    private static final Pattern conflictPatternThird = Pattern.compile("(下一页)|翻页");
    private static final Pattern conflictPatternFourth = Pattern.compile("(自动模式)");
    private static final Pattern conflictPatternFifth = Pattern.compile("((夜间)|(夜晚))(模式)");
    private static final Pattern conflictPatternSixth = Pattern.compile("(退出)");
    /**
     * The prefix is optional, so "设置", "打开设置" and "我的设置" all match, while "设置一下" does not.
     */
    private static final Pattern conflictPatternSeventh = Pattern.compile("((打开)|(我的))?(设置)");
    /**
     * Only the bare word "导航" matches. isConflictWord treats it separately from the other seven
     * patterns because its answer depends on the wake-up flag.
     */
    private static final Pattern conflictPatternEighth= Pattern.compile("导航");

    @Override
    public String getStatFriendlyName() {
        return "语音导航";
    }

    /**
     * Any of the first seven patterns gives 2, whatever bWakeup is. "导航" gives 4 only when bWakeup
     * is true. With bWakeup false, "导航" falls through to the superclass, as does every other
     * phrase.
     */
    @Override
    public int isConflictWord(boolean bWakeup, String strMvwRslt) {
        if (conflictPatternFirst.matcher(strMvwRslt).matches()
                || conflictPatternSecond.matcher(strMvwRslt).matches()
                || conflictPatternThird.matcher(strMvwRslt).matches()
                || conflictPatternFourth.matcher(strMvwRslt).matches()
                || conflictPatternFifth.matcher(strMvwRslt).matches()
                || conflictPatternSixth.matcher(strMvwRslt).matches()
                || conflictPatternSeventh.matcher(strMvwRslt).matches()) {
            return 2;
        }

        if (conflictPatternEighth.matcher(strMvwRslt).matches()) {
            if (bWakeup) {
                return 4;
            }
        }
        return super.isConflictWord(bWakeup, strMvwRslt);
    }

    /**
     * Lists the commands this handler refuses on NI voice products. Only COLLECT_END_POI is
     * listed, and a null command gives false.
     */
    private boolean isNiVoiceNotSupportOrder(CMDNAVI resultCmd) {
        if (resultCmd == CMDNAVI.COLLECT_END_POI) {
            return true;
        }
        return false;
    }

    /**
     * Builds the answer for a full recognition result. The command is parsed first, then the
     * support gate runs, then the per-command precondition switch, and finally the Baidu map and
     * NI voice overrides, which can replace whatever the switch decided.
     */
    @Override
    public ProcessResult process(SRData srData, boolean isDirect) {
        // The route condition is read into a local variable so it can be blanked below before it
        // reaches the parser.
        String routeCondition = srData.getResult().getResultObject().getRouteCondition();

        // 语义焦点是否为地图
        boolean hasTraffic = "map".equalsIgnoreCase(srData.getFocus());
        if (srData.getResult().getResultObject().getPoi_orig() != null || srData.getResult().getResultObject().getResultLocation().getLandmark() != null) {
            // 有起点或地标时，不再使用语音识别出来的路况
            routeCondition = "";
        }
        // The parser receives the raw text, the operation, the navigation info, the possibly
        // blanked route condition and the focus flag. A null return means the text is not a
        // navigation command, which leads to ProcessResultCode.None below.
        CMDNAVI resultCmd = NavActionParser.parseNavAction(
                srData.getRawText(),
                srData.getResult().getAction().getOperation(),
                srData.getResult().getResultObject().getNaviInfo(),
                routeCondition,
                hasTraffic);

        // The result is created before the support gate so that the early return still carries the
        // parsed command.
        final SlaverNavActionResult slaverNavActionResult = new SlaverNavActionResult(resultCmd);

        // 当前产品不支持导航时跳过
        if (!CustomMadeManager.config().supportNavi() && !NaviBridge.getImpl().isSupportBaidu()) {
            // The early return happens only when the product config disables navigation and the
            // bridge also reports no Baidu support. No result code or speech text has been set on
            // the result at that point.
            L.e("SlaverNavAction", "skip nav when not support!");
            return slaverNavActionResult;
        }

        // 获取对应的结果并执行
        ProcessResultCode resultCode = resultCmd != null ? ProcessResultCode.Succeed : ProcessResultCode.None;

        slaverNavActionResult.setResultCode(resultCode);
        // Default speech for a successful command. Each case overwrites it only where it explains
        // a refusal, or gives more specific text as in cases 10, 16 and 24.
        slaverNavActionResult.setTtsString(getExecutableString(MainApplication.getInstance()));
        if (resultCmd != null) {
            // case 值为 CMDNAVI 的序号
            switch (resultCmd.ordinal()) {
                // Cases 0, 1, 2, 5, 21, 22, 23 and 26 share one guard. Outside navigation they
                // return Exit with the "not navigating" prompt; otherwise Succeed and the default
                // speech remain.
                case 0: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                case 1: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                case 2: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                // Cases 3 and 4 use the same traffic helpers as the wake-word path, so both paths
                // keep the same rules for "map missing" and "already in that state".
                case 3:
                    applyOpenTrafficResult(slaverNavActionResult);
                    break;
                case 4:
                    applyCloseTrafficResult(slaverNavActionResult);
                    break;
                case 5: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                // Cases 6 and 7 require a map for isContainMap(true), while cases 8 and 9 below
                // call it with false. The helper decides what the flag changes, and all four give
                // the same "not on map screen" prompt when it fails.
                case 6: {
                    Context context = MainApplication.getInstance();
                    if (!MapHelper.isContainMap(true)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
                    }
                    break;
                }
                case 7: {
                    Context context = MainApplication.getInstance();
                    if (!MapHelper.isContainMap(true)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
                    }
                    break;
                }
                case 8: {
                    Context context = MainApplication.getInstance();
                    if (!MapHelper.isContainMap(false)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
                    }
                    break;
                }
                case 9: {
                    Context context = MainApplication.getInstance();
                    if (!MapHelper.isContainMap(false)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
                    }
                    break;
                }
                // Case 10 always ends in Exit. Outside navigation it speaks the "not navigating"
                // prompt. During navigation it speaks the preview text from NaviDataManager, or
                // the default executable string when that text is null or empty.
                case 10: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                        break;
                    }
                    String previewTTS = NaviDataManager.get().getPreviewTTS();
                    slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                    if (TextUtils.isEmpty(previewTTS)) {
                        slaverNavActionResult.setTtsString(getExecutableString(MainApplication.getInstance()));
                    } else {
                        slaverNavActionResult.setTtsString(previewTTS);
                    }
                    break;
                }
                // The stored TTS volume defaults to 100 when it was never saved. The navigation
                // check comes first, so a value of 100 outside navigation still gives the "not
                // navigating" prompt. During navigation, a value of exactly 100 gives the "volume
                // is largest" prompt and any other value keeps Succeed.
                case 11: {
                    Context context = MainApplication.getInstance();
                    int ttsVolume = SpUtil.getInt(context, "tts_setting_volume", 100);
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                        break;
                    }
                    if (ttsVolume == 100) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.volume_is_largest));
                    }
                    break;
                }
                // This mirrors case 11 at the lower bound: during navigation, a stored volume of
                // exactly 0 gives the "volume is smallest" prompt. The read also defaults to 100,
                // so a volume that was never saved never hits this branch.
                case 12: {
                    Context context = MainApplication.getInstance();
                    int ttsVolume = SpUtil.getInt(context, "tts_setting_volume", 100);
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                        break;
                    }
                    if (ttsVolume == 0) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.volume_is_smallest));
                    }
                    break;
                }
                case 13:
                    applyHeadUpResult(slaverNavActionResult);
                    break;
                case 14:
                    setNorthUpResult(slaverNavActionResult);
                    break;
                // The checks run in order: a map must be on top, then car lock must be on, then
                // the 3D flag must not already be set. A missing key counts as false through
                // Boolean.TRUE.equals. For example, map=true, lock=true, navi3DModel=true gives
                // the "already 3D" prompt.
                case 15: {
                    final Map<String, Boolean> fragmentMap = MapHelper.getTopFollowOrNavMap();
                    Context context = MainApplication.getInstance();
                    if (!(Boolean.TRUE.equals(fragmentMap.get("map")))) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
                    } else if (!(Boolean.TRUE.equals(fragmentMap.get("lock")))) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_in_car_lock));
                    } else if (Boolean.TRUE.equals(fragmentMap.get("navi3DModel"))) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_3d_model_already));
                    }
                    break;
                }
                // This is the only case that replaces the speech while keeping Succeed. When
                // navigating with a map present, the default text gives way to the route preview
                // prompt.
                case 16: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    } else if (!MapHelper.isContainMap(true)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
                    } else {
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_preview_route));
                    }
                    break;
                }
                // clearXFSession is set before any check, so it holds for every outcome of this
                // case. Motorcycle or bicycle navigation is refused with a random "cannot do"
                // line. If the current strategy already equals AGAIN_PLAN_AVOID_JAM, the result is
                // Exit with the ordinary executable string.
                case 17: {
                    Context reBtn = MainApplication.getInstance();
                    slaverNavActionResult.clearXFSession = true;
                    boolean isMotoType = NaviDataManager.get().getNavigationSetting().isMotoType();
                    boolean isBicycleType = NaviDataManager.get().getNavigationSetting().isBicycleType();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(reBtn.getString(R.string.speech_navi_not_navi));
                    } else if (isMotoType || isBicycleType) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getRandomUnExecutableString(reBtn));
                    } else if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_AVOID_JAM)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getExecutableString(reBtn));
                    }
                    break;
                }
                // Cases 18 to 20 repeat case 17's structure, except that only bicycle navigation
                // is refused. Each compares the current strategy with its own CMDNAVI constant.
                case 18: {
                    Context reBtn = MainApplication.getInstance();
                    slaverNavActionResult.clearXFSession = true;
                    boolean isBicycleType = NaviDataManager.get().getNavigationSetting().isBicycleType();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(reBtn.getString(R.string.speech_navi_not_navi));
                    } else if (isBicycleType) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getRandomUnExecutableString(reBtn));
                    } else if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getExecutableString(reBtn));
                    }
                    break;
                }
                case 19: {
                    Context reBtn = MainApplication.getInstance();
                    slaverNavActionResult.clearXFSession = true;
                    boolean isBicycleType = NaviDataManager.get().getNavigationSetting().isBicycleType();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(reBtn.getString(R.string.speech_navi_not_navi));
                    } else if (isBicycleType) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getRandomUnExecutableString(reBtn));
                    } else if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_HIGH_SPEED)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getExecutableString(reBtn));
                    }
                    break;
                }
                case 20: {
                    Context reBtn = MainApplication.getInstance();
                    slaverNavActionResult.clearXFSession = true;
                    boolean isBicycleType = NaviDataManager.get().getNavigationSetting().isBicycleType();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(reBtn.getString(R.string.speech_navi_not_navi));
                    } else if (isBicycleType) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getRandomUnExecutableString(reBtn));
                    } else if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_AVOID_COST)) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(getExecutableString(reBtn));
                    }
                    break;
                }
                case 21: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                case 22: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                case 23: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                // Case 24 always ends in Exit, because the location is spoken here and nothing is
                // left to run. The location text is appended to the "location is" prefix. When it
                // is null or empty, the failure prompt is used instead.
                case 24: {
                    final String currentLocation = MapHelper.getCurrentLocation();
                    Context contextStr = MainApplication.getInstance();
                    slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                    if (TextUtils.isEmpty(currentLocation)) {
                        slaverNavActionResult.setTtsString(contextStr.getString(R.string.current_location_has_failure));
                    } else {
                        slaverNavActionResult.setTtsString(contextStr.getString(R.string.location_is) + currentLocation);
                    }
                    break;
                }
                // Only a missing location fix lowers case 25 to Exit. When a fix exists, the
                // location itself is not used here, and Succeed with the default speech remains.
                case 25: {
                    LocationInfo locSt = LocationProviderProxy.get().getCurrentLocation();
                    Context context2 = MainApplication.getInstance();
                    if (locSt == null) {
                        slaverNavActionResult.setTtsString(context2.getString(R.string.current_location_has_failure));
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                    }
                    break;
                }
                case 26: {
                    Context context = MainApplication.getInstance();
                    if (!NaviDataManager.isOnNavigation()) {
                        slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                        slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_navi));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        //是否产品支持NI语音,不支持的命令语发送唤醒失败
        L.d("SlaverNavAction", "supportNiVoice = " + supportNiVoice()
                + ", isNiVoiceNotSupportOrder = " + isNiVoiceNotSupportOrder(resultCmd));
        //百度地图时，按不可执行处理
        if (MapEngineController.get().isPreMapTypeBd() && resultCmd != null) {
            // The Baidu map check runs after the switch and overrides its outcome for every
            // non-null command, including cases that had already passed their own checks.
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(getRandomUnExecutableString(MainApplication.getInstance()));
        } else if (supportNiVoice() && isNiVoiceNotSupportOrder(resultCmd)) {
            // This runs only when the Baidu check did not fire. For NI voice products it turns the
            // listed commands into a refusal with a random "cannot do" line.
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(getRandomUnExecutableString(MainApplication.getInstance()));
        }
        return slaverNavActionResult;
    }

    /**
     * Answers a wake-word phrase that has no semantic context. The phrase is parsed with an empty
     * operation, navigation info and route condition, and with the map-focus flag off. Unlike
     * process(), only the product's navigation config gates it; Baidu support is not checked.
     */
    @Override
    public ProcessResult dispatchMvw(String strMvwRslt) {
        CMDNAVI commandId = NavActionParser.parseNavAction(strMvwRslt, "", "", "", false);
        final SlaverNavActionResult slaverNavActionResult = new SlaverNavActionResult(commandId);

        // 当前产品是否支持导航
        if (!CustomMadeManager.config().supportNavi()) {
            L.d("SlaverNavAction", "skip when not support nav");
            return slaverNavActionResult;
        }

        final Context context = MainApplication.getInstance();

        // 获取对应的结果并执行
        if (commandId != null) {
            // The final setTtsString("") leaves the speech empty whichever way the map check went,
            // so only the result code tells whether a map was present. MAP_REDUCE and the traffic
            // and orientation branches below follow the same pattern.
            if (commandId == CMDNAVI.MAP_ENLARGE) {
                slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                Context withoutXfScene = MainApplication.getInstance();
                boolean isMapShow = MapHelper.isContainMap(true);
                if (!isMapShow) {
                    slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                    slaverNavActionResult.setTtsString(withoutXfScene.getString(R.string.speech_navi_not_fragment));
                }
                slaverNavActionResult.setTtsString("");
            } else if (commandId == CMDNAVI.MAP_REDUCE) {
                slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                Context mapReduceTtsContext = MainApplication.getInstance();
                boolean isMapShow = MapHelper.isContainMap(true);
                if (!isMapShow) {
                    slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
                    slaverNavActionResult.setTtsString(mapReduceTtsContext.getString(R.string.speech_navi_not_fragment));
                }
                slaverNavActionResult.setTtsString("");
            } else if (commandId == CMDNAVI.OPEN_TRAFFIC) {
                // Succeed is set before the helper runs because the helper only lowers the code to
                // Exit; it never sets Succeed.
                slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                applyOpenTrafficResult(slaverNavActionResult);
                slaverNavActionResult.setTtsString("");
            } else if (commandId == CMDNAVI.CLOSE_TRAFFIC) {
                slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                applyCloseTrafficResult(slaverNavActionResult);
                slaverNavActionResult.setTtsString("");
            } else if (commandId == CMDNAVI.HEAD_UP) {
                slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                applyHeadUpResult(slaverNavActionResult);
                slaverNavActionResult.setTtsString("");
            } else if (commandId == CMDNAVI.NORTH_UP) {
                slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                setNorthUpResult(slaverNavActionResult);
                slaverNavActionResult.setTtsString("");
            } else if (commandId == CMDNAVI.EXIT_NAVI) {
                // EXIT_NAVI confirms with the "enter ok" prompt during navigation. Outside
                // navigation, and for the re-plan and preview branches below, no result code is
                // set at all, so the constructor's default stands.
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString(context.getString(R.string.enter_ok));
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.AGAIN_PLAN == commandId) {
                // All five re-plan commands share this rule: Succeed with silent speech during
                // navigation. Unlike process(), this path does not check the vehicle type or the
                // current strategy.
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.AGAIN_PLAN_AVOID_COST == commandId) {
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED == commandId) {
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.AGAIN_PLAN_HIGH_SPEED == commandId) {
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.AGAIN_PLAN_AVOID_JAM == commandId) {
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.SWITCH_DAY == commandId || CMDNAVI.SWITCH_NIGHT == commandId) {
                // Day and night switching requires only isContainMap(false), not active
                // navigation.
                if (MapHelper.isContainMap(false)) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            } else if (CMDNAVI.PREVIEW_ROUTE == commandId) {
                if (NaviDataManager.isOnNavigation()) {
                    slaverNavActionResult.setTtsString("");
                    slaverNavActionResult.setResultCode(ProcessResultCode.Succeed);
                }
            }
        }

        //是否产品支持NI语音,不支持的命令语发送唤醒失败
        if (supportNiVoice() && isNiVoiceNotSupportOrder(commandId)) {
            // For NI voice products, the listed commands become Exit with empty speech. This check
            // applies whatever the branch above decided, including a null command, which is never
            // listed.
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString("");
        }
        return slaverNavActionResult;
    }

    /**
     * Decides whether traffic is already shown. Two stored flags exist: one for the plain map and
     * one for navigation. When an NI product is connected, the navigation state picks the flag;
     * otherwise the type of the top layer does. For example, with no NI connection, NaviLayer on
     * top and the navigation flag on, the result is Exit with "traffic is open". The map check
     * comes first, so a missing map overrides that prompt.
     */
    private void applyOpenTrafficResult(final SlaverNavActionResult slaverNavActionResult) {
        Context context = MainApplication.getInstance();
        boolean trafficOn = SettingsDao.getInstance(context).queryCurrentTraffic(context);
        boolean naviTrafficOn = SettingsDao.getInstance(context).queryCurrentNaviTraffic(context);
        final Layer layer = LayerManager.get().getTop();
        boolean isOpenTraffic = false;
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isNiProduct() && pxcForCar.isConnecting()) {
            isOpenTraffic = (trafficOn && !NaviDataManager.isOnNavigation()) || (naviTrafficOn && NaviDataManager.isOnNavigation());
        } else {
            // If the top layer is neither an AMapLayer nor a NaviLayer, both terms are false, so
            // traffic never counts as already open and the command keeps its current code.
            isOpenTraffic = (trafficOn && layer instanceof AMapLayer) || (naviTrafficOn && layer instanceof NaviLayer);
        }
        boolean isMapShow = MapHelper.isContainMap(true);
        if (!isMapShow) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
        } else if (isOpenTraffic) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_traffic_is_open));
        }
    }

    /**
     * Mirrors applyOpenTrafficResult with negated flags. For example, with an NI product
     * connected, no navigation and the map traffic flag off, the result is Exit with "traffic is
     * closed".
     */
    private void applyCloseTrafficResult(final SlaverNavActionResult slaverNavActionResult) {
        Context context = MainApplication.getInstance();
        boolean trafficOn = SettingsDao.getInstance(context).queryCurrentTraffic(context);
        boolean naviTrafficOn = SettingsDao.getInstance(context).queryCurrentNaviTraffic(context);
        final Layer layer = LayerManager.get().getTop();
        boolean isClosedTraffic = false;
        PXCForCar pxcForCar = PXCService.getInstance(context).getPXCForCar();
        if (pxcForCar.isNiProduct() && pxcForCar.isConnecting()) {
            isClosedTraffic = (!trafficOn && !NaviDataManager.isOnNavigation()) || (!naviTrafficOn && NaviDataManager.isOnNavigation());
        } else {
            // As in the open check, a top layer of another type never counts as already closed.
            isClosedTraffic = (!trafficOn && layer instanceof AMapLayer) || (!naviTrafficOn && layer instanceof NaviLayer);
        }
        boolean isMapShow = MapHelper.isContainMap(true);
        if (!isMapShow) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
        } else if (isClosedTraffic) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_traffic_is_closed));
        }
    }

    /**
     * Head-up needs a map on top and car lock on. If the "head" flag is already TRUE, the result
     * is Exit with "already head-up". Missing map keys count as false.
     */
    private void applyHeadUpResult(final SlaverNavActionResult slaverNavActionResult) {
        final Map<String, Boolean> fragmentMap = MapHelper.getTopFollowOrNavMap();
        Context context = MainApplication.getInstance();
        if (!Boolean.TRUE.equals(fragmentMap.get("map"))) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
        } else if (!Boolean.TRUE.equals(fragmentMap.get("lock"))) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_in_car_lock));
        } else if (Boolean.TRUE.equals(fragmentMap.get("head"))) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_head_up_already));
        }
    }

    /**
     * The map must be on top and car lock on. North-up counts as already active when neither the
     * "head" flag nor the "navi3DModel" flag is TRUE. For example, head=false and navi3DModel=true
     * passes, and the result keeps its code.
     */
    public void setNorthUpResult(final SlaverNavActionResult slaverNavActionResult) {

        final Map<String, Boolean> fragmentMap = MapHelper.getTopFollowOrNavMap();
        Context context = MainApplication.getInstance();
        if (!Boolean.TRUE.equals(fragmentMap.get("map"))) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_fragment));
        } else if (!Boolean.TRUE.equals(fragmentMap.get("lock"))) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_not_in_car_lock));
        } else if (!Boolean.TRUE.equals(fragmentMap.get("head")) && !Boolean.TRUE.equals(fragmentMap.get("navi3DModel"))) {
            slaverNavActionResult.setResultCode(ProcessResultCode.Exit);
            slaverNavActionResult.setTtsString(context.getString(R.string.speech_navi_north_up_already));
        }
    }
}
