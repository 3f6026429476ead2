/*
 * Turns the player engine's callbacks into updates on the owning MusicPlaying: UI callbacks in
 * callBackList, the media session state, car-link (PXC) messages and saved resume positions. Most
 * UI work is posted to outer.mMainHandler, so it runs on that handler's thread in posting order.
 * The private PlayerStates holds 3 or 4; onPause and onStop set 4, onResume sets 3, and
 * onPlayUpdate reads it to announce a resume when the service is playing again after a pause.
 * Positions that onPlayUpdate saves per source are read back by onPlay to seek and by onStart to
 * decide whether to reset the progress display.
 */
package net.fennora.sytaren.music.manager

import android.media.session.PlaybackState
import android.text.TextUtils
import java.io.File
import net.fennora.sytaren.CBThreadPoolExecutor
import net.fennora.sytaren.common.utils.SpMusicUtil
import net.fennora.sytaren.music.MusicPlayerStatusManager
import net.fennora.sytaren.music.R
import net.fennora.sytaren.music.data.model.AudioInfo
import net.fennora.sytaren.music.data.source.db.DbSource
import net.fennora.sytaren.music.player.PlayerEvents
import net.fennora.sytaren.music.player.PlayerStates
import net.fennora.sytaren.music.utils.CBMusicUtils
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_INTERRUPT
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_MUSIC_DATA
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_STOP
import net.fennora.sytaren.sdk_communication.PXCService
import net.fennora.sytaren.utils.GsonUtils
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.PermissionCheck

/**
 * Keeps no playlist of its own; every list, track, album and handler it uses is read from or
 * changed on outer at the moment each callback runs.
 */
class MusicPlayingPlayerEvents(private val outer: MusicPlaying) : PlayerEvents {
    // 3: playing, 4: not playing
    private val state: PlayerStates = PlayerStates()

    /**
     * Passes the buffered percent to every non-null callback on the main handler and changes no
     * state.
     */
    override fun onBuffering(percent: Int) {
        outer.mMainHandler.post {
            for (back in outer.callBackList) {
                back?.playingBufferProgress(percent)
            }
        }
    }

    override fun onCompletion(currentms: Long, totalms: Long) {
        L.e("MusicPlaying", "------onCompletion---------")
        // An album with an empty playing list cannot advance, so this shows the list-error toast
        // and returns without touching playback.
        if (outer.mPlayingAlbum != null && outer.playingList.size == 0) {
            outer.mMainHandler.post {
                val msg = outer.context.getString(R.string.music_playing_list_error)
                MusicPlaying.showToast(msg)
            }
            return
        }
        outer.mMainHandler.post {
            // The flag is read when the runnable runs, so a stop that lands between completion and
            // the post keeps playback from moving on.
            if (MusicPlayerStatusManager.isOriginalPlaying()) {
                outer.autoPlayNext(5)
            } else {
                L.i("MusicPlaying", "music playing is stop")
            }
        }
    }

    /**
     * Handles errors in two passes inside one posted runnable: first per-track bookkeeping for the
     * current track, then choosing the toast text and the recovery step.
     */
    override fun onError(errorCode: Int) {
        L.ps("MusicPlaying", "onError() errorCode: $errorCode")
        outer.mMainHandler.post {
            // Clearing the flag first matters: the onPause calls below pass isOriginalPlaying() to
            // playingPause, so callbacks get false here.
            MusicPlayerStatusManager.setOriginalPlaying(false, "AUDIOFOCUS_LOSS")
            outer.dismissLoadingDialog()
            var error = outer.context.resources.getString(R.string.playing_error)
            val playingAudioInfo = outer.mPlayingAudioInfo
            if (playingAudioInfo != null) {
                when (errorCode) {
                    -9999, -3 -> {
                        // remember the unplayable file and persist the playing list
                        val type = outer.currentMusicType
                        // For local tracks the unplayable URL is recorded only when the
                        // permissions from getRequestPermissions(16) are granted; every other type
                        // records it unconditionally.
                        if ("local".equals(type, ignoreCase = true)) {
                            if (!PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(16))) {
                                L.e("MusicPlaying", "skip addLocalMusicFileToUnsupportList it: $playingAudioInfo")
                            } else {
                                SpMusicUtil.addLocalMusicFileToUnsupportList(outer.context, playingAudioInfo.play_url)
                            }
                        } else {
                            SpMusicUtil.addLocalMusicFileToUnsupportList(outer.context, playingAudioInfo.play_url)
                        }
                        // The list is saved under a key chosen by type; only local lists are
                        // stripped of null entries first, and an unrecognised type is not saved.
                        if ("qplay".equals(type, ignoreCase = true)) {
                            SpMusicUtil.put(outer.context, "SP_QQ_PLAYING_LIST", GsonUtils.toJson(outer.playingList))
                        } else if ("local".equals(type, ignoreCase = true)) {
                            SpMusicUtil.put(outer.context, "SP_PLAYING_LIST", GsonUtils.toJson(CBMusicUtils.removeNullObject(outer.playingList)))
                        } else if ("xmly".equals(type, ignoreCase = true)) {
                            SpMusicUtil.put(outer.context, "SP_XMLY_PLAYING_LIST", GsonUtils.toJson(outer.playingList))
                        } else if ("radio".equals(type, ignoreCase = true)) {
                            SpMusicUtil.put(outer.context, "SP_RADIO_PLAYING_LIST", GsonUtils.toJson(outer.playingList))
                        }
                    }
                    -1 -> if (outer.position >= 0 && outer.position <= outer.playingList.size - 1) {
                        // The bounds check guards removeAt: with 3 tracks, position 3 is skipped.
                        // Removal happens before the second when, so a one-track list is empty
                        // there and -1 pauses instead of skipping ahead.
                        outer.playingList.removeAt(outer.position)
                        outer.removeAudioInfo(playingAudioInfo, outer.position)
                    }
                }
            }
            // Read again here because the first block only sets it when mPlayingAudioInfo is
            // non-null.
            val type = outer.currentMusicType
            var message = ""
            when (errorCode) {
                -9999 -> message = error + ":" + outer.context.resources.getString(R.string.playing_error_unknown)
                -9998 -> {
                    // HLS stream failed: notify the callbacks and retry later
                    MusicPlaying.hlsError = true
                    // Leaves message empty, so no toast; playback pauses, callbacks are told
                    // through a nested post that runs after this runnable ends, and
                    // HLS_EXCEPTION_RETRY is scheduled on the same handler.
                    onPause(type)
                    outer.mMainHandler.post {
                        for (back in outer.callBackList) {
                            back?.onHlsException()
                        }
                    }
                    outer.mMainHandler.sendEmptyMessageDelayed(MusicPlaying.HLS_EXCEPTION_RETRY, MusicPlaying.HLS_EXCEPTION_RETRY_DURATION)
                }
                -4 -> {
                    // A network failure pauses playback for every type and never skips to the next
                    // track.
                    message = outer.context.resources.getString(R.string.stander_network_avoid)
                    outer.playPause("HTTP_ERROR")
                    onPause(type)
                }
                -3 -> if (outer.playingList.size > 1 && !"xmly".equals(type, ignoreCase = true)) {
                    // Also recorded as unsupported above. With 2 or more tracks and a non-xmly
                    // type it skips ahead; with 0 or 1 track it only shows the second text; xmly
                    // with 2 or more tracks shows the bare error and does not skip.
                    message = error + ":" + outer.context.resources.getString(R.string.playing_error_format_not_support)
                    outer.autoPlayNext(5)
                } else if (outer.playingList.size <= 1) {
                    message = error + ":" + outer.context.resources.getString(R.string.playing_error_format_not_support_2)
                } else {
                    message = error
                }
                -2 -> if (!"xmly".equals(type, ignoreCase = true)) {
                    // For xmly without an album the bare error is shown; with an album the outcome
                    // depends on the album's paid and authorized flags and the track's is_free
                    // flag.
                    message = error + ":" + outer.context.resources.getString(R.string.playing_error_url_invalid)
                    outer.autoPlayNext(5)
                } else if (outer.mPlayingAlbum != null) {
                    // Both flags come through safe calls, so the !! throws if either is null. Each
                    // callback gets playingBegin and then its own posted URL request; a null track
                    // skips only that callback's request.
                    if (outer.mPlayingAlbum?.isIs_paid!! && outer.mPlayingAlbum?.isIs_authorized!!) {
                        // paid and authorized album: request a fresh play url
                        val callBacks = outer.callBackList
                        for (back in callBacks) {
                            back?.playingBegin(outer.mPlayingAlbum, outer.mPlayingAudioInfo)
                            val mPlayingAudioInfo: AudioInfo = outer.mPlayingAudioInfo ?: continue
                            outer.mMainHandler.post {
                                MusicServiceManager.get().pause("BTN_CLICK")
                                // Playback pauses before each request; an empty URL is ignored.
                                // Every callback that answers with a non-empty URL stores it on
                                // the current track and starts playback again.
                                back?.requestPlayUrl(mPlayingAudioInfo.id) { url ->
                                    if (url.isNotEmpty()) {
                                        val info = outer.mPlayingAudioInfo
                                        if (info != null) {
                                            info.play_url = url
                                        }
                                        outer.startPlayAudioInfo("BTN_CLICK", false)
                                    }
                                }
                            }
                        }
                    } else if (outer.mPlayingAudioInfo?.is_free!!) {
                        // A free track with a bad URL is treated like the non-xmly case: show the
                        // URL-invalid text and skip ahead.
                        message = error + ":" + outer.context.resources.getString(R.string.playing_error_url_invalid)
                        outer.autoPlayNext(5)
                    } else {
                        // Paid but not authorized: every callback is reset to zero length and
                        // progress and shown paused, with no toast and no skip.
                        val callBacks = outer.callBackList
                        for (back in callBacks) {
                            MusicPlaying.hlsError = false
                            back?.playingLength(0)
                            back?.playingProgress(0, 0)
                            back?.playingPause(false)
                        }
                    }
                } else {
                    message = error
                }
                -1 -> {
                    // error itself is extended, so message and the toast carry the file-not-exist
                    // text whichever branch runs.
                    error += ":" + outer.context.resources.getString(R.string.playing_error_file_not_exist)
                    if (outer.playingList.isEmpty()) {
                        outer.playPause("HTTP_ERROR")
                        onPause(type)
                    } else {
                        outer.autoPlayNext(5)
                    }
                    message = error
                }
                else -> message = error + ":" + outer.context.resources.getString(R.string.playing_error_unknown)
            }
            // -9998 and the paid xmly paths of -2 leave message empty, so they show no toast.
            if (!TextUtils.isEmpty(message)) {
                MusicPlaying.showToast(message)
            }
        }
    }

    override fun onLoading(isLoading: Boolean) {
        outer.mMainHandler.post {
            if (isLoading) {
                // Both branches are posted, so repeated toggles take effect in call order on the
                // main handler.
                outer.showDialog()
            } else {
                outer.dismissLoadingDialog()
            }
        }
    }

    override fun onPause(type: String?) {
        L.d("MusicPlaying",
                "------onPause---------OriginalPlaying:" + MusicPlayerStatusManager.isOriginalPlaying() + ",type:" + type)
        // Set at once rather than in the post, so an onPlayUpdate arriving before the post runs
        // already sees the paused state.
        state.set(4)
        outer.mMainHandler.post {
            L.d("MusicPlaying", "callBackList size: " + outer.callBackList.size)
            for (callBack in outer.callBackList) {
                if (callBack != null) {
                    L.d("MusicPlaying",
                            "callBackList name: " + callBack.javaClass.name + "@" + Integer.toHexString(callBack.hashCode()))
                    // Callbacks are told whether playback was originally requested, not just
                    // paused; onStop passes false instead.
                    callBack.playingPause(MusicPlayerStatusManager.isOriginalPlaying())
                }
            }
        }
        CustomAudioManager.get().updatePlaybackState(PlaybackState.STATE_PAUSED, MusicServiceManager.get().getCurrentPosition())
        // State codes sent to the car are 2 here, 3 in onResume and 1 in onStop.
        CustomAudioManager.get().sendMusicStateByPXC(2, outer.mPlayingAudioInfo,
                outer.getPlayingAudioAlbum(), MusicServiceManager.get().getDuration())
        val instance = PXCService.getInstance(outer.context)
        // Only when the car downloads phone music: unsent music data is dropped from the queue and
        // an interrupt is queued; for qplay a stop command is also removed from the unsent queue
        // and then queued again.
        if (instance.getPXCForCar().isPhoneMusicAudioDownload2Car) {
            instance.getPXCForCar().removeNotSendFromQueue(ECP_P2C_AUDIO_MUSIC_DATA::class.java)
            instance.getPXCForCar().addSendCmdIfConnected(ECP_P2C_AUDIO_INTERRUPT(outer.context,
                    ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC))
            if ("qplay".equals(type, ignoreCase = true)) {
                val audioStop = ECP_P2C_AUDIO_STOP(outer.context)
                audioStop.setAudioType(ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC)
                instance.getPXCForCar().removeNotSendFromQueue(audioStop)
                instance.getPXCForCar().addSendCmdIfConnected(audioStop)
            }
        }
    }

    override fun onPlay() {
        // Does nothing unless both the track and the album are known, so no seek or resume is
        // announced for a bare track.
        if (outer.mPlayingAudioInfo != null && outer.mPlayingAlbum != null) {
            val playingAudioInfoDirectly = outer.mPlayingAudioInfo
            val id = playingAudioInfoDirectly!!.id
            val tempPercent: Int
            val tempPosition: Long
            val album = outer.mPlayingAlbum
            // local and qplay resume from the preferences onPlayUpdate writes; any other source
            // uses the played seconds stored in DbSource.
            if ("local".equals(album!!.source, ignoreCase = true)) {
                // 本地音乐
                L.d("MusicPlaying", "get tempPosition from SP_PLAYING_INFO_CURRENT_TMS")
                tempPercent = SpMusicUtil.getInt(outer.context, "SP_PLAYING_INFO_PERCENT", 0)
                tempPosition = SpMusicUtil.getLong(outer.context, "SP_PLAYING_INFO_CURRENT_TMS", 0)
            } else if ("qplay".equals(album.source, ignoreCase = true)) {
                tempPercent = SpMusicUtil.getInt(outer.context, "SP_QQ_PLAYING_INFO_PERCENT", 0)
                tempPosition = SpMusicUtil.getLong(outer.context, "SP_QQ_PLAYING_INFO_CURRENT_TMS", 0)
            } else {
                tempPosition = DbSource.get().getPlayedSeconds(id) * 1000L
                val duration = playingAudioInfoDirectly.duration
                val precent = tempPosition / duration.toDouble()
                // Within 3 s of the end counts as finished: duration 180000 with 178 s played
                // gives 180000 - 178000 = 2000 < 3000, so 100 and no seek.
                tempPercent = if ((duration - tempPosition) < 3000) {
                    100
                } else {
                    precent.toInt()
                }
            }

            L.d("MusicPlaying", "-----onPlay--------(playingAudioInfoDirectly = " +
                    playingAudioInfoDirectly.id + ", tempPercent = " + tempPercent + ", tempPosition = " +
                    tempPosition + ", duration = " + playingAudioInfoDirectly.duration + ")")
            // lastSongId 不一样说明歌曲切换了, 此时不能执行 seek
            L.d("MusicPlaying",
                    "last played song id: " + outer.mLastSongId)
            // xmly always seeks to its saved position, even after the song id changed.
            if (TextUtils.isEmpty(outer.mLastSongId)
                    || TextUtils.equals(outer.mLastSongId, playingAudioInfoDirectly.id)
                    || "xmly".equals(album.source, ignoreCase = true)) {
                // Only percents from 0 to 99 seek; 100 (finished) or a negative value leaves
                // playback at its start.
                if (!(tempPercent < 0 || tempPercent >= 100)) {
                    MusicServiceManager.get().seekTo(tempPosition)
                }
            }
            // Stored after the check so the next onPlay compares against this track.
            outer.mLastSongId = playingAudioInfoDirectly.id

            // Non-local albums restore a per-album volume rate saved under MUSIC_VOLUME_ plus the
            // album id, defaulting to 1.0, and reset the base volume to 1.0.
            if (!"local".equals(album.source, ignoreCase = true)) {
                val percent = SpMusicUtil.getFloat(outer.context, "MUSIC_VOLUME_" + album.id, 1.0f)
                MusicServiceManager.get().setVolumeChangeRate(percent)
                MusicServiceManager.get().setVolume(1.0f)
            }
            MusicPlaying.hlsError = false
            // Calling onResume here makes every successful play announce the playing state, the
            // car state and the media session state.
            onResume()
        }
    }

    override fun onPlayUpdate(path: String?, percent: Int, currentms: Long, totalms: Long) {
        // Progress without a current track is dropped, so nothing is saved and no callback fires.
        if (outer.mPlayingAudioInfo == null) {
            L.e("MusicPlaying", "mPlayingAudioInfo is null")
            return
        }
        var totalms = totalms
        // Unlike the other type checks this one is case-sensitive, so only exactly "local" gets
        // the file-existence check; a null path or missing file skips to the next track.
        if (TextUtils.equals(outer.mPlayingAudioInfo!!.type,
                        "local")) {
            if (path == null) {
                outer.autoPlayNext(5)
                return
            }
            val file = File(path)
            if (!file.exists()) {
                L.ps("MusicPlaying", "local file not exist, stop playing")
                outer.autoPlayNext(5)
                return
            }
        }
        // A non-positive total from the player falls back to the track's stored duration for both
        // saving and display.
        if (totalms <= 0) {
            totalms = outer.mPlayingAudioInfo!!.duration
        }
        val album = outer.mPlayingAlbum
        if (album != null) {
            // xmly saves no current position, and other sources save nothing here; onPlay reads
            // these keys back for local and qplay.
            if ("local".equals(album.source, ignoreCase = true)) {
                SpMusicUtil.put(outer.context, "SP_PLAYING_INFO_TOTAL_TMS", totalms)
                SpMusicUtil.put(outer.context, "SP_PLAYING_INFO_PERCENT", percent)
                SpMusicUtil.put(outer.context, "SP_PLAYING_INFO_CURRENT_TMS", currentms)
            } else if ("qplay".equals(album.source, ignoreCase = true)) {
                // qq music
                SpMusicUtil.put(outer.context, "SP_QQ_PLAYING_INFO_TOTAL_TMS", totalms)
                SpMusicUtil.put(outer.context, "SP_QQ_PLAYING_INFO_PERCENT", percent)
                SpMusicUtil.put(outer.context, "SP_QQ_PLAYING_INFO_CURRENT_TMS", currentms)
            } else if ("xmly".equals(album.source, ignoreCase = true)) {
                SpMusicUtil.put(outer.context, "SP_XMLY_PLAYING_INFO_TOTAL_TMS", totalms)
                SpMusicUtil.put(outer.context, "SP_XMLY_PLAYING_INFO_PERCENT", percent)
            }
            val total = totalms
            // Progress goes through CBThreadPoolExecutor rather than mMainHandler, so it is not
            // ordered with the handler posts above.
            CBThreadPoolExecutor.runOnMainThread {
                for (back in outer.callBackList) {
                    MusicPlaying.hlsError = false
                    back?.playingProgress(currentms, percent)
                    back?.playingLength(total)
                }
            }
            // If the state says paused but the service is playing, onResume is called again; the
            // session position is updated first unless the album name is "radio".
            if (state.get() == 4) {
                if (MusicServiceManager.get().isPlaying()) {
                    if ("radio" != album.name) {
                        CustomAudioManager.get().updatePlaybackPosition(currentms)
                    }
                    L.d("MusicPlaying", "onPlayUpdate change playing state when music is playing ")
                    onResume()
                }
            }
        }
    }

    /**
     * Sets state 3 immediately, then posts resume and playingBegin to each callback, so callbacks
     * always see the album and track current when the post runs.
     */
    override fun onResume() {
        L.d("MusicPlaying", "===onResume======")
        state.set(3)
        outer.mMainHandler.post {
            L.d("MusicPlaying", "callBackList size: " + outer.callBackList.size)
            for (callBack in outer.callBackList) {
                if (callBack != null) {
                    callBack.playingResume()
                    callBack.playingBegin(outer.mPlayingAlbum, outer.mPlayingAudioInfo)
                    L.d("MusicPlaying",
                            "callBackList name: " + callBack.javaClass.name + "@" + Integer.toHexString(callBack.hashCode()))
                }
            }
        }
        CustomAudioManager.get().sendMusicStateByPXC(3, outer.mPlayingAudioInfo,
                outer.getPlayingAudioAlbum(), MusicServiceManager.get().getDuration())
        // The playing info with true is sent only when both track and album are present; the car
        // state and session state are sent regardless.
        if (outer.getPlayingAudioInfo() != null && outer.mPlayingAlbum != null) {
            CustomAudioManager.get().sendPlayingAudioInfo(outer.getPlayingAudioInfo()!!, outer.mPlayingAlbum!!, MusicServiceManager.get().getDuration(), true)
        }
        CustomAudioManager.get().updatePlaybackState(PlaybackState.STATE_PLAYING, MusicServiceManager.get().getCurrentPosition())
    }

    /**
     * Runs when a track starts; it records the album source under SP_MUSIC_PLAYED_TYPE, which
     * decides later how a track is resumed.
     */
    override fun onStart(duration: Long) {
        L.d("MusicPlaying", "-----onStart-------- duration:$duration")
        val playingAudioInfoDirectly = outer.mPlayingAudioInfo
        if (playingAudioInfoDirectly != null) {
            val album = outer.mPlayingAlbum
            if (album != null) {
                SpMusicUtil.put(outer.context, "SP_MUSIC_PLAYED_TYPE", album.source)
                // Sources without saved percents derive one from played_mills: 30000 of 120000 ms
                // gives 30000 * 100 / 120000 = 25.
                val tempPercent: Int = if ("local".equals(album.source, ignoreCase = true)) {
                    // 本地音乐
                    SpMusicUtil.getInt(outer.context, "SP_PLAYING_INFO_PERCENT", 0)
                } else if ("qplay".equals(album.source, ignoreCase = true)) {
                    // qq music
                    SpMusicUtil.getInt(outer.context, "SP_QQ_PLAYING_INFO_PERCENT", 0)
                } else if ("xmly".equals(album.source, ignoreCase = true)) {
                    SpMusicUtil.getInt(outer.context, "SP_XMLY_PLAYING_INFO_PERCENT", 0)
                } else {
                    (((playingAudioInfoDirectly.played_mills.toDouble()) * 100) / playingAudioInfoDirectly.duration).toInt()
                }

                outer.mMainHandler.post {
                    // The loading dialog is dismissed here only for non-local tracks; for local
                    // ones it stays until onLoading(false) or an error.
                    if (!"local".equals(playingAudioInfoDirectly.type, ignoreCase = true)) {
                        outer.dismissLoadingDialog()
                    }
                    // Only a track with no saved progress resets the display to zero; otherwise
                    // the saved progress stays until onPlayUpdate or the seek in onPlay.
                    if (tempPercent == 0) {
                        for (callBack in outer.callBackList) {
                            callBack?.playingLength(duration)
                            callBack?.playingProgress(0, 0)
                        }
                    }
                    // Sent with false, unlike the true in onResume.
                    CustomAudioManager.get().sendPlayingAudioInfo(playingAudioInfoDirectly, album, duration, false)
                }
            }
        }
    }

    override fun onStop() {
        L.e("MusicPlaying", "------onStop---------")
        // Like onPause this marks the state as not playing, so a later onPlayUpdate with the
        // service playing triggers onResume.
        state.set(4)
        outer.mMainHandler.post {
            for (callBack in outer.callBackList) {
                // Always passes false, unlike onPause, which passes the original-playing flag.
                callBack?.playingPause(false)
            }
        }
        // The session reports STATE_STOPPED with the current position, and the car gets state code
        // 1.
        CustomAudioManager.get().updatePlaybackState(PlaybackState.STATE_STOPPED, MusicServiceManager.get().getCurrentPosition())
        CustomAudioManager.get().sendMusicStateByPXC(1, outer.mPlayingAudioInfo,
                outer.getPlayingAudioAlbum(), MusicServiceManager.get().getDuration())
    }

}
