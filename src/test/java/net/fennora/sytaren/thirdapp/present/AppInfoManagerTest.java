/*
 * Covers the third-party app manager from several entry points. The install test builds a
 * launchable package in the shadow PackageManager and feeds ACTION_PACKAGE_ADDED straight to
 * InstallAppBroadcastReceiver. It moves the app from AppInfoManager's local list to the car list
 * with onInsertAction, then removes it with ACTION_PACKAGE_REMOVED. Along the way it checks the
 * lists, ThirdAppDao and getPosition. The other tests cover removal in AppListNewPositionHelper
 * and the voice wake command that sets SlaverPage's pending page. The last one checks
 * SlaverThirdApp's choice dialog when a spoken name fits two car apps.
 */
package net.fennora.sytaren.thirdapp.present;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import net.fennora.sytaren.SlaverPage;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PxcServiceCallBack;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.thirdapp.db.ThirdAppDao;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.thirdapp.speech.SlaverThirdApp;
import net.fennora.sytaren.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App manager: an app the user installs shows in the phone-app list (through the
 * package broadcast), is put on the car's app list and kept in the database, and when it is
 * uninstalled it leaves the car's list and the database; the "blank" add entry stays last. By
 * voice, a name that fits several apps on the car's list offers them to choose from.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoManagerTest {
    private static final String PKG = "com.example.maps";

    /**
     * True when any entry has exactly this package name; an empty list gives false.
     */
    private static boolean contains(List<AppInfo> apps, String packageName) {
        for (AppInfo app : apps) {
            if (packageName.equals(app.getPackage_name())) return true;
        }
        return false;
    }

    private static Intent packageIntent(String action) {
        // Package broadcasts carry the package name in a package: URI as their data.
        return new Intent(action, Uri.parse("package:" + PKG));
    }

    @Test
    public void installedAppGoesOnTheCarListAndLeavesItWhenUninstalled() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        AppInfoManager manager = AppInfoManager.getInstance();
        // The app must be absent at first, so the later positive check proves that the insert
        // added it.
        assertFalse(contains(manager.getAllAppInfos(), PKG));

        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.name = "Maps";
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(PKG, PKG + ".MainActivity");
        // A declared activity with a MAIN/LAUNCHER filter makes the package show up in launcher
        // queries, not just exist as installed.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        InstallAppBroadcastReceiver receiver = new InstallAppBroadcastReceiver();
        // onReceive is called directly, so the test does not depend on how the receiver is
        // registered.
        receiver.onReceive(RuntimeEnvironment.getApplication(), packageIntent(Intent.ACTION_PACKAGE_ADDED));
        AppInfo app = null;
        for (AppInfo local : manager.getLocalList()) {
            if (PKG.equals(local.getPackage_name())) app = local;
        }
        assertNotNull("installed app not in the phone list", app);

        // After this insert the app must leave the phone list and join the car list just before
        // the BLANK entry, which stays last, and the database.
        manager.onInsertAction(-1, app, null);
        List<AppInfo> car = manager.getAllAppInfos();
        assertTrue(contains(car, PKG));
        assertEquals(AppInfoManager.BLANK, car.get(car.size() - 1).getPackage_name());
        assertTrue(contains(ThirdAppDao.getInstance().queryAll(), PKG));
        assertFalse(contains(manager.getLocalList(), PKG));

        // The activity and package are removed before the broadcast, so the package manager
        // already reflects the uninstall when the receiver runs.
        pm.removeActivity(launcher);
        pm.removePackage(PKG);
        receiver.onReceive(RuntimeEnvironment.getApplication(), packageIntent(Intent.ACTION_PACKAGE_REMOVED));
        assertFalse(contains(manager.getAllAppInfos(), PKG));
        assertFalse(contains(ThirdAppDao.getInstance().queryAll(), PKG));
        // getPosition gives -1 for a package that is not on the car list.
        assertEquals(-1, manager.getPosition(PKG));
    }

    @Test
    public void uninstallingACarAppLeavesTheOtherRowsAsTheyWere() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        AppListNewPositionHelper rows = new AppListNewPositionHelper();
        AppInfo maps = new AppInfo(PKG);
        AppInfo music = new AppInfo("com.example.music");
        // Two entries go in with type 1; each removal must return 0, and the row left after the
        // first removal keeps type 1.
        rows.addEntries(List.of(maps, music), 1);

        assertEquals(0, rows.onPackageRemove(maps));
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getType());
        assertEquals(0, rows.onPackageRemove(music));
        assertTrue(rows.isEmpty());
    }

    @Test
    public void appManagementWakeCommandOpensTheAppManagementPage() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        SlaverPage pages = new SlaverPage(RuntimeEnvironment.getApplication());
        // initSlaverTools runs before the wake command; the result is read from the private
        // pendingPage field and compared with what asrPage returns for the same name, so no page
        // number is hard-coded.
        pages.initSlaverTools();
        assertTrue(new TxzAppTools().mvwSuccess("打开应用管理", null));
        assertEquals(TxzBizDefault.getInstance().asrPage("应用管理"), (int) ReflectionHelpers.getField(pages, "pendingPage"));
    }

    @Test
    public void spokenNameOfTwoCarAppsOffersBothToChooseFrom() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        // a car linked the NI way that shows phone apps
        SpUtil.put(RuntimeEnvironment.getApplication(), "KEY_RECORD_CONNECT_TYPE", ConnectType.NI.value());
        AppInfoManager.getInstance().saveClientInfo(new ECP_C2P_CLIENT_INFO(new PxcServiceCallBack() {
        }));
        AppInfo notes = new AppInfo("com.example.notes");
        notes.setName("Notes");
        AppInfo notesPro = new AppInfo("com.example.notespro");
        notesPro.setName("Notes Pro");
        // Both names begin with Notes, so the spoken name fits both rows.
        AppInfoManager.getInstance().onInsertAction(-1, List.of(notes, notesPro), null);

        SlaverThirdApp slaver = new SlaverThirdApp(RuntimeEnvironment.getApplication());
        SRData said = new SRData();
        said.setRawText("打开Notes");
        VoiceSlaver.ProcessResult result = slaver.process(said, false);
        assertEquals(VoiceSlaver.ProcessResultCode.MultiSelect, result.getResult());
        assertEquals(2, ((List<?>) result.getObject()).size());

        SRData second = new SRData();
        second.setRawText("第二个");
        // The spoken choice carries serial 2, which counts from 1; the selected index 1 counts
        // from 0, so both mean the second app.
        second.getResult().getResultObject().put("serial", "2");
        result = slaver.process(second, true);
        assertEquals(VoiceSlaver.ProcessResultCode.Succeed, result.getResult());
        assertEquals(1, result.getSelectedIndexFromDialog());
    }
}
