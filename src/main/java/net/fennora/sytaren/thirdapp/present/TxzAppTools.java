/*
 * Connects the voice engine's app-management callbacks to the launcher's list of third-party apps.
 * mvwSuccess first matches spoken text against fixed patterns that jump to built-in pages.
 * Otherwise, and only on the app home page with no dialog showing, it looks the text up as an app
 * name and opens that app through a safe-drive dialog. doSearch turns a spoken name into one JSON
 * item whose "pkg" is either an integer page or a package name, and openApp and exitApp read that
 * value back. onInit pushes the local app list to the engine and builds appNames, and install,
 * reset and refresh events rebuild them.
 */
package net.fennora.sytaren.thirdapp.present;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.trinea.android.common.util.StringUtils;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.inter.OnCardResetListener;
import net.fennora.sytaren.common.utils.PersonalInfoChangeManager;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.speech.txz.tmp.ITmpAppInfoSearchListener;
import net.fennora.sytaren.speech.txz.tmp.ITmpCancelableTask;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataAppItem;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataAppItemInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataAppSearchRequest;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataAppSearchResult;
import net.fennora.sytaren.speech.txz.tmp.ITmpIAppManager;
import net.fennora.sytaren.speech.txz.tools.TxzACMTools;
import net.fennora.sytaren.speech.utils.EasyConnectListenerForVoice;
import net.fennora.sytaren.thirdapp.R;
import net.fennora.sytaren.thirdapp.entity.AppBaseEntity;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.thirdapp.speech.SpeechTask;
import net.fennora.sytaren.thirdapp.speech.ThirdAppSpeechItem;
import net.fennora.sytaren.thirdapp.util.AppCommonUtils;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OpenAndSafeDriveAppState;
import net.fennora.sytaren.utils.PageSetting;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

import org.json.JSONObject;

/**
 * Serves as the engine's app manager once setComponent registers it, and also listens for package
 * installs, card resets and personal-info refreshes. onDestroy removes each of these
 * registrations.
 */
public class TxzAppTools extends TxzBusiness implements ITmpIAppManager, InstallPackageAction, OnCardResetListener, PersonalInfoChangeManager.RefreshListener {
    /**
     * Names handed to the engine by receiveCarPage. The array stays null until refreshAppNames
     * first runs, and after that it always ends with "平行世界". It is replaced as a whole array,
     * never edited in place.
     */
    private String[] appNames;

    /**
     * Each pattern is used with matches(), so the whole text must fit. The optional 打开 prefix
     * means "电话" and "打开电话" both match, but "打电话" does not.
     */
    private static final Pattern callPattern = Pattern.compile("(打开)?(电话)");
    private static final Pattern qqMusicPattern = Pattern.compile("(打开)?(qq音乐)");
    private static final Pattern ximalayaPattern = Pattern.compile("(打开)?(喜马拉雅)");
    private static final Pattern localMusicPattern = Pattern.compile("(打开)?(本地音乐)");
    /**
     * Both groups are optional, so "电台", "网络电台", "打开电台" and "打开网络电台" all match.
     */
    private static final Pattern radioPattern = Pattern.compile("(打开)?(网络)?(电台)");
    private static final Pattern intercomPattern = Pattern.compile("(打开)?(对讲)");
    private static final Pattern appManagePattern = Pattern.compile("(打开)?(应用管理)");
    private static final Pattern connectSettingsPattern = Pattern.compile("(打开)?(互联设置)");
    /**
     * Allows an optional pronoun, optional 想 and 要, and an optional verb before either name, for
     * example "我想要打开平行世界". Because matches() is used, nothing may follow the name.
     */
    private static final Pattern parallelWorldPattern = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:打开|返回|进入|开启)?(平行世界|熊猫实验室)");


    /**
     * The fixed patterns are checked before the home-page and dialog guard, so they act from any
     * page. The parallel-world case also needs VM support; without it the text falls through to
     * the app-name lookup. The method returns true only when it has acted on the text.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor iProcessInterceptor) {
        L.e("TxzAppTools", "text === " + text);
        Context context = MainApplication.getInstance();
        if (callPattern.matcher(text).matches()) {//电话
            TxzBizDefault.getInstance().asrPage(103);
            return true;
        } else if (qqMusicPattern.matcher(text).matches()) {//qq音乐
            TxzBizDefault.getInstance().asrPage(12);
            return true;
        } else if (ximalayaPattern.matcher(text).matches()) {//喜马拉雅
            TxzBizDefault.getInstance().asrPage(11);
            return true;
        } else if (localMusicPattern.matcher(text).matches()) {//本地音乐
            TxzBizDefault.getInstance().asrPage(14);
            return true;
        } else if (radioPattern.matcher(text).matches()) {//网络电台
            TxzBizDefault.getInstance().asrPage(13);
            return true;
        } else if (intercomPattern.matcher(text).matches()) {//对讲
            TxzBizDefault.getInstance().asrPage(4);
            return true;
        } else if (connectSettingsPattern.matcher(text).matches()) {//互联设置
            TxzBizDefault.getInstance().asrPage(16);
            return true;
        } else if (appManagePattern.matcher(text).matches()) {//应用管理
            TxzBizDefault.getInstance().asrPage(17);
            return true;
        } else if (parallelWorldPattern.matcher(text).matches() && VMBridge.getImpl().supportVM()) {// 平行世界
            //到应用首页
            MirrorBasePresentation.resetLaunchLayerPage();
            ActivityBridge.getImpl().shortCutStartFragment(100);
            return true;
        } else if (!EngineManager.getInstance().isHomeAppPage() || iProcessInterceptor == null || iProcessInterceptor.isInDialog()) {//不是三方应用首页或者有弹窗显示
            return false;
        }
        // The name must equal an app name exactly, ignoring case; partial text finds nothing.
        AppInfo appInfo = findAppInfoByName(text);
        L.d("TxzAppTools", "findapp = " + appInfo);
        Activity topActivity = ActivityStackManager.getInstance().getTopActivity();
        // Both the launch and openSafe need a BaseActivity. If no app was found or the top
        // activity is another type, the method returns false.
        if (appInfo != null && topActivity instanceof BaseActivity) {
            // Records the app's page before the dialog opens, the same step openApp takes.
            ActivityStackManager.getInstance().setOpenedPage(appInfo.getEcpAppPage());
            if (!ScreenBrightnessUtils.isScreenOffOrLocked()) {
                String packageName = appInfo.getPackage_name();
                Runnable runnable = () -> AppCommonUtils.openApp((BaseActivity) topActivity, packageName);
                // Configured the same way as the dialog in openApp; changes to one should be made
                // to the other.
                DialogTips dialogTips = new DialogTips();
                dialogTips.setShowOperateOnPhone(8);
                dialogTips.setShowToMirror(true);
                dialogTips.setShowLandScape(true);
                dialogTips.setLand(LandScapeHolder.getInstance().isLandscapeApp(packageName));
                dialogTips.setShowSafeDrive(true);
                // The launch runnable is passed to the dialog as its confirm action rather than
                // run here, so OpenAndSafeDriveAppState decides when it runs.
                dialogTips.setSureRunnable(runnable);
                dialogTips.setOpenApp(true);
                MirrorBasePresentation.resetLaunchLayerPage();
                OpenAndSafeDriveAppState.getInstance().openSafe((BaseActivity) topActivity, dialogTips);
                // Stats use the flag false here, while the openApp and exitApp paths pass true.
                EngineManager.uploadStats(text, getStatFriendlyName(), false);
                return true;
            } else {
                // When the screen is off or locked, no dialog is shown and the interceptor gets
                // the no-operation string. The method still returns false afterwards.
                iProcessInterceptor.callBackInterceptor(context.getString(R.string.open_app_no_operation), true, null);
            }
        }
        return false;
    }

    /**
     * Defers the runnable until the voice presenter is destroyed if it is still alive, and
     * otherwise runs it at once. openApp uses this so the dialog appears after the voice UI has
     * gone.
     */
    protected void runOnVoiceDestroy(Runnable runnable) {
        if (VoicePresenter.getPresenter().isAlive()) {
            VoicePresenter.getPresenter().addOnDestroy(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Undoes, one for one, the three registrations made in onInit.
     */
    @Override
    public void onDestroy() {
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(this);
        PageSetting.getInstance().removeCardResetListener(this);
        PersonalInfoChangeManager.get().removeListener(this);
    }

    /**
     * Syncs the engine list and builds appNames before registering listeners, so the first event
     * always finds both already built.
     */
    @Override
    public void onInit() {
        L.d("TxzAppTools", "onInit");
        syncAppInfoToEngine();
        refreshAppNames();
        PageSetting.getInstance().addCardResetListener(this);
        PersonalInfoChangeManager.get().addListener(this);
        InstallAppBroadcastReceiver.registInstallPackageListener(this);
    }

    @Override
    public void newSession() {

    }

    /**
     * Reads back the "pkg" value that doSearch produced. An Integer is a page: 120 goes to
     * TxzACMTools as "打开设置", and any other number goes to asrPage. A String is a package name,
     * which is opened only while the voice presenter is alive.
     */
    @Override
    public void openApp(ITmpDataAppItem iTmpDataAppItem) {
        JSONObject json = iTmpDataAppItem.getJson();
        L.d("TxzAppTools", "openApp json = " + json);
        if (json == null) {
            return;
        }
        try {
            // JSONObject.get throws when "pkg" is missing; the catch below only logs it.
            Object pkg = json.get("pkg");
            if (pkg instanceof Integer) {
                Application application = MainApplication.getInstance();
                if (((int) pkg) == 120) {
                    final TxzACMTools mgr = TxzACMTools.getInstance(application);
                    mgr.doAction("打开设置");
                    EngineManager.uploadStats("", mgr.getStatFriendlyName(), true);
                } else {
                    final TxzBizDefault mgr = TxzBizDefault.getInstance();
                    mgr.asrPage((int) pkg);
                    EngineManager.uploadStats("", mgr.getStatFriendlyName(), true);
                }
            } else if (pkg instanceof String && VoicePresenter.getPresenter().isAlive()) {
                Activity top = ActivityStackManager.getInstance().getTopActivity();
                if (top instanceof BaseActivity) {
                    String packageName = (String) pkg;
                    AppBaseEntity appInfo = AppInfoManager.getInstance().getAppInfo(packageName);
                    // A package unknown to AppInfoManager skips the page update, but the launch
                    // dialog is still prepared.
                    if (appInfo != null) {
                        ActivityStackManager.getInstance().setOpenedPage(appInfo.getEcpAppPage());
                    }
                    Runnable runnable = () -> AppCommonUtils.openApp((BaseActivity) top, packageName);
                    DialogTips dialogTips = new DialogTips();
                    dialogTips.setShowOperateOnPhone(8);
                    dialogTips.setShowToMirror(true);
                    dialogTips.setShowLandScape(true);
                    dialogTips.setLand(LandScapeHolder.getInstance().isLandscapeApp(packageName));
                    dialogTips.setShowSafeDrive(true);
                    dialogTips.setSureRunnable(runnable);
                    dialogTips.setOpenApp(true);
                    MirrorBasePresentation.resetLaunchLayerPage();
                    runOnVoiceDestroy(() -> OpenAndSafeDriveAppState.getInstance().openSafe((BaseActivity) top, dialogTips));
                }
                // Stats are uploaded even when the top activity is not a BaseActivity and nothing
                // was opened.
                EngineManager.uploadStats("", getStatFriendlyName(), true);
            }
        } catch (Exception e) {
            L.e("TxzAppTools", "e = " + e);
        }
    }

    /**
     * Only logs; doSearch calls its listener before returning the task, so there is nothing left
     * to cancel.
     */
    @Override
    public void cancelSearch(ITmpCancelableTask iTmpCancelableTask) {
        L.d("TxzAppTools", "cancelSearch");
    }

    /**
     * Runs synchronously and calls the listener before returning. A null listener gets an empty
     * task back with no search done. The name is tried as a built-in page first; asrPage returning
     * -1 means there is no page, and only then are installed apps searched.
     */
    @Override
    public ITmpCancelableTask doSearch(ITmpDataAppSearchRequest iTmpDataAppSearchRequest, ITmpAppInfoSearchListener iTmpAppInfoSearchListener) {
        L.d("TxzAppTools", "doSearch: " + iTmpDataAppSearchRequest.getAppName());
        ITmpCancelableTask task = new ITmpCancelableTask();
        Application application = MainApplication.getInstance();
        if (iTmpAppInfoSearchListener == null) {
            return task;
        }
        ITmpDataAppSearchResult result = new ITmpDataAppSearchResult();
        try {
            String appName = iTmpDataAppSearchRequest.getAppName();
            int page = TxzBizDefault.getInstance().asrPage(appName);
            if (page == -1) {
                if (VoicePresenter.getPresenter().isAlive()) {
                    // The loop considers at most one usable item. It skips null items and items
                    // with empty package names, then breaks after the first remaining one, whether
                    // or not AppInfoManager knows it. For example, with [null, A unknown, B
                    // known], it skips null, finds A unknown and breaks, so the listener gets
                    // onEmpty.
                    List<ThirdAppSpeechItem> thirdAppSpeechItems = SpeechTask.executeAppEvent(application, iTmpDataAppSearchRequest.getAppName());
                    L.d("TxzAppTools", "doSearch() -> thirdAppSpeechItems: " + thirdAppSpeechItems);
                    if (thirdAppSpeechItems != null) {
                        for (ThirdAppSpeechItem thirdAppSpeechItem : thirdAppSpeechItems) {
                            if (thirdAppSpeechItem == null || TextUtils.isEmpty(thirdAppSpeechItem.getPackageName())) {
                                L.d("TxzAppTools", "app = null");
                                continue;
                            }
                            String packageName = thirdAppSpeechItem.getPackageName();
                            AppBaseEntity appInfo = AppInfoManager.getInstance().getAppInfo(packageName);
                            if (appInfo != null) {
                                JSONObject entity = new JSONObject();
                                entity.put("name", thirdAppSpeechItem.getName());
                                entity.put("pkg", thirdAppSpeechItem.getPackageName());
                                result.addItem(new ITmpDataAppItem(entity));
                            }
                            break;
                        }
                    }
                    if (result.getItems().size() > 0) {
                        iTmpAppInfoSearchListener.onResult(result);
                    } else {
                        iTmpAppInfoSearchListener.onEmpty();
                    }
                } else {
                    // When the voice presenter is not alive, an app name that is not a page is
                    // reported as empty without searching.
                    iTmpAppInfoSearchListener.onEmpty();
                }
            } else {
                L.d("TxzAppTools", "search page = " + page);
                // Stores the page as an Integer "pkg", which sends openApp and exitApp down their
                // page branch.
                JSONObject entity = new JSONObject();
                entity.put("pkg", page);
                result.addItem(new ITmpDataAppItem(entity));
                iTmpAppInfoSearchListener.onResult(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Handles only Integer pages, calling asrPage with false. Package-name items are read but
     * cause no action.
     */
    @Override
    public void exitApp(ITmpDataAppItem iTmpDataAppItem) {
        JSONObject json = iTmpDataAppItem.getJson();
        L.d("TxzAppTools", "exitApp: " + json);
        if (json == null) {
            return;
        }
        try {
            Object pkg = json.get("pkg");
            if (pkg instanceof Integer) {
                final TxzBizDefault mgr = TxzBizDefault.getInstance();
                mgr.asrPage((int) pkg, false);
                EngineManager.uploadStats("", mgr.getStatFriendlyName(), true);
            }
        } catch (Exception e) {
            L.e("TxzAppTools", "e = " + e);
        }
    }

    @Override
    public void doShowing(TxzShowingObject txzShowingObject) {
        L.d("TxzAppTools", "doShowing");
    }


    /**
     * Handles two cases inside a dialog and returns true for them. The first is an open command
     * from the "com.txznet.app" domain for an app found by name while the screen is off or locked,
     * which replies with the no-operation string. The second is the parallel-world phrase with VM
     * support, which replies enter_ok and opens the fragment through runWhenEcConnecting. All
     * other text goes to the superclass.
     */
    @Override
    public boolean processInterceptorInDialog(TxzShowingObject txzShowingObject, IProcessInterceptor iProcessInterceptor) {
        Context context = MainApplication.getInstance();
        String text = txzShowingObject.getText();
        TxzShowingObject object = iProcessInterceptor.getObject();
        boolean isOpenAppCmd = false;
        if (object != null && "com.txznet.app".equalsIgnoreCase(object.getDomain())) {
            JsonObject jsonObject = object.getObject();
            if (jsonObject != null && jsonObject.has("action") && jsonObject.has("name")) {
                // getAsString throws for values that are not primitives; the exception is logged
                // and isOpenAppCmd stays false.
                try {
                    String action = jsonObject.get("action").getAsString();
                    String name = jsonObject.get("name").getAsString();
                    if ("open".equalsIgnoreCase(action) && findAppInfoByName(name) != null)
                        isOpenAppCmd = true;
                } catch (Exception e) {
                    L.e("TxzAppTools", "exception = " + e);
                }
            }
        }
        if (isOpenAppCmd && ScreenBrightnessUtils.isScreenOffOrLocked()) {
            iProcessInterceptor.callBackInterceptor(context.getString(R.string.open_app_no_operation), true, null);
        } else if (parallelWorldPattern.matcher(text).matches() && VMBridge.getImpl().supportVM()) {// 平行世界
            iProcessInterceptor.callBackInterceptor(context.getString(R.string.enter_ok), true, () -> runWhenEcConnecting(
                    () -> ActivityBridge.getImpl().shortCutStartFragment(100)));
        } else {
            return super.processInterceptorInDialog(txzShowingObject, iProcessInterceptor);
        }
        return true;
    }

    /**
     * The appInfo argument is not read; both the engine list and appNames are rebuilt from
     * AppInfoManager, and only when the TXZ engine is active.
     */
    @Override
    public void onPackageAdd(AppInfo appInfo) {
        if (EngineManager.isTxz()) {
            syncAppInfoToEngine();
            refreshAppNames();
        }
    }

    /**
     * Rebuilds everything the same way as onPackageAdd, ignoring which app was removed.
     */
    @Override
    public void onPackageRemove(AppInfo appInfo) {
        if (EngineManager.isTxz()) {
            syncAppInfoToEngine();
            refreshAppNames();
        }
    }

    @Override
    public int getInstallActionOrder() {
        return 2;
    }


    /**
     * Registers names only for page 0 and only when appNames has been built. After any refresh the
     * array holds at least the parallel-world entry.
     */
    @Override
    public void receiveCarPage(int i) {
        L.d("TxzAppTools", "receiveCarPage  = " + i + ",array = " + (appNames == null ? "[]" : Arrays.asList(appNames)));
        if (i == 0 && appNames != null && appNames.length > 0) {
            EngineManager.getSettings().regAppNames(appNames);
        }
    }

    /**
     * A reset of card 0 rebuilds only appNames, not the engine's app list.
     */
    @Override
    public void onResetCard(int page_id) {
        if (page_id == 0 && EngineManager.isTxz()) {
            refreshAppNames();
        }
    }

    /**
     * Rebuilds names only for the three listed values while TXZ is active, and always returns
     * false.
     */
    @Override
    public boolean onRefresh(int which) {
        if ((which == 11 || which == 12 || which == 13) && EngineManager.isTxz()) {
            refreshAppNames();
        }
        return false;
    }

    @Override
    public String getDisableReason(int action, boolean inDialog) {
        L.d("TxzAppTools", "getDisableReason() action: " + action + " inDialog: " + inDialog);
        return null;
    }

    /**
     * Builds names from getAllAppInfos, passing each through StringUtils.screenSign and skipping
     * null names, then appends "平行世界". The result is not sent here; receiveCarPage sends it.
     */
    private void refreshAppNames() {
        List<AppInfo> list = AppInfoManager.getInstance().getAllAppInfos();
        List<String> tmpList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            AppInfo appInfo = list.get(i);
            if (appInfo != null && appInfo.getName() != null) {
                tmpList.add(StringUtils.screenSign(appInfo.getName()));
            }
        }
        tmpList.add("平行世界");
        String[] tmpArray = new String[tmpList.size()];
        tmpList.toArray(tmpArray);
        appNames = tmpArray;
        L.d("TxzAppTools", "syncAddAppInfo = " + Arrays.asList(appNames));
    }

    /**
     * Unlike refreshAppNames, reads getAllLocalAppInfos, skips the "blank" package, and keeps raw
     * names. It adds a parallel-world entry under "package_vm" before sending the list. Failures
     * from the engine are logged and the list is dropped.
     */
    private void syncAppInfoToEngine() {
        List<AppInfo> appInfoList = AppInfoManager.getInstance().getAllLocalAppInfos();
        List<ITmpDataAppItemInfo> list = new ArrayList<>();
        for (int i = 0; i < appInfoList.size(); i++) {
            AppInfo appInfo = appInfoList.get(i);
            if (appInfo == null || "blank".equals(appInfo.getPackage_name())) {
                continue;
            }
            if (appInfo.getName() != null) {
                ITmpDataAppItemInfo itemInfo = new ITmpDataAppItemInfo(appInfo.getName(), appInfo.getPackage_name(), "");
                list.add(itemInfo);
            }
        }
        try {
            list.add(new ITmpDataAppItemInfo("平行世界", "package_vm", ""));
            // Logs the source list, not the filtered list that is sent.
            L.d("TxzAppTools", "sysc app data = " + appInfoList);
            EngineManager.getEngine().adapterManager().syncAppInfoList(list);
        } catch (Exception e) {
            L.d("TxzAppTools", "e = " + e);
        }
    }

    /**
     * Returns the first app whose name equals the given name ignoring case. A partial match never
     * sets a result, so an empty list, a null name or no exact hit all return null.
     */
    private AppInfo findAppInfoByName(String name) {
        List<AppInfo> list = AppInfoManager.getInstance().getAllAppInfos();
        AppInfo appInfo = null;
        for (AppInfo info : list) {
            if (info != null && info.getName() != null) {
                if (info.getName().equalsIgnoreCase(name)) {
                    appInfo = info;
                    break;
                } else if (info.getName().contains(name)) {
                }
            }
        }
        return appInfo;
    }

    /**
     * Before running anything it turns off true-mirror mode, stops the overlay when the control
     * type is positive, resets the launch layer and switches EC to the front. On the main thread,
     * if EC is still connecting without a projection, the runnable waits for the connected
     * callback. Otherwise it is posted to the main thread again.
     */
    private void runWhenEcConnecting(Runnable runnable) {
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        if (MediaProjectService.getInstance().isTrueMirror()) {
            MediaProjectService.getInstance().setTrueMirror(false);
        }
        if (MediaProjectService.getInstance().getControlType() > 0) {
            FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
        }
        MirrorBasePresentation.resetLaunchLayerPage();
        pxcForCar.switchEc2Front(" runWhenEcConnecting: isSwitchMulSelect ");
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (pxcForCar.isConnecting() && !MediaProjectService.getInstance().isProjectionConnected()) {
                L.e("TxzAppTools", "runWhenEcConnecting need to switch front");
                EasyConnectListenerForVoice.getInstance().addOnEasyConnectedDelay(runnable);
            } else {
                CBThreadPoolExecutor.runOnMainThread(runnable);
            }
        });
    }

    /**
     * The same name is passed to EngineManager.uploadStats by this class's open paths.
     */
    @Override
    public String getStatFriendlyName() {
        return "三方应用";
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"launcher_app", "com.txznet.launcherapp", "com.txznet.settingsapp", "launcher_app"};
    }

    /**
     * Registering with the engine's adapter manager is what makes openApp, doSearch and exitApp
     * reachable from the engine.
     */
    @Override
    public void setComponent() {
        EngineManager.getEngine().adapterManager().setAppManager(this);
    }
}
