/*
 * Container layer for the audio section. It owns the play bar and a keyboard hint strip and hosts
 * child layers through the fragment layer manager. onCreate picks the first child from the
 * KEY_PAGE argument, falling back to the main page when there are no arguments or no key, and may
 * resume playback. Voice text goes first to the top child layer, then to the play bar for playback
 * phrases, then to a radio layer on top, and finally to the superclass; getBizTypes also defers to
 * the top child. View fields are set in onCreate, so the methods that use them need it to have
 * run.
 */
package net.fennora.sytaren.music.ui.mirror.xmly.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.ui.mirror.MirrorPlayBar;
import net.fennora.sytaren.music.ui.mirror.MusicChildLayer;
import net.fennora.sytaren.music.ui.mirror.MusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMainLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.alubumlist.XmlyAlbumListLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.collection.XmlyCollectionLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.daily.XmlyDailyListenLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.subscribe.XmlySubscribeLayer;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class XmlyMusicFragmentLayer extends MusicFragmentLayer implements IVoiceController, OnThemeChangedListener {
    public static String KEY_PAGE = "key_page";
    /**
     * Values read from KEY_PAGE in onCreate; any other value adds no child layer.
     */
    public static int DEFAULT_PAGE_MAIN = 201;
    public static int DEFAULT_PAGE_SUBSCRIBE = 202;
    public static int DEFAULT_PAGE_DAILY_LISTEN = 203;
    public static int DEFAULT_PAGE_SUBSCRIBE_LIST = 204;
    public static int DEFAULT_PAGE_FAVOR = 205;
    private MirrorPlayBar vPlayBar;
    private View vKeyboardHint;

    @Override
    public String[] getBizTypes() {
        L.e(TAG(), "getBizTypes()");
        // Defers to the top child so the business types follow the visible page. When the top is
        // not a MusicChildLayer, including null, it falls back to the section default.
        if (getFragmentLayerManager().getTop() instanceof MusicChildLayer) {
            return ((MusicChildLayer) getFragmentLayerManager().getTop()).getBizTypes();
        } else {
            return new String[]{"audio_home_page"};
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_music_fragment_xmly;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    public boolean isKeyboardInputHintShowing() {
        return vKeyboardHint.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(TAG(), " text === " + text);
        Layer topLayer = getFragmentLayerManager().getTop();
        // If the top child handles the text, no later branch sees it.
        if (topLayer instanceof MusicChildLayer && ((MusicChildLayer) topLayer).mvwSuccess(text, interceptor))
            return true;
        // OPEN_SCREEN_PLAYER, PLAY, NEXT and PREVIOUS are patterns from the superclass. Matching
        // text goes to the play bar and is reported as handled whatever the play bar returns.
        if (OPEN_SCREEN_PLAYER.matcher(text).matches() || PLAY.matcher(text).matches() || NEXT.matcher(text)
                .matches() || PREVIOUS.matcher(text).matches()) {
            vPlayBar.mvwSuccess(text, interceptor);
            return true;
        } else if(getFragmentLayerManager().getTop() instanceof RadioMainLayer){
            ((RadioMainLayer) (getFragmentLayerManager().getTop())).mvwSuccess(text, interceptor);
            // Any remaining text is reported as handled when a radio layer is on top, whatever its
            // own mvwSuccess returned.
            return true;
        }else {
            return super.mvwSuccess(text, interceptor);
        }

    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        vKeyboardHint = view.findViewById(R.id.cl_keyboard_hint);
        // Hiding the hint also calls onResume on the top child; for XmlyMainLayer that re-syncs
        // history and refreshes the logout action.
        vKeyboardHint.findViewById(R.id.iv_down).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                vKeyboardHint.setVisibility(View.GONE);
                Layer topLayer = getFragmentLayerManager().getTop();
                if (topLayer instanceof MusicChildLayer) {
                    ((MusicChildLayer) topLayer).onResume();
                }
            }
        });
        vPlayBar = view.findViewById(R.id.v_play_bar);
        Bundle bundle = getArguments();
        if (bundle == null) {
            getFragmentLayerManager().add(new XmlyMainLayer());
        } else {
            // A missing key defaults to the main page, the same as having no bundle.
            int defaultPage = bundle.getInt(KEY_PAGE, DEFAULT_PAGE_MAIN);
            if (defaultPage == DEFAULT_PAGE_MAIN) {
                getFragmentLayerManager().add(new XmlyMainLayer());
            } else if (defaultPage == DEFAULT_PAGE_SUBSCRIBE) {
                getFragmentLayerManager().add(new XmlySubscribeLayer());
            } else if (defaultPage == DEFAULT_PAGE_DAILY_LISTEN) {
                getFragmentLayerManager().add(new XmlyDailyListenLayer());
            } else if (defaultPage == DEFAULT_PAGE_SUBSCRIBE_LIST) {
                // Only these two pages receive the bundle, so they can read further arguments from
                // it.
                getFragmentLayerManager().add(new XmlyAlbumListLayer(), bundle);
            } else if (defaultPage == DEFAULT_PAGE_FAVOR) {
                getFragmentLayerManager().add(new XmlyCollectionLayer(), bundle);
            }

            // Checked only when arguments exist; a missing key reads as false.
            if (bundle.getBoolean("KEY_WL_MODE_KEY"))
                wlModeKeyPlay();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vKeyboardHint.setBackgroundColor(theme.color(R.color.c_s_p));
    }

    public void setKeyboardInputHintVisible(boolean visible) {
        vKeyboardHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void wlModeKeyPlay() {
        // Resumes through the play bar only when a stored playing-info string exists and is
        // non-empty; otherwise it only logs.
        String info = SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_INFO", null);
        if (!TextUtils.isEmpty(info)) {
            vPlayBar.wlModeKeyPlay();
        } else {
            L.e(TAG(), "playing info null");
        }
    }

    @Override
    public String TAG() {
        return "XmlyMusicFragmentLayer";
    }
}
