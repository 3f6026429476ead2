/*
 * Hosts the QQ music section as a stack of child layers with a keyboard hint panel and a play bar.
 * onCreate picks the first child from the KEY_PAGE argument and may start playback when
 * "KEY_WL_MODE_KEY" is set. Voice text is tried against the play-mode patterns, then against
 * player and transport patterns that go to the play bar, and finally the base class. Business
 * types come from the top child when it is a MusicChildLayer. Mode changes go to the QQ music API
 * when the current music type is "qplay" and otherwise to the local MusicPlaying.
 */
package net.fennora.sytaren.music.ui.mirror.layer;

import android.os.Bundle;
import android.view.View;

import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.music.ui.mirror.MirrorPlayBar;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.MusicFragmentLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class QQMusicFragmentLayer extends MusicFragmentLayer {
    private View vKeyboardHint;
    private MirrorPlayBar vPlayBar;
    public static String KEY_PAGE = "key_page";
    public static int DEFAULT_PAGE_MAIN = 101;
    public static int DEFAULT_PAGE_FAVOR = 102;

    /**
     * Used with matches(), so the whole text must match: 随机 or 乱序 followed by 播放 or 播歌.
     */
    protected static final Pattern RANDOM_PLAY = Pattern.compile("((随机)|(乱序))播[放歌]");
    protected static final Pattern SEQUENTIAL_PLAY = Pattern.compile("顺序播放");
    protected static final Pattern SINGLE_PLAY = Pattern.compile("单曲循环|循环这首歌");
    /**
     * The 打开 prefix is optional; accepts 播放器, 播放页面 or 播放界面.
     */
    protected static final Pattern OPEN_SCREEN_PLAYER = Pattern.compile("(打开)?(播放器|播放(页面|界面))");


    @Override
    public String[] getBizTypes() {
        // Lets the active child layer decide which business types apply; the section's own type is
        // only used when another kind of layer is on top.
        if (getFragmentLayerManager().getTop() instanceof MusicChildLayer) {
            return ((MusicChildLayer) getFragmentLayerManager().getTop()).getBizTypes();
        } else {
            return new String[]{"qqmusic_home_page"};
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_music_fragment_qq;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        vKeyboardHint = view.findViewById(R.id.cl_keyboard_hint);
        vKeyboardHint.findViewById(R.id.iv_down).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // After hiding the hint the top child gets onResume so it can redraw.
                vKeyboardHint.setVisibility(View.GONE);
                Layer layer = getFragmentLayerManager().getTop();
                if (layer instanceof MusicChildLayer) {
                    ((MusicChildLayer) layer).onResume();
                }
            }
        });
        vPlayBar = view.findViewById(R.id.v_play_bar);
        Bundle bundle = getArguments();
        if (bundle == null) {
            toHomeLayer();
        } else {
            // A missing KEY_PAGE means the home page; values other than 101 and 102 add no child
            // layer.
            int page = bundle.getInt(KEY_PAGE, DEFAULT_PAGE_MAIN);
            if (page == DEFAULT_PAGE_MAIN) {
                toHomeLayer();
            } else if (page == DEFAULT_PAGE_FAVOR) {
                getFragmentLayerManager().add(new QQMusicListLayer(), bundle);
            }
            // Checked regardless of which page was opened.
            if (bundle.getBoolean("KEY_WL_MODE_KEY")){
                wlModeKeyPlay();
            }
        }
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        // With no player object every command is refused, including those the base class would
        // handle.
        if (MusicPlayingManager.get().getMusicPlaying() == null) return false;
        if (RANDOM_PLAY.matcher(text).matches()) {//随机播放
            switchModel(MusicPlaying.MusicPlayModel.Random, false);
            return true;
        }
        if (SEQUENTIAL_PLAY.matcher(text).matches()) {//顺序播放
            switchModel(MusicPlaying.MusicPlayModel.Order, false);
            return true;
        }
        if (SINGLE_PLAY.matcher(text).matches()) {//单曲循环
            switchModel(MusicPlaying.MusicPlayModel.Single, false);
            return true;
        }

        // PLAY, NEXT and PREVIOUS come from the base class; any of these or the player pattern is
        // delegated to the play bar and counted as handled.
        if (OPEN_SCREEN_PLAYER.matcher(text).matches() || PLAY.matcher(text).matches() || NEXT.matcher(text).matches() || PREVIOUS.matcher(text).matches()) {
            vPlayBar.mvwSuccess(text, interceptor);
            return true;
        } else {
            return super.mvwSuccess(text, interceptor);
        }
    }

    public boolean isKeyboardInputHintShowing() {
        return vKeyboardHint.getVisibility() == View.VISIBLE;
    }

    public void setKeyboardInputHintVisible(boolean visible) {
        vKeyboardHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires a non-null MusicPlaying. For "qplay" the mode code is sent through setPlayMode only
     * when it differs from the current mode's code, and needReply is used only in the local
     * branch.
     */
    public void switchModel(MusicPlaying.MusicPlayModel model, boolean needReply) {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if ("qplay".equals(musicPlaying.getCurrentMusicType())) {
            int qq_model = model.getCode();
            if (qq_model != musicPlaying.getPlayModel().getCode()) {
                Bundle bundle = new Bundle();
                bundle.putInt("playMode", qq_model);
                QQMusicApi.getInstance(getContext()).executeSync("setPlayMode", bundle, null, 0);
            }
        } else {
            musicPlaying.switchPlayModel(model, needReply);
        }
        ((Runnable) () -> MToast.show(model.toString())).run();
    }



    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vKeyboardHint.setBackgroundColor(theme.color(R.color.c_s_p));
    }

    @Override
    public String TAG() {
        return "QQMusicFragmentLayer";
    }

    /**
     * Skips adding when the home layer is already on top, so repeated calls don't stack copies.
     */
    public void toHomeLayer() {
        if (!(getFragmentLayerManager().getTop() instanceof QQMusicHomeLayer))
            getFragmentLayerManager().add(new QQMusicHomeLayer());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void wlModeKeyPlay() {
        // The play bar is only asked to play when a current QQ song is set; otherwise an error is
        // logged.
        if (QQConstant.CURRENT_PLAY_SONG != null) {
            vPlayBar.wlModeKeyPlay();
        } else {
            L.e(TAG(), "playing info null");
        }
    }
}
