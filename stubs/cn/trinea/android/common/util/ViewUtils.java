/*
 * Stand-in for cn.trinea.android.common.util.ViewUtils of the trinea android-common library (not
 * served by a registry); only setViewWidth is called.
 */
package cn.trinea.android.common.util;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void setViewWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params.width = width;
        }
        view.setLayoutParams(params);
    }
}
