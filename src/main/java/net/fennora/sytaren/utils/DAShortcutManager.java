/*
 * Builds the list of shortcut entries that describes the home page for the car side, and can run
 * that build and send it on a background thread. getShortcuts first turns each entry of the
 * configured home-type list into a built-in shortcut when that entry's feature check passes. It
 * then appends channel-specific entries, then either virtual-machine app entries or third-party
 * app entries, and finally a browser entry. preload wraps getShortcuts, packs the result into a
 * page-list command and hands it to the PXC service for the car. A shared atomic flag lets other
 * threads see that a run is in progress.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ec.twinspace.TwinSpaceMoreAppUtils;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_LIST_RESULT;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_LIST_RESULT.Shortcut;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.present.AppInfoManager;

public class DAShortcutManager {

    /**
     * Written by the worker thread started in preload and read from any caller through onPreload,
     * so it is atomic rather than a plain boolean.
     */
    private static final AtomicBoolean preloading = new AtomicBoolean(false);

    /**
     * Reports true only between the worker setting the flag and clearing it after the send
     * attempt. A call that returned early because of an empty link channel never sets it.
     */
    public static boolean onPreload() {
        return preloading.get();
    }

    /**
     * Nothing is built unless a link channel is configured. Otherwise the build and send run on a
     * new sub-thread, so this returns at once and the caller gets no result.
     */
    public static void preload(final Context context) {
        String linkChannel = ChannelUtil.getLinkChannel(MainApplication.getInstance());
        L.d("DAShortcutManager", "preload() get link_channel: " + linkChannel);
        if(TextUtils.isEmpty(linkChannel)) {
            L.d("DAShortcutManager", "preload() get link_channel: null, return");
            return;
        }

        CBThreadPoolExecutor.runOnNewSubThread(() -> {
            L.d("DAShortcutManager", "preload() start");
            // Set inside the worker rather than before the thread starts, so onPreload may still
            // read false briefly after preload returns.
            preloading.set(true);

            long t = System.currentTimeMillis();
            List<ECP_P2C_PAGE_LIST_RESULT.Shortcut> shortcuts = getShortcuts(context);
            L.d("DAShortcutManager", "preload() cost:" + (System.currentTimeMillis() - t));
            ECP_P2C_PAGE_LIST_RESULT ecp_p2C_page_list_result = new ECP_P2C_PAGE_LIST_RESULT(context, shortcuts);
            // The boolean result is only logged. A failed or skipped send is not retried here, and
            // the flag is cleared regardless.
            boolean ret = PXCService.getInstance(context).getPXCForCar().addSendCmdIfConnected(ecp_p2C_page_list_result);
            L.d("DAShortcutManager", "preload() sendPageList() ret: " + ret);
            preloading.set(false);
        });
    }

    /**
     * Returns a fresh list each call, in this order: home-type shortcuts, the optional
     * mirror-projection entry, VM or third-party app entries, then the browser entry. An empty
     * home array skips only the first group; the later groups are still evaluated.
     */
    public static List<ECP_P2C_PAGE_LIST_RESULT.Shortcut> getShortcuts(Context context) {
        long t1 = System.currentTimeMillis();
        List<ECP_P2C_PAGE_LIST_RESULT.Shortcut> localShorts = new ArrayList<>();
        ArrayList<IHomeType> array = PageSetting.getHomeArray();
        if(array.isEmpty()) {
            L.d("LocalShortcutUtil", "getShortcuts() array isEmpty");
        } else {
            // 如果车机支持分屏，就插入pageview
            if (MediaProjectService.getInstance().canUseSystemVirtualDisplay()) {
                // Inserted at index 1, so the split-screen entry follows the first home item. This
                // is safe only because the array was just checked to be non-empty.
                array.add(1, IHomeType.CAR_VIVO);
            }
            // The size is taken after the optional insertion, so CAR_VIVO is included in the loop.
            for (int i = 0, s = array.size(); i < s; i++) {
                Shortcut shortcut = null;
                switch (array.get(i)) {
                    case NAVI:
                        if (CustomMadeManager.config().supportNavi()) {
                            shortcut = LocalShortcutUtil.create(context, 1, R.string.navigate);
                        }
                        break;
                    case IM:
                        if (ImDispatcher.get().isTalkieEnabled()) {
                            shortcut = LocalShortcutUtil.create(context, 4, R.string.talk_back);
                        }
                        break;
                    case XMLY_MUSIC:
                        if(!Config.isSdk() || KeyConfig.get().supportXMLY()) {
                            shortcut = LocalShortcutUtil.create(context, 11, R.string.music_xmly);
                        }
                        break;
                    case RADIO_MUSIC:
                        if(!Config.isSdk() || KeyConfig.get().supportXMLY()) {
                            shortcut = LocalShortcutUtil.create(context, 13, R.string.music_radio);
                        }
                        break;
                    case QQ_MUSIC:
                        // 腾讯音乐支持SDK模式
                        if(!Config.isSdk() || KeyConfig.get().supportQQMusic()) {
                            shortcut = LocalShortcutUtil.create(context, 12, R.string.music_qq);
                        }
                        break;
                    // The local-music shortcut gets base type 1 before the shared flag step below.
                    // After the OR with 0x200 its type becomes 0x201 (513).
                    case MUSIC:
                        // 本地音乐
                        if(KeyConfig.get().supportLocalMusic()) {
                            shortcut = LocalShortcutUtil.create(context, 14, R.string.music_native);
                            if (shortcut != null) {
                                shortcut.setType(1);
                            }
                        }
                        break;
                    case WECHAT:
                        if (WechatUtil.isWechatEnable()) {
                            shortcut = LocalShortcutUtil.create(context, 15, R.string.wechat);
                        }
                        break;
                    case PERSONAL_CENTRAL:
                        // 支持SDK模式下移动设置
                        if(!Config.isSdk() || KeyConfig.get().supportEcSetting()) {
                            shortcut = LocalShortcutUtil.create(context, 16, R.string.ec_setting);
                        }
                        break;
                    case CAR_VIVO:
                        shortcut = LocalShortcutUtil.create(context, -500, R.string.phone_app_manager_vivo);
                        break;
                    case WEATHER:
                        // 开启天气支持
                        boolean defaultValue = CustomMadeManager.config().supportWeather() && Config.isSdk() && KeyConfig.get().supportWeather();
                        boolean showWeather = SpUtil.getBoolean(context, "sp_show_weather", defaultValue);
                        if(showWeather) {
                            shortcut = LocalShortcutUtil.create(context, 125, R.string.weather_titel);
                        }
                        break;
                    case GAME:
                        if(SpUtil.supportGame(context)) {
                            shortcut = LocalShortcutUtil.create(context, 124, R.string.game);
                        }
                        break;
                    case VM:
                        // 虚机
                        if (VMBridge.getImpl().supportVM()
                                && (Config.supportVmMainIcon() || Config.supportVirtualLauncher())) {
                            shortcut = LocalShortcutUtil.create(context, 100, ChannelUtil.isJSBD28Channel() ? R.string.vm_home_jsbd28 : R.string.vm_home);
                        }
                        break;
                    default:
                        // Home types not listed here skip the shared install-state and flag step
                        // below, and add nothing.
                        continue;
                }
                // Every built-in shortcut that was created gets install state 3 and bit 0x200
                // OR-ed in, which keeps any type bits the creator already set.
                if (shortcut != null) {
                    shortcut.setInstallState(3);
                    shortcut.setType(shortcut.getType() | 0x200);
                }

                if (shortcut != null) {
                    L.d("LocalShortcutUtil", "getShortcuts() " + shortcut);
                    localShorts.add(shortcut);
                }
            }
        }
        L.d_tolong("DAShortcutManager", localShorts.size() + " localShorts：" + localShorts);
        // Copied into a second list so the channel, app and browser entries are appended after the
        // logged home-type entries.
        List<ECP_P2C_PAGE_LIST_RESULT.Shortcut> shortcuts = new ArrayList<>(localShorts);

        if (ChannelUtil.isYF08Channel()) {
            Shortcut shortcut = LocalShortcutUtil.create(context, 101, R.string.phone_mirror_projection);
            if (shortcut != null) {
                shortcut.setInstallState(3);
                shortcut.setType(shortcut.getType() | 0x200);
                shortcuts.add(shortcut);
            }
        }

        AppInfoManager appInfoManager = AppInfoManager.getInstance();
        // 非分屏，且支持第三方App
        if(!MediaProjectService.getInstance().canUseSystemVirtualDisplay() && appInfoManager.isSupportApp()) {
            // VM apps are listed only when a VM is supported but has neither a main icon nor a
            // virtual launcher. In every other case the third-party app list in the else branch is
            // used.
            if (VMBridge.getImpl().supportVM() && !Config.supportVmMainIcon() && !Config.supportVirtualLauncher()) {
                if (ChannelUtil.isGWM05Channel()) {
                    ECP_P2C_PAGE_LIST_RESULT.Shortcut shortcut =
                            LocalShortcutUtil.create(context, 100, R.string.vm_home);
                    if (shortcut != null) {
                        // Type is replaced with 256 rather than OR-ed with 0x200. The package size
                        // is the ROM size divided by 1048576, truncated toward zero.
                        shortcut.setType(256);
                        shortcut.setPackageSize(VmFlowManager.getInstance().getRomPackageSize() / (1024 * 1024));
                        // The checks run in a fixed order and the first match wins. For example, a
                        // VM that is running with its ROM installed reports 16384, not 3. State 1
                        // is used only when nothing else matched.
                        if (VMBridge.getImpl().isRunning()) {
                            shortcut.setInstallState(16384);
                        } else if (VMBridge.getImpl().isLaunching()) {
                            shortcut.setInstallState(8192);
                        } else if (VmFlowManager.getInstance().isRomInstalled()) {
                            shortcut.setInstallState(3);
                        } else if (VMBridge.getImpl().isRomInstalling()) {
                            shortcut.setInstallState(2);
                        } else if (VmFlowManager.getInstance().isRomDownloading()) {
                            shortcut.setInstallState(10);
                        } else {
                            shortcut.setInstallState(1);
                        }
                        L.d("DAShortcutManager", "getShortcuts() " + shortcut);
                        shortcuts.add(shortcut);
                    }
                }

                if (ChannelUtil.isYF08Channel()) {
                    Shortcut shortcut = LocalShortcutUtil.create(context, 102, R.string.phone_app_manager);
                    if (shortcut != null) {
                        shortcut.setInstallState(3);
                        shortcut.setType(shortcut.getType() | 0x200);
                        shortcuts.add(shortcut);
                    }
                }

                boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled();
                boolean isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate();

                L.d("DAShortcutManager", "isRomInstalled="+isRomInstalled+" isVmUpdate="+isVmUpdate);
                List<VMBridge.InstallAppInfo> installAppInfoList;
                // The VM's installed-app list is queried only when the ROM is installed or an
                // update is pending. Otherwise no VM app entries are added.
                if (isRomInstalled || isVmUpdate) {
                    installAppInfoList = TwinSpaceMoreAppUtils.getVmInstalledAppList();
                } else {
                    installAppInfoList = new ArrayList<>();
                }

                L.d("DAShortcutManager", "handle vm app list:" + installAppInfoList.size());

                for (VMBridge.InstallAppInfo installAppInfo : installAppInfoList) {
                    String path = IconDataUtil.getVmAppMd5(installAppInfo);
                    // Apps whose icon md5 lookup returns an empty string are left out entirely.
                    if (path.length() > 0) {
                        Shortcut shortcut = new Shortcut();
                        shortcut.setPage(installAppInfo.ecpAppPage);
                        shortcut.setSequence(installAppInfo.sortIndex);
                        shortcut.setName(installAppInfo.appName);
                        shortcut.setIcon_md5(path);
                        shortcut.setInstallState(VMBridge.getImpl().convertVmInstallState(installAppInfo.vmInstallState));
                        // Keeps the app's own type bits and adds 0x400. The size is converted from
                        // bytes to whole megabytes: for example, 3,145,727 bytes gives 2.
                        shortcut.setType(installAppInfo.type | 0x400);
                        shortcut.setPackageSize((int) (installAppInfo.size / (1024 * 1024)));
                        L.d("DAShortcutManager", "getShortcuts() " + shortcut);
                        shortcuts.add(shortcut);
                    }
                }

            } else {
                // A null or empty app list adds nothing. Null entries and entries with an empty
                // package name are skipped.
                List<AppInfo> thirdApps = appInfoManager.getAllAppInfos();
                if (thirdApps != null && thirdApps.size() > 0) {
                    for (AppInfo appInfo : thirdApps) {
                        if (appInfo == null) continue;
                        String pkg = appInfo.getPackage_name();
                        if (pkg != null && pkg.length() > 0) {
                            // The package name "blank" stands for the app-manager entry (id 17),
                            // which is added only outside the YF08 channel. In the VM branch, YF08
                            // gets its own app-manager entry (id 102) instead.
                            if ("blank".equals(pkg)) {
                                if (!ChannelUtil.isYF08Channel()) {
                                    Shortcut shortcut = LocalShortcutUtil.create(context, 17, R.string.phone_app_manager);
                                    if (shortcut != null) {
                                        L.d("DAShortcutManager", "getShortcuts() thirdApp 应用管理");
                                        shortcuts.add(shortcut);
                                    }
                                }
                            } else {
                                // Third-party entries without an icon md5 are dropped. Those kept
                                // have a fixed type of 2048 and no install state set here.
                                String path = IconDataUtil.getThirdAppMd5(context, appInfo);
                                if (path != null && path.length() > 0) {
                                    Shortcut shortcut = new Shortcut();
                                    shortcut.setPage(appInfo.getEcpAppPage());
                                    shortcut.setName(appInfo.getName());
                                    shortcut.setIcon_md5(path);
                                    shortcut.setType(2048);
                                    L.d("DAShortcutManager", "getShortcuts() thirdApp "+appInfo.getName()+" "+appInfo.getPackage_name());
                                    shortcuts.add(shortcut);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The browser entry is always appended last when supported, and gets the same install
        // state and 0x200 flag as the built-in shortcuts.
        if (KeyConfig.get().supportBrowser()) {
            Shortcut shortcut = LocalShortcutUtil.create(context, 99, R.string.browser);
            if (shortcut != null) {
                shortcut.setInstallState(3);
                shortcut.setType(shortcut.getType() | 0x200);
                shortcuts.add(shortcut);
            }
        }

        L.d("DAShortcutManager", "getShortcuts() cost:"+(System.currentTimeMillis() - t1)+", size="+shortcuts.size());
        return shortcuts;
    }

    /**
     * Only forwards the page id to IconDataUtil's page cache. The shortcut list itself holds no
     * state to update.
     */
    public static void removeIcon(int pageId) {
        IconDataUtil.removeCachedPage(pageId);
    }

}
