// Stand-in for the Baidu navigation SDK (not served): the route choice page.
package com.baidu.navisdk.adapter;

import android.content.Context;
import android.view.View;

public interface IBNRouteResultManager {
    interface IRouteClickedListener {
        void routeClicked(int id);
    }

    View onCreate(Context context);

    void onResume();

    void onPause();

    void onDestroy();

    void setRouteClickedListener(IRouteClickedListener listener);

    void selectRoute(int index);

    void fullView();
}
