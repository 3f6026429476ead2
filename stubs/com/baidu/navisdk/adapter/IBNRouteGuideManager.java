// Stand-in for the Baidu navigation SDK (not served): the guidance page.
package com.baidu.navisdk.adapter;

import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.baidu.navisdk.adapter.struct.BNGuideConfig;

public interface IBNRouteGuideManager {
    View onCreate(FragmentActivity activity, BNGuideConfig config);

    void onConfigurationChanged(Configuration configuration);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy(boolean isNaviEnd);

    void stopNavi();

    void setNaviListener(IBNaviListener listener);
}
