/*
 * Home-screen card for network radio that reflects the radio player's state and offers open,
 * play/pause and next controls. onCreate inflates a layout for the current orientation, wires the
 * click handlers and applies the current theme. It then builds a MusicHomePresenter typed as
 * "radio" and registers it, so playback callbacks arrive through the IMusicHome methods below. The
 * saved radio entry under SP_RADIO_PLAYING_INFO is shared state: whether it exists decides if the
 * buttons control playback or open the radio page, and its title seeds the name label. onDestroy
 * releases the presenter.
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
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.presenter.MusicHomePresenter;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMainLayer;
import net.fennora.sytaren.music.ui.mirror.radio.RadioMusicFragmentLayer;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorRadioCard extends IMirrorCard implements IMusicHome {

    private View topView;
    private View playPauseView;
    private View nextView;
    private TextView musicText;
    private TextView audioNameText;

    public MirrorRadioCard(Context context) {
        super(context);
    }

    private ImageView playPauseIcon;
    private ImageView musicIcon;
    private ImageView nextIcon;
    private View dividerView;
    private MusicHomePresenter musicPresenter;

    /**
     * Opens the radio page from outside the card. If the top layer is already a
     * RadioMusicFragmentLayer whose own inner stack shows RadioMainLayer, nothing happens. In
     * every other case the whole layer stack is replaced by a fresh RadioMusicFragmentLayer, with
     * isRemainLast taken from supportMotoHome.
     */
    public static void topClick() {
        Layer top = LayerManager.get().getTop();
        if (top instanceof RadioMusicFragmentLayer) {
            LayerManagerImpl impl = top.getFragmentLayerManager();
            if (impl != null) {
                Layer innerTop = impl.getTop();
                if (innerTop instanceof RadioMainLayer) {
                    return;
                }
            }
        }
        Bundle mBundle = new Bundle();
        mBundle.putBoolean("isRemainLast", KeyConfig.get().supportMotoHome());
        LayerManager.get().replaceAll(new RadioMusicFragmentLayer(), mBundle);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.RADIO_MUSIC;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The layout depends on orientation, and onThemeChanged picks matching backgrounds with
        // the same isLand check, so the two must agree.
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ?
                R.layout.mirror_radio_card_land : R.layout.mirror_radio_card_port, this);

        topView = findViewById(R.id.rl_top);
        playPauseView = findViewById(R.id.rl_bottom_left_music);
        nextView = findViewById(R.id.rl_bottom_right_music);
        musicText = (TextView) findViewById(R.id.tv_music);
        audioNameText = (TextView) findViewById(R.id.tv_audio_name);
        playPauseIcon = (ImageView) findViewById(R.id.iv_music_play_pause);
        nextIcon = (ImageView) findViewById(R.id.iv_music_next);
        // topView, playPauseView and nextView are each looked up twice; the later lookups (radio
        // block, play/pause block, next block) are the views that get the click handlers and the
        // themed backgrounds.
        topView = findViewById(R.id.v_radio_block);

        topView.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                skipFragment(1);
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "网络电台");
            }
        });

        dividerView = findViewById(R.id.v_divider);
        musicIcon = (ImageView) findViewById(R.id.iv_music);
        playPauseView = findViewById(R.id.v_radio_play_pause);
        // Both transport buttons build their listener with the same "musicLock" key and 1000
        // value. Without a network connection a toast is shown and nothing else happens.
        playPauseView.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            public void onSingleClick(View v) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "网络电台-播放暂停");

                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }

                // 已保存电台播放信息时直接播放/暂停,否则跳转到电台页面
                if (!TextUtils.isEmpty(SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_INFO", null))) {
                    // Setting the shared playing type to radio first makes playingPlay and
                    // updatePlayPauseIcon, which ignore non-radio types, treat the state that
                    // follows as radio.
                    MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                    if (playing != null) {
                        playing.checkAndSetMusicType("radio");
                    }

                    musicPresenter.playOrPause("BTN_CLICK");
                } else {
                    skipFragment(1);
                }
            }
        });

        nextView = findViewById(R.id.v_radio_next);
        nextView.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            public void onSingleClick(View v) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "网络电台-下一曲");

                if (!NetUtils.isOpenNetWork(getContext())) {
                    MToast.show(getContext(), R.string.stander_network_avoid);
                    return;
                }

                // 没有保存的电台播放信息时跳转到电台页面,否则播放下一个
                if (TextUtils.isEmpty(SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_INFO", null))) {
                    skipFragment(1);
                } else {
                    MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                    if (playing != null) {
                        playing.checkAndSetMusicType("radio");
                    }

                    musicPresenter.playNext("BTN_CLICK");
                }
            }
        });

        // This must run after every view above is found, because onThemeChanged dereferences all
        // of them except dividerView. It does not touch the presenter, which is created only
        // afterwards.
        onThemeChanged(ThemeManager.get().getTheme());

        musicPresenter = new MusicHomePresenter();
        musicPresenter.init(this, getContext());
        musicPresenter.setType("radio");
        // init, setType and registerCallBack run in this order when the card is created; the click
        // handlers above read musicPresenter only later, when tapped.
        musicPresenter.registerCallBack();

        // Restores the last radio title. A missing key gives null JSON, and any parse failure is
        // caught and logged, leaving the label as the layout defines it. The label is shown only
        // for a non-empty title.
        try {
            String songInfoJson = SpMusicUtil.getString(getContext(), "SP_RADIO_PLAYING_INFO", null);
            AudioInfo songInfo = GsonUtils.fromJson(songInfoJson, AudioInfo.class);
            if (songInfo != null && !TextUtils.isEmpty(songInfo.getTitle())) {
                audioNameText.setText(songInfo.getTitle());
                audioNameText.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            L.e("MirrorRadioCard", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check guards a card destroyed before onCreate assigned the presenter.
        if (musicPresenter != null) {
            musicPresenter.destroy();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the icon from the current player state instead of relying on the last
        // callback.
        updatePlayPauseIcon(ThemeManager.get().getTheme());
    }

    /**
     * Reapplies colours and drawables for the theme. Backgrounds come as a landscape top /
     * bottom-left / bottom-right set or a portrait left / right-top / right-bottom set.
     * dividerView is null-checked because findViewById returns null when the inflated layout has
     * no v_divider.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        musicText.setTextColor(theme.color(R.color.c_t1));
        audioNameText.setTextColor(theme.color(R.color.c_t5));
        musicIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_radio));
        if (OrientationManager.get().isLand(getContext())) {
            topView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top));
            playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_left));
            nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_right));
        } else {
            topView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left));
            playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_top));
            nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_bottom));
        }
        nextIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_next));
        updatePlayPauseIcon(theme);
        if (dividerView != null) {
            dividerView.setBackgroundColor(theme.color(R.color.c_l6));
        }
    }

    @Override
    public void onHlsException() {
        // 不响应该事件
    }

    @Override
    public void initSuccess() {
    }

    @Override
    public void clearAllStatus() {
    }

    @Override
    public void playingPause(boolean isForceStop) {
        L.d("MirrorRadioCard", "playingPause() ---------->");
        playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
    }

    @Override
    public void onlyRefreshList(List<AudioInfo> mList) {

    }

    @Override
    public void playingPlay() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if (!"radio".equals(playing != null ? playing.getCurrentMusicType() : null)) return;
        MusicPlaying mMusicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (mMusicPlaying != null && mMusicPlaying.isHlsError()) {
            playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
        } else {
            playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_pause));
        }
    }


    @Override
    public void playingAlbumBmp(Bitmap bitmap) {

    }

    @Override
    public void playingInfo(AudioAlbum currentAlbum, final AudioInfo currentMusic) {
        if ("radio".equals(currentAlbum.getSource())) {
            if (audioNameText == null) return;
            audioNameText.post(() -> {
                audioNameText.setText(currentMusic.getTitle());
                audioNameText.setVisibility(TextUtils.isEmpty(currentMusic.getTitle()) ? GONE : VISIBLE);
            });
        }

    }

    @Override
    public void playingProgress(int currentPosition) {

    }

    @Override
    public void playingQQDiscovered() {

    }

    @Override
    public void playingQQConncected() {

    }

    @Override
    public void playingQQDisconnected() {

    }

    @Override
    public void skipFragment(int type) {
        BlueToothPhoneTools.showSwitchA2DPDialog();
        if (KeyConfig.get().supportMotoHome() && getContext() instanceof Activity) {
            Layer topInstance = LayerManager.get().getTop();
            if (!(topInstance instanceof RadioMusicFragmentLayer)) {
                LayerManager.get().add(new RadioMusicFragmentLayer());
            }
        } else {
            LayerManager.get().replaceAll(new RadioMusicFragmentLayer());
        }
    }

    /**
     * The pause icon appears only when all three hold: the shared type is radio, the player is
     * playing, and the status manager is not locked. For example, radio playing while locked still
     * shows play.
     */
    private void updatePlayPauseIcon(Theme theme) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        boolean isRadio = "radio".equals(playing != null ? playing.getCurrentMusicType() : null);
        if (isRadio && MusicPlayerStatusManager.isOriginalPlaying() && !MusicPlayerStatusManager.isLocked()) {
            playPauseIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_pause));
        } else {
            playPauseIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
        }
    }
}
