/*
 * Shows one focusable popup that displays a single string resource as a hint, centred horizontally
 * near the top of the activity window. show() builds and displays the popup only while
 * mPopupWindow is null. Both the dismiss listener and dismiss() clear that field, so the next
 * show() builds a fresh popup, and the caller's OnActionListener learns of each dismissal.
 * setBackgroundAlpha works separately on the host activity's own window.
 */
package net.fennora.sytaren.system.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.fennora.sytaren.system.R;

/**
 * Tpms 提示Popup
 */

public class TPMSHelpPopupWindow {
    private Activity mActivity;
    /**
     * Non-null only from show() until the popup is dismissed, and it also serves as the "already
     * showing" guard in show().
     */
    private PopupWindow mPopupWindow;

    public TPMSHelpPopupWindow(Activity activity) {
        mActivity = activity;
    }

    public void show(View parentView, int resId, final OnActionListener listener) {
        // While a popup is held, later calls do nothing, so a different resId passed then is not
        // displayed.
        if (mPopupWindow == null) {
            View contentView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_tpms_change_tyre_popwindow, null);
            TextView hint = (TextView) contentView.findViewById(R.id.tv_hint);
            hint.setText(resId);
            int width = (int) mActivity.getResources().getDimension(R.dimen.x1080);
            mPopupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A non-null background together with outside-touchable lets a tap outside close the
            // popup, and that tap runs the dismiss listener below.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing here covers dismissals by outside tap or back key, not just those
                    // made through dismiss().
                    mPopupWindow = null;
                    if (listener != null) {
                        listener.onDismiss();
                    }
                }
            });
            // 顶部向下偏移一个高度
            int offY = (int) (getStatusBarHeight(mActivity) + mActivity.getResources().getDimension(R.dimen.x144));
            // The y offset puts the popup below the status bar plus the x144 dimension; for a 60
            // px status bar and a 144 px dimension, offY is 204 px from the top.
            mPopupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.CENTER,
                    0, offY);
        }
    }

    public void dismiss() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            // Nulled even when the popup was not showing, so a later show() always rebuilds;
            // PopupWindow.dismiss() also fires the dismiss listener, which nulls it and notifies
            // the caller.
            mPopupWindow = null;
        }
    }

    /**
     * 设置背景颜色透明度
     */
    public void setBackgroundAlpha(float bgAlpha, float dimAmount) {
        // These attributes belong to the activity window, not the popup: alpha fades the whole
        // window, and dimAmount has an effect only because FLAG_DIM_BEHIND is added before
        // setAttributes applies the change.
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        lp.dimAmount = dimAmount;
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name; if the identifier is not
        // found, getIdentifier returns 0 and the height counts as 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public interface OnActionListener {
        void onDismiss();
    }
}
