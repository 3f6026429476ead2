/*
 * A home-screen card for the "xmly" music source. It inflates a portrait or landscape layout,
 * wires three click areas, and keeps a title and a play/pause icon in step with playback. The
 * block click opens XmlyMusicFragmentLayer. The play/pause and next buttons need a network
 * connection. Without saved playing info they open the same layer; otherwise they mark the shared
 * player as "xmly" and hand the action to a MusicHomePresenter. That presenter is created in
 * onCreate with this card as its IMusicHome view, reports playback through the playing* callbacks,
 * and is destroyed in onDestroy.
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
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMainLayer;
import net.fennora.sytaren.music.ui.mirror.xmly.main.XmlyMusicFragmentLayer;
import net.fennora.sytaren.music.view.IMusicHome;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorXmlyMusicCard extends IMirrorCard implements IMusicHome {
    private View xmlyBlock;
    private View playPauseView;
    private View nextView;
    private TextView musicText;
    private TextView audioNameText;
    private ImageView playPauseIcon;
    private ImageView nextIcon;
    private View divider;
    private ImageView albumImage;
    /**
     * Created and registered in onCreate, so it is null before then; onDestroy checks for that.
     */
    private MusicHomePresenter presenter;

    public MirrorXmlyMusicCard(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The layout is chosen once, from the orientation at creation time. onThemeChanged checks
        // the orientation again to pick matching backgrounds.
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_xmyl_music_card_land : R.layout.mirror_xmly_music_card_port, this);
        xmlyBlock = findViewById(R.id.v_xmly_block);
        playPauseView = findViewById(R.id.v_xmly_play_pause);
        nextView = findViewById(R.id.v_xmly_next);
        musicText = findViewById(R.id.tv_music);
        audioNameText = findViewById(R.id.tv_audio_name);
        playPauseIcon = findViewById(R.id.iv_music_play_pause);
        nextIcon = findViewById(R.id.iv_music_next);
        divider = findViewById(R.id.v_divider);
        albumImage = findViewById(R.id.iv_music);
        // The block click always opens the music layer, whatever the playback state.
        xmlyBlock.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "喜马拉雅");
                skipFragment(1);
            }
        });
        // The play/pause and next listeners pass the same "musicLock" key and 1000 to
        // OnSingleClickListener.
        playPauseView.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View view) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "喜马拉雅-播放暂停");
                // With no network, only a toast is shown and neither the layer nor the player is
                // touched.
                if(NetUtils.isOpenNetWork(getContext())) {
                    // A missing or empty saved entry under "SP_XMLY_PLAYING_INFO" means there is
                    // nothing to resume, so the user is sent to the music layer to pick audio.
                    if (TextUtils.isEmpty(SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_INFO", null))) {
                        skipFragment(1);
                    } else {
                        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                        if (playing != null) {
                            // The shared player's type is set to "xmly" before the presenter acts,
                            // so the toggle applies to this source. If no MusicPlaying exists, the
                            // presenter is still called.
                            playing.checkAndSetMusicType("xmly");
                        }
                        presenter.playOrPause("BTN_CLICK");
                    }
                }else{
                    MToast.show(getContext(), R.string.stander_network_avoid);
                }
            }
        });
        nextView.setOnClickListener(new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View view) {
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "喜马拉雅-下一曲");
                if(NetUtils.isOpenNetWork(getContext())) {
                    // Same check as the play/pause button: without saved info, "next" opens the
                    // layer instead.
                    if (TextUtils.isEmpty(SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_INFO", null))) {
                        skipFragment(1);
                    } else {
                        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
                        if (playing != null) {
                            playing.checkAndSetMusicType("xmly");
                        }
                        presenter.playNext("BTN_CLICK");
                    }
                }else{
                    MToast.show(getContext(), R.string.stander_network_avoid);
                }
            }
        });
        // Must come after every findViewById above because it dereferences those views. It runs
        // before the presenter exists, which refreshPlayPauseIcon does not need.
        onThemeChanged(ThemeManager.get().getTheme());
        presenter = new MusicHomePresenter();
        presenter.init(this, getContext());
        // The type is set before registerCallBack so the presenter is bound to "xmly" when
        // callbacks start.
        presenter.setType("xmly");
        presenter.registerCallBack();
        try {
            // Restores the last title from the saved JSON. Any parse failure, including a null
            // string, is caught and logged, and the layout's default text stays.
            String audioString = SpMusicUtil.getString(getContext(), "SP_XMLY_PLAYING_INFO", null);
            AudioInfo audio = GsonUtils.fromJson(audioString, AudioInfo.class);
            if (audio != null) {
                // An empty title leaves audioNameText with whatever visibility the layout gave it.
                if (!TextUtils.isEmpty(audio.getTitle())) {
                    audioNameText.setText(audio.getTitle());
                    audioNameText.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            L.e("MirrorXmlyMusicCard", e);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Releases the presenter's registration. A card destroyed before onCreate has a null
            // presenter and skips this.
            presenter.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current playback state so the icon is correct after the card returns to the
        // screen.
        refreshPlayPauseIcon(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        musicText.setTextColor(theme.color(R.color.c_t1));
        audioNameText.setTextColor(theme.color(R.color.c_t5));
        albumImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_himalaya));

        // The background set matches the orientation used for inflation: top/bottom pieces in
        // landscape, left/right pieces in portrait.
        if (OrientationManager.get().isLand(getContext())){
            xmlyBlock.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top));
            playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_left));
            nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_right));
        }else {
            xmlyBlock.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left));
            playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_top));
            nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_bottom));
        }
        nextIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_next));
        refreshPlayPauseIcon(theme);
        // Null-checked because the divider may be absent from the inflated layout.
        if (divider != null) {
            divider.setBackgroundColor(theme.color(R.color.c_l6));
        }
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.XMLY_MUSIC;
    }

    @Override
    public void clearAllStatus() {
    }

    @Override
    public void initSuccess() {
    }

    /**
     * Shows pause only when all three hold: the current type is "xmly", MusicPlayerStatusManager
     * reports original playback, and it is not locked.
     */
    private void refreshPlayPauseIcon(Theme theme) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        // For example, type "xmly" while playing but locked gives the play icon; a null
        // MusicPlaying counts as not "xmly".
        boolean isXmly = playing != null ? "xmly".equals(playing.getCurrentMusicType()) : false;
        if (isXmly && MusicPlayerStatusManager.isOriginalPlaying() && !MusicPlayerStatusManager.isLocked()) {
            playPauseIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_pause));
        } else {
            playPauseIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
        }
    }

    @Override
    public void playingInfo(AudioAlbum album, AudioInfo audio) {
        // Info from other sources is ignored, so another player's track never replaces this card's
        // title.
        if ("xmly".equals(album.getSource())) {
            if (audioNameText == null) {
                return;
            }
            // Posted so the text change runs on the view's UI thread. An empty title hides the
            // view, unlike the restore in onCreate, which only shows it.
            audioNameText.post(() -> {
                audioNameText.setText(audio.getTitle());
                audioNameText.setVisibility(TextUtils.isEmpty(audio.getTitle()) ? GONE : VISIBLE);
            });
        }
    }

    @Override
    public void playingPlay() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        boolean isXmly = playing != null ? "xmly".equals(playing.getCurrentMusicType()) : false;
        // A play event from another music type leaves this card's icon unchanged.
        if (!isXmly) {
            return;
        }
        playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_pause));
    }

    @Override
    public void playingPause(boolean isForceStop) {
        L.d("MirrorXmlyMusicCard", "playingPause");
        // Unlike playingPlay, this does not check the current music type before switching to the
        // play icon.
        playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));

    }

    @Override
    public void playingProgress(int progress) {

    }

    @Override
    public void playingAlbumBmp(Bitmap bitmap) {

    }

    @Override
    public void onHlsException() {

    }

    @Override
    public void onlyRefreshList(List<AudioInfo> data) {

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

    /**
     * 喜马拉雅点击方法
     */
    public static void topClick() {
        // If the top layer is already XmlyMusicFragmentLayer and its inner top is XmlyMainLayer,
        // the user is already on the main music page and nothing happens.
        final Layer top = LayerManager.get().getTop();
        if (top instanceof XmlyMusicFragmentLayer) {
            final LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
            if (fragmentLayerManager != null) {
                if (fragmentLayerManager.getTop() instanceof XmlyMainLayer) {
                    return;
                }
            }
        }
        Bundle bundle = new Bundle();
        // "isRemainLast" passes the supportMotoHome setting to the new layer.
        bundle.putBoolean("isRemainLast", KeyConfig.get().supportMotoHome());
        LayerManager.get().replaceAll(new XmlyMusicFragmentLayer(), bundle);
    }

    @Override
    public void skipFragment(int fragmentIndex) {
        // The A2DP switch dialog is shown first, on every path. fragmentIndex is not read.
        BlueToothPhoneTools.showSwitchA2DPDialog();
        // In moto-home mode with an Activity context, the layer is pushed onto the stack, and only
        // when it is not already on top. Otherwise every layer is replaced by a new one.
        if (KeyConfig.get().supportMotoHome() && getContext() instanceof Activity) {
            if (!(LayerManager.get().getTop() instanceof XmlyMusicFragmentLayer)) {
                LayerManager.get().add(new XmlyMusicFragmentLayer());
            }
        } else {
            LayerManager.get().replaceAll(new XmlyMusicFragmentLayer());
        }
    }
}
