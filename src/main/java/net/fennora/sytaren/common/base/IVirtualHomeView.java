/*
 * Abstract FrameLayout whose subclasses must implement activity-style lifecycle hooks, so a host
 * can forward its own onCreate-to-onDestroy calls to the view. It also has a hook for when a
 * navigation map fragment is created. The three constructors only pass through to FrameLayout.
 */
package net.fennora.sytaren.common.base;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class IVirtualHomeView extends FrameLayout {

    public IVirtualHomeView(Context context) {
        super(context);
    }

    public IVirtualHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IVirtualHomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void onCreate(Bundle savedInstanceState);
    public abstract void onResume();
    public abstract void onPause();
    public abstract void onDestroy();
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onNavigationMapFragmentCreate();

}
