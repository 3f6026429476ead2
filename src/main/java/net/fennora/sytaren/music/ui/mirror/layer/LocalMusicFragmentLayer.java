/*
 * Host layer for the local music screen. onCreate pushes a LocalMusicLayer with the same arguments
 * and finds the play bar. It resumes play when the arguments set KEY_WL_MODE_KEY, and registers an
 * activity-resume listener that onDestroy removes. Recognized text goes first to the play bar for
 * player and playback phrases, then to a top LocalMusicLayer, and finally to the parent's
 * delegation.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.mirror.MirrorPlayBar;
import net.fennora.sytaren.music.ui.mirror.MusicFragmentLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.utils.L;

public class LocalMusicFragmentLayer extends MusicFragmentLayer {
    protected static final Pattern START_PLAY = Pattern.compile("开始播放");
    protected static final Pattern GO_PLAYER = Pattern.compile("打开播放页面");

    @Override
    public String[] getBizTypes() {
        // This fixed type replaces the parent's forwarding to the top child.
        return new String[]{"localmusic_home"};
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_music_fragment;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor process) {
        L.e(TAG(), " text === " + text);
        // Player and playback phrases are checked first and go to the play bar even when a child
        // is on top. This relies on vPlayBar having been set in onCreate.
        if (OPEN_SCREEN_PLAYER.matcher(text).matches() || GO_PLAYER.matcher(text).matches() || START_PLAY.matcher(text).matches() || PLAY.matcher(text).matches() || NEXT.matcher(text).matches() || PREVIOUS.matcher(text).matches()) {
            return vPlayBar.mvwSuccess(text, process);
        }
        if (getFragmentLayerManager().getTop() instanceof LocalMusicLayer) {
            LocalMusicLayer musicChildLayer = (LocalMusicLayer) getFragmentLayerManager().getTop();
            return musicChildLayer.mvwSuccess(text, process);
        }
        // If no LocalMusicLayer is on top, the parent's forwarding to the top child is used.
        return super.mvwSuccess(text, process);
    }

    private MirrorPlayBar vPlayBar;

    @Override
    public String TAG() {
        return "LocalMusicFragmentLayer";
    }

    /**
     * Each time an activity resumes, a top LocalMusicLayer gets a callback that refreshes the play
     * bar.
     */
    private final ActivityStackManager.OnActivityLifeListener lifeListener = new ActivityStackManager.OnActivityLifeListener() {
        @Override
        public void onActivityResume(Activity activity) {
            Layer layer = getFragmentLayerManager().getTop();
            if (layer instanceof LocalMusicLayer) {
                ((LocalMusicLayer) layer).onActivityResume(() -> vPlayBar.onActivityResume());
            }
        }
    };

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        // vPlayBar must be found before wlModeKeyPlay runs, because that method calls it.
        getFragmentLayerManager().add(new LocalMusicLayer(), getArguments());
        vPlayBar = rootView.findViewById(R.id.v_play_bar);
        Bundle bundle = getArguments();
        if (null != bundle && bundle.getBoolean(KEY_WL_MODE_KEY)) {
            wlModeKeyPlay();
        }
        ActivityStackManager.getInstance().addActivityLifeListener(lifeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityStackManager.getInstance().removeActivityLifeListener(lifeListener);
    }

    @Override
    public void wlModeKeyPlay() {
        // Playback starts only when saved playing info exists; a missing key gives null, which
        // TextUtils.isEmpty treats as empty.
        String infoSP = SpMusicUtil.getString(getContext(), "SP_PLAYING_INFO", null);
        if (!TextUtils.isEmpty(infoSP)) {
            vPlayBar.wlModeKeyPlay();
        } else {
            L.e(TAG(), "playing info null");
        }
    }

}
