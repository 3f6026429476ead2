/*
 * Home-screen card for local music with three touch areas: the main block opens the local music
 * screen, one button toggles play and pause, and one skips to the next track. It serves as the
 * IMusicHome view for a MusicHomePresenter that onCreate creates with type "local". The
 * presenter's callbacks playingInfo, playingPlay and playingPause update the song title and the
 * play/pause icon, and several other callbacks are empty. When nothing has been reported yet, the
 * card shows the title saved as JSON under SP_PLAYING_INFO, and reads it again on resume if the
 * title view is blank. onDestroy releases the presenter.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.MirrorHomeMotoLayer;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.MusicHomePresenter;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.LocalMusicLayer;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorNativeMusicCard extends IMirrorCard implements IMusicHome {

    private View nativeBlockView;
    private View playPauseView;
    private View nextView;
    private TextView musicTextView;
    private TextView audioNameView;
    private ImageView playPauseIcon;
    private ImageView nextIcon;
    private ImageView musicIcon;
    private View dividerView;

    private MusicHomePresenter musicPresenter;

    public MirrorNativeMusicCard(Context context) {
        super(context);
    }

    /**
     * Restores the saved song title from the music preferences.
     */
    private void restoreSavedTitle() {
        // Any exception, such as one from malformed JSON, is caught, so a bad saved value cannot
        // break creation or resume. When parsing yields null or an empty title, the view is left
        // unchanged.
        try {
            String json = SpMusicUtil.getString(getContext(), "SP_PLAYING_INFO", null);
            net.fennora.sytaren.music.data.model.AudioInfo audioInfo = GsonUtils.fromJson(json, net.fennora.sytaren.music.data.model.AudioInfo.class);
            if (audioInfo != null && !TextUtils.isEmpty(audioInfo.getTitle())) {
                audioNameView.setText(audioInfo.getTitle());
                audioNameView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            L.e("MirrorNativeMusicCard", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IMirrorCard.inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_native_music_card_land : R.layout.mirror_native_music_card_port, this);
        nativeBlockView = findViewById(R.id.v_native_block);
        playPauseView = findViewById(R.id.v_native_play_pause);
        nextView = findViewById(R.id.v_native_next);
        musicTextView = findViewById(R.id.tv_music);
        audioNameView = findViewById(R.id.tv_audio_name);
        playPauseIcon = findViewById(R.id.iv_music_play_pause);
        nextIcon = findViewById(R.id.iv_music_next);
        dividerView = findViewById(R.id.v_divider);
        musicIcon = findViewById(R.id.iv_music);
        nativeBlockView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                skipFragment(1);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "本地音乐");
            }
        });
        playPauseView.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "本地音乐-播放暂停");
                // An empty saved-track value means there is nothing to resume, so the tap opens
                // the local music screen instead of toggling playback.
                String audioInfo = SpMusicUtil.getString(getContext(), "SP_PLAYING_INFO", null);
                if (TextUtils.isEmpty(audioInfo)) {
                    skipFragment(1);
                    return;
                }
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    // The type is marked local before the presenter toggles playback; with no
                    // MusicPlaying instance the tap has no effect.
                    musicPlaying.checkAndSetMusicType("local");
                    musicPresenter.playOrPause("BTN_CLICK");
                }
            }
        });
        nextView.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "本地音乐-下一曲");
                String audioInfo = SpMusicUtil.getString(getContext(), "SP_PLAYING_INFO", null);
                if (TextUtils.isEmpty(audioInfo)) {
                    skipFragment(1);
                    return;
                }
                // This follows the same flow as play/pause: fall back to the music screen when
                // nothing is saved, otherwise set the local type and ask the presenter for the
                // next track.
                MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
                if (musicPlaying != null) {
                    musicPlaying.checkAndSetMusicType("local");
                    musicPresenter.playNext("BTN_CLICK");
                }
            }
        });
        // The theme is applied before the presenter exists, which works because onThemeChanged
        // reads only the views and the player state, not the presenter.
        onThemeChanged(ThemeManager.get().getTheme());

        // The presenter is set up in this order: init with this card as its view, set type local,
        // register callbacks, then bindSuccess. The destroy call in onDestroy is the counterpart.
        musicPresenter = new MusicHomePresenter();
        musicPresenter.init(this, getContext());
        musicPresenter.setType("local");
        musicPresenter.registerCallBack();
        musicPresenter.bindSuccess();

        // This runs after the presenter is bound, so a later playingInfo callback can replace the
        // title shown here.
        restoreSavedTitle();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        musicTextView.setTextColor(theme.color(R.color.c_t1));
        audioNameView.setTextColor(theme.color(R.color.c_t5));
        musicIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_localmusic));
        // Each orientation has its own set of three background drawables, matched to the layout
        // inflated in onCreate.
        if (OrientationManager.get().isLand(getContext())) {
            nativeBlockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top));
            playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_left));
            nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_right));
        } else {
            nativeBlockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left));
            playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_top));
            nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_bottom));
        }
        nextIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_next));
        updatePlayPauseIcon(theme);
        // The divider is the only view null-checked here; every other view is dereferenced
        // directly.
        if (dividerView != null) {
            dividerView.setBackgroundColor(theme.color(R.color.c_l6));
        }
    }

    /**
     * Shows the pause icon when local music is the current type, playing and not locked;
     * otherwise shows the play icon.
     */
    private void updatePlayPauseIcon(Theme theme) {
        // All three conditions must hold for the pause icon. Example: local type and playing, but
        // locked, gives the play icon.
        if (isLocalMusicPlaying() && MusicPlayerStatusManager.isOriginalPlaying()
                && !MusicPlayerStatusManager.isLocked()) {
            playPauseIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_pause));
        } else {
            playPauseIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
        }
    }

    /**
     * Whether the current music type is local music.
     */
    private boolean isLocalMusicPlaying() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // With no MusicPlaying instance this returns false, so the card treats the music as not
        // local.
        return musicPlaying != null && "local".equals(musicPlaying.getCurrentMusicType());
    }

    @Override
    public void clearAllStatus() {
    }

    @Override
    public void playingProgress(int position) {
    }

    @Override
    public void playingInfo(AudioAlbum album, AudioInfo music) {
        // Info is ignored when the type is not local, so another source's title does not overwrite
        // this card.
        if (!isLocalMusicPlaying()) return;
        if (audioNameView == null) return;
        // The update is posted to the view's queue so the text is set on the UI thread whichever
        // thread delivers the callback; an empty title hides the view.
        audioNameView.post(() -> {
            audioNameView.setText(music.getTitle());
            audioNameView.setVisibility(TextUtils.isEmpty(music.getTitle()) ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void playingAlbumBmp(Bitmap bitmap) {
    }

    @Override
    public void playingQQConncected() {
    }

    @Override
    public void playingQQDiscovered() {
    }

    @Override
    public void playingQQDisconnected() {
    }

    @Override
    public void onlyRefreshList(List<AudioInfo> list) {
    }

    /**
     * Music paused, update play icon.
     */
    @Override
    public void playingPause(boolean isForceStop) {
        L.d("MirrorNativeMusicCard", "playingPause() ---------->");
        // Unlike playingPlay, this switches to the play icon without checking the music type.
        playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
    }

    /**
     * Music playing, update pause icon when the current type is local music.
     */
    @Override
    public void playingPlay() {
        if (!isLocalMusicPlaying()) return;
        playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_pause));
    }

    @Override
    public void skipFragment(int type) {
        // The A2DP dialog helper is called before any navigation, on both branches.
        BlueToothPhoneTools.showSwitchA2DPDialog();
        // With moto home and an Activity context, the music screen is stacked on top, and skipped
        // if it is already on top to avoid duplicates. Otherwise it replaces the whole stack.
        if (KeyConfig.get().supportMotoHome() && getContext() instanceof Activity) {
            if (!(LayerManager.get().getTop() instanceof LocalMusicFragmentLayer)) {
                LayerManager.get().add(new LocalMusicFragmentLayer());
            }
        } else {
            LayerManager.get().replaceAll(new LocalMusicFragmentLayer());
        }
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.MUSIC;
    }

    /**
     * These overloads default to a null bundle and a non-component click.
     */
    public static void topClick() {
        topClick(null);
    }

    public static void topClick(Bundle arg) {
        topClick(arg, false);
    }

    /**
     * Both branches return without navigating when the top layer is a LocalMusicFragmentLayer
     * whose own fragment stack already shows a LocalMusicLayer. A LocalMusicFragmentLayer showing
     * anything else is replaced.
     */
    public static void topClick(Bundle arg, boolean isClickComponent) {
        if (isClickComponent) {
            // Component clicks act on the phone-side layer manager; when there is none, nothing
            // happens.
            LayerManagerImpl phoneManager = LayerManager.get().getPhoneImpl();
            if (phoneManager == null) {
                return;
            }
            Layer top = phoneManager.getTop();
            if (top instanceof LocalMusicFragmentLayer) {
                LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
                if (fragmentLayerManager != null) {
                    Layer fragmentTop = fragmentLayerManager.getTop();
                    if (fragmentTop instanceof LocalMusicLayer) {
                        return;
                    }
                }
            }
            phoneManager.replaceAll(new LocalMusicFragmentLayer(), arg);
        } else {
            Layer top = LayerManager.get().getTop();
            if (top instanceof LocalMusicFragmentLayer) {
                LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
                if (fragmentLayerManager != null) {
                    Layer fragmentTop = fragmentLayerManager.getTop();
                    if (fragmentTop instanceof LocalMusicLayer) {
                        return;
                    }
                }
            }
            // Over a MirrorHomeMotoLayer the music screen is added, so the home layer stays
            // beneath it; over any other top layer the stack is replaced.
            if (LayerManager.get().getTop() instanceof MirrorHomeMotoLayer) {
                LayerManager.get().add(new LocalMusicFragmentLayer(), arg);
            } else {
                LayerManager.get().replaceAll(new LocalMusicFragmentLayer(), arg);
            }
        }
    }

    @Override
    public void initSuccess() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check is needed because the presenter exists only once onCreate has reached the
        // point where it is created.
        if (musicPresenter != null) {
            musicPresenter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback may have changed while the card was not resumed, so the icon is recomputed from
        // the current state.
        updatePlayPauseIcon(ThemeManager.get().getTheme());
        if (musicPresenter != null) {
            musicPresenter.checkInitLocalAudioList();
        }
        // If the TextView has no content, restore the saved title.
        if (audioNameView != null && TextUtils.isEmpty(audioNameView.getText().toString().trim())) {
            // Because of the trim above, whitespace-only text also counts as empty.
            restoreSavedTitle();
        }
    }

    @Override
    public void onHlsException() {

    }
}
