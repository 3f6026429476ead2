/*
 * Tracks which music source is current, either the phone's own player or an app reported by the VM
 * bridge, and routes play controls and car updates to that source. One `musicInfo` field holds the
 * current entry. VM callbacks, the local `PlayingCallBack` and the refresh paths write it, and
 * `getCurrentMusicInfo` may swap a foreign entry for a local one. `init` registers the local
 * playing callback and the VM callbacks, and `destroy` unregisters them. Commands take a source
 * string: the local source string goes to `MusicPlaying`, and any other value goes to
 * `VMBridge.controlMusic` only while the VM is running.
 */
package net.fennora.sytaren.ec.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.EcpEventBridge;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.SendMusicInfoManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.MusicControlEventCallback;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioAlbum;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.data.source.MusicSource;
import net.fennora.sytaren.music.data.source.local.LocalMusicController;
import net.fennora.sytaren.music.manager.Callback;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.utils.CBMusicUtils;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.music.utils.ScanUtils;
import net.fennora.sytaren.music.xmly.model.TrackBean;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_MUSIC_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NOTIFY_MUSIC_INFO_COVER;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.utils.AppIconCacheContainer;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * Car button events and UI updates both resolve the current source through this class, so the
 * `musicInfo` field decides where a press ends up.
 */
public class MusicControlManager implements IMusicControlManager {
    private static final String TAG = "MusicControlManager";
    private static final String KEY_MEDIA_SCANNER_STATUS = "MediaScanner";
    /**
     * Current source entry, null until first set. A sources value of "net.fennora" marks the local
     * player. Any other value is compared against package names in `onUnInstallAppState` and
     * `onVmAppStoped`.
     */
    private MusicInfo musicInfo;
    /**
     * Created once in `init`. A non-null value means the callback is already registered, so a
     * second `init` call does not register it twice.
     */
    private PlayingCallBack playingCallBack;
    /**
     * UI listener set by `setMusicInfoCallback`. It gets play/pause/empty-list notices for the
     * local player, and it also gates whether car button events are wired up.
     */
    private MusicInfoStatusCallback musicInfoCallback;
    /**
     * Only forwards to the base implementation. It is registered in `init` and unregistered in
     * `destroy`.
     */
    private VmAppListStatusCallback vmAppListCallback = new VmAppListStatusCallback() {
        @Override
        public void onVmPowerOn(List<VMBridge.InstallAppInfo> infos) {
            super.onVmPowerOn(infos);
        }
    };
    /**
     * Both play and pause reports are posted to the main thread, so writes to `musicInfo` from the
     * VM side happen there, like the local player callbacks.
     */
    private final VMBridge.VmMusicInfoStatusCallback vmMusicInfoCallback = new VMBridge.VmMusicInfoStatusCallback() {
        @Override
        public void onAudioFocusAbandon(String token) {
            L.d(TAG, "onAudioFocusAbandon: " + token);
        }
        @Override
        public void onPause(final VMBridge.VmMusicInfo info) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                // A VM pause is ignored while the local player is playing, so a paused VM app
                // cannot replace the local track that is actually sounding.
                if (MusicServiceManager.get().isPlaying()) {
                    return;
                }
                setCurrentMusicInfo(convertVmMusicInfo(info), "onPause");
            });
        }

        @Override
        public void onPlay(final VMBridge.VmMusicInfo info) {
            // A VM play report always takes over as the current source, with no check on the local
            // player.
            CBThreadPoolExecutor.runOnMainThread(() -> setCurrentMusicInfo(convertVmMusicInfo(info), "onPlay"));
        }
    };

    /**
     * Builds an entry of type "vm" whose sources value comes from the VM info. Song and album ids
     * are left unset.
     */
    static MusicInfo convertVmMusicInfo(VMBridge.VmMusicInfo info) {
        MusicInfo music = new MusicInfo();
        music.setSources(info.sources);
        music.setType("vm");
        music.setTitle(info.title);
        music.setSinger(info.singer);
        music.setCoverPath(info.coverPath);
        return music;
    }

    /**
     * Does two separate things. First, it tells the UI listener about the local player's current
     * track, choosing `onPlay` or `onPause` from the service's playing flag. Second, it replaces
     * `musicInfo` with that local track only when the current entry is null or already local. A
     * foreign entry survives this call unless `getCurrentMusicInfo` swapped it.
     */
    private void refreshLocalMusicInfo(String from) {
        L.d(TAG, "refreshLocalMusicInfo: from=" + from);
        if (musicInfoCallback != null) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
                if (audioInfo != null) {
                    MusicInfo convertAudioInfo = convertAudioInfo(audioInfo);
                    L.d(TAG, "refreshPhoneMusicInfo: " + convertAudioInfo);
                    if (MusicServiceManager.get().isPlaying()) {
                        musicInfoCallback.onPlay(convertAudioInfo);
                    } else {
                        musicInfoCallback.onPause(convertAudioInfo);
                    }
                }
            }
        }

        // Called for its side effect: a foreign entry may be replaced by a local "qplay" entry
        // before the check below reads `musicInfo`.
        getCurrentMusicInfo();
        if (musicInfo == null || musicInfo.getSources().equals("net.fennora")) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
                if (audioInfo != null) {
                    setCurrentMusicInfo(convertAudioInfo(audioInfo), "refreshLocalMusicInfo");
                    L.d(TAG, "refreshLocalMusicInfo: " + musicInfo.getTitle());
                }
            }
        }
    }

    /**
     * Runs when the media scan listener fires. It differs from `loadLocalMusicList` only in
     * calling `againGetAudioAlbumList`, then rebuilds the list and refreshes the current info.
     */
    private void reloadLocalMusicList() {
        LocalMusicController.get().againGetAudioAlbumList();
        LocalMusicController.get().getAudioInfoList("play_all");
        MusicUtils.checkInitLocalAudioList();
        refreshMusicInfo();
    }

    /**
     * Loads albums and the "play_all" list, initialises the local audio list, then refreshes
     * current info so the UI and `musicInfo` match what was loaded.
     */
    private void loadLocalMusicList() {
        LocalMusicController.get().getAudioAlbumList();
        LocalMusicController.get().getAudioInfoList("play_all");
        MusicUtils.checkInitLocalAudioList();
        refreshMusicInfo();
    }

    @Override
    public void destroy() {
        // Each registration made in `init` is undone here. The playing callback is only removed
        // when the player exists and a callback was created.
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null && playingCallBack != null) {
            musicPlaying.unRegisterPlayingCallBack(playingCallBack);
        }

        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(vmAppListCallback);
        VMBridge.getImpl().unregisterMusicInfoStatusCallback(vmMusicInfoCallback);
    }

    @Override
    public void init() {
        // The supplier defaults to "net.fennora" when there is no current info, so callers always
        // get a non-null source.
        SendMusicInfoManager.getInstance().setCallback(() -> {
            // Runs each time the music info sender asks for the current source. It goes through
            // `getCurrentMusicInfo`, so a "qplay" swap takes effect before the answer is returned.
            String musicSource;
            MusicInfo musicInfo = getCurrentMusicInfo();
            if(musicInfo != null){
                musicSource = musicInfo.getSources();
            }else{
                musicSource = "net.fennora";
            }
            L.d(TAG,"SendMusicInfoManager setCallback: musicSource=" + musicSource);
            return musicSource;
        });

        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        // Registration needs an existing player. The immediate refresh makes `musicInfo` reflect a
        // track that was already loaded before this manager started.
        if (musicPlaying != null && playingCallBack == null) {
            playingCallBack = new PlayingCallBack();
            musicPlaying.registerPlayingCallBackOnly(playingCallBack);
            refreshLocalMusicInfo("initLocalMusic");
        }

        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(vmAppListCallback);
        VMBridge.getImpl().registerMusicInfoStatusCallback(vmMusicInfoCallback);
    }

    @Override
    public void refreshMusicInfo() {
        refreshLocalMusicInfo("refreshMusicInfo");

        if (PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isConnecting()) {
            getCurrentMusicInfo();
            if (musicInfo != null && !musicInfo.getSources().equals("net.fennora")) {
                VMBridge.getImpl().refreshMusicInfo();
            }
        } else {
            L.e(TAG, "refreshVmMusicInfo() return because PXC disconnected");
        }
    }

    @Override
    public void sendMusicInfo2Car() {
        getCurrentMusicInfo();
        if (musicInfo != null && !musicInfo.getSources().equals("net.fennora")) {
            VMBridge.getImpl().syncMusicInfo2Car();
        }else {
            pushLocalMusicInfoToCar();
        }
    }

    /**
     * Maps a local `AudioInfo` to an entry with the local sources string. Ids are parsed as ints;
     * a null or non-numeric id becomes 0. For example, id "1234" gives 1234, while "abc" gives 0
     * and logs the stack trace.
     */
    private static MusicInfo convertAudioInfo(AudioInfo audioInfo) {
        MusicInfo info = new MusicInfo();
        info.setSources("net.fennora");
        info.setType(audioInfo.getType());

        int songId = 0;
        String sid = audioInfo.getId();
        if (sid != null) {
            try {
                songId = Integer.parseInt(sid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        info.setSongId(songId);

        int albumId = 0;
        String aid = audioInfo.getAlbumId();
        if (aid != null) {
            try {
                albumId = Integer.parseInt(aid);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        info.setAlbumId(albumId);

        info.setTitle(audioInfo.getTitle());
        info.setSinger(audioInfo.getArtist());

        return info;
    }

    private MusicInfo getCurrentMusicInfo() {
        // Only a foreign-source entry is re-checked. If the phone's own player is playing "qplay"
        // content, the stored entry is replaced with a bare "net.fennora" entry that has only a
        // type. Otherwise the stored value is returned unchanged. A null or local entry returns at
        // once with no player lookup.
        if (musicInfo == null || TextUtils.equals(musicInfo.getSources(), "net.fennora")) {
            return musicInfo;
        }
        MusicInfo newMusicInfo = null;
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            String musicType = musicPlaying.getCurrentMusicType();
            // Both conditions are needed: the local player's current type must be "qplay" and the
            // music service must report playing.
            if (TextUtils.equals("qplay", musicType) && MusicServiceManager.get().isPlaying()) {
                newMusicInfo = new MusicInfo();
                newMusicInfo.setSources("net.fennora");
                newMusicInfo.setType(musicType);
            }
        }
        L.d(TAG, "getMusicInfo: mMusicInfo=" + musicInfo + " ,newMusicInfo=" + newMusicInfo);
        if (newMusicInfo != null) {
            // Written directly rather than through `setCurrentMusicInfo`, so this swap is logged
            // only by the line above.
            musicInfo = newMusicInfo;
        }
        return musicInfo;
    }

    /**
     * Unlike `refreshLocalMusicInfo`, this overwrites `musicInfo` with the local track whatever
     * the current source is. Callers use it when local playback starts or the foreign source goes
     * away. With no player or no playing audio, `musicInfo` is left as is.
     */
    private void changeMusicLocalSources(String type) {
        L.d(TAG, "changeMusicLocalSources: from=" + type);
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            if (audioInfo != null) {
                setCurrentMusicInfo(convertAudioInfo(audioInfo), "changeMusicLocalSources");
                L.d(TAG, "changeMusicSources: " + musicInfo);
            }
        }
    }

    /**
     * Every other write to `musicInfo` goes through here, so its log shows the previous and new
     * entries together with the caller's tag.
     */
    private void setCurrentMusicInfo(MusicInfo newMusicInfo, String from){
        L.d(TAG, "setCurrentMusicInfo: from="+ from + " ,lastMusicInfo=" + musicInfo +" ,newMusicInfo=" + newMusicInfo);
        musicInfo = newMusicInfo;
    }

    /**
     * Sends the car a music info command and then a cover command. The play state is 1 when the
     * service is playing and 2 otherwise. Both branches use page 14.
     */
    private void pushLocalMusicInfoToCar() {
        MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
        if (musicPlaying != null) {
            AudioInfo audioInfo = musicPlaying.getPlayingAudioInfo();
            ECP_P2C_MUSIC_INFO music_infoForCar = new ECP_P2C_MUSIC_INFO(MainApplication.getInstance());
            ECP_P2C_NOTIFY_MUSIC_INFO_COVER music_info_coverForCar;
            // With no playing audio, the else branch still sends state 2 with no title, plus a
            // cover command with a null bitmap.
            if (audioInfo != null) {
                music_infoForCar.setTitle(audioInfo.getTitle());
                music_infoForCar.setArtist(audioInfo.getArtist());
                music_infoForCar.setPlayStats(MusicServiceManager.get().isPlaying() ? 1 : 2);
                music_infoForCar.setPage(14);
                PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(music_infoForCar);

                // Only "local" type tracks get a cover. Any other type returns here, after the
                // info command but before any cover command is built or sent.
                if (!"local".equalsIgnoreCase(audioInfo.getType())) {
                    return;
                }

                Bitmap bitmap = null;
                String musicId = audioInfo.getId();
                String albumId = audioInfo.getAlbumId();
                // Artwork needs both ids as ints. A null or non-numeric id leaves the bitmap null,
                // but the cover command is still sent.
                if (musicId != null && albumId != null) {
                    try {
                        bitmap = CBMusicUtils.getArtworkBitmap(MainApplication.getInstance()
                                , Integer.parseInt(musicId)
                                , Integer.parseInt(albumId));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                music_info_coverForCar = new ECP_P2C_NOTIFY_MUSIC_INFO_COVER(MainApplication.getInstance());
                music_info_coverForCar.setBitmap(bitmap);
            } else {
                music_infoForCar.setPlayStats(2);
                music_infoForCar.setPage(14);
                PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(music_infoForCar);
                music_info_coverForCar = new ECP_P2C_NOTIFY_MUSIC_INFO_COVER(MainApplication.getInstance());
                music_info_coverForCar.setBitmap(null);
            }

            PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(music_info_coverForCar);
        }
    }

    /**
     * The local source gets a bundled drawable, decoded again on every call. Any other value is
     * treated as a package name and looked up through the app icon cache.
     */
    @Override
    public Bitmap getSourceBitmap(String musicSource) {
        if ("net.fennora".equals(musicSource)) {
            return BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), R.drawable.icon_neutral_home_music_local);
        } else {
            return AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(MainApplication.getInstance(), musicSource, true, null);
        }
    }

    /**
     * The work runs on a pool thread. The local list is cleared and the scan flag is read under a
     * key that includes the version code, e.g. "MediaScanner" plus code 57 gives "MediaScanner57".
     * The scan therefore runs once per app version.
     */
    @Override
    public void initMusicInfo() {
        Context context = MainApplication.getInstance();

        CBThreadPoolExecutor.getThreadPoolExecutor().execute(() -> {
            LocalMusicController.get().clearLocal();

            String key = KEY_MEDIA_SCANNER_STATUS + AppUtil.getAppVersionCode();
            boolean isScan = SpUtil.getBoolean(MainApplication.getInstance(), key, false);
            if (isScan) {
                L.d(TAG, "isScan: " + AppUtil.getAppVersionCode());
            } else {
                // The flag is stored before the scan starts, so the scan is not repeated for this
                // version even if it never reaches its listener.
                SpUtil.put(MainApplication.getInstance(), key, Boolean.TRUE);
                ScanUtils.get().setListener(() -> CBThreadPoolExecutor.runOnMainThread(MusicControlManager.this::reloadLocalMusicList));
                ScanUtils.get().init(context, false);
            }
            // Runs on every call, scan or not. On a first run the list is loaded now and reloaded
            // again when the scan listener fires.
            CBThreadPoolExecutor.runOnMainThread(MusicControlManager.this::loadLocalMusicList);
        });
    }

    @Override
    public boolean next(String musicSource) {
        boolean ret = false;

        if ("net.fennora".equals(musicSource)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                try {
                    // An empty local playlist triggers `onPlayListEmpty` instead of a skip, and
                    // only when a UI listener is set.
                    if (musicPlaying.getAudioInfoList().size() > 0) {
                        musicPlaying.playNext("BTN_CLICK");
                    } else if (musicInfoCallback != null) {
                        musicInfoCallback.onPlayListEmpty();
                    }
                } catch (Exception e) {
                    ret = false;
                }
            }
        } else if (VMBridge.getImpl().isRunning()) {
            VMBridge.getImpl().controlMusic("next");
            ret = true;
        }

        return ret;
    }

    /**
     * Forces the local player back as the current source without checking what the current source
     * is: the UI is refreshed, `musicInfo` is overwritten, and the car is updated.
     */
    public void onTwinSpaceDelete() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            refreshLocalMusicInfo("onTwinSpaceDelete");
            changeMusicLocalSources("onTwinSpaceDelete");
            pushLocalMusicInfoToCar();
        });
    }

    public void onUnInstallAppState(String packageName, int type) {
        // Resolving first means a "qplay" swap may already have made the entry local, in which
        // case the package comparison below fails and nothing happens.
        getCurrentMusicInfo();
        if (musicInfo == null) return;
        
        if (!TextUtils.equals(musicInfo.getSources(), packageName)) return;

        L.d(TAG, "onUnInstallAppState: " + packageName + ", state is " + type);

        // Only state 2 switches back to the local player. Other states for the current package are
        // logged and ignored.
        if (type == 2) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                refreshLocalMusicInfo("onUnInstallAppState");
                changeMusicLocalSources("onUnInstallAppState");
                pushLocalMusicInfoToCar();
            });
        }
    }

    /**
     * Same switch-back as an uninstall in state 2, but without a state check. It acts only when
     * the stopped package is the current source.
     */
    public void onVmAppStoped(String packageName) {
        getCurrentMusicInfo();
        if (musicInfo == null) return;

        if (!TextUtils.equals(musicInfo.getSources(), packageName)) return;

        L.d(TAG, "onVmAppStoped: " + packageName);

        CBThreadPoolExecutor.runOnMainThread(() -> {
            refreshLocalMusicInfo("onVmAppStoped");
            changeMusicLocalSources("onVmAppStoped");
            pushLocalMusicInfoToCar();
        });
    }

    /**
     * In the VM branch, pause or play is chosen from the VM's own playing flag. Like `next`, it
     * returns true only for the VM path.
     */
    @Override
    public boolean playOrPause(String musicSource) {
        L.d(TAG, "playOrPause: " + musicSource + ", " + MusicPlayerStatusManager.isOriginalPlaying());

        boolean ret = false;
        if ("net.fennora".equals(musicSource)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                try {
                    if (musicPlaying.getAudioInfoList().size() > 0) {
                        musicPlaying.playPauseOrResume("BTN_CLICK");
                    } else if (musicInfoCallback != null) {
                        musicInfoCallback.onPlayListEmpty();
                    }
                } catch (Exception e) {
                    ret = false;
                }
            }
        } else if (VMBridge.getImpl().isRunning()) {
            if(VMBridge.getImpl().isVmMusicPlaying()) {
                VMBridge.getImpl().controlMusic("pause");
            } else {
                VMBridge.getImpl().controlMusic("play");
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Mirrors `next`: the local branch calls `playPrev` or reports an empty list, and the VM
     * branch sends "previous".
     */
    @Override
    public boolean prev(String musicSource) {
        boolean ret = false;
        if ("net.fennora".equals(musicSource)) {
            MusicPlaying musicPlaying = MusicPlayingManager.get().getMusicPlaying();
            if (musicPlaying != null) {
                try {
                    if (musicPlaying.getAudioInfoList().size() > 0) {
                        musicPlaying.playPrev("BTN_CLICK");
                    } else if (musicInfoCallback != null) {
                        musicInfoCallback.onPlayListEmpty();
                    }
                } catch (Exception e) {
                    ret = false;
                }
            }
        } else if (VMBridge.getImpl().isRunning()) {
            VMBridge.getImpl().controlMusic("previous");
            ret = true;
        }

        return ret;
    }

    /**
     * Passing null also detaches car button events from the event bridge. Any non-null listener
     * installs the same shared event handler.
     */
    @Override
    public void setMusicInfoCallback(MusicInfoStatusCallback callback) {
        musicInfoCallback = callback;
        EcpEventBridge.getImpl().setMusicControlEventCallback(callback != null ? musicControlEventCallback : null);
    }

    /**
     * Each car event resolves the current source first, then dispatches to the matching public
     * command. When there is no entry, the event is dropped.
     */
    private final MusicControlEventCallback musicControlEventCallback = new MusicControlEventCallback() {
        @Override
        public void onPrevEvent() {
            getCurrentMusicInfo();
            L.d(TAG, "onPrevEvent() mMusicInfo:" + musicInfo);
            if (musicInfo != null) {
                prev(musicInfo.getSources());
            }
        }

        @Override
        public void onNextEvent() {
            getCurrentMusicInfo();
            L.d(TAG, "onNextEvent() mMusicInfo:" + musicInfo);
            if (musicInfo != null) {
                next(musicInfo.getSources());
            }
        }

        @Override
        public void onPlayPauseEvent() {
            getCurrentMusicInfo();
            L.d(TAG, "onPlayPauseEvent() mMusicInfo:" + musicInfo);
            if (musicInfo != null) {
                playOrPause(musicInfo.getSources());
            }
        }
    };

    /**
     * Builds an explicit intent aimed at the home activity component, with the custom action and
     * page extra 3, and starts it from the given activity.
     */
    @Override
    public void toMusicPage(Activity activity) {
        L.d(TAG, "toMusicPage() activity:" + activity);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.EC_PAGE");
        intent.putExtra("KEY_EC_PAGE", 3);
        intent.setComponent(CheckFrontAppUtils.getHomeActivityComponent(activity));
        activity.startActivity(intent);
    }

    /**
     * Only `playingBegin`, `playingPause`, `playingResume`, `playingInfo` and `requestPlayUrl`
     * act; the other overrides are empty.
     */
    private class PlayingCallBack implements net.fennora.sytaren.music.view.PlayingCallBack {

        @Override
        public void playingBegin(AudioAlbum audioAlbum, AudioInfo playingAudio) {
            L.d(TAG, "playingBegin() ->>> isPlaying:" + MusicServiceManager.get().isPlaying());
            // The refresh runs before the forced switch, so the UI hears about the new track and
            // then `musicInfo` becomes local even if a VM app was current.
            refreshLocalMusicInfo("playingBegin");
            changeMusicLocalSources("playingBegin");
        }

        @Override
        public void playingPause(boolean isNeedToast) {
            refreshLocalMusicInfo("playingPause");
        }

        @Override
        public void playingResume() {
            L.d(TAG, "playingResume() ->>>");
            refreshLocalMusicInfo("playingResume");
        }

        @Override
        public void playingInfo() {
            L.d(TAG, "playingInfo() ->>>");
            refreshLocalMusicInfo("playingInfo");
            // Track info changes also push the local state to the car, whatever source is current.
            pushLocalMusicInfoToCar();
        }

        @Override
        public void playingLength(long duration) {

        }

        @Override
        public void playingLastLength(long duration) {

        }

        @Override
        public void playingPosition(int numAlbum) {

        }

        @Override
        public void playingModel(MusicPlaying.MusicPlayModel musicPlayModel, String currentAlbumId) {

        }

        @Override
        public void playingBufferProgress(int progress) {

        }

        @Override
        public void playingLastProgress(long progress, int total) {

        }

        @Override
        public void playingProgress(long progress, int total) {

        }

        /**
         * Shows a loader before the async lookup: the mirror loader on the top layer's context in
         * split-screen mode, otherwise the app dialog. The result path dismisses whichever kind
         * matches the mode at that moment.
         */
        @Override
        public void requestPlayUrl(String musicId, Callback<String> resultCallback) {
            if (MediaProjectService.getInstance().isSplitScreenMode()) {
                Layer layer = LayerManager.get().getTop();
                if (layer != null) MirrorLoadingUtils.show(layer.getContext());
            } else {
                SytarenDialogUtil.show();
            }
            MusicSource.get().getPlayInfo(musicId).subscribe(new SingleObserver<TrackBean.PlayInfoBean>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(TrackBean.PlayInfoBean playInfoBean) {
                    if (MediaProjectService.getInstance().isSplitScreenMode())
                        MirrorLoadingUtils.dismiss();
                    else {
                        SytarenDialogUtil.dismiss();
                    }
                    // A null result returns after dismissing the loader, so `resultCallback` is
                    // never called.
                    if (playInfoBean == null)
                        return;
                    String url = playInfoBean.getPlayUrl();

                    // An empty or null url shows the purchase prompt, but the url is still passed
                    // on to the callback below.
                    if (TextUtils.isEmpty(url)) {
                        if (MediaProjectService.getInstance().isSplitScreenMode())
                            MToast.show(net.fennora.sytaren.music.R.string.xmly_buy);
                        else
                            CToast.show(net.fennora.sytaren.music.R.string.xmly_buy);
                    }
                    // Exceptions from the player's callback are logged and not allowed to reach
                    // the observer.
                    try {
                        resultCallback.callback(url);
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (MediaProjectService.getInstance().isSplitScreenMode()) {
                        MToast.show(net.fennora.sytaren.music.R.string.xmly_buy);
                        MirrorLoadingUtils.dismiss();
                    } else {
                        CToast.show(net.fennora.sytaren.music.R.string.xmly_buy);
                        SytarenDialogUtil.dismiss();
                    }
                    try {
                        // On failure, an empty url is delivered only while a player exists;
                        // otherwise the callback is skipped.
                        if (MusicPlayingManager.get().getMusicPlaying() != null) {
                            resultCallback.callback("");
                        }
                    } catch (Exception ex) {
                        L.e(TAG, ex);
                    }
                }
            });
        }

        @Override
        public void requestAlbum(String musicId) {


        }

        @Override
        public void onHlsException() {

        }

        @Override
        public void clearAllPlayingStatus() {

        }

        @Override
        public void onlyRefreshList(List<AudioInfo> audioInfos) {

        }
    }
}
