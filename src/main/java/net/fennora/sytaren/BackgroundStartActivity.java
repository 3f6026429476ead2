/*
 * Transparent pass-through activity that opens another app's launch entry and then finishes at
 * once. launch() stores the target package, plus an optional action and data Uri, in static fields
 * and starts this activity with no transition animation. onCreate builds the launch intent from
 * those fields and clears them after finishing.
 */
package net.fennora.sytaren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.fennora.sytaren.utils.L;

/**
 * 透明页面，用于启动指定包名的应用后立即关闭
 */

public class BackgroundStartActivity extends Activity {

    /**
     * Static so launch() can hand values to onCreate; a second launch before onCreate runs
     * overwrites them.
     */
    private static String mPackageName;
    private static Uri mUri;
    private static String mAction;

    public static void launch(Activity context, String packageName) {
        try {
            L.d("BackgroundStartActivity", "launch app: " + packageName);
            mPackageName = packageName;
            Intent intent = new Intent(context, BackgroundStartActivity.class);
            context.startActivity(intent);
            context.overridePendingTransition(0, 0);
        } catch (Exception e) {
            L.e("BackgroundStartActivity", e);
        }
    }

    /**
     * Action and Uri are set before delegating because the single-argument launch only stores the
     * package.
     */
    public static void launch(Activity context, String packageName, String action, Uri uri) {
        mUri = uri;
        mAction = action;
        launch(context, packageName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        setContentView(view);
        try {
            if (!TextUtils.isEmpty(mPackageName)) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(mPackageName);
                if (intent != null) {
                    // setFlags replaces any flags on the launch intent; NEW_TASK lets the target
                    // open in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setAction(mAction);
                    intent.setData(mUri);
                    startActivity(intent);
                } else {
                    L.w("BackgroundStartActivity", "launchIntentForPackage is null");
                }
            } else {
                L.w("BackgroundStartActivity", "mPackageName is null");
            }
        } catch (Exception e) {
            L.e("BackgroundStartActivity", e);
        }
        // The fields are cleared after finish so the next launch starts without a stale package,
        // action or Uri.
        finish();
        mPackageName = null;
        mAction = null;
        mUri = null;
    }
}
