/*
 * Base for full-screen phone layers: after the base setup it paints the root with the main
 * background colour, listens for theme changes itself, and places itself in the full mirror
 * container.
 */
package net.fennora.sytaren.common.base.mirror;

import android.view.View;

import net.fennora.sytaren.common.R;

/**
 * 手机界面基类
 */

public abstract class MobileBaseLayer extends BaseLayer {
    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        root.setBackgroundColor(getResources().getColor(R.color.C_Main_bg));
    }

    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

}
