/*
 * Wraps an ExoPlayer instance as a BaseAudioPlayer that plays one source (local file or HTTP
 * stream) at a time and reports progress, buffering, errors and lifecycle changes to a
 * PlayerEvents listener. Most public operations first check that this player's type matches the
 * type stored under SP_MUSIC_PLAYED_TYPE and silently do nothing otherwise. Player work is posted
 * to the inherited updateHandler, and getters block briefly on a latch when called from another
 * looper. ExoPlayer callbacks set the PlayerStates value and drive a MSG_PLAY_UPDATE loop whose
 * handler, updateEvents, reports progress, detects stalls and re-posts itself every second.
 * Network sources are read through a per-type SimpleCache that is never written.
 */
package net.fennora.sytaren.music.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.CarbitRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.CarbitUsbAndAudioSink;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.utils.SpMusicUtil;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.data.model.AudioInfo;
import net.fennora.sytaren.music.manager.MusicServiceManager;
import net.fennora.sytaren.music.utils.MusicUtils;
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE;
import net.fennora.sytaren.utils.FileStorageManager;
import net.fennora.sytaren.utils.L;

public class ExoAudioPlayer extends BaseAudioPlayer implements Player.Listener {
    private static final String TAG = ExoAudioPlayer.class.getSimpleName();
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "exo_downloads";
    private ExoPlayer player;
    private MediaSource mediaSource;
    private PlayerEvents events = null;
    /**
     * Shared playback state: written by callbacks, posted tasks and calling threads alike, and
     * read by resume, seek, pause and updateEvents to choose their branch.
     */
    private PlayerStates state = new PlayerStates();
    /**
     * Set only inside the task posted by the private play, so it reflects the last source actually
     * prepared; reset sets it to "", which stops resume from re-preparing it.
     */
    private String sourcePath = null;
    /**
     * Built once in initExoPlayer for this player's type and reused by every media source that
     * buildMediaSource creates.
     */
    private DataSource.Factory dataSourceFactory;
    private DatabaseProvider databaseProvider;
    private Cache downloadCache;
    /**
     * Counts consecutive updateEvents ticks where the position did not move; with lastPosition and
     * isLoading it decides when onLoading(true/false) fires.
     */
    private int freezeCount = 0;
    private long lastPosition = 0;
    private boolean isLoading = false;
    private float mVolumeChangeRate = 1.0f;
    private String mPlayerType = "";
    private CarbitRenderersFactory mRenderersFactory;

    /**
     * Holds the value read on the handler thread so getDuration can return it after its latch
     * wait.
     */
    private long duration = 0;
    /**
     * onPrepared and onPlayed make onStart and onPlay fire at most once per prepared source; the
     * private play and reset clear both.
     */
    private boolean onPrepared = false;
    private boolean onPlayed = false;

    public static boolean mUsbPlayingState = false;

    public ExoAudioPlayer(ECP_AUDIO_TYPE type, String playerType) {
        L.d(TAG, "create exoPlayer:" + type);
        mPlayerType = playerType;
        // initExoPlayer is handed to CBThreadPoolExecutor.runOnMainThread, so player,
        // dataSourceFactory and mRenderersFactory are null until it has run; getDuration checks
        // player for null, but most other methods use it directly.
        CBThreadPoolExecutor.runOnMainThread(() -> initExoPlayer(MainApplication.getInstance(), type, playerType));
    }

    /**
     * Local sources read directly, while radio and any other type read through a read-only cache
     * over an HTTP-backed factory; for radio the second argument is the HTTP factory's string form
     * plus the type, not the factory itself.
     */
    private DataSource.Factory buildDataSourceFactory(Context context, String playerType) {
        if ("local".equals(playerType)) {
            return new DefaultDataSourceFactory(context, context.getPackageName());
        } else if ("radio".equals(playerType)) {
            return buildReadOnlyCacheDataSource(
                    new DefaultDataSourceFactory(context,
                            buildHttpDataSourceFactory(context).toString() + playerType), getDownloadCache(context, playerType));
        } else {
            return buildReadOnlyCacheDataSource(
                    new DefaultDataSourceFactory(context,
                            buildHttpDataSourceFactory(context)), getDownloadCache(context, playerType));
        }
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(Context context) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(Util.getUserAgent(context, context.getPackageName()));
        return factory;
    }

    /**
     * Util.inferContentType picks the source type from the URI, e.g. a path ending in .m3u8 gives
     * TYPE_HLS and an ordinary .mp3 URL gives TYPE_OTHER, which becomes a progressive source.
     */
    private MediaSource buildMediaSource(Uri uri) {
        @C.ContentType int type = Util.inferContentType(uri);
        MediaItem.Builder builder = new MediaItem.Builder();
        MediaItem mediaItem = builder.setUri(uri).build();
        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // Any other type throws; the private play runs this inside a try block, so the
            // exception is only logged and the previous media stays prepared.
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Read-only cache: with a null write sink nothing is stored, so only data already present in
     * the cache is served from it; FLAG_IGNORE_CACHE_ON_ERROR makes reads fall back to the
     * upstream factory when a cache read fails.
     */
    private static CacheDataSource.Factory buildReadOnlyCacheDataSource(
            DataSource.Factory upstreamFactory, Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    private DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private synchronized Cache getDownloadCache(Context context, String playerType) {
        if (downloadCache == null) {
            // The directory name is the constant with the player type appended, e.g.
            // "exo_downloadsradio" for radio, so each type has its own cache folder.
            File downloadContentDirectory = new File(FileStorageManager.getDownloadDir(),
                    DOWNLOAD_CONTENT_DIRECTORY + playerType);
            // SimpleCache refuses a folder that is still locked, so the private unlockFolder is
            // called by reflection first; any failure is logged and construction is attempted
            // anyway.
            if (SimpleCache.isCacheFolderLocked(downloadContentDirectory)) {
                // Release a stale lock left on the cache folder
                try {
                    Method method = SimpleCache.class.getDeclaredMethod("unlockFolder", File.class);
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(null, downloadContentDirectory);
                        L.d(TAG, "unlockFolder() cacheFolder: " + downloadContentDirectory.getAbsolutePath());
                    }
                } catch (Exception e) {
                    L.e(TAG, e);
                }
            }
            // NoOpCacheEvictor never removes entries; because this cache is lazily created once
            // and stored in a field, release is the only place it is closed.
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private void initExoPlayer(Context context, ECP_AUDIO_TYPE type, String playerType) {
        dataSourceFactory = buildDataSourceFactory(context, playerType);
        mRenderersFactory = new CarbitRenderersFactory(context, type);
        // The renderers factory is kept in a field because setVolume later reads its audio sink to
        // apply the same volume there.
        player = new ExoPlayer.Builder(context, mRenderersFactory).build();
        TrackSelectionParameters trackSelectionParameters =
                new TrackSelectionParameters.Builder(MainApplication.getInstance()).build();
        player.setTrackSelectionParameters(trackSelectionParameters);
        player.addListener(this);
    }

    /**
     * Compares this instance's type with the type stored in shared preferences; the tag only feeds
     * the verbose log line.
     */
    private boolean isTheSameType(String tag) {
        String currentType = SpMusicUtil.getString(MainApplication.getInstance(), "SP_MUSIC_PLAYED_TYPE", "");
        L.v(TAG, "isTheSameType : currentType = " + currentType + ", mPlayerType = " + mPlayerType + " " + tag);
        return mPlayerType.equals(currentType);
    }

    @Override
    public long getCurrentPosition() {
        // Reads the position on the handler's looper because the player is used from there;
        // callers on another thread wait up to 500 ms.
        CountDownLatch latch = new CountDownLatch(1);
        if (updateHandler.getLooper() != Looper.myLooper()) {
            AtomicLong pos = new AtomicLong();
            long current = System.currentTimeMillis();
            updateHandler.post(() -> {

                        pos.set(player.getCurrentPosition());
                        latch.countDown();

                    }

            );
            synchronized (latch) {
                try {
                    latch.await(500, TimeUnit.MILLISECONDS);
                    L.d(TAG, "cost:" + (System.currentTimeMillis() - current));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // If the posted task has not run within the wait, this returns the AtomicLong's
            // initial 0 rather than the real position.
            return pos.get();
        }

        return player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // Reset to 0 first so that a timed-out wait returns 0 instead of a value left over from an
        // earlier call.
        duration = 0;
        if (Looper.myLooper() != updateHandler.getLooper()) {
            CountDownLatch latch = new CountDownLatch(1);
            updateHandler.post(() -> {

                        if (player != null) {
                            duration = player.getDuration();
                        }
                        latch.countDown();

                    }
            );
            try {
                synchronized (latch) {
                    // Waits at most 200 ms; the value may also be C.TIME_UNSET when the player
                    // does not yet know the length.
                    latch.await(200, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (player != null) {
                return player.getDuration();
            }
        }
        return duration;
    }

    @Override
    public PlayerStates getStates() {
        return state;
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        if (!isTheSameType("onLoadingChanged-->isLoading:" + isLoading)) return;
        // Only the transition to not loading matters: it starts the update loop, and the
        // hasMessages check keeps a second loop from being queued beside a running one.
        if (!isLoading) {
            if (!updateHandler.hasMessages(MSG_PLAY_UPDATE)) {
                updateHandler.sendEmptyMessage(MSG_PLAY_UPDATE);
                L.d(TAG, "sendEmptyMessage(MSG_PLAY_UPDATE)! ");
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!isTheSameType("onPlayerError-->error:" + error.getMessage())) return;
        updateHandler.removeMessages(MSG_PLAY_UPDATE);
        // With no listener the player is not stopped for radio and the method falls through to set
        // ERROR.
        if (events != null) {
            L.e(TAG, error,
                    "error.getCause():" + error.getCause());
            if (error.getCause() != null) {
                // A radio failure with a cause stops the player and reports STOPPED, returning
                // before ERROR is set, so resume and seek remain usable afterwards.
                if (mPlayerType.equals("radio")) {
                    player.stop();
                    state.set(PlayerStates.STOPPED);
                    events.onError(-9998);
                    return;
                } else {
                    // For other types an HTTP data-source failure is reported as -4 and any other
                    // cause as -3.
                    if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                        events.onError(-4);
                    } else if (error.getCause() != null) {
                        events.onError(-3);
                    }
                }
            } else {
                // An error without a cause is reported as -9999 whatever the player type.
                events.onError(-9999);
            }
        }
        // ERROR makes pause, seek, seekTo and setVolume return early, and makes resume re-prepare
        // sourcePath instead of just un-pausing.
        state.set(PlayerStates.ERROR);
    }

    /**
     * playbackState:1:IDLE, 2:BUFFERING, 3:READY, 4:ENDED
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (!isTheSameType("onPlayerStateChanged-->playWhenReady:" + playWhenReady + ",playbackState:" + playbackState)) {
            return;
        }
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                state.set(PlayerStates.BUFFER);
                break;
            case Player.STATE_READY:
                // The first READY after a prepare reports the duration through onStart; onPlay
                // waits until a READY arrives with playWhenReady true.
                if (!onPrepared) {
                    if (events != null) {
                        events.onStart(player.getDuration());
                    }
                    onPrepared = true;
                }
                if (!onPlayed) {
                    if (playWhenReady) {
                        if (events != null) {
                            events.onPlay();
                        }
                        onPlayed = true;
                    }
                }
                // Playing is only confirmed when the status manager is unlocked, the original
                // source is playing and long music focus is held; then state becomes PLAYING and
                // progress updates restart after 200 ms.
                if (playWhenReady && !MusicPlayerStatusManager.isLocked() && MusicPlayerStatusManager.isOriginalPlaying()
                        && MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).isHoldMusicLongFocus()) {
                    player.setPlayWhenReady(true);
                    state.set(PlayerStates.PLAYING);
                    if (events != null) {
                        events.onResume();
                    }
                    updateHandler.removeMessages(MSG_PLAY_UPDATE);
                    updateHandler.sendEmptyMessageDelayed(MSG_PLAY_UPDATE, 200);
                } else if (!playWhenReady) {
                    L.d(TAG, "change state playWhenReady false");
                    state.set(PlayerStates.READY);
                }
                break;
            // On completion the player is stopped before onCompletion is called, so the listener
            // receives the position and duration read after stop.
            case Player.STATE_ENDED:
                updateHandler.removeMessages(MSG_PLAY_UPDATE);
                player.stop();
                if (events != null) {
                    events.onCompletion(player.getCurrentPosition(), player.getDuration());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void pause() {
        if (!isTheSameType("pause")) return;
        // A player in ERROR has nothing to pause, so no state change or onPause is sent.
        if (state.get() == PlayerStates.ERROR) {
            return;
        }
        updateHandler.removeMessages(MSG_PLAY_UPDATE);
        long startTime = System.currentTimeMillis();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        updateHandler.post(() -> {
            // Radio is stopped instead of paused, leaving the player idle; resume then sees
            // STATE_IDLE with a sourcePath and prepares the stream again.
            if (mPlayerType.equals("radio")) {
                player.stop();
            } else {
                player.setPlayWhenReady(false);
            }
            state.set(PlayerStates.READY);
            countDownLatch.countDown();
        });
        // The latch is awaited only off the handler's looper; on that looper the posted task
        // cannot run until this method returns, so waiting would just block for the full 1500 ms.
        if (updateHandler.getLooper() != Looper.myLooper()) {
            synchronized (countDownLatch) {
                try {
                    countDownLatch.await(1500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (events != null) {
            // onPause is posted so it reaches the listener after the pause task queued above has
            // run.
            updateHandler.post(() -> events.onPause(mPlayerType));
        }
        L.d(TAG, "pause cost:" + ((System.currentTimeMillis() - startTime)));
    }

    @Override
    public void play(AudioInfo audioInfo) {
        if (!isTheSameType("play")) return;
        MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION,
                "MUSIC-" + mPlayerType + (MediaProjectService.isDataReceiving() ? "-Connected" : "-NotConnected"));
        // Posted before the play task below, so when that task reads player.getPlayWhenReady() it
        // already sees true.
        updateHandler.post(() -> player.setPlayWhenReady(true));
        updateHandler.removeMessages(MSG_PLAY_UPDATE);
        //播放地址错误
        if (TextUtils.isEmpty(audioInfo.getPlay_url())) {
            if (events != null) events.onError(-2);
            state.set(PlayerStates.ERROR);
            return;
        }
        if (MusicUtils.isHttpUrl(audioInfo.getPlay_url())) {
            // HTTP URLs play with the current playWhenReady, evaluated when the posted task runs;
            // existing local files always start playing.
            updateHandler.post(() -> play(audioInfo.getPlay_url(), player.getPlayWhenReady()));
        } else {
            File file = new File(audioInfo.getPlay_url());
            if (file.exists()) {
                updateHandler.post(() -> play(audioInfo.getPlay_url(), true));
            } else {
                L.d(TAG, "Local audio file not exist!");
                // A missing local file is reported as -1 and sets ERROR without touching the
                // player.
                if (events != null) events.onError(-1);
                state.set(PlayerStates.ERROR);
            }
        }
    }

    @Override
    public void prepare(AudioInfo audioInfo) {
        if(!isTheSameType("prepare: " + audioInfo)) return;
        // reset queues stop and setPlayWhenReady(false) before the source is queued, so the new
        // source is prepared from a stopped player.
        reset();
        updateHandler.removeMessages(MSG_PLAY_UPDATE);
        //播放地址错误
        if (TextUtils.isEmpty(audioInfo.getPlay_url())) {
            if (events != null) events.onError(-2);
            state.set(PlayerStates.ERROR);
            return;
        }

        if (MusicUtils.isHttpUrl(audioInfo.getPlay_url())) {
            // Runs after reset's posted task, so getPlayWhenReady() is normally false here and the
            // stream is prepared paused, like a local file.
            updateHandler.post(() -> play(audioInfo.getPlay_url(), player.getPlayWhenReady()));
        } else {
            File file = new File(audioInfo.getPlay_url());
            if (file.exists()) {
                updateHandler.post(() -> play(audioInfo.getPlay_url(), false));
            } else {
                L.d(TAG, "Local audio file not exist!");
                if (events != null) events.onError(-1);
                state.set(PlayerStates.ERROR);
            }
        }
    }

    @Override
    public void release() {
        L.d(TAG, "release!");
        // The whole release runs on the handler thread after any queued tasks, and it skips the
        // type check so every instance can be torn down.
        updateHandler.post(() -> {
            updateHandler.removeMessages(MSG_PLAY_UPDATE);
            if (player != null) player.release();
            state.set(PlayerStates.RELEASED);
            if (downloadCache != null) downloadCache.release();
        });
    }

    @Override
    public void reset() {
        if(!isTheSameType("reset")) return;
        // Clearing sourcePath prevents resume's idle branch from re-preparing the old source; the
        // stall counters are cleared so the next source starts with no loading indicator.
        sourcePath = "";
        updateHandler.removeMessages(MSG_PLAY_UPDATE);
        updateHandler.post(() -> {
            player.stop();
            player.setPlayWhenReady(false);
        });
        state.set(PlayerStates.STOPPED);
        onPrepared = false;
        onPlayed = false;
        freezeCount = 0;
        lastPosition = 0;
        isLoading = false;
    }

    @Override
    public void resume() {
        if(!isTheSameType("resume : " + sourcePath)) return;
        // Only local paths are checked; an empty sourcePath or an HTTP URL goes straight on to the
        // can-play check.
        if (!TextUtils.isEmpty(sourcePath) && !MusicUtils.isHttpUrl(sourcePath)) {
            File file = new File(sourcePath);
            if (!file.exists()) {
                L.d(TAG, "Local audio file not exist!");
                if (events != null) events.onError(-1);
                return;
            }
        }
        if (!MusicServiceManager.get().checkCanPlay()) return;
        // Set on the calling thread before the posted task runs, so getStates reports PLAYING
        // immediately.
        if (state.get() == PlayerStates.READY) state.set(PlayerStates.PLAYING);
        updateHandler.post(() -> {
            // ERROR, or an idle player such as a stopped radio stream, requires a fresh prepare of
            // sourcePath; otherwise playback is just un-paused and the update loop restarted.
            if (state.get() == PlayerStates.ERROR || (player.getPlaybackState() == Player.STATE_IDLE
                    && sourcePath != null && sourcePath.length() > 0)) {
                L.d(TAG, "post resume play :" + sourcePath);
                play(sourcePath, true);
            } else {
                L.e(TAG, "post state:" + state.get() + ",sourcePath:" + sourcePath);
                updateHandler.removeMessages(MSG_PLAY_UPDATE);
                updateHandler.sendEmptyMessageDelayed(MSG_PLAY_UPDATE, 200);
                player.setPlayWhenReady(true);
            }});
    }

    @Override
    public void seek(final int processPercent) {
        if(!isTheSameType("seek :" + processPercent)) return;
        if (state.get() == PlayerStates.ERROR) {
            return;
        }
        updateHandler.post(() -> {
            // An idle player cannot seek, so the target is only reported through onPlayUpdate and
            // the source is re-prepared paused; the position itself is not applied.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                long duration = player.getDuration();
                if (events != null && duration != C.TIME_UNSET) {
                    // Integer percent times long duration is computed in long, e.g. 25 percent of
                    // 200000 ms gives 50000 ms.
                    long position = processPercent * duration / 100;
                    events.onPlayUpdate(sourcePath, processPercent, position, duration);
                    L.d(TAG, "seek-->process:" + position + ",percent:" + processPercent + ",duration:" + duration);
                }
                play(sourcePath, false);
            } else {
                long duration = player.getDuration();
                // If the duration is C.TIME_UNSET this branch still multiplies it, so the seek
                // target comes from that constant.
                long position = processPercent * duration / 100;
                player.seekTo(position);
                L.d(TAG, "seek-->process:" + position + ",percent:" + processPercent + ",duration:" + duration);
            }


        });
    }

    @Override
    public void seekTo(long position) {
        if(!isTheSameType("seekto :" + position + ",state:" + state.get())) return;
        if (state.get() == PlayerStates.ERROR) {
            return;
        }
        updateHandler.post(() -> {

                // Unlike seek, this never checks for an idle player and passes the position
                // straight to ExoPlayer.
                player.seekTo(position);
        });
    }

    @Override
    public void setEventsListener(PlayerEvents events) {
        this.events = events;

    }

    @Override
    public void setVolume(float volume) {
        if(!isTheSameType("setVolume:" + volume)) return;
        if (state.get() == PlayerStates.ERROR) {
            return;
        }
        updateHandler.post(() -> {
            // The requested volume is scaled by the last change rate, e.g. 0.8 with a rate of 0.5
            // sets 0.4 on both the player and the USB/audio sink if one exists.
            player.setVolume(volume * mVolumeChangeRate);
            CarbitUsbAndAudioSink usbAndAudioSink = mRenderersFactory.getMidetoUsbAndAudioSink();
            if (usbAndAudioSink != null) {
                usbAndAudioSink.setVolume(volume * mVolumeChangeRate);
            }
        });
    }

    @Override
    public void setVolumeChangeRate(float volumeChangeRate) {
        if(!isTheSameType("setVolumeChangeRate " + volumeChangeRate)) return;
        // Only stored; it takes effect at the next setVolume call.
        this.mVolumeChangeRate = volumeChangeRate;
    }

    @Override
    public void stop() {
        if(!isTheSameType("stop")) return;
        updateHandler.removeMessages(MSG_PLAY_UPDATE);
        updateHandler.post(() -> {
            player.stop();
            player.setPlayWhenReady(false);
        });
        // STOPPED and onStop happen at once on the calling thread, while the player itself is
        // stopped later by the posted task.
        state.set(PlayerStates.STOPPED);
        if (events != null) {
            events.onStop();
        }
    }

    @Override
    protected void updateEvents() {
        if(!isTheSameType("updateEvents")) return;
        // Runs once per MSG_PLAY_UPDATE tick and reads the player directly, so it relies on being
        // called on the handler's looper.
        long totalDuration = player.getDuration();
        if (totalDuration == C.TIME_UNSET) {
            // Live stream: use the buffered position as the total length
            totalDuration = player.getBufferedPosition();
        }

        long currentDuration = player.getCurrentPosition();
        // Progress is a whole percentage, e.g. 30000 ms of 120000 ms gives 25; a total of 0 gives
        // 0 to avoid dividing by zero.
        int progress = totalDuration == 0 ? 0 : (int) (currentDuration * 100 / totalDuration);
        if (events != null) {
            events.onPlayUpdate(sourcePath, progress, currentDuration, totalDuration);
        } else {
            L.e(TAG, "events is null");
        }
        // Local files always report full buffering; only HTTP sources ask the player for a
        // buffered percentage.
        int buffering = 100;
        if (MusicUtils.isHttpUrl(sourcePath)) {
            buffering = player.getBufferedPercentage();
        }
        if (events != null) {
            events.onBuffering(buffering);
        } else {
            L.e(TAG, "events is null");
        }

        // Each tick with an unchanged position adds one to freezeCount, e.g. three stalled ticks
        // while buffering raise onLoading(true), and the first tick that moves again outside
        // buffering clears it.
        if (lastPosition == currentDuration) {
            freezeCount++;
        } else {
            freezeCount = 0;
        }
        if (freezeCount >= 3 && !isLoading && player.getPlaybackState() == Player.STATE_BUFFERING) {
            if (events != null) events.onLoading(true);
            isLoading = true;
        } else if (freezeCount == 0 && isLoading && player.getPlaybackState() != Player.STATE_BUFFERING) {
            if (events != null) events.onLoading(false);
            isLoading = false;
        }
        lastPosition = currentDuration;


        // When the status manager allows playback and the state is ready to play, resume is called
        // again from here, which restarts playback without an outside call.
        if (!MusicPlayerStatusManager.isLocked()
                && MusicPlayerStatusManager.isOriginalPlaying()
                && state.isReadyToPlay()) {
            resume();
        }
        // Re-queues itself after one second so progress reports continue until a removeMessages
        // call in pause, stop, reset, release, an error or completion ends the loop.
        updateHandler.sendEmptyMessageDelayed(MSG_PLAY_UPDATE, 1000);
    }

    /**
     * Synchronized and posted again, so callers already on the handler queue add one more hop;
     * prepare state is only changed when that inner task runs.
     */
    private synchronized void play(String url, boolean playWhenReady) {
        L.ps(TAG, "play url\uff1a" + url + ",playWhenReady=" + playWhenReady);
        if(!isTheSameType("play url")) return;
        updateHandler.post(() -> {
            try {
                // sourcePath is updated before the media source is built, so even if building
                // throws it names the URL that was attempted.
                sourcePath = url;
                mediaSource = buildMediaSource(Uri.parse(url));
                L.d("TAG", "player.setPlayWhenReady()" + playWhenReady);
                player.setPlayWhenReady(playWhenReady);
                player.prepare(mediaSource);
                // Cleared after prepare so the next READY callback for this source fires onStart
                // and, with playWhenReady, onPlay again.
                onPrepared = false;
                onPlayed = false;
                state.set(PlayerStates.BUFFER);
            } catch (Exception e) {
                L.e(TAG, e);
            }
        });
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    public void onSeekProcessed() {

    }

}
