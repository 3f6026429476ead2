/*
 * Opens the web payment page for a device, passing the uid along with the page URL. With payMode 1
 * it is pushed as a fragment through ActivityBridge, and with payMode 0 it is added as a cover
 * view on the activity's cover root. Nothing happens unless the context is a BaseActivity, or when
 * an H5PersonalPayFragment is already on top.
 */
package net.fennora.sytaren.system.pay.view;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.im.h5.H5Constant;
import net.fennora.sytaren.system.pay.fragment.H5PersonalPayFragment;

public class BaseProView {

    public BaseProView() {
    }

    public void onPurchase(Context context,int payMode,String uid){
        if(context instanceof BaseActivity) {
            // This check keeps a second payment fragment from being stacked on top of one that is
            // already open.
            if (ActivityBridge.getImpl().getTopFragment() instanceof H5PersonalPayFragment) return;
            // Any payMode other than 0 or 1 falls through with no action.
            if (payMode == 1) {
                Bundle bundle = new Bundle();
                // The current time in milliseconds is appended, so each opened URL differs.
                bundle.putString("url", H5Constant.get2CPayUrl() + File.separator + "?/t=" + System.currentTimeMillis());
                bundle.putString("mUid", uid); //硬件序列号
                H5PersonalPayFragment fragment = new H5PersonalPayFragment();
                ActivityBridge.getImpl().addFragment(fragment, bundle);
            } else if (payMode == 0) {
                BaseCoverLayout activityBridge = ((BaseActivity) context).getCoverRoot();
                // Without a cover root, the cover path does nothing.
                if (null != activityBridge) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", H5Constant.get2CPayUrl());
                    bundle.putString("mUid", uid); //硬件序列号
                    H5PersonalPayCover payCover = new H5PersonalPayCover(context, bundle);
                    activityBridge.addCoverView(payCover);
                }
            }
        }
    }
}
