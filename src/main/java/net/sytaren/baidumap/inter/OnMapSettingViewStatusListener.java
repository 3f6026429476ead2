/*
 * Setting view callbacks to close views or open home and company settings.
 */
package net.sytaren.baidumap.inter;

import android.os.Message;
import android.view.View;

public interface OnMapSettingViewStatusListener {

    void onViewClose(Message message, View child);

    void closeCommonSettingView();

    void openSettingHomeView();

    void openSettingCompanyView();

}
