/*
 * Opens a shopping app, or a web page when the app is missing. checkPackage tests whether a
 * package is installed. openApp builds a VIEW intent from an app scheme or a fixed web URL and
 * starts it in a new task from the application context. If that start throws, it retries once with
 * the web URL.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.mirror.MToast;

public class OpenTaobaoTmallApp {

    /**
     * An empty name or any exception, including an uninstalled package, yields false.
     */
    public static boolean checkPackage(Context app, String packageName){
        if (TextUtils.isEmpty(packageName)){
            return false;
        }
        try {
            app.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        }catch (Exception e){
            return false;
        }

    }


    /**
     * goodId is used only when isTaobao is false and the checked package is installed. The
     * isTaobao branch checks installation with BaseActivity.checkPackage instead.
     */
    public static void openApp(Context context, boolean isTaobao, String goodId) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri mAction;
        if (isTaobao) {
            String packageName = "";
            if (BaseActivity.checkPackage(context, "com.taobao.taobao")) {
                packageName = "taobao://shop.example/";
            } else {
                packageName = "http://shop.example/";
            }
            mAction = Uri.parse(packageName);
        } else {
            if (checkPackage(context,"com.tmall.wireless")) {
                String itemUrl = "tmall://tmallclient/?{\"action\":”item:id=" + goodId + "}";
                mAction = Uri.parse(itemUrl);
            } else {
                String url = "https://shop.example";
                mAction = Uri.parse(url);
            }
        }

        // NEW_TASK is required because the activity is started from the application context, not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(mAction);
        try {
            context.getApplicationContext().startActivity(intent);
            // After a successful start, if a cover is showing, the user is told to use the phone
            // and the screen is lit.
            if (context instanceof BaseActivity
                    && ((BaseActivity) context).getCoverRoot() != null
                    && ((BaseActivity) context).getCoverRoot().isShowing()) {
                MToast.show(R.string.please_operation_phone);
                ((BaseActivity) context).lightScreenAndDarkLater();
            }
        } catch (Throwable e) {
            // Any failure of the first start, such as no handler for the scheme, falls back to the
            // web URL; a second failure is only logged.
            L.e("OpenTaobaoTmallApp", e);
            Intent fallbackIntent = new Intent();
            fallbackIntent.setAction(Intent.ACTION_VIEW);
            String url = "https://shop.example";
            mAction = Uri.parse(url);
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fallbackIntent.setData(mAction);
            try {
                context.getApplicationContext().startActivity(fallbackIntent);
            } catch (Throwable t) {
                L.e("OpenTaobaoTmallApp", t);
            }
        }
    }

}
