/*
 * Base for map container views: the constructor stores the context, inflates getLayoutId into this
 * layout and then calls init, and subclasses pass the host's start, resume, pause, stop and
 * destroy calls on to their map through the abstract lifecycle methods.
 */
package net.sytaren.baidumap.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 功能：地图控件基类，内部包含初始化地图的方法，以及地图的生命周期
 */
public abstract class BaseMapView extends FrameLayout {

    protected Context context;

    public abstract void onStart();//地图生命周期

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();//地图生命周期（销毁）

    protected abstract int getLayoutId();

    protected abstract void init();//初始化地图

    public BaseMapView(Context context) {
        this(context, null);
    }

    public BaseMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLayout(context);
        // init runs inside this constructor, before subclass field initializers, so it must not
        // rely on subclass fields set there.
        init();
    }

    private void initLayout(Context context) {
        inflate(context, getLayoutId(), this);
    }
}
