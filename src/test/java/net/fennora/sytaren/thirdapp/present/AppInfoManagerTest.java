package net.fennora.sytaren.thirdapp.present;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import net.fennora.sytaren.SlaverPage;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.thirdapp.db.ThirdAppDao;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;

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
 * uninstalled it leaves the car's list and the database; the "blank" add entry stays last.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoManagerTest {
    private static final String PKG = "com.example.maps";

    private static boolean contains(List<AppInfo> apps, String packageName) {
        for (AppInfo app : apps) {
            if (packageName.equals(app.getPackage_name())) return true;
        }
        return false;
    }

    private static Intent packageIntent(String action) {
        return new Intent(action, Uri.parse("package:" + PKG));
    }

    @Test
    public void installedAppGoesOnTheCarListAndLeavesItWhenUninstalled() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        AppInfoManager manager = AppInfoManager.getInstance();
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
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        InstallAppBroadcastReceiver receiver = new InstallAppBroadcastReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(), packageIntent(Intent.ACTION_PACKAGE_ADDED));
        AppInfo app = null;
        for (AppInfo local : manager.getLocalList()) {
            if (PKG.equals(local.getPackage_name())) app = local;
        }
        assertNotNull("installed app not in the phone list", app);

        manager.onInsertAction(-1, app, null);
        List<AppInfo> car = manager.getAllAppInfos();
        assertTrue(contains(car, PKG));
        assertEquals(AppInfoManager.BLANK, car.get(car.size() - 1).getPackage_name());
        assertTrue(contains(ThirdAppDao.getInstance().queryAll(), PKG));
        assertFalse(contains(manager.getLocalList(), PKG));

        pm.removeActivity(launcher);
        pm.removePackage(PKG);
        receiver.onReceive(RuntimeEnvironment.getApplication(), packageIntent(Intent.ACTION_PACKAGE_REMOVED));
        assertFalse(contains(manager.getAllAppInfos(), PKG));
        assertFalse(contains(ThirdAppDao.getInstance().queryAll(), PKG));
        assertEquals(-1, manager.getPosition(PKG));
    }

    @Test
    public void uninstallingACarAppLeavesTheOtherRowsAsTheyWere() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        AppListNewPositionHelper rows = new AppListNewPositionHelper();
        AppInfo maps = new AppInfo(PKG);
        AppInfo music = new AppInfo("com.example.music");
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
        pages.initSlaverTools();
        assertTrue(new TxzAppTools().mvwSuccess("打开应用管理", null));
        assertEquals(TxzBizDefault.getInstance().asrPage("应用管理"), (int) ReflectionHelpers.getField(pages, "pendingPage"));
    }
}
