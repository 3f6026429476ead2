/*
 * Abstract base for layers shown inside R.id.mirror_container. It supplies horizontal slide
 * animations for entering and exiting, and it calls MobclickAgent.onPageStart/onPageEnd with TAG()
 * on resume and pause. It also sets a themed default background. The final onViewCreate runs the
 * subclass hook onCreate and then registers for theme changes; onDestroy removes that
 * registration. Both steps are skipped when useThemeListenerBySelf returns true. Most other
 * callbacks are empty or only emit a message, so subclasses override what they need.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.inter.OnImPlayingListener;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.common.base.mirror.anim.TranslateAnim;
import net.fennora.sytaren.common.factory.FontFactory;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public abstract class BaseLayer extends Layer implements OnImPlayingListener, OnThemeChangedListener {

    @Override
    public int containerId() {
        return R.id.mirror_container;
    }

    /**
     * Returns no animation when the context is an Activity or when a LayerAnimOwner owner disables
     * animations. Otherwise the container width is the first TranslateAnim argument, and
     * createExitAnim swaps the first two arguments so exit mirrors entry.
     */
    @Override
    public Anim createEnterAnim() {
        if (getContext() instanceof Activity) {
            return null;
        } else if (getOwner() instanceof LayerAnimOwner) {
            if (((LayerAnimOwner) getOwner()).disableAnim()) {
                return null;
            }
        }
        Rect rect = getContainerSize();
        return new TranslateAnim(rect.width(), 0, 0, 0);
    }

    @Override
    public Anim createExitAnim() {
        if (getContext() instanceof Activity) {
            return null;
        } else if (getOwner() instanceof LayerAnimOwner) {
            if (((LayerAnimOwner) getOwner()).disableAnim()) {
                return null;
            }
        }
        Rect rect = getContainerSize();
        return new TranslateAnim(0, rect.width(), 0, 0);
    }

    /**
     * Base answer is false; subclasses override it.
     */
    public boolean goneConnectFloatBar() {
        return false;
    }

    @Override
    public void onActivityPause() {
        L.d("Layer", TAG() + " onActivityPause() --->> ");
    }

    @Override
    public void onActivityResume() {
        L.d("Layer", TAG() + " onActivityResume() --->> ");
    }

    @Override
    public void onActivityStart() {
        L.d("Layer", TAG() + " onActivityStart() --->> ");
    }

    @Override
    public void onActivityStop() {
        L.d("Layer", TAG() + " onActivityStop() --->> ");
    }

    public void onCreate(View root) {
        L.d("Layer", TAG() + " onCreate() --->> ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        FontFactory.setFactory(getContext(), inflater);
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroy() {
        L.d("Layer", TAG() + " onDestroy() --->> ");
        // Removal depends on the same useThemeListenerBySelf check as registration in
        // onViewCreate. An override must return the same value for the layer's whole life, or the
        // listener is never removed, or removal is attempted for a listener that was never added.
        if (useThemeListenerBySelf()) {
            L.v("Layer", TAG() + " onDestroy()  useThemeListenerBySelf");
        } else {
            ThemeManager.get().removeThemeChangeListener(getContext(), this);
        }
    }

    @Override
    public void onPause() {
        L.d("Layer", TAG() + " onPause() --->> ");
        // Pairs with onPageStart in onResume under the same TAG() page name.
        MobclickAgent.onPageEnd(TAG());
    }

    @Override
    public void onPlayImEnd() {

    }

    @Override
    public void onPlayImStart(String userId) {

    }

    @Override
    public void onPlayImPause() {

    }

    @Override
    public void onPostCreate() {
        L.d("Layer", TAG() + " onPostCreate() --->> ");
    }

    @Override
    public void onResume() {
        L.d("Layer", TAG() + " onResume() --->> ");
        MobclickAgent.onPageStart(TAG());
    }

    public void onResumeAttach() {
        L.d("Layer", TAG() + " onResumeAttach() --->> ");
    }

    @Override
    public void onSplitMirrorStart() {
        L.d("Layer", TAG() + " onSplitMirrorStart() --->> ");
    }

    @Override
    public void onSplitMirrorStop() {
        L.d("Layer", TAG() + " onSplitMirrorStop() --->> ");
    }

    @Override
    public void onThemeChanged(Theme theme) {
        if (!useThemeListenerBySelf()) {
            // Applies the default layer background from the new theme. This relies on getView()
            // being non-null when the theme changes.
            getView().setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
        }
    }

    @Override
    public final void onViewCreate(View root) {
        L.d("Layer", TAG() + " onViewCreate() " + getContext().getResources().getDisplayMetrics());
        onCreate(root);
        if (useThemeListenerBySelf()) {
            L.v("Layer", TAG() + " onViewCreate() useThemeListenerBySelf");
        } else {
            ThemeManager.get().addThemeChangeListener(getContext(), this);
        }
    }

    public boolean useThemeListenerBySelf() {
        return false;
    }
}
