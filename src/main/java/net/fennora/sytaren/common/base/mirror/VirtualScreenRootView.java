/*
 * Base root view for a mirrored screen page. It gives subclasses lifecycle, car-key and
 * page-navigation hooks that do nothing by default. Its only built-in behaviour links theme
 * updates to visibility: it subscribes to ThemeManager in onShow and unsubscribes in onDismiss.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.ThemeManager;

public abstract class VirtualScreenRootView extends ConstraintLayout implements OnThemeChangedListener {

    public VirtualScreenRootView(Context context) {
        this(context, null);
    }

    public VirtualScreenRootView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualScreenRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onCreate(){}

    public void onDestroy(){}

    /**
     * 显示时
     */
    public void onShow(){
        // This registration is undone only by onDismiss, so a subclass that overrides onShow or
        // onDismiss has to call super to keep registration and removal balanced.
        ThemeManager.get().addThemeChangeListener(getContext(), this);
    }

    /**
     * 隐藏时
     */
    public void onDismiss(){
        ThemeManager.get().removeThemeChangeListener(getContext(), this);
    }

    public boolean onCarBackPressed(){return false;}

    public void onCarHomePressed(){}

    /**
     * Both page getters return -100 unless a subclass overrides them.
     */
    public int getPageIndex(){return -100;}

    public int getPageSize() {
        return -100;
    }

    public void onExecuteAppPage(int index, int type){}

    public void onExecuteSlaverPage(int index){}

    public void clearStack(){}

    public MirrorDialog getCurrentDialog(){return null;}
}
