/*
 * Handles the voice flow for saving a home or work address (setting type 0 or 1, supplied by a
 * subclass) and can start navigation to it. process() takes each recognition result down one of
 * two paths. In dialog mode, executeNaviMultiSelect resolves the user's choice from the candidate
 * list on screen. Otherwise the subclass patterns are tried in turn, a POI search runs through
 * queryPoiItemsByKeyWord, or navigation starts to the saved address. State shared across turns:
 * naviSpeechItems (the current candidates), currentNaviSpeech (the chosen item), keepSRData (an
 * earlier utterance kept as context) and the retry counters. The SlaverUpdateResult that comes
 * back carries the outcome, and its doAction saves the address and may plan a route.
 */
package net.fennora.sytaren.navi.speech;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;
import net.fennora.sytaren.baidumap.layer.GroupMapLayer;
import net.fennora.sytaren.bridge.NaviBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.mapengine.MapControlSetting;
import net.fennora.sytaren.mapengine.MapEngineController;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.speech.dispatcher.BaseSpeechDispatcher;
import net.fennora.sytaren.navi.speech.dispatcher.BmapNavSpeechDispatcher;
import net.fennora.sytaren.navi.speech.helper.DirectStartNavHelper;
import net.fennora.sytaren.navi.utils.UpdateAddressUtils;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.model.SpeechList;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.slaver.SlaverExit;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

/**
 * Abstract base for the address-setting handlers. Subclasses supply the trigger patterns, the
 * spoken strings, the name compared against parsed results, and the setting type that decides
 * which saved address is read or written.
 */
public abstract class SlaverUpdateAddress extends VoiceSlaver {

    public static final String TAG = "SlaverUpdateAddress";
    /**
     * Candidate list from the last search, or the narrower list left by a pinyin match. It is null
     * until a search runs, and spoken serial numbers index into it as 1-based positions.
     */
    private List<NaviSpeechItem> naviSpeechItems;
    /**
     * One shared instance that renders multi-select rows and carries the item type bits. Every
     * result returns this same object from getCustomItem.
     */
    private UpdateAddressCustomItem customItem = new UpdateAddressCustomItem();
    protected static final Pattern sure = Pattern.compile("确定|是的|好的|好|可以|是");
    protected static final Pattern cancel = Pattern.compile("不要|取消|否|不用|不");
    /**
     * Item chosen in the current turn. executeDoAction reads it to save the address and to plan
     * the route. newSession clears it, and so does a direct start that reports state -2 or 1.
     */
    public NaviSpeechItem currentNaviSpeech;
    public Context context;

    public SlaverUpdateAddress(Context context) {
        this.context = context;
    }

    /**
     * Maps the parsed name field to a setting type: "家" gives 0, "公司" gives 1, anything else gives
     * -1. A null name also gives -1, because equalsIgnoreCase is called on the literal.
     */
    public static int getRawTextActionType(SRData srData) {
        String name = srData.getResult().getResultObject().getName();
        L.d(TAG, "name:" + name);

        if ("家".equalsIgnoreCase(name)) {
            return 0;
        } else if ("公司".equalsIgnoreCase(name)) {
            return 1;
        } else {
            return -1;
        }

    }

    /**
     * Delegates parsing to UpdateAddressUtils.getSettingValue. Key 0 is checked first, so a map
     * holding both keys yields 0.
     */
    public static int getRawTextSettingType(String s) {
        Map<Integer, String> result = UpdateAddressUtils.getSettingValue(s);
        if (result.containsKey(0)) {
            return 0;
        } else if (result.containsKey(1)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * process() reads group(1) of this matcher and of getNaviUpdateAddress2 as the search keyword,
     * so both patterns must capture the address in their first group and match the whole
     * utterance.
     */
    protected abstract Pattern getNaviUpdateAddress();

    protected abstract Pattern getNaviUpdateAddress2();

    /**
     * process() tests this pattern before the two address patterns. An utterance that matches it
     * gets the help prompt and is kept as context for the next turn.
     */
    protected abstract Pattern getNaviUpdateNoaAddress();

    /**
     * Tested against the kept utterance, or else the current one, to decide whether navigation
     * starts once the address is chosen.
     */
    protected abstract Pattern getNaviAction();

    protected abstract String getName();

    protected abstract String getUnderstandString();

    protected abstract String getHelpString();

    protected abstract String getSetSuccessString();

    protected abstract String getUnSetString();

    /**
     * Expected to return 0 or 1. It is passed to updateAddress/getAddress and compared with the
     * values from getRawTextSettingType and getRawTextActionType.
     */
    protected abstract int getSettingType();

    /**
     * For setting types 0 and 1 it returns the fixed success string. Only for any other type is
     * the item read, with its title placed where "##" appears in the map query string.
     */
    public String getTTSString(NaviSpeechItem item) {
        if (getSettingType() == 0 || getSettingType() == 1) {
            if (getSettingType() == 0) {
                return context.getResources().getString(R.string.speech_navi_update_home_success);
            } else if (getSettingType() == 1) {
                return context.getResources().getString(R.string.speech_navi_update_company_success);
            }
        }
        return context.getResources().getString(R.string.speech_understand_map_query).replace("##", item.getTitle());
    }

    protected boolean isRoutePlaning() {
        return MapEngineController.get().getActions().isPlaning();
    }

    /**
     * Drops the candidates and the selection, and resets the row type to 1. Without this, a
     * previous session's multi-select type (4 or 8, possibly with bit 2) would carry over.
     */
    @Override
    public void newSession() {
        super.newSession();
        naviSpeechItems = null;
        currentNaviSpeech = null;
        customItem.itemType = 1;
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }

    private class ViewHolder {
        TextView indexView;
        TextView titleView;
        TextView subtitleView;
        TextView distanceView;
    }

    /**
     * Renderer for the multi-select list. Its itemType is a bit set: 4 for home, 8 otherwise, plus
     * 2 when navigation should start.
     */
    private class UpdateAddressCustomItem extends SpeechConstant.CustomItem {
        int itemType;

        @Override
        public View bindView(Context context, SpeechConstant.ItemEntry itemEntry, int index, View convertView) {
            View view = convertView;
            ViewHolder holder;
            if (null == view) {
                view = LayoutInflater.from(context).inflate(R.layout.listitem_speech_multi_navi, null);
                holder = new ViewHolder();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.indexView = view.findViewById(R.id.tv_navi_index);
            holder.titleView = view.findViewById(R.id.tv_navi_title);
            holder.subtitleView = view.findViewById(R.id.tv_navi_subtitle);
            holder.distanceView = view.findViewById(R.id.tv_navi_distance);

            holder.indexView.setText(String.valueOf(index + 1));
            holder.titleView.setText(itemEntry.getTitle());
            holder.subtitleView.setText(itemEntry.getSubTitle());
            holder.distanceView.setText(itemEntry.getDescription());
            return view;
        }

        @Override
        public int getCustomItemType() {
            return itemType;
        }

        /**
         * Example: home with navigation gives 4 | 2 = 6; company without navigation stays 8.
         */
        public void setType(int type, boolean startNavi) {
            if (startNavi) {
                itemType = type | 2;
            } else {
                itemType = type;
            }
        }
    }

    /**
     * Mutable outcome that process() and its helpers fill in, exposed to the voice framework
     * through the overridden getters. As an inner class it reads and writes the handler's
     * currentNaviSpeech and naviSpeechItems directly.
     */
    public class SlaverUpdateResult extends ProcessResult {

        private String ttsText;
        private VoiceSlaver.ProcessResultCode resultCode = VoiceSlaver.ProcessResultCode.None;
        /**
         * -1 means nothing was chosen. executeDoAction only passes this result to the dispatcher
         * when the value is greater than 0.
         */
        private int selectedIndex;
        private Object resultObject;
        private boolean switchEcFront;
        private int refreshPage;
        private boolean exitFlag;
        /**
         * Set to false when navigating to an address that is already saved, so executeDoAction
         * does not write it again.
         */
        private boolean updateEnabled = true;
        private SlaveUpdateResultAction action = SlaveUpdateResultAction.NAV_ACTION;

        public SlaverUpdateResult() {
            selectedIndex = -1;
        }

        @Override
        public String getTTS() {
            return ttsText;
        }

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public int getSelectedIndexFromDialog() {
            return selectedIndex;
        }

        @Override
        public Object getObject() {
            return resultObject;
        }

        @Override
        public boolean switchECFront() {
            return switchEcFront;
        }

        @Override
        public int getRefreshPage() {
            return refreshPage;
        }

        /**
         * Also reports exit when no earlier utterance is kept, meaning there is no context to
         * continue with.
         */
        @Override
        public boolean isExit() {
            return exitFlag || executeIsExit();
        }

        @Override
        public SpeechConstant.CustomItem getCustomItem() {
            return customItem;
        }

        /**
         * PERMISSION_LOCATION is set by checkNaviPrerequisites. The location permission request
         * (code 6) is only started when an activity is on top and the permission is still missing;
         * every other action goes to executeDoAction.
         */
        @Override
        public void doAction() {
            if (action == SlaveUpdateResultAction.PERMISSION_LOCATION) {
                if (ActivityStackManager.getInstance().getTopActivity() != null) {
                    if (!PermissionCheck.checkPermissionGrant("android.permission.ACCESS_FINE_LOCATION")) {
                        PermissionCheck.startCheckPermission(6);
                    }
                }
            } else {
                executeDoAction();
            }
        }

        /**
         * Saves the chosen item under the handler's setting type, unless updateEnabled is false.
         * Navigation then starts only when no route is being planned and either the item is
         * flagged to start or the kept utterance matches getNaviAction. Example: not planning,
         * item not flagged, kept text matches the action pattern, so a route is started.
         */
        public void executeDoAction() {
            if (currentNaviSpeech != null) {
                int type = getSettingType();
                if (updateEnabled) {
                    MapEngineController.get().getSettings().updateAddress(context, type, currentNaviSpeech);
                }
                boolean startNav = !MapEngineController.get().getActions().isPlaning() && (currentNaviSpeech.isStartNavi() || keepSRData != null && getNaviAction().matcher(keepSRData.getRawText()).matches());
                if (startNav) {
                    if (MapEngineController.get().isPreMapTypeBd()) {
                        // Both callbacks mark the result Exit and report back through
                        // finishListener. A failure speaks the dispatcher's message; success
                        // speaks nothing.
                        BaseSpeechDispatcher.onPlanResultListener planResultListener = new BaseSpeechDispatcher.onPlanResultListener() {

                            @Override
                            public void onFail(int code, String msg) {
                                resultCode = ProcessResultCode.Exit;
                                ttsText = msg;
                                if (finishListener != null) {
                                    finishListener.onExeFinish(SlaverUpdateResult.this);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                resultCode = ProcessResultCode.Exit;
                                ttsText = "";
                                if (finishListener != null) {
                                    finishListener.onExeFinish(SlaverUpdateResult.this);
                                }
                            }
                        };
                        // Only a selectedIndex above 0 hands this result to the dispatcher. Index
                        // 0 (the first item) and -1 both take the other branch, which cancels any
                        // running navigation and plans straight to currentNaviSpeech.
                        if (selectedIndex > 0) {
                            BmapNavSpeechDispatcher.getDispatcher().doPlaning(this, planResultListener);
                        } else {
                            BmapNavSpeechDispatcher.getDispatcher().cancelNavi();
                            BmapNavSpeechDispatcher.getDispatcher().doPlaning(currentNaviSpeech, planResultListener);
                        }
                    } else {
                        startDirectNav();
                    }
                } else {
                    // Without navigation, only the Baidu path closes the voice dialog here.
                    if (MapEngineController.get().isPreMapTypeBd()) {
                        VoiceStateProxy.get().dismissMyDialog();
                    }
                }
            }
        }

        /**
         * 在后台线程中直接发起导航
         */
        private void startDirectNav() {
            // The helper runs on a pool thread and reports through its state callback: -1 means
            // route failure, -2 means no current position, 1 means success. Each of these sets
            // Exit and calls finishListener, where the lambda's this is this SlaverUpdateResult.
            // States -2 and 1 also clear the selection and the candidate list; any other state
            // changes nothing.
            if (currentNaviSpeech != null) {
                CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
                    DirectStartNavHelper.directStartNavBySpeechItem(context, currentNaviSpeech, state -> {
                        L.d(TAG, "state = " + state);
                        if (state == -1) {
                            // 导航失败
                            resultCode = ProcessResultCode.Exit;
                            ttsText = MainApplication.getInstance().getString(R.string.plan_route_failure);
                            if (finishListener != null) {
                                finishListener.onExeFinish(this);
                            }
                        } else if (state == -2) {
                            // 未获取到当前位置
                            resultCode = ProcessResultCode.Exit;
                            ttsText = "未获取到当前位置";
                            if (finishListener != null) {
                                finishListener.onExeFinish(this);
                            }
                            currentNaviSpeech = null;
                            naviSpeechItems = null;
                        } else if (state == 1) {
                            resultCode = ProcessResultCode.Exit;
                            ttsText = "";
                            if (finishListener != null) {
                                finishListener.onExeFinish(this);
                            }
                            currentNaviSpeech = null;
                            naviSpeechItems = null;
                        }
                    });
                });
            }
        }
    }

    @Override
    public float getProcessCertainty(SRData srData) {
        if (getRawTextSettingType(srData.getRawText()) != getSettingType() && getRawTextActionType(srData) != getSettingType()) {
            if ("app".equalsIgnoreCase(srData.getFocus()) || "dialog".equalsIgnoreCase(srData.getFocus())) {
                if (getRawTextSettingType(srData.getRawText()) == getSettingType()) {
                    return 1.0f;
                }
            }
            if ("map".equalsIgnoreCase(srData.getFocus())) {
                String poi_orig = srData.getResult().getResultObject().getPoi_orig();
                String name = srData.getResult().getResultObject().getName();
                if (TextUtils.isEmpty(poi_orig) && !TextUtils.isEmpty(name) && getName().equalsIgnoreCase(name)) {
                    return 1.0f;
                }
            }
            return 0.0f;
        } else {
            return 1.0f;
        }
    }

    @Override
    public String getHelpTips(boolean sim) {
        if (sim || keepSRData == null) {
            return "";
        } else {
            return getHelpString();
        }
    }

    @Override
    public ProcessResult process(SRData asrResult, boolean isDialog) {
        SlaverUpdateResult result = new SlaverUpdateResult();
        if (!CustomMadeManager.config().supportNavi() && !NaviBridge.getImpl().isSupportBaidu()) {
            L.e(TAG, "skip nav when not support!");
            return result;
        }
        if (NaviBridge.getImpl().isSupportBaidu() && MapEngineController.get().isPreMapTypeBd()
                && !(CheckFrontAppUtils.getCurrentActivity() instanceof BaseActivity)) {
            L.e(TAG, "skip nav when not support baidu!");
            return result;
        }

        if (LayerManager.get().getTop() instanceof GroupMapLayer) {
            result.ttsText = MainApplication.getInstance().getString(R.string.not_support_in_group_notsuppport_tts);
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            return result;
        }


        // 处理 result
        if (isDialog) {
            // In dialog mode the list choice is tried first. Only input that is still unresolved
            // and not made up of dots alone is counted: the first miss prompts again, and the
            // second exits. Example: "..." becomes empty after removing dots, so it is not
            // counted.
            executeNaviMultiSelect(asrResult, result);

            // A null asrResult is tolerated here. executeNaviMultiSelect catches the exception its
            // dereference raises and returns the result unchanged.
            String reco = asrResult != null ? asrResult.getRawText() : "";
            if (!TextUtils.isEmpty(reco) && !TextUtils.isEmpty(reco.replaceAll("\\.", ""))) {
                if (result.resultCode == ProcessResultCode.None) {
                    unRecognizedTimes++;
                    if (unRecognizedTimes == 1) {
                        result.ttsText = MainApplication.getInstance().getString(R.string.speech_not_executable_once);
                    } else if (unRecognizedTimes >= 2) {
                        result.ttsText = MainApplication.getInstance().getString(R.string.speech_not_executable);
                        result.resultCode = ProcessResultCode.Exit;
                        result.exitFlag = true;
                    }
                }

            }
            return result;
        }

        // 处理 asrResult
        String recoString = asrResult.getRawText();
        // Empty text and "退出群" return a result with code None.
        if (TextUtils.isEmpty(recoString) || "退出群".equals(recoString)) {
            return result;
        }
        if (SlaverExit.SPEECH_MULTI_CANCEL.matcher(asrResult.getRawText()).matches()) {
            result.resultCode = ProcessResultCode.Exit;
            return result;
        }
        // Every pattern match that is handled keeps the utterance and its timestamp so a later
        // turn can reuse its setting type and navigation intent.
        Matcher natCmd = getNaviUpdateNoaAddress().matcher(asrResult.getRawText());
        Matcher address = getNaviUpdateAddress().matcher(asrResult.getRawText());
        Matcher address2 = getNaviUpdateAddress2().matcher(asrResult.getRawText());
        if (natCmd.matches()) {
            keepSRData = asrResult;
            lastProcessTime = System.currentTimeMillis();
            result.ttsText = getHelpString();
            result.resultCode = ProcessResultCode.TTS;
            return result;
        } else if (address.matches()) {
            keepSRData = asrResult;
            lastProcessTime = System.currentTimeMillis();
            String keyword = address.group(1); //返回第一组匹配到的子字符串
            return queryPoiItemsByKeyWord(result, asrResult, keyword, getSettingType());
        } else if (address2.matches()) {
            keepSRData = asrResult;
            lastProcessTime = System.currentTimeMillis();
            String keyword = address2.group(1); //返回第一组匹配到的子字符串
            return queryPoiItemsByKeyWord(result, asrResult, keyword, getSettingType());
        } else if ("map".equalsIgnoreCase(asrResult.getFocus())) {
            String poi_orig = asrResult.getResult().getResultObject().getPoi_orig();
            String name = asrResult.getResult().getResultObject().getName();
            String naviStr = poi_orig;
            if (!TextUtils.isEmpty(name)) {
                naviStr = name;
            }
            if (getName().equalsIgnoreCase(naviStr)) {
                if (!checkNaviPrerequisites(result)) {
                    return result;
                } else {
                    Destination destination = MapEngineController.get().getSettings().getAddress(getSettingType());
                    if (destination != null) {
                        result.ttsText = getUnderstandString();
                        // The code is Exit while a route is already being planned. Otherwise the
                        // dialog is closed after acting, and the item is flagged to start
                        // navigation.
                        result.resultCode = MapEngineController.get().getActions().isPlaning() ? ProcessResultCode.Exit : ProcessResultCode.Succeed_With_WAITING_CLOSE;
                        result.switchEcFront = true;
                        result.updateEnabled = false;
                        currentNaviSpeech = new NaviSpeechItem();
                        currentNaviSpeech.setTitle(destination.getDest_name());
                        currentNaviSpeech.setStartNavi(true);
                        currentNaviSpeech.setLocation(destination.getDest_address());
                        // Both coordinates must be positive for the item to receive a position.
                        // Example: a saved longitude of 0 switches the reply to the "not set"
                        // prompt and keeps the context, although currentNaviSpeech has already
                        // been assigned.
                        if (destination.getLongitude() > 0 && destination.getLatitude() > 0) {
                            currentNaviSpeech.setLat(destination.getLatitude());
                            currentNaviSpeech.setLng(destination.getLongitude());
                        } else {
                            keepSRData = asrResult;
                            lastProcessTime = System.currentTimeMillis();
                            result.ttsText = getUnSetString();
                            result.resultCode = ProcessResultCode.TTS;
                        }
                        return result;
                    } else {
                        keepSRData = asrResult;
                        lastProcessTime = System.currentTimeMillis();
                        result.ttsText = getUnSetString();
                        result.resultCode = ProcessResultCode.TTS;
                        return result;
                    }
                }
            }
        }
        // Follow-up turn: the current text names no setting type, so the whole text becomes the
        // keyword. The type comes from the kept utterance (0 or 1), or else from this handler. The
        // kept SRData is passed on so the navigation-intent check reads the earlier request.
        if (keepSRData != null && getRawTextSettingType(asrResult.getRawText()) == -1) {
            // 地址类型取自上一轮保留的语音结果
            int type = getRawTextSettingType(keepSRData.getRawText());
            if (type == 0) {
                return queryPoiItemsByKeyWord(result, keepSRData, recoString, 0);
            } else {
                if (type == 1) {
                    return queryPoiItemsByKeyWord(result, keepSRData, recoString, 1);
                } else {
                    return queryPoiItemsByKeyWord(result, keepSRData, recoString, getSettingType());
                }
            }
        }
        return result;
    }

    /**
     * Fills in the result and returns false when a requirement fails. On the Gaode map, SDK builds
     * first copy the configured navigation mode into the settings, and moto mode requires a bound
     * driver. On every map type, a missing location permission sets PERMISSION_LOCATION and
     * exitFlag so that doAction requests the permission; the prompt text is chosen by isPhone().
     */
    private boolean checkNaviPrerequisites(SlaverUpdateResult result) {
        if (MapEngineController.get().isPreMapTypeGd()) {
            int mqbNaviType = KeyConfig.sdkConfig().supportNaviMode();
            if (Config.isSdk() && mqbNaviType != NaviDataManager.setting().getSupportNaviMode()) {
                // this is Sdk
                NaviDataManager.get().setSupportNaviMode(mqbNaviType);
            }
            boolean isMotoverse = NaviDataManager.setting().isMotoType();
            if (isMotoverse && !NaviDataManager.get().isBindMotoDriver()) {
                result.resultCode = ProcessResultCode.Succeed;
                result.ttsText = context.getString(R.string.please_complete_first_on_ec_moto_navi);
                return false;
            }
        }
        if (!PermissionCheck.checkPermissionGrant("android.permission.ACCESS_FINE_LOCATION")) {
            result.resultCode = ProcessResultCode.Succeed;
            result.exitFlag = true;
            result.action = SlaveUpdateResultAction.PERMISSION_LOCATION;
            result.ttsText = context.getString(isPhone() ? R.string.please_open_location_permission : R.string.please_open_location_permission_on_phone);
            return false;
        }
        return true;
    }

    /**
     * Runs the search and turns its outcome into a result. A missing or failed search returns a
     * prompt, Exit, or the not-found retry path. Exactly one candidate selects it directly.
     * Several candidates return MultiSelect with the list as the result object. The navigation
     * intent is read before the prerequisite check.
     */
    public SlaverUpdateResult queryPoiItemsByKeyWord(SlaverUpdateResult result, SRData asrResult, String keyword, int type) {
        boolean ready = checkNaviPrerequisites(result);
        boolean startNavi = matchesNaviAction(asrResult);
        if (!ready) {
            return result;
        }
        naviSpeechItems = MapEventManager.get().getDestinationBySpeech(keyword);
        // If the voice presenter is no longer alive after the search, the result just exits.
        if (!VoicePresenter.getPresenter().isAlive()) {
            result.resultCode = ProcessResultCode.Exit;
            return result;
        }
        if (naviSpeechItems == null) {
            result.ttsText = context.getString(R.string.speech_understand_map_destination_no_location);
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            return result;
        }
        // A SpeechList can report a location error or a timeout, and either one ends the session
        // with its own prompt.
        if (naviSpeechItems instanceof SpeechList) {
            boolean isLocationError = ((SpeechList) naviSpeechItems).isLocationError();
            if (isLocationError) {
                result.ttsText = context.getString(R.string.speech_understand_map_destination_no_location);
                result.resultCode = ProcessResultCode.Exit;
                return result;
            } else {
                boolean isTimeOut = ((SpeechList) naviSpeechItems).isTimeOut();
                if (isTimeOut) {
                    result.ttsText = context.getString(R.string.speech_search_time_out);
                    result.resultCode = ProcessResultCode.Exit;
                    return result;
                }
            }
        }
        if (naviSpeechItems.size() == 0) {
            // The not-found prompt fills "###" with the keyword and "$$$" with the place word.
            // Example: type 1 with keyword "abc" names "abc" and "公司". For any other type the TTS
            // text stays unset. unFoundTimes counts misses, and the second miss replaces the
            // prompt with an exit.
            if (type == 0) {
                //回答 语音输出
                result.ttsText = context.getString(R.string.speech_navi_setting_unknow_address).replace("###", keyword).replace("$$$", "家");
                keepSRData = asrResult;
                lastProcessTime = System.currentTimeMillis();
            } else if (type == 1) {
                //回答 语音输出
                result.ttsText = context.getString(R.string.speech_navi_setting_unknow_address).replace("###", keyword).replace("$$$", "公司");
                keepSRData = asrResult;
                lastProcessTime = System.currentTimeMillis();
            }
            result.resultCode = ProcessResultCode.TTS_With_NotSure;
            unFoundTimes++;
            if (unFoundTimes >= 2) {
                result.ttsText = MainApplication.getInstance().getString(R.string.speech_unknow_address_twice);
                result.resultCode = ProcessResultCode.Exit;
            }
            return result;
        }

        // On SDK builds with the Gaode map and no POI selection screen, the list is cut to its
        // first entry, which forces the single-result path below.
        if (Config.isSdk()
                && MapEngineController.get().isPreMapTypeGd()
                && !KeyConfig.sdkConfig().isShowPoiSelectOnNi()) {
            if (naviSpeechItems != null && naviSpeechItems.size() > 0) {
                naviSpeechItems = naviSpeechItems.subList(0, 1);
            }
        }
        // Exactly one candidate is selected without asking. selectedIndex takes the item's id
        // rather than its list position. exitFlag is true unless navigation is to start.
        if (naviSpeechItems != null && naviSpeechItems.size() == 1) {
            result.ttsText = getTTSString(currentNaviSpeech);
            result.exitFlag = !startNavi;
            NaviSpeechItem naviSpeechItem = naviSpeechItems.get(0);
            currentNaviSpeech = naviSpeechItem;
            result.selectedIndex = currentNaviSpeech.getId();
            result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
            return result;
        }
        // The row keywords fall back to the raw text when the keyword is empty. The type is 4 for
        // a home handler and 8 otherwise, with bit 2 added when navigation should start.
        customItem.keyWords = TextUtils.isEmpty(keyword) ? asrResult.getRawText() : keyword;
        result.resultObject = naviSpeechItems;
        result.switchEcFront = true;
        customItem.setType(getSettingType() == 0 ? 4 : 8, startNavi);
        result.resultCode = ProcessResultCode.MultiSelect;
        return result;
    }

    /**
     * The kept utterance takes precedence over the current one. An intent to navigate said in the
     * first turn therefore still counts when the address itself arrives in a later turn.
     */
    private boolean matchesNaviAction(SRData asrResult) {
        boolean startNavi = false;
        if (keepSRData != null) {
            startNavi = getNaviAction().matcher(keepSRData.getRawText()).matches();
        } else if (asrResult != null) {
            startNavi = getNaviAction().matcher(asrResult.getRawText()).matches();
        }
        return startNavi;
    }

    /**
     * Scores each candidate by how well its title pinyin contains the spoken pinyin, and checks
     * the location only when the title score is 0. A nonzero score below 0.8 drops the candidate.
     * Example: title 0.9 is kept with similarity 0.9; title 0.5 is dropped even if the location
     * would match. Matches are returned sorted by SlaverNavi.SIMILAR_COMPARATOR, and the list is
     * empty when there are no candidates.
     */
    public List<NaviSpeechItem> getNaviSelectResult(String reco) {
        PinyinMatchUnit recoUnit = new PinyinMatchUnit(reco, true);
        List<NaviSpeechItem> result = new ArrayList<>();
        double title;
        double subTitle;
        if (naviSpeechItems != null) {
            for (NaviSpeechItem candidate : naviSpeechItems) {
                title = 0;
                subTitle = 0;
                title = candidate.getTitleMatchUnit().containPinyin(recoUnit);
                if (title == 0) {
                    subTitle = candidate.getLocationMatchUnit().containPinyin(recoUnit);
                }
                L.i(TAG, "---" + candidate.getTitle() + "---" + title
                        + "---" + candidate.getLocation() + "----" + subTitle + "--------------" + reco);
                if (title > 0) {
                    if (title < 0.8) {
                        continue;
                    }
                } else if (subTitle > 0) {
                    if (subTitle < 0.8) {
                        continue;
                    }
                } else {
                    continue;
                }
                candidate.setKeySimilar(Math.max(title, subTitle));
                if (Math.max(title, subTitle) > 0.6) {
                    result.add(candidate);
                }
            }
        }
        Collections.sort(result, SlaverNavi.SIMILAR_COMPARATOR);
        return result;
    }

    /**
     * Tries, in order: unrecognized input, first, last, nearest, farthest, a parsed serial number,
     * next or previous page, and finally a fuzzy name match. Any exception, such as get(0) on an
     * empty list or a non-numeric serial, is logged and the result returned as filled so far.
     */
    public ProcessResult executeNaviMultiSelect(SRData asrResult, SlaverUpdateResult result) {
        try {
            String recoString = asrResult.getRawText();
            if (asrResult.getASRError() != 0 || TextUtils.isEmpty(recoString)
                    || TextUtils.isEmpty(recoString.replaceAll("\\.", ""))) {
                // mSelectTimes counts unusable inputs: the first gets a retry prompt, and the
                // second ends the session with exitFlag set.
                mSelectTimes++;
                if (mSelectTimes == 1) {
                    result.ttsText = RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 0);
                } else {
                    if (mSelectTimes >= 2) {
                        result.ttsText = RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 1);
                        result.resultCode = ProcessResultCode.Exit;
                        result.exitFlag = true;
                    }
                }
                return result;
            }

            boolean startNavi = matchesNaviAction(asrResult);

            Matcher first = SpeechUtils.select_first_pattern.matcher(asrResult.getRawText());
            Matcher last = SpeechUtils.select_last_pattern.matcher(asrResult.getRawText());
            Matcher nearest = SlaverNavi.NAV_NEAREST_PATTERN.matcher(asrResult.getRawText());
            Matcher farthest = SlaverNavi.NAV_FARTHEST_PATTERN.matcher(asrResult.getRawText());
            Matcher next = SpeechUtils.next_page_pattern.matcher(asrResult.getRawText());
            Matcher prev = SpeechUtils.prev_page_pattern.matcher(asrResult.getRawText());

            if (first.matches()) { // 第一个
                if (naviSpeechItems != null) {
                    NaviSpeechItem naviSpeechItem = naviSpeechItems.get(0);
                    currentNaviSpeech = naviSpeechItem;
                    result.selectedIndex = 0;
                    if (currentNaviSpeech != null) {
                        if (keepSRData != null) result.ttsText = getTTSString(currentNaviSpeech);
                        currentNaviSpeech.setStartNavi(startNavi);
                    }
                    result.exitFlag = !startNavi;
                    result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                    return result;
                }
            }
            if (last.matches()) { // 最后一个
                if (naviSpeechItems != null) {
                    NaviSpeechItem naviSpeechItem = naviSpeechItems.get(naviSpeechItems.size() - 1);
                    currentNaviSpeech = naviSpeechItem;
                    result.selectedIndex = naviSpeechItems.size() - 1;
                    if (currentNaviSpeech != null) {
                        if (keepSRData != null) result.ttsText = getTTSString(currentNaviSpeech);
                        currentNaviSpeech.setStartNavi(startNavi);
                    }
                    result.exitFlag = !startNavi;
                    result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                    return result;
                }
            }
            if (nearest.matches()) {
                // The sorted list replaces naviSpeechItems, so serial numbers spoken afterwards
                // refer to the new order.
                naviSpeechItems = SlaverNavi.sortItems(naviSpeechItems);
                NaviSpeechItem naviSpeechItem = naviSpeechItems.get(0);
                currentNaviSpeech = naviSpeechItem;
                result.selectedIndex = 0;
                if (currentNaviSpeech != null) {
                    if (keepSRData != null) result.ttsText = getTTSString(currentNaviSpeech);
                    currentNaviSpeech.setStartNavi(startNavi);
                }
                result.exitFlag = !startNavi;
                result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                return result;
            }
            if (farthest.matches()) {
                naviSpeechItems = SlaverNavi.sortItems(naviSpeechItems);
                NaviSpeechItem naviSpeechItem = naviSpeechItems.get(naviSpeechItems.size() - 1);
                currentNaviSpeech = naviSpeechItem;
                result.selectedIndex = naviSpeechItems.size() - 1;
                if (currentNaviSpeech != null) {
                    if (keepSRData != null) result.ttsText = getTTSString(currentNaviSpeech);
                    currentNaviSpeech.setStartNavi(startNavi);
                }
                result.exitFlag = !startNavi;
                result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                return result;
            }
            // A positive serial is 1-based: "3" selects get(2) when the list has at least 3 items.
            // A non-positive serial counts from the end: "-1" with 5 items selects get(4), and
            // "-2" selects get(3).
            String key = asrResult.getResult().getResultObject().getSerial();
            if (!TextUtils.isEmpty(key)) {
                int index = Integer.parseInt(key);
                if (index > 0) {
                    if (naviSpeechItems != null && index <= naviSpeechItems.size()) {
                        NaviSpeechItem naviSpeechItem = naviSpeechItems.get(index - 1);
                        currentNaviSpeech = naviSpeechItem;
                        result.selectedIndex = index - 1;
                        if (currentNaviSpeech != null) {
                            if (keepSRData != null) result.ttsText = getTTSString(currentNaviSpeech);
                            currentNaviSpeech.setStartNavi(startNavi);
                        }
                        result.exitFlag = !startNavi;
                        result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                        return result;
                    }
                } else {
                    if (naviSpeechItems != null) {
                        int size = naviSpeechItems.size();
                        NaviSpeechItem naviSpeechItem = naviSpeechItems.get(naviSpeechItems.size() - Math.abs(index));
                        currentNaviSpeech = naviSpeechItem;
                        result.selectedIndex = naviSpeechItems.size() - Math.abs(index);
                        if (currentNaviSpeech != null) {
                            if (keepSRData != null) result.ttsText = getTTSString(currentNaviSpeech);
                            currentNaviSpeech.setStartNavi(startNavi);
                        }
                        result.exitFlag = !startNavi;
                        result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                        return result;
                    }
                }
            }
            if (next.matches()) {
                // Paging only applies to lists of more than 4 items. refreshPage is +1 for the
                // next page and -1 for the previous.
                if (naviSpeechItems != null && naviSpeechItems.size() > 4) {
                    result.resultCode = ProcessResultCode.MultiRefresh;
                    result.switchEcFront = true;
                    result.refreshPage = 1;
                    return result;
                }
            }
            if (prev.matches()) {
                if (naviSpeechItems != null && naviSpeechItems.size() > 4) {
                    result.resultCode = ProcessResultCode.MultiRefresh;
                    result.switchEcFront = true;
                    result.refreshPage = -1;
                    return result;
                }
            }

            // Falls back to the raw text when no address key can be extracted.
            String keyword = SpeechUtils.getNaviAddressKey(asrResult.getRawText());
            if (TextUtils.isEmpty(keyword)) {
                keyword = asrResult.getRawText();
            }

            List<NaviSpeechItem> naviSelectResult = getNaviSelectResult(keyword);
            // Any match resets the selection counter. A single match is selected, while several
            // matches replace naviSpeechItems with the narrower list and show it again. The
            // navigation flag is then set on whatever item is current.
            if (naviSelectResult.size() > 0) {
                resetSelectTimes();
                if (naviSelectResult.size() == 1) {
                    result.ttsText = getTTSString(currentNaviSpeech);
                    result.exitFlag = !startNavi;
                    NaviSpeechItem naviSpeechItem = naviSelectResult.get(0);
                    currentNaviSpeech = naviSpeechItem;
                    result.selectedIndex = currentNaviSpeech.getId();
                    result.resultCode = startNavi ? ProcessResultCode.Succeed_With_WAITING_CLOSE : ProcessResultCode.Succeed;
                } else {
                    naviSpeechItems = naviSelectResult;
                    result.resultObject = naviSelectResult;
                    customItem.keyWords = keyword;
                    result.resultCode = ProcessResultCode.MultiSelect;
                }
                if (currentNaviSpeech != null) {
                    currentNaviSpeech.setStartNavi(startNavi);
                }
                return result;
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        return result;
    }

    /**
     * No kept utterance means there is no context to continue, which SlaverUpdateResult.isExit
     * treats as exit.
     */
    public boolean executeIsExit() {
        return keepSRData == null;
    }

    @Override
    public String getStatFriendlyName() {
        return "设置常用地址";
    }

    /**
     * Chooses what doAction runs. NAV_ACTION is the default, and checkNaviPrerequisites sets
     * PERMISSION_LOCATION when location access is missing.
     */
    private enum SlaveUpdateResultAction {
        PERMISSION_LOCATION,
        NAV_ACTION
    }
}
