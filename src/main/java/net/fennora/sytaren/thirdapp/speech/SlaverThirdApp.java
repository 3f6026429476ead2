/*
 * Voice handler for opening third-party apps. A full utterance starting with a launch or close
 * word, matching the QQ music phrase or with focus "app" searches installed apps, then either
 * picks one at once or leaves the candidate list in speechItems for a follow-up choice. Follow-up
 * recognition (isASR true) picks from that list by spoken serial number, by first or last phrases,
 * or pages through it. dispatchMvw picks an app by exact name. The pick is held in selectedItem
 * until the result's doAction opens it through a dialog, and newSession clears it.
 */
package net.fennora.sytaren.thirdapp.speech;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.inter.MvwForSlaverListener;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.utils.RandomStringUtils;
import net.fennora.sytaren.speech.utils.SpeechUtils;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.entity.AppBaseEntity;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;
import net.fennora.sytaren.thirdapp.present.LandScapeHolder;
import net.fennora.sytaren.thirdapp.present.TxzAppTools;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public class SlaverThirdApp extends VoiceSlaver implements MvwForSlaverListener {
    private Context context;
    private static String tag = "SlaverThirdApp";
    /**
     * Case-insensitive, so an utterance such as 打开qq音乐 or 我想打开QQ音乐 matches: an optional pronoun,
     * optional 想 and 要, one of 打开/返回/进入, then QQ音乐 with nothing after it.
     */
    private static final Pattern qqMusicPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入)QQ音乐$", Pattern.CASE_INSENSITIVE);
    /**
     * Candidates from the most recent launch search; follow-up selections index into it and each
     * result returns it as its list object.
     */
    private List<ThirdAppSpeechItem> speechItems;
    /**
     * Pending app to open; every branch that cannot open an app resets it to null.
     */
    private ThirdAppSpeechItem selectedItem;
    private TxzAppTools txzAppTools;

    /**
     * First entry in getAllAppInfos whose name equals appName ignoring case wins; with no match,
     * or a top activity that is not a BaseActivity, the result keeps code None.
     */
    @Override
    public VoiceSlaver.ProcessResult dispatchMvw(String appName) {
        AppInfo appInfo = null;
        List<AppInfo> allAppInfos = AppInfoManager.getInstance().getAllAppInfos();
        for (AppInfo info : allAppInfos) {
            if(info == null){
                continue;
            }
            String name = info.getName();
            if(name == null){
                continue;
            }
            if(name.equalsIgnoreCase(appName)){
                appInfo = info;
                break;
            }
        }

        Activity activity = ActivityStackManager.getInstance().getTopActivity();
        SlaverThirdAppResult result = new SlaverThirdAppResult();
        if (appInfo != null) {
            if (activity instanceof BaseActivity) {
                L.d(tag, "findapp = " + appInfo);
                int ecpAppPage = appInfo.getEcpAppPage();
                // The opened page is recorded before the screen check, so it is set even when the
                // screen-off prompt stops the open.
                ActivityStackManager.getInstance().setOpenedPage(ecpAppPage);

                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                    result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                    result.ttsText = activity.getString(R.string.open_app_no_operation);
                } else {
                    selectedItem = new ThirdAppSpeechItem();
                    selectedItem.setName(appInfo.getName());
                    selectedItem.setPackageName(appInfo.getPackage_name());
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                }
            }
        }
        return result;
    }

    /**
     * Inside SlaverThirdApp this member class shadows the top-level class of the same name in this
     * package.
     */
    class SlaverThirdAppResult extends VoiceSlaver.ProcessResult {
        private String ttsText;
        private VoiceSlaver.ProcessResultCode resultCode = VoiceSlaver.ProcessResultCode.None;
        /**
         * -1 means no candidate was picked from the dialog list.
         */
        private int selectIndex = -1;
        /**
         * 1 asks for the next candidate page, -1 for the previous, 0 for no paging.
         */
        private int refreshPage;
        public boolean switchEasyConnect;
        /**
         * Set for a bare close command so doAction opens nothing.
         */
        boolean exitSession;

        @Override
        public void doAction() {
            if(exitSession){
                return;
            }
            // The app opens only when an item is pending and the activity is a BaseActivity; the
            // open is handed to canTrueMirror as a callback rather than run directly.
            if(SlaverThirdApp.this.getActivity() instanceof BaseActivity){
                BaseActivity activity = (BaseActivity) SlaverThirdApp.this.getActivity();
                if(selectedItem != null){
                    Runnable true_mirror_runnable = () -> openAppWithDialog(activity);
                    TrueMirrorPayManager.get().canTrueMirror(true_mirror_runnable::run);
                }
            }
        }

        @Override
        public SpeechConstant.CustomItem getCustomItem() {
            return customItem;
        }

        @Override
        public int getRefreshPage() {
            return refreshPage;
        }

        @Override
        public VoiceSlaver.ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public Object getObject() {
            return speechItems;
        }


        @Override
        public int getSelectedIndexFromDialog() {
            return selectIndex;
        }

        @Override
        public String getTTS() {
            return ttsText;
        }

        @Override
        public boolean switchECFront() {
            return switchEasyConnect;
        }

        /**
         * Builds a confirmation dialog whose confirm action opens the package, then shows it
         * through openSafe once the voice UI is destroyed. packageName is captured before
         * selectedItem is cleared at the end, so the deferred runnable still opens the right app
         * and a second doAction opens nothing.
         */
        private void openAppWithDialog(BaseActivity activity) {
            MirrorBasePresentation.resetLaunchLayerPage();
            String packageName = selectedItem.getPackageName();
            AppBaseEntity appEntity = AppInfoManager.getInstance().getAppInfo(packageName);
            if (appEntity != null && activity != null) {
                ActivityStackManager.getInstance().setOpenedPage(appEntity.getEcpAppPage());
            }
            Runnable sureRunnable = () -> AppCommonUtils.openApp(activity, packageName);
            DialogTips dialogTips = new DialogTips();
            dialogTips.setShowOperateOnPhone(View.GONE);
            dialogTips.setShowToMirror(true);
            // The landscape option is shown while screen projection is connected, otherwise only
            // while the car connection reports connecting.
            if (MediaProjectService.getInstance().isProjectionConnected()) {
                dialogTips.setShowLandScape(true);
            } else {
                dialogTips.setShowLandScape(PXCService.getInstance(context).getPXCForCar().isConnecting());
            }
            dialogTips.setLand(LandScapeHolder.getInstance().isLandscapeApp(packageName));
            dialogTips.setShowSafeDrive(!PXCService.getInstance(context).getPXCForCar().isNiProduct() && !Config.isSdk());
            dialogTips.setSureRunnable(sureRunnable);
            dialogTips.setOpenApp(true);
            runOnVoiceDestroy(() -> {
                OpenAndSafeDriveAppState.getInstance().openSafe(activity, dialogTips);
            });
            selectedItem = null;
        }
    }

    public SlaverThirdApp(Context context) {
        this.context = context;
    }

    /**
     * Renders each candidate row with a 1-based number, e.g. position 0 shows 1, matching the
     * serial numbers the user speaks back.
     */
    private SpeechConstant.CustomItem customItem = new SpeechConstant.CustomItem() {
        @Override
        public View bindView(Context context, SpeechConstant.ItemEntry item, int position, View convertView) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_speech_multi_other, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Views are looked up again on every bind, even when a recycled convertView already
            // carries its holder.
            viewHolder.indexView = convertView.findViewById(R.id.tv_other_index);
            viewHolder.nameView = convertView.findViewById(R.id.tv_other_name);
            viewHolder.indexView.setText(String.valueOf(position + 1));
            viewHolder.nameView.setText(item.getTitle());
            return convertView;
        }
    };

    class ViewHolder {
        TextView indexView;
        TextView nameView;
    }

    @Override
    public IBaseController initSlaverTools() {
        // Created lazily on first call and reused in later sessions, which newSession resets.
        if(txzAppTools == null){
            txzAppTools = new TxzAppTools();
        }

        return txzAppTools;
    }

    @Override
    public void newSession() {
        super.newSession();
        // speechItems is left as is; only the pending pick is dropped.
        selectedItem = null;
        if (txzAppTools != null) {
            txzAppTools.newSession();
        }
    }

    @Override
    public String getStatFriendlyName() {
        return "三方应用";
    }

    @Override
    public ProcessResult process(SRData srData, boolean isASR) {
        SlaverThirdAppResult result = new SlaverThirdAppResult();
        // Without third-party app support the result keeps code None and nothing else is parsed.
        if(!VoiceBridge.getImpl().supportThirdApp()){
            L.d(tag, "skip result when not support！");
            return result;
        }
        if (isASR) {
            // Raw text made only of dots, e.g. "...", is empty after the replace and counts as a
            // failed recognition in the else branch.
            if (srData.getASRError() == 0
                    && !TextUtils.isEmpty(srData.getRawText())
                    && !TextUtils.isEmpty(srData.getRawText().replaceAll("\\.", ""))) {
                String serial = srData.getResult().getResultObject().getSerial();
                AppInfoManager instance = AppInfoManager.getInstance();
                if (!TextUtils.isEmpty(serial)) {
                    // Positive serials count from the start: serial 2 over three candidates gives
                    // index 1; out-of-range values fall through to the phrase matching below.
                    int serialNumber = Integer.parseInt(serial);
                    if (serialNumber > 0) {
                        if (speechItems != null && serialNumber <= speechItems.size()) {
                            result.selectIndex = serialNumber - 1;
                            selectedItem = speechItems.get(serialNumber - 1);
                            AppBaseEntity appEntity = instance.getAppInfo(selectedItem.getPackageName());
                            // Unlike the first and last phrases below, every outcome of a numeric
                            // pick reports Succeed, including screen-off and unknown-app prompts.
                            if (appEntity != null) {
                                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                                    result.ttsText = context.getString(R.string.open_app_no_operation);
                                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                                    selectedItem = null;
                                } else {
                                    result.ttsText = getMulSelectString();
                                    result.switchEasyConnect = true;
                                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                                }
                            } else {
                                selectedItem = null;
                                result.ttsText = context.getString(R.string.speech_understand_app_not_add);
                                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                            }
                            return result;
                        }
                    } else if (serialNumber != 0) {
                        // 负数序号表示倒数第几个
                        if (speechItems != null && Math.abs(serialNumber) <= speechItems.size()) {
                            // Negative serials count from the end: -1 over five candidates gives 5
                            // - 1 = 4, the last one; serial 0 falls through.
                            result.selectIndex = speechItems.size() - Math.abs(serialNumber);
                            selectedItem = speechItems.get(speechItems.size() - Math.abs(serialNumber));
                            AppBaseEntity appEntity = instance.getAppInfo(selectedItem.getPackageName());
                            if (appEntity != null) {
                                if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                                    result.ttsText = context.getString(R.string.open_app_no_operation);
                                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                                    selectedItem = null;
                                } else {
                                    result.ttsText = getMulSelectString();
                                    result.switchEasyConnect = true;
                                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                                }
                            } else {
                                selectedItem = null;
                                result.ttsText = context.getString(R.string.speech_understand_app_not_add);
                                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                            }
                            return result;
                        }
                    }
                }
                Matcher select_first_matcher = SpeechUtils.select_first_pattern.matcher(srData.getRawText());
                Matcher select_last_matcher = SpeechUtils.select_last_pattern.matcher(srData.getRawText());
                Matcher next_page_matcher = SpeechUtils.next_page_pattern.matcher(srData.getRawText());
                Matcher prev_page_matcher = SpeechUtils.prev_page_pattern.matcher(srData.getRawText());

                // The four phrase patterns are tried in order and must match the whole raw text;
                // at most one branch runs.
                if (select_first_matcher.matches()) {
                    result.selectIndex = 0;
                    if (speechItems != null) {
                        selectedItem = speechItems.get(0);
                    }
                    // With no candidates the lookup is skipped and the not-added prompt is
                    // returned with TTS_With_NotSure.
                    AppBaseEntity appEntity = selectedItem != null ? instance.getAppInfo(selectedItem.getPackageName()) : null;
                    if (appEntity != null) {
                        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                            result.ttsText = context.getString(R.string.open_app_no_operation);
                            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                            selectedItem = null;
                        } else {
                            result.ttsText = getMulSelectString();
                            result.switchEasyConnect = true;
                            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        }
                    } else {
                        selectedItem = null;
                        result.ttsText = context.getString(R.string.speech_understand_app_not_add);
                        result.resultCode = VoiceSlaver.ProcessResultCode.TTS_With_NotSure;
                    }
                } else if (select_last_matcher.matches() && speechItems != null) {
                    selectedItem = speechItems.get(speechItems.size() - 1);
                    result.selectIndex = speechItems.size() - 1;
                    AppBaseEntity appEntity = instance.getAppInfo(selectedItem.getPackageName());
                    if (appEntity != null) {
                        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                            result.ttsText = context.getString(R.string.open_app_no_operation);
                            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
                            selectedItem = null;
                        } else {
                            result.ttsText = getMulSelectString();
                            result.switchEasyConnect = true;
                            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                        }
                    } else {
                        selectedItem = null;
                        result.ttsText = context.getString(R.string.speech_understand_app_not_add);
                        result.resultCode = VoiceSlaver.ProcessResultCode.TTS_With_NotSure;
                    }
                } else if (next_page_matcher.matches() && speechItems != null) {
                    // Paging only changes refreshPage; selection and speechItems stay as they are.
                    result.resultCode = VoiceSlaver.ProcessResultCode.MultiRefresh;
                    result.switchEasyConnect = true;
                    result.refreshPage = 1;
                } else if (prev_page_matcher.matches() && speechItems != null) {
                    result.resultCode = VoiceSlaver.ProcessResultCode.MultiRefresh;
                    result.switchEasyConnect = true;
                    result.refreshPage = -1;
                }
            } else {
                // A recognition error or empty text bumps the inherited mSelectTimes counter; once
                // it reaches 2 the session exits with a not-recognized prompt.
                mSelectTimes++;
                if (mSelectTimes >= 2) {
                    result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                    result.ttsText = RandomStringUtils.getSpeechNotRecognized(MainApplication.getInstance(), 0);
                }
            }
        } else {
            //语音全称
            String text = srData.getRawText();
            // This exact phrase returns the empty result with code None, leaving it unhandled
            // here.
            if ("开始导航".equals(text)) {
                return result;
            }
            if ("app".equalsIgnoreCase(srData.getFocus()) || text.startsWith("打开") ||
                    text.startsWith("启动") || text.startsWith("关闭") || qqMusicPattern.matcher(text).matches()) {
                try {
                    String operation = null;
                    String appName = null;
                    // A missing part of the parsed result leaves operation or appName null instead
                    // of aborting the whole command.
                    try {
                        operation = srData.getResult().getAction().getOperation();
                        appName = srData.getResult().getResultObject().getName();
                    } catch (Exception e) {
                        L.e(tag, e);
                    }

                    // Without app focus the name comes from the raw text: 打开微信 gives appName 微信
                    // with launch; 我想打开QQ音乐 starts with neither word, so appName is the whole text
                    // and operation falls back to the parsed one.
                    if (!"app".equalsIgnoreCase(srData.getFocus())) {
                        String compareValue = null;
                        if (!TextUtils.isEmpty(operation)) {
                            compareValue = operation;
                        }
                        if (text.startsWith("打开") || text.startsWith("启动")) {
                            appName = text.substring(2);
                            operation = "launch";
                        } else if (text.equalsIgnoreCase("QQ音乐")) {
                            appName = text;
                            operation = "launch";
                        } else if (text.startsWith("关闭")) {
                            appName = text.substring(2);
                            operation = "close";
                        } else {
                            appName = text;
                            operation = compareValue;
                        }
                    }
                    if ("launch".equalsIgnoreCase(operation) && !TextUtils.isEmpty(appName)) {
                        if(AppInfoManager.getInstance().isSupportApp()){
                            // The search result replaces speechItems, so later numeric or
                            // first/last picks refer to this list.
                            speechItems = SpeechTask.executeAppEvent(context, appName);
                            L.d(tag, "speechItems = " + (speechItems == null ? "null" : speechItems.toString()));
                            if (speechItems == null || speechItems.size() == 0) {
                                result.ttsText = context.getString(R.string.speech_understand_app_no_pack);
                                result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                            } else {
                                Matcher immediate_action_matcher = SpeechUtils.immediate_action_pattern.matcher(srData.getRawText());
                                // Auto-selects only when there is a single match or the text asks
                                // for immediate action. Otherwise the candidates are offered for a
                                // spoken selection, which the ASR branch above handles.
                                if (speechItems.size() == 1 || immediate_action_matcher.find()) {
                                    // With several candidates and an immediate-action phrase, the
                                    // first candidate is taken.
                                    selectedItem = speechItems.get(0);
                                    AppBaseEntity appEntity = AppInfoManager.getInstance().getAppInfo(selectedItem.getPackageName());
                                    if (appEntity != null) {
                                        result.selectIndex = 0;
                                        if (ScreenBrightnessUtils.isScreenOffOrLocked()) {
                                            result.ttsText = context.getString(R.string.open_app_no_operation);
                                            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                                            selectedItem = null;
                                        } else {
                                            result.ttsText = getExecutableString(context);
                                            result.switchEasyConnect = true;
                                            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                                            MirrorBasePresentation.resetLaunchLayerPage();
                                        }
                                    } else {
                                        selectedItem = null;
                                        result.ttsText = context.getString(R.string.speech_understand_app_not_add);
                                        result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                                    }
                                } else {
                                    // No pick yet; the candidates are offered through customItem
                                    // and getObject for the user to choose from.
                                    selectedItem = null;
                                    result.switchEasyConnect = true;
                                    result.resultCode = VoiceSlaver.ProcessResultCode.MultiSelect;
                                }
                            }
                        } else {
                            selectedItem = null;
                            result.ttsText = context.getString(R.string.speech_understand_app_not_support);
                            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
                            return result;
                        }
                    } else if ("close".equalsIgnoreCase(operation) && TextUtils.isEmpty(appName)) {
                        result.exitSession = true;
                        result.ttsText = context.getString(R.string.speech_exit_3);
                        result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    }
                } catch (Exception ex) {
                    // Any failure while handling the command returns whatever the result held when
                    // it was thrown.
                    L.e(tag, ex);
                }
            }
        }
        return result;
    }

    @Override
    public boolean supportKeepContext() {
        return true;
    }
}
