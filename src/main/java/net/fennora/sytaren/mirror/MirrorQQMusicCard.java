/*
 * A home-screen card shows QQ Music's state and offers play/pause, next-track and open actions.
 * onCreate inflates a layout for the current orientation and binds the views. It then creates the
 * presenter and applies the theme, and registers a package listener so the card redraws when QQ
 * Music is installed or removed. updateView switches the whole card between an installed look and
 * an uninstalled look. The presenter calls back through onSongChanged, onStateChanged and
 * onDisconnect to refresh the title and the play icon. Taps all pass through one throttled
 * listener. When the controller is not connected, the requested action is handed to the controller
 * and the QQ music layer is shown. onDestroy must run to release the presenter and unregister the
 * package listener.
 */
package net.fennora.sytaren.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.tencent.qqmusic.third.api.contract.Data;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerManagerImpl;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.presenter.QQHomePresenter;
import net.fennora.sytaren.music.qq.IConnectedAction;
import net.fennora.sytaren.music.qq.QQConstant;
import net.fennora.sytaren.music.qq.QQMusicController;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicFragmentLayer;
import net.fennora.sytaren.music.ui.mirror.layer.QQMusicHomeLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.thirdapp.entity.AppInfo;
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction;
import net.fennora.sytaren.thirdapp.receiver.InstallAppBroadcastReceiver;
import net.fennora.sytaren.utils.BlueToothPhoneTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

/**
 * Implementing SongChangeListener lets the presenter created in onCreate push song, play-state and
 * disconnect events straight into this card.
 */
public class MirrorQQMusicCard extends IMirrorCard implements QQHomePresenter.SongChangeListener {

    private View blockView;
    private TextView titleText;
    private ImageView iconImage;
    private TextView songNameText;
    private ImageView playPauseIcon;
    private ImageView nextIcon;
    private Group actionGroup;
    private TextView notInstallText;
    private View playPauseView;
    private View nextView;
    /**
     * Every use checks this view for null, so a layout may leave out v_divider.
     */
    private View dividerView;
    private QQHomePresenter presenter;
    private QQMusicController musicController;
    /**
     * The exact instance registered in onCreate is kept so that onDestroy can unregister it.
     */
    private InstallPackageAction installListener;

    /**
     * The shared single-click guard with a 1000 ms window drops repeated taps on any of the card
     * buttons within that window. IMirrorCard runs onCreate() from its constructor, before this
     * class's field initializers, so the listener is made on first use (clickListener()) instead
     * of in an initializer.
     */
    private OnSingleClickListener clickListener;

    /**
     * updateView calls this for all four clickable views, so they share one listener instance and
     * therefore one time window.
     */
    private OnSingleClickListener clickListener() {
        if (clickListener == null) {
            clickListener = newClickListener();
        }
        return clickListener;
    }

    /**
     * The listener dispatches on the tapped view's id. isClickFromHome is passed as true only when
     * the card's context is an Activity.
     */
    private OnSingleClickListener newClickListener() {
        return new OnSingleClickListener("musicLock", 1000) {
            @Override
            public void onSingleClick(View v) {
                int id = v.getId();
                if (id == R.id.v_qqmusic_play_pause) {
                    onPlayPauseClick(getContext() instanceof Activity);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "QQ音乐-播放暂停");
                } else if (id == R.id.v_qqmusic_next) {
                    onNextClick(getContext() instanceof Activity);
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "card_button_click", "QQ音乐-下一曲");
                } else if (id == R.id.v_qqmusic_block || id == R.id.tv_not_install) {
                    openQQMusic((getContext() instanceof Activity));
                    MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "QQ音乐");
                }
            }
        };
    }

    public MirrorQQMusicCard(Context context) {
        super(context);
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.QQ_MUSIC;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The orientation chosen here for the layout is checked again in updateView to pick the
        // matching background drawables.
        inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_qq_music_card_land : R.layout.mirror_qq_music_card_port, this);
        blockView = findViewById(R.id.v_qqmusic_block);
        titleText = findViewById(R.id.tv_music);
        iconImage = findViewById(R.id.iv_music);
        songNameText = findViewById(R.id.tv_audio_name);
        playPauseIcon = findViewById(R.id.iv_music_play_pause);
        nextIcon = findViewById(R.id.iv_music_next);
        actionGroup = findViewById(R.id.group_action_bottom);
        notInstallText = findViewById(R.id.tv_not_install);
        playPauseView = findViewById(R.id.v_qqmusic_play_pause);
        nextView = findViewById(R.id.v_qqmusic_next);
        dividerView = findViewById(R.id.v_divider);
        // The presenter must exist before updatePlayPauseIcon runs, because that method reads
        // presenter.isPlaying().
        presenter = new QQHomePresenter(getContext(), this);
        musicController = QQMusicController.getInstance(getContext());

        // The cached title is written before onThemeChanged runs, so the empty-text check in
        // updateView sees it and keeps the song name visible.
        if (QQMusicController.isAppInstalled() && QQConstant.CURRENT_PLAY_SONG != null) {
            songNameText.setVisibility(VISIBLE);
            songNameText.setText(QQConstant.CURRENT_PLAY_SONG.getTitle());
        }
        onThemeChanged(ThemeManager.get().getTheme());
        updatePlayPauseIcon();

        presenter.getPlayState();
        updateView();
        registInstallListener();
    }

    /**
     * The listener reacts only to the package com.tencent.qqmusic, compared case-insensitively,
     * and it ignores null app info. Each matching add or remove re-runs updateView, which reads
     * the install state again.
     */
    private void registInstallListener() {
        installListener = new InstallPackageAction() {
            @Override
            public void onPackageAdd(AppInfo appInfo) {
                L.d("MirrorQQMusicCard", "onPackageAdd : " + appInfo);
                if (appInfo == null)
                    return;
                if ("com.tencent.qqmusic".equalsIgnoreCase(appInfo.getPackage_name()))
                    updateView();
            }

            @Override
            public void onPackageRemove(AppInfo appInfo) {
                L.d("MirrorQQMusicCard", "onPackageRemove : " + appInfo);
                if (appInfo == null)
                    return;
                if ("com.tencent.qqmusic".equalsIgnoreCase(appInfo.getPackage_name()))
                    updateView();
            }

            @Override
            public int getInstallActionOrder() {
                return 3;
            }
        };
        InstallAppBroadcastReceiver.registInstallPackageListener(installListener);
    }

    /**
     * The card has two looks. When installed, it shows the action group and divider and hides the
     * "not installed" text. When not installed, it does the reverse, dims the title and icon, and
     * uses the disabled backgrounds. Landscape uses top and bottom pieces, and portrait uses left
     * and right pieces.
     */
    private void updateView() {
        Theme theme = ThemeManager.get().getTheme();
        if (QQMusicController.isAppInstalled()) {
            actionGroup.setVisibility(VISIBLE);
            notInstallText.setVisibility(GONE);
            if (dividerView != null)
                dividerView.setVisibility(VISIBLE);
            if (OrientationManager.get().isLand(getContext())) {
                blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top));
                playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_left));
                nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_right));
            } else {
                blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left));
                playPauseView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_top));
                nextView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_bottom));
            }
            nextIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_next));
            // An installed app with no known song, such as a fresh start with no cached title,
            // leaves the text empty, so the line is hidden.
            songNameText.setVisibility(TextUtils.isEmpty(songNameText.getText().toString()) ? GONE : VISIBLE);
            titleText.setTextColor(theme.color(R.color.c_t1));
            iconImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_qqmusic));
        } else {
            actionGroup.setVisibility(GONE);
            notInstallText.setVisibility(VISIBLE);
            if (dividerView != null)
                dividerView.setVisibility(GONE);
            if (OrientationManager.get().isLand(getContext())) {
                blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_top_disable));
                notInstallText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_land_bottom_disable));
            } else {
                blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_left_disable));
                notInstallText.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card_port_right_disable));
            }
            songNameText.setVisibility(GONE);
            titleText.setTextColor(theme.color(R.color.c_t8));
            iconImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_qqmusic_disabled));
        }
        songNameText.setTextColor(theme.color(R.color.c_t5));
        notInstallText.setTextColor(theme.color(R.color.c_t8));
        // The listeners are set again on every redraw. Assigning the same listener again simply
        // replaces the previous one.
        playPauseView.setOnClickListener(clickListener());
        nextView.setOnClickListener(clickListener());
        blockView.setOnClickListener(clickListener());
        notInstallText.setOnClickListener(clickListener());
    }

    /**
     * When nothing is playing and there is no network, the method only shows a toast. Skipping is
     * still allowed offline while music plays. If the app is not installed, every layer is
     * replaced with the QQ music layer, carrying isRemainLast. If the controller is connected, the
     * skip is sent at once.
     */
    private void onNextClick(boolean isClickFromHome) {
        if (!MusicServiceManager.get().isPlaying() && !NetUtils.isOpenNetWork(getContext())) {
            MToast.show(getContext(), R.string.stander_network_avoid);
            return;
        }
        if (!QQMusicController.isAppInstalled()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isRemainLast", KeyConfig.get().supportMotoHome());
            LayerManager.get().replaceAll(new QQMusicFragmentLayer(), bundle);
        } else if (musicController.isConnected()) {
            presenter.next("BTN_CLICK");
        } else {
            // While disconnected, the skip is not sent now. It is stored on the controller as its
            // connected action, and then the layer is shown.
            IConnectedAction connectedAction = () -> presenter.next("BTN_CLICK");
            musicController.setConnectedAction(connectedAction);
            showQQMusicLayer(isClickFromHome);
        }
    }

    /**
     * This follows the same network guard as onNextClick. When the app is not installed, it uses
     * add rather than replaceAll only for a home click with moto-home support, and it passes no
     * bundle.
     */
    private void onPlayPauseClick(boolean isClickFromHome) {
        if (!MusicServiceManager.get().isPlaying() && !NetUtils.isOpenNetWork(getContext())) {
            MToast.show(getContext(), R.string.stander_network_avoid);
            return;
        }
        if (!QQMusicController.isAppInstalled()) {
            if (KeyConfig.get().supportMotoHome() && isClickFromHome)
                LayerManager.get().add(new QQMusicFragmentLayer());
            else
                LayerManager.get().replaceAll(new QQMusicFragmentLayer());
        } else if (musicController.isConnected()) {
            // The direct call passes 2, while the deferred call below passes 0.
            presenter.playOrPause("BTN_CLICK", 2);
        } else {
            IConnectedAction connectedAction = () -> presenter.playOrPause("BTN_CLICK", 0);
            musicController.setConnectedAction(connectedAction);
            showQQMusicLayer(isClickFromHome);
        }
    }

    /**
     * The icon follows presenter.isPlaying() at call time. A playing state shows the pause
     * drawable; anything else shows the play drawable.
     */
    private void updatePlayPauseIcon() {
        if (presenter.isPlaying())
            playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable. theme_ivi_cardhome_ic_pause));
        else
            playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
    }

    /**
     * The context argument is not read. isClickFromHome is always false, so the layer replaces all
     * others unless it is already showing.
     */
    public static void topClick(Context context) {
        showQQMusicLayer(false);
    }

    private static void showQQMusicLayer(boolean isClickFromHome) {
        // The A2DP switch dialog is requested before the top-layer check, so it is asked for even
        // when the method returns early.
        BlueToothPhoneTools.showSwitchA2DPDialog();
        Layer top = LayerManager.get().getTop();
        // Already showing the QQ music home layer on top
        if (top instanceof QQMusicFragmentLayer) {
            LayerManagerImpl fragmentLayerManager = top.getFragmentLayerManager();
            if (fragmentLayerManager != null && fragmentLayerManager.getTop() instanceof QQMusicHomeLayer)
                return;
        }
        // add is used only when moto-home support and a home click are both true. Every other case
        // goes through replaceAll.
        if (KeyConfig.get().supportMotoHome() && isClickFromHome)
            LayerManager.get().add(new QQMusicFragmentLayer());
        else
            LayerManager.get().replaceAll(new QQMusicFragmentLayer());
    }

    /**
     * This package-level entry point gives callers outside the class the same behaviour as
     * showQQMusicLayer.
     */
    static void openQQMusic(boolean isClickFromHome) {
        showQQMusicLayer(isClickFromHome);
    }

    /**
     * The presenter is released and the same listener instance from registInstallListener is
     * unregistered. Without this, package events would keep reaching a dead card.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
        InstallAppBroadcastReceiver.unRegistInstallPackageListener(installListener);
    }

    /**
     * On disconnect only the icon resets to play. The last song title stays on screen.
     */
    @Override
    public void onDisconnect() {
        playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
    }

    @Override
    public void onSongChanged(Data.Song song) {
        // A null song is ignored, so the previous title remains.
        if (song != null) {
            songNameText.setVisibility(VISIBLE);
            songNameText.setText(song.getTitle());
        }
    }

    @Override
    public void onStateChanged(int state) {
        if(state == 4){//播放
            playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable. theme_ivi_cardhome_ic_pause));
            // The title is rewritten only when a cached song exists and the text is empty or
            // differs. For example, empty text with a cached title "A" becomes "A" and turns
            // visible, while a matching title is left untouched.
            if (QQConstant.CURRENT_PLAY_SONG != null && (TextUtils.isEmpty(songNameText.getText()) || !TextUtils.equals(songNameText.getText(), QQConstant.CURRENT_PLAY_SONG.getTitle()))) {
                songNameText.setText(QQConstant.CURRENT_PLAY_SONG.getTitle());
                songNameText.setVisibility(VISIBLE);
            }
        }else{
            playPauseIcon.setImageDrawable(ThemeManager.get().getTheme().drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_play));
        }
    }

    /**
     * onCreate also calls this, so the first full redraw happens here. The divider colour is
     * applied after updateView, which only sets the divider's visibility.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        updateView();
        updatePlayPauseIcon();
        if (dividerView != null)
            dividerView.setBackgroundColor(theme.color(R.color.c_l6));
    }


}
