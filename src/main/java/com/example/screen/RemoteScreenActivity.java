/*
 * Runs a one-way setup chain before handing off to EcManager's activity. On first launch a guide
 * fragment is shown, and once it is confirmed a stored flag makes later launches skip it.
 * Dangerous permissions are requested next, then the call-screening role (only when target and
 * device are at API 31 or higher), then exemption from battery optimization. Each step starts the
 * next from its callback or from onActivityResult, keyed by REQUEST_ROLE and 10013. Every branch,
 * whether granted, refused or unavailable, ends in toMainActivity, which starts EcManager, opens
 * its activity with this activity's intent and finishes.
 */
package com.example.screen;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.example.wuyang_honda.R;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ecsdk.inter.EcInitCallback;
import net.fennora.sytaren.utils.L;

public class RemoteScreenActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";

    /**
     * Reads the flag from the private "preferences" file; it stays false until
     * onPermissionStartClick writes it, so a fresh install shows the guide.
     */
    private boolean isGuideShowed() {
        return this.getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("GUIDE_SHOWED", false);
    }

    private void setGuideShowed(boolean isGuideShowed) {
        this.getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("GUIDE_SHOWED", isGuideShowed).apply();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = keyCode;
        // Back finishes the activity at once, even while the guide fragment is shown, and the
        // default handling is skipped.
        if (key == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * on create
     * 入口
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main1);
        if(isGuideShowed()) {
            checkRequestDangerPermission();
        } else {
            toPermissionGuideFragment();
        }
    }
    /**
     * 权限指引页确认后触发
     */
    public void onPermissionStartClick() {
        // Stored before continuing, so later launches skip the guide even if this run stops
        // midway.
        setGuideShowed(true);
        checkRequestDangerPermission();
    }
    private void toPermissionGuideFragment() {
        L.d(TAG, "jumpGuidePage");
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.root_container, new PermissionGuideFragment(), "NewPermissionGuideFragment");
            fragmentTransaction.addToBackStack("NewPermissionGuideFragment");
            // Allows the commit even after state is saved; any exception is only logged.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }


    /**
     * Created on first need and kept, so permission results that arrive later reach the same
     * instance.
     */
    private DangerPermissionManager mDangerPermissionManager;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mDangerPermissionManager != null) {
            mDangerPermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(TAG, "onActivityResult requestCode :" + requestCode + " ,resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The role result code is not checked: granted or refused, the chain moves on to the
        // battery step.
        if (requestCode == REQUEST_ROLE) {
            checkRequestIgnoreBatteryOptimization();
        } else if (requestCode == 10013) {
            // A refusal only shows a warning; the hand-off runs either way.
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, net.fennora.sytaren.ec.R.string.refuse_battery_ignore_warn, Toast.LENGTH_SHORT).show();
            }
            toMainActivity();
        }
    }

    private void checkRequestDangerPermission() {
        if (mDangerPermissionManager == null) {
            mDangerPermissionManager = new DangerPermissionManager();
        }
        L.d(TAG, "checkRequestLocationPermission()");
        mDangerPermissionManager.requestPermission(this, new OnRequestDangerPermissionCallback() {
            @Override
            public void onResult(boolean standardLocationOk, boolean backgroundLocationOk, boolean readPhoneStateOk) {
                L.d(TAG, String.format("onRequestPermissionResult standardLocationOk:%s, backgroundLocationOk:%s, readPhoneStateOk:%s",
                        standardLocationOk, backgroundLocationOk, readPhoneStateOk));
                // The three flags are only logged; the chain continues whatever was granted.
                checkRequestRole();
            }
        });
    }

    private void checkRequestIgnoreBatteryOptimization() {
        // If no prompt is needed, setup goes straight on. If a prompt is launched, this returns
        // and waits for result 10013. If the prompt cannot be launched, control falls through to
        // the same hand-off.
        if (hasIgnoreBatteryOptimization(this)) {
            toMainActivity();
            return;
        } else {
            boolean requestSuccess = requestIgnoreBatteryOptimization(this);
            if (requestSuccess) {
                return;
            }
        }
        toMainActivity();
    }

    private static final int REQUEST_ROLE = 12001;

    private void checkRequestRole() {
        // The role dialog needs both the app's target SDK and the device at API 31 or higher;
        // otherwise the battery step runs at once.
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
                Intent intent = roleManager.createRequestRoleIntent("android.app.role.CALL_SCREENING");
                startActivityForResult(intent, REQUEST_ROLE);
            } else {
                checkRequestIgnoreBatteryOptimization();
            }
        } else {
            checkRequestIgnoreBatteryOptimization();
        }
    }

    private void toMainActivity() {
        // Both callbacks are empty, so the hand-off below does not wait for init to finish or
        // fail.
        EcManager.getManager().init(new EcInitCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(int code, String msg) {
            }
        });
        EcManager.getManager().startLbsOnce();

        // After 100 ms on the main thread, the EcManager activity opens with this activity's
        // launch intent, and this activity finishes.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            EcManager.getManager().toEcActivity(this, getIntent());
            finish();
        }, 100L);
    }


    /**
     * Returns false only when a prompt is both needed and possible: API 23 or higher, a
     * PowerManager present, the app not yet exempt and the request intent resolvable. An exempt
     * app, or a device where nothing handles the intent, gives true, so the caller skips the
     * prompt.
     */
    public static boolean hasIgnoreBatteryOptimization(Context context) {
        boolean shouldShowRequest = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    shouldShowRequest = false;
                }
            }
        }
        return shouldShowRequest;
    }

    /**
     * Returns true only if the settings request was launched, with request code 10013; false tells
     * the caller to continue on its own.
     */
    public static boolean requestIgnoreBatteryOptimization(Activity activity) {
        boolean requestSuccess = false;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 10013);
            requestSuccess = true;
        }
        return requestSuccess;
    }
}
