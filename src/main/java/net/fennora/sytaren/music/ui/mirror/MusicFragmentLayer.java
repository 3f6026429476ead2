/*
 * Abstract host layer for the music screens. It inflates its layout through the font factory and
 * follows theme changes. It forwards voice-control queries (biz types, wake words, recognized
 * text) to the child layer on top of its fragment layer manager. onViewCreate runs the onCreate
 * hook and registers the theme listener. onDestroy removes that listener, and both onResume and
 * onDestroy ask the MVW presenter to update the page domain. The layer slides horizontally by the
 * container width unless it is hosted directly in an Activity or its owner disables animations.
 */
package net.fennora.sytaren.music.ui.mirror;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.FragmentLayer;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerAnimOwner;
import net.fennora.sytaren.common.base.mirror.Owner;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.common.base.mirror.anim.TranslateAnim;
import net.fennora.sytaren.common.factory.FontFactory;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public abstract class MusicFragmentLayer extends FragmentLayer implements IVoiceController,
        OnThemeChangedListener {

    /**
     * LocalMusicFragmentLayer reads a boolean under this key from its arguments and, when it is
     * true, calls wlModeKeyPlay.
     */
    public static final String KEY_WL_MODE_KEY = "KEY_WL_MODE_KEY";

    @Override
    public int containerId() {
        return R.id.mirror_container;
    }

    @Override
    public Anim createEnterAnim() {
        // No animation is used when the context is an Activity, or when the owner is a
        // LayerAnimOwner whose disableAnim() is true. Otherwise the arguments (width, 0, 0, 0)
        // mirror createExitAnim's (0, width, 0, 0), so entry and exit cover the same distance in
        // opposite directions.
        if (getContext() instanceof Activity) return null;
        Owner owner = getOwner();
        if (owner instanceof LayerAnimOwner) {
            if (((LayerAnimOwner) owner).disableAnim()) {
                return null;
            }
        }
        Rect rect = getContainerSize();
        return new TranslateAnim(rect.width(), 0, 0, 0);
    }

    @Override
    public Anim createExitAnim() {
        if (getContext() instanceof Activity) return null;
        Owner owner = getOwner();
        if (owner instanceof LayerAnimOwner) {
            if (((LayerAnimOwner) owner).disableAnim()) {
                return null;
            }
        }
        Rect rect = getContainerSize();
        return new TranslateAnim(0, rect.width(), 0, 0);
    }

    @Override
    public String[] getBizTypes() {
        // The query is answered by the top child only when that child is a MusicChildLayer; any
        // other top, or none, gives null.
        Layer baseLayer = getFragmentLayerManager().getTop();
        if (baseLayer instanceof MusicChildLayer) {
            MusicChildLayer muisChildLayer = (MusicChildLayer) baseLayer;
            return muisChildLayer.getBizTypes();
        }
        return null;
    }

    @Override
    public List<String> getMvwWords() {
        Layer baseLayer = getFragmentLayerManager().getTop();
        if (baseLayer instanceof MusicChildLayer) {
            MusicChildLayer musicChildLayer = (MusicChildLayer) baseLayer;
            return musicChildLayer.getMvwWords();
        }
        return null;
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor process) {
        // A null top means the text is reported as not handled.
        MusicChildLayer top = (MusicChildLayer) getFragmentLayerManager().getTop();
        if (top != null) {
            return top.mvwSuccess(text, process);
        }
        return false;
    }

    /**
     * Subclasses test these patterns with matches(), so the recognized text must equal one
     * alternative in full. The optional groups let one pattern accept both the shorter and the
     * longer phrasing.
     */
    protected static final Pattern OPEN_SCREEN_PLAYER = Pattern.compile(
            "(打开)?(播放器|播放(页面|界面))"
    );

    /**
     * This differs from MusicChildLayer.PLAY: optional and grouped parts cover the same kinds of
     * phrasing in a single expression.
     */
    protected static final Pattern PLAY = Pattern.compile(
            "播放(音乐|歌曲)|(我要)?播放|(继续|开始)播放"
    );

    protected static final Pattern NEXT = Pattern.compile("(切歌)|(换首歌)|(下一曲)|(下一个)|(下一首)");

    protected static final Pattern PREVIOUS = Pattern.compile("(上一个)|(上一曲)|(上一首)");

    /**
     * This hook runs from onViewCreate after the super call. Subclasses override it to add
     * children and look up views, and call super to keep the log.
     */
    public void onCreate(View rootView) {
        L.d("FragmentLayer", TAG() + " onCreate() --->> ");
    }

    public void onResumeAttach() {
        // The resume-attach signal is passed on only when the top layer is a BaseLayer.
        Layer baseLayer = getFragmentLayerManager().getTop();
        if (baseLayer instanceof BaseLayer) {
            ((BaseLayer) baseLayer).onResumeAttach();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerLayout) {
        // The font factory is installed before inflate so that views in this layout are created
        // through it. attachToRoot is false, so the caller attaches the returned view.
        FontFactory.setFactory(getContext(), inflater);
        return inflater.inflate(getLayoutId(), containerLayout, false);
    }

    @Override
    protected void onViewCreate(View rootView) {
        super.onViewCreate(rootView);
        onCreate(rootView);
        // The listener is registered here and removed in onDestroy, so it lives only as long as
        // the view does.
        ThemeManager.get().addThemeChangeListener(getContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d("FragmentLayer", TAG() + " onDestroy() --->> ");
        MVWPresenter.getInstance().updatePageDomain();
        ThemeManager.get().removeThemeChangeListener(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d("FragmentLayer", TAG() + " onPause() --->> ");
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("FragmentLayer", TAG() + " onResume() --->> ");
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // This needs getView() to be non-null; the listener is added only after the view has been
        // created.
        getView().setBackground(theme.drawable(getContext(), net.fennora.sytaren.music.R.drawable.theme_bg_layer_default));
    }

    /**
     * The default does nothing; LocalMusicFragmentLayer overrides it.
     */
    public void wlModeKeyPlay() {

    }
}
