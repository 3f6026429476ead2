/*
 * Keeps the playing state for four sources ("local", "qplay", "xmly", "radio"): album, item list,
 * position, play mode and random order. Each source's copy is also saved in SpMusicUtil under its
 * own keys, so getPlayingAudioInfo, registerPlayingCallBack and the lazy getters can rebuild
 * memory after it is cleared. Play, next, previous, resume and remove requests first choose an
 * index. They then pass through the private startPlayAudioInfo overload (format check), the string
 * overload (URL refresh, QQMusicApi binding, network and data-traffic dialog) and startPlaying,
 * which takes audio focus, saves state and runs playRunnable on the thread pool. Callbacks are
 * notified through posts to mMainHandler, and init must run before playback so that mPlayerEvents
 * receives player events.
 */
package net.fennora.sytaren.music.manager

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import java.io.File
import net.fennora.sytaren.CBThreadPoolExecutor
import net.fennora.sytaren.RunnableWithParameter
import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.common.base.MediaProjectService
import net.fennora.sytaren.common.base.mirror.DialogFactory
import net.fennora.sytaren.common.base.mirror.LayerManager
import net.fennora.sytaren.common.base.mirror.MToast
import net.fennora.sytaren.common.base.mirror.MirrorCheckedDialog
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog
import net.fennora.sytaren.common.dialog.StandardCheckedDialog
import net.fennora.sytaren.common.dialog.StandardNoTitleDialog
import net.fennora.sytaren.common.dialog.VirtualDialogFactory
import net.fennora.sytaren.common.eventbus.EventCenter
import net.fennora.sytaren.common.utils.SytarenDialogUtil
import net.fennora.sytaren.common.utils.PhoneListenerUtils
import net.fennora.sytaren.common.utils.SpMusicUtil
import net.fennora.sytaren.music.MusicPlayerStatusManager
import net.fennora.sytaren.music.MusicService
import net.fennora.sytaren.music.R
import net.fennora.sytaren.music.constant.EventConstants
import net.fennora.sytaren.music.data.model.AudioAlbum
import net.fennora.sytaren.music.data.model.AudioInfo
import net.fennora.sytaren.music.data.model.ReplaceMusicSourcesEvent
import net.fennora.sytaren.music.data.source.MusicSource
import net.fennora.sytaren.music.data.source.http.HttpSource
import net.fennora.sytaren.music.data.source.local.LoadSource
import net.fennora.sytaren.music.data.source.local.QPlayController
import net.fennora.sytaren.music.presenter.PlayingPresenter
import net.fennora.sytaren.music.presenter.XMLYPlayingCallback
import net.fennora.sytaren.music.qq.QQMusicApi
import net.fennora.sytaren.music.utils.AlgoUtils
import net.fennora.sytaren.music.utils.CBMusicUtils
import net.fennora.sytaren.music.utils.MusicUtils
import net.fennora.sytaren.music.utils.TrafficRemindManager
import net.fennora.sytaren.music.view.PlayingCallBack
import net.fennora.sytaren.music.xmly.XMLYManager
import net.fennora.sytaren.sdk_communication.ECP_AUDIO_TYPE
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_INTERRUPT
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_AUDIO_MUSIC_DATA
import net.fennora.sytaren.sdk_communication.PXCService
import net.fennora.sytaren.utils.GsonUtils
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.NetUtils
import net.fennora.sytaren.utils.PermissionCheck
import org.greenrobot.eventbus.EventBus

/**
 * 步骤 :
 * 1 判断播放类型，以类型为标准判断播放来源（先考虑点击播放，上、下一首，断点续播）
 * 2 在当前播放类型数据中，按照播放状态判断执行方式(start stop)
 * 3 选择播放的item播放：点击播放、手机端选择播放
 */
open class MusicPlaying : MusicPlayerStatusManager.OnMusicFocusLossListener {
    /**
     * The split-screen data-traffic dialog created the last time the string overload of
     * startPlayAudioInfo asked the user to confirm online playback.
     */
    private var dialog: MirrorCheckedDialog? = null
    /**
     * True while a getLoadMore request started by autoPlayNext or manualPlayingNext is pending. A
     * further "next" in that window returns without starting anything, and the load callbacks
     * reset it before playing.
     */
    private var isLoadingMore = false
    internal var mLastSongId: String? = null
    /**
     * Album and item currently selected. Null means nothing has been restored yet;
     * getPlayingAudioInfo, getPlayingAudioAlbum and registerPlayingCallBack fill them from the
     * current source's stored keys.
     */
    internal var mPlayingAlbum: AudioAlbum? = null
    internal var mPlayingAudioInfo: AudioInfo? = null
    /**
     * Snapshot of album, item and position taken before a switch (startPlaying, onEnterClick,
     * startPlayAudioInfo, restore). onCancleClick and undoPlayList use it to roll back when the
     * user declines the data-traffic dialog.
     */
    private var mPrePlayingAlbum: AudioAlbum? = null
    private var mPrePlayingAudioInfo: AudioInfo? = null
    private var mPrePosition: Int = 0
    var playingPresenter: PlayingPresenter? = null
    /**
     * Index of the current entry. In Order and Single mode it indexes playingList directly; in
     * Random mode it indexes playingPositon, and safeFixPlayPosition maps it to a playingList
     * index.
     */
    internal var position = 0
    /**
     * The standard (non-split-screen) data-traffic dialog from the last reminder.
     */
    private var remindDialog: StandardCheckedDialog? = null

    internal val context: Application = MainApplication.getInstance()

    /**
     * In-memory play list of the current source. When empty, getters reload it from the source's
     * *_PLAYING_LIST key, and setAudioInfoList replaces its content in place.
     */
    internal var playingList: MutableList<AudioInfo> = ArrayList()

    /**
     * Copy of playingList taken before the last replacement or playback start. undoPlayList
     * restores it when the user cancels.
     */
    private val prePlayingList: MutableList<AudioInfo> = ArrayList()

    /**
     * Listeners for playback state. Entries are added and removed only inside posts to
     * mMainHandler, so loops inside other posted blocks run against the list as the main thread
     * sees it.
     */
    internal val callBackList = ArrayList<PlayingCallBack?>()

    /**
     * Main-looper handler used for every callback notification, for the loading-dialog timeout and
     * for the HLS retry loop.
     */
    internal var mMainHandler: Handler = MainHandler()

    /*player event*/
    private val mPlayerEvents = MusicPlayingPlayerEvents(this)
    /**
     * Cached play mode. playModel, getPlayModel and setAudioAlbum refresh it from storage, and the
     * switch methods change it.
     */
    private var model = MusicPlayModel.Order
    /**
     * Random play order. Entry i is the playingList index played at random step i. It is generated
     * by AlgoUtils.getRandoms around the current position and saved per source under
     * *_PLAYING_RANDOM_LIST.
     */
    private var playingPositon: MutableList<Int> = ArrayList()

    /**
     * One reused instance, so onMusicAudioFocusLoss can remove it from the executor's delayed
     * queue. Its arguments live in the instance, so a pending run reads whatever the latest
     * setParameter stored.
     */
    private val playRunnable: RunnableWithParameter<Pair<Boolean, String>> =
        object : RunnableWithParameter<Pair<Boolean, String>> {
            private var sendA2dp = false
            private var from = ""

            // Runs on a pool thread. It optionally asks the car side for Bluetooth A2DP, starts
            // the current item through MusicServiceManager, then notifies callbacks on the main
            // thread and posts MUSIC_START_PLAYING.
            override fun run() {
                L.d(TAG, "sendA2dp = $sendA2dp")
                if (sendA2dp) {
                    PXCService.getInstance(context).pxcForCar
                        .sendAcquireBtA2dpCommand("startPlaying music", MusicPlayerStatusManager.isOriginalPlaying())
                }
                val audioInfo = getMPlayingAudioInfo()
                if (audioInfo != null) {
                    L.d(TAG, "reset begin--------")
                    MusicServiceManager.get().play(audioInfo, from)
                    L.d(TAG, "reset end--------")
                }
                val album = mPlayingAlbum
                if (album != null) {
                    L.d(TAG, "startPlaying() mode:$model position : $position")
                    mMainHandler.post {
                        for (playingCallBack in callBackList) {
                            playingCallBack?.playingBegin(album, getMPlayingAudioInfo())
                            // Random mode reports currentPosition (the item's real index in
                            // playingList) instead of position, which in that mode is an index
                            // into the random order.
                            if (model == MusicPlayModel.Random) {
                                playingCallBack?.playingPosition(currentPosition)
                            } else {
                                playingCallBack?.playingPosition(position)
                            }
                        }
                    }
                    EventBus.getDefault().post(EventConstants.MUSIC_START_PLAYING.VALUE)
                }
            }

            // first is the A2DP flag and second is the request origin passed on to
            // MusicServiceManager.play.
            override fun setParameter(parameter: Pair<Boolean, String>) {
                this.from = parameter.second
                sendA2dp = parameter.first
            }

            override fun getParameter(): Pair<Boolean, String> {
                return Pair(sendA2dp, from)
            }
        }

    /*------------------------------------------------Model------------------------------------------------*/
    enum class MusicPlayModel(internal val mCode: Int) {
        /**
         * The codes are what gets stored in the *_PLAYING_MODEL keys; parseFrom turns them back
         * into constants.
         */
        Order(0), Single(1), Random(2);

        fun getCode(): Int {
            return mCode
        }

        /**
         * Cycles to the next mode. A "qplay" source only toggles Order and Single: (code+1)%2, so
         * Single(1) gives 0, Order. Other sources cycle through all three: Single(1) gives 2,
         * Random.
         */
        fun switchOrderNext(source: String): MusicPlayModel {
            return if ("qplay".equals(source, ignoreCase = true)) {
                parseFrom((mCode + 1) % 2)
            } else {
                parseFrom((mCode + 1) % 3)
            }
        }

        /**
         * Same cycling, but the random step depends on the caller's flag rather than on a source
         * name. Order(0) with the flag false gives 1, Single; Random(2) with the flag true gives
         * 0, Order.
         */
        fun switchOrderNextQPlay(isSupportRandom: Boolean): MusicPlayModel {
            return if (isSupportRandom) {
                parseFrom((mCode + 1) % 3)
            } else {
                parseFrom((mCode + 1) % 2)
            }
        }

        companion object {
            /**
             * Any unknown stored code falls back to Order, so a missing or out-of-range value
             * restores as ordered play.
             */
            fun parseFrom(code: Int): MusicPlayModel {
                return when (code) {
                    0 -> Order
                    1 -> Single
                    2 -> Random
                    else -> Order
                }
            }
        }

        /**
         * Returns the user-visible label. The switch methods show it in a toast when a mode is
         * changed.
         */
        override fun toString(): String {
            return when (mCode) {
                0 -> "顺序播放"
                1 -> "单曲循环"
                2 -> "随机播放"
                3 -> "正序"
                4 -> "倒序"
                else -> "顺序播放"
            }
        }
    }

    inner class MainHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Timeout for the loading dialog shown by showDialog. dismissLoadingDialog removes
            // queued messages of this code, so exactly one copy is queued again afterwards.
            if (msg.what == TIME_OUT_DURATION_WHAT) {
                dismissLoadingDialog()
                mMainHandler.sendEmptyMessageDelayed(TIME_OUT_DURATION_WHAT, TIME_OUT_DURATION)
            } else if (msg.what == HLS_EXCEPTION_RETRY) {
                L.d(TAG, "HLS_EXCEPTION_RETRY $currentMusicType")
                if (!MusicServiceManager.get().isPlaying() && "radio" == currentMusicType) {
                    if (NetUtils.isOpenNetWork(context)) {
                        L.d(TAG, "HLS_EXCEPTION_RETRY, playresume")
                        playResume("AUTO_PLAYING")
                        removeMessages(HLS_EXCEPTION_RETRY)
                        sendEmptyMessageDelayed(HLS_EXCEPTION_RETRY, HLS_EXCEPTION_RETRY_DURATION)
                    } else {
                        L.d(TAG, "skip resume music when net is not available")
                    }
                }
            }
        }
    }

    /**
     * Chooses and starts the item after the current one, for automatic advance and for skipping
     * unsupported files. maxDeep bounds the recursion: each pass through startPlayAudioInfo's
     * unsupported-format branch re-enters here with one less. Starting from MAX_DEEP (5), at most
     * five consecutive unsupported entries are skipped before it gives up.
     */
    internal fun autoPlayNext(maxDeep: Int) {
        if (maxDeep == 0) {
            L.e(TAG, "max deep !")
            return
        }

        //本地不进行网络判断
        if (!"local".equals(mPlayingAlbum?.source, ignoreCase = true) && !NetUtils.isOpenNetWork(context)) {
            showToast(context.getString(R.string.stander_network_avoid))
            return
        }
        if (showLoginXMLY("xmly_login_playpause")) {
            return
        }

        // Drops the stored progress of the item being left, so it does not resume mid-track later.
        clearCurrentCache()
        var currTempPosition = position
        L.e(TAG, "------autoPlayNext--------:" + position + "---model---:" + model)
        // Single mode replays the current entry. played_mills is reset so the replay starts from
        // the beginning rather than the saved offset.
        if (model == MusicPlayModel.Single) {
            if (position < 0) {
                position = 0
            }

            if (this.position < playingList.size) {
                val currentAudioInfo = playingList[this.position]
                currentAudioInfo.played_mills = 0//如果是单曲循环需要置零
                if (SpMusicUtil.checkLocalMusicFormatIsSupport(
                        context, currentAudioInfo.getPlay_url()
                    )
                ) {
                    startPlayAudioInfo(currentAudioInfo, currTempPosition, false, "AUTO_PLAYING", true, maxDeep - 1)
                } else {
                    currTempPosition++
                    if (currTempPosition > playingList.size - 1) {
                        currTempPosition = 0
                    }
                    startPlayAudioInfo(currentAudioInfo, currTempPosition, false, "AUTO_PLAYING", true, maxDeep - 1)
                }
            }
            return
        }

        //////下面是不是单曲循环的情况///////////////////////////////////////////////////////////////

        if (getListPosition() < 0) {
            currTempPosition = 0
            autoPlayNextLastPositonExecute(currTempPosition, maxDeep - 1)
            return
        }

        // A radio list with a single station at index 0 has nothing to advance to, so the station
        // is left as is.
        if ("radio".equals(mPlayingAlbum?.source, ignoreCase = true) && playingList.size == 1 && currTempPosition == 0) {
            L.e(TAG, "return auto playNext because playingList only one")
            return
        }

        currTempPosition++
        L.e(
            TAG,
            "------current--------$currTempPosition, playingList.size:${playingList.size}"
        )
        val currentMusicType = currentMusicType
        val lastIndex = playingList.size - 1

        // Paging for "xmly" and "radio". When the next index falls into the last five entries of a
        // list of more than six, more entries are requested first. Example: size 20 gives
        // lastIndex 19 and threshold 14, so next index 15 triggers getLoadMore, while a list of
        // six or fewer never pages.
        if ("xmly" == currentMusicType || "radio" == currentMusicType) {
            val xmlyLastPage = lastIndex - 5
            if (xmlyLastPage > 0 && currTempPosition > xmlyLastPage) { // 不是列表的第一页，才可以进行请求
                if (!isLoadingMore) {
                    MusicSource.get().getLoadMore(object : LoadSource.LoadMore {
                        override fun autoLoadSucess() {
                            isLoadingMore = false
                            // lastIndex was captured before the load, so the wrap to 0 applies
                            // only when the index had already passed the old end. Otherwise the
                            // freshly appended entries can be reached at the same index.
                            if (currTempPosition > lastIndex) {
                                currTempPosition = 0
                            }
                            autoPlayNextLastPositonExecute(currTempPosition, maxDeep - 1)
                        }

                        override fun autoLoadFail() {
                            isLoadingMore = false
                            if (currTempPosition > lastIndex) {
                                currTempPosition = 0
                            }
                            autoPlayNextLastPositonExecute(currTempPosition, maxDeep - 1)
                        }
                    })
                    isLoadingMore = true
                }
                return
            }
            // Below the paging threshold the index simply wraps to the first entry after the end.
            if (currTempPosition > lastIndex) {
                currTempPosition = 0
            }
        } else {
            if (currTempPosition > lastIndex) {
                // Past the end of a "qplay" album whose id contains "ONLINE_RADIO", playback
                // pauses and callbacks are asked to request more of the album instead of wrapping.
                if ("qplay" == currentMusicType && null != mPlayingAlbum?.id && mPlayingAlbum?.id?.contains("ONLINE_RADIO") == true) {  //在线电台才行
                    MusicServiceManager.get().pause("AUTO_PLAYING")
                    if (playingPresenter != null) {
                        mMainHandler.post {
                            for (playingCallBack in callBackList)
                                playingCallBack?.requestAlbum(mPlayingAlbum?.id)
                        }
                    } else {
                        doAsyncTask()
                    }
                } else {
                    currTempPosition = 0
                    autoPlayNextLastPositonExecute(currTempPosition, maxDeep - 1)
                }
            } else {
                autoPlayNextLastPositonExecute(currTempPosition, maxDeep - 1)
            }
            return
        }
        autoPlayNextLastPositonExecute(currTempPosition, maxDeep - 1)
    }

    /**
     * Plays the entry at the given step. safeFixPlayPosition maps the step through the random
     * order when needed, while the unmapped step becomes the new position. Example, Random with
     * order [2,0,1] and step 1: playingList[0] plays and position becomes 1.
     */
    private fun autoPlayNextLastPositonExecute(currTempPosition: Int, maxDeep: Int) {
        L.e(
            TAG,
            "autoPlayNextLastPositonExecute -----------------$currTempPosition max deep:$maxDeep"
        )
        val tempPostion = safeFixPlayPosition(currTempPosition)
        // safeFixPlayPosition maps out-of-range steps to 0, so this guard only trips when the list
        // is empty.
        if (tempPostion < 0 || tempPostion >= playingList.size) {
            L.w(TAG, "tempPostion is:$tempPostion")
        } else {
            startPlayAudioInfo(
                playingList[tempPostion],
                currTempPosition,
                false,
                "AUTO_PLAYING",
                true,
                maxDeep
            )
        }
    }

    /**
     * Removes the stored progress (percent, current and total time) of the current source so the
     * next item starts from zero. For "xmly" it also removes the per-item record stored under
     * "<albumId>-<itemId>". Both album and item must be set; "radio" has nothing to clear.
     */
    private fun clearCurrentCache() {
        if (mPlayingAlbum == null || mPlayingAudioInfo == null) {
            return
        }
        val audioInfo = mPlayingAudioInfo!!
        if ("local".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.remove(context, "SP_PLAYING_INFO_PERCENT")
            L.d(TAG, "clearCurrentCache -> remove key SP_PLAYING_INFO_CURRENT_TMS")
            SpMusicUtil.remove(context, "SP_PLAYING_INFO_CURRENT_TMS")
            SpMusicUtil.remove(context, "SP_PLAYING_INFO_TOTAL_TMS")
        } else if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_PERCENT")
            SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_CURRENT_TMS")
            SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_TOTAL_TMS")
        } else if ("xmly".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.remove(context, "SP_XMLY_PLAYING_INFO_PERCENT")
            SpMusicUtil.remove(context, "SP_XMLY_PLAYING_INFO_TOTAL_TMS")
            L.e(
                TAG,
                "----clearCurrentCache-----" + (mPlayingAlbum?.id
                    + "-" + audioInfo.id)
            )
            SpMusicUtil.remove(context, mPlayingAlbum?.id + "-" + audioInfo.id)
        }
    }

    /**
     * A voice-triggered switch away from "qplay" moves to the local source. Other current types
     * are left alone.
     */
    fun changePlayingByVoiceStrategy() {
        if ("qplay" == currentMusicType) {
            checkAndSetMusicType("local")
        }
    }

    /**
     * Returns playingList, first loading it from the current source's list key when it is empty;
     * an unknown type reads the local key. Null entries are dropped, and a parse failure leaves an
     * empty list. Unlike getPlayingAudioInfo, album, item and position are not touched.
     */
    val audioInfoList: List<AudioInfo>
        get() {
            if (playingList.isEmpty()) {
                try {
                    val playingListContent: String?
                    val currentMusicType = currentMusicType
                    if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                        playingListContent = SpMusicUtil.getString(
                            context,
                            "SP_QQ_PLAYING_LIST",
                            ""
                        )
                    } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                        playingListContent = SpMusicUtil.getString(context, "SP_PLAYING_LIST", "")
                    } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                        playingListContent = SpMusicUtil.getString(context, "SP_XMLY_PLAYING_LIST", "")
                    } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                        playingListContent = SpMusicUtil.getString(context, "SP_RADIO_PLAYING_LIST", "")
                    } else {
                        playingListContent = SpMusicUtil.getString(context, "SP_PLAYING_LIST", "")
                    }
                    if (!playingListContent.isNullOrBlank()) {
                        val playingList =
                            GsonUtils.parseArray(playingListContent, AudioInfo::class.java)
                        this.playingList = CBMusicUtils.removeNullObject(playingList)
                    }
                } catch (e: Exception) {
                    playingList = ArrayList()
                }
            }
            return playingList
        }

    /**
     * Reads a source's stored list without touching memory. It returns a new list, empty when the
     * key is missing or blank or when parsing fails.
     */
    fun getAudioListByType(source: String): List<AudioInfo> {
        try {
            val playingListContent: String?
            if ("qplay".equals(source, ignoreCase = true)) {
                playingListContent = SpMusicUtil.getString(context, "SP_QQ_PLAYING_LIST", "")
            } else if ("local".equals(source, ignoreCase = true)) {
                playingListContent = SpMusicUtil.getString(context, "SP_PLAYING_LIST", "")
            } else if ("xmly".equals(source, ignoreCase = true)) {
                playingListContent = SpMusicUtil.getString(context, "SP_XMLY_PLAYING_LIST", "")
            } else if ("radio".equals(source, ignoreCase = true)) {
                playingListContent = SpMusicUtil.getString(context, "SP_RADIO_PLAYING_LIST", "")
            } else {
                playingListContent = SpMusicUtil.getString(context, "SP_PLAYING_LIST", "")
            }

            if (!playingListContent.isNullOrBlank()) {
                val playingList =
                    GsonUtils.parseArray(playingListContent, AudioInfo::class.java)
                return CBMusicUtils.removeNullObject(playingList)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ArrayList()
    }

    /**
     * Reads the stored current item only for "local", "xmly" and "radio". Any other source,
     * including "qplay", returns null, and parse errors are logged and also return null.
     */
    fun getAudioInfoByType(source: String): AudioInfo? {
        try {
            val key: String
            if (TextUtils.equals(source, "local")) {
                key = "SP_PLAYING_INFO"
            } else if (TextUtils.equals(source, "xmly")) {
                key = "SP_XMLY_PLAYING_INFO"
            } else if (TextUtils.equals(source, "radio")) {
                key = "SP_RADIO_PLAYING_INFO"
            } else {
                return null
            }

            return GsonUtils.fromJson(
                SpMusicUtil.getString(
                    context,
                    key,
                    null
                ),
                AudioInfo::class.java
            )
        } catch (e: Exception) {
            L.e(TAG, e)
        }

        return null
    }

    /**
     * Type last set by setCurrentMusicType. It is empty until set, and init stores "local" in that
     * case.
     */
    val currentMusicType: String
        get() = SpMusicUtil.getString(context, "SP_MUSIC_PLAYED_TYPE", "")!!

    /**
     * Finds the current item's real index in playingList by equality. If the item is missing,
     * position is set to -1 as a side effect and -1 is returned; with no album or item the result
     * is 0.
     */
    val currentPosition: Int
        get() {
            if (mPlayingAlbum != null && mPlayingAudioInfo != null) {
                for (i in playingList.indices) {
                    if (playingList[i] == mPlayingAudioInfo) {
                        return i
                    }
                }
                position = -1
                L.i(TAG, "currentPosition get, position:$position")
                return position
            }
            return 0
        }

    /**
     * Index used by next/previous to decide whether the current item is still in the list. "local"
     * trusts position without checking the list. Other sources search by equality and return -1
     * when the album or item is null, the list is empty or the item is absent.
     */
    private fun getListPosition(): Int {
        return if (mPlayingAlbum == null) {
            -1
        } else if ("local".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            position
        } else if (mPlayingAudioInfo == null) {
            -1
        } else {
            if (playingList.size == 0) {
                return -1
            }
            for (i in playingList.indices) {
                if (playingList[i] == mPlayingAudioInfo) {
                    return i
                }
            }
            -1
        }
    }

    /**
     * Reads the stored mode of the current source (unknown types use the local key) and caches it
     * in model as a side effect.
     */
    val playModel: MusicPlayModel
        get() {
            val currentMusicType = currentMusicType
            val code: Int
            code = if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.getInt(context, "SP_QQ_PLAYING_MODEL", 0)
            } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0)
            } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_MODEL", 0)
            } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_MODEL", 0)
            } else {
                SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0)
            }
            model = MusicPlayModel.parseFrom(code)
            return model
        }

    /**
     * Same lookup for an explicit type. The cached model is overwritten even when type is not the
     * current source.
     */
    fun getPlayModel(type: String): MusicPlayModel {
        val code: Int
        code = if ("qplay".equals(type, ignoreCase = true)) {
            SpMusicUtil.getInt(context, "SP_QQ_PLAYING_MODEL", 0)
        } else if ("local".equals(type, ignoreCase = true)) {
            SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0)
        } else if ("xmly".equals(type, ignoreCase = true)) {
            SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_MODEL", 0)
        } else if ("radio".equals(type, ignoreCase = true)) {
            SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_MODEL", 0)
        } else {
            SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0)
        }
        model = MusicPlayModel.parseFrom(code)
        return model
    }

    /**
     * Per-album volume rate stored by setVolumeChangeRate, scaled to a percentage: a stored 0.75
     * gives 75, and a missing value (1.0) gives 100. Without an album it returns 0.
     */
    val volume: Int
        get() {
            if (mPlayingAlbum == null) {
                return 0
            }
            val currentVolume =
                SpMusicUtil.getFloat(context, "MUSIC_VOLUME_" + mPlayingAlbum?.id, 1.0f)
            return (currentVolume * 100).toInt()
        }

    /**
     * "local" and unknown types share SP_PLAYING_INFO_POSITION; a missing key gives 0.
     */
    fun getPlayingPositionByType(type: String): Int {
        try {
            val position: Int
            if ("qplay".equals(type, ignoreCase = true)) {
                position = SpMusicUtil.getInt(context, "SP_QQ_PLAYING_INFO_POSITION", 0)
            } else if ("xmly".equals(type, ignoreCase = true)) {
                position = SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_INFO_POSITION", 0)
            } else if ("radio".equals(type, ignoreCase = true)) {
                position = SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_INFO_POSITION", 0)
            } else {
                position = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_POSITION", 0)
            }

            return position
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Unknown types and parse failures give null; failures are logged.
     */
    fun getPlayingAudioAlbumByType(type: String): AudioAlbum? {
        try {
            if ("qplay".equals(type, ignoreCase = true)) {
                return GsonUtils.fromJson(
                    SpMusicUtil.getString(context, "SP_QQ_PLAYING_ALBUM", ""),
                    AudioAlbum::class.java
                )
            } else if ("local".equals(type, ignoreCase = true)) {
                return GsonUtils.fromJson(
                    SpMusicUtil.getString(context, "SP_PLAYING_ALBUM", ""),
                    AudioAlbum::class.java
                )
            } else if ("xmly".equals(type, ignoreCase = true)) {
                return GsonUtils.fromJson(
                    SpMusicUtil.getString(context, "SP_XMLY_PLAYING_ALBUM", ""),
                    AudioAlbum::class.java
                )
            } else if ("radio".equals(type, ignoreCase = true)) {
                return GsonUtils.fromJson(
                    SpMusicUtil.getString(context, "SP_RADIO_PLAYING_ALBUM", ""),
                    AudioAlbum::class.java
                )
            }
        } catch (e: Exception) {
            L.e(TAG, e)
        }

        return null
    }

    /**
     * Synchronized lazy restore of the whole playing state, in three stages. With an empty list,
     * the list, position, album, mode and item are read from the current source's keys and copied
     * into the "pre" snapshot. In Random mode without an order in memory, the saved order is
     * loaded or regenerated. With a list and an album present, position is re-read, a fallback
     * item is chosen if none was stored, and the item is written back. It returns null when the
     * list is still empty or no album is known.
     */
    @Synchronized
    fun getPlayingAudioInfo(): AudioInfo? {
        val currentMusicType = currentMusicType
        if (playingList.isEmpty()) {
            try {
                val playingListContent: String?
                val model: Int
                if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                    playingListContent = SpMusicUtil.getString(
                        context,
                        "SP_QQ_PLAYING_LIST",
                        ""
                    )
                    position = SpMusicUtil.getInt(context, "SP_QQ_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_QQ_PLAYING_ALBUM",
                            ""
                        ), AudioAlbum::class.java
                    )
                    model = SpMusicUtil.getInt(context, "SP_QQ_PLAYING_MODEL", 0)
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_QQ_PLAYING_INFO",
                            ""
                        ), AudioInfo::class.java
                    )
                } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                    playingListContent = SpMusicUtil.getString(context, "SP_PLAYING_LIST", "")
                    position = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_PLAYING_ALBUM",
                            ""
                        ), AudioAlbum::class.java
                    )
                    model = SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0)
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_PLAYING_INFO",
                            ""
                        ), AudioInfo::class.java
                    )
                } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                    playingListContent = SpMusicUtil.getString(context, "SP_XMLY_PLAYING_LIST", "")
                    position = SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_XMLY_PLAYING_ALBUM",
                            ""
                        ), AudioAlbum::class.java
                    )
                    model = SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_MODEL", 0)
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_XMLY_PLAYING_INFO",
                            ""
                        ), AudioInfo::class.java
                    )
                } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                    playingListContent = SpMusicUtil.getString(context, "SP_RADIO_PLAYING_LIST", "")
                    position = SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_RADIO_PLAYING_ALBUM",
                            ""
                        ), AudioAlbum::class.java
                    )
                    model = SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_MODEL", 0)
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_RADIO_PLAYING_INFO",
                            ""
                        ), AudioInfo::class.java
                    )
                } else {
                    playingListContent = SpMusicUtil.getString(context, "SP_PLAYING_LIST", "")
                    position = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_PLAYING_ALBUM",
                            ""
                        ), AudioAlbum::class.java
                    )
                    model = SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0)
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(
                            context,
                            "SP_PLAYING_INFO",
                            ""
                        ), AudioInfo::class.java
                    )
                }

                // The restored state also becomes the rollback point for onCancleClick, so
                // cancelling right after a restart returns to the stored item.
                mPrePlayingAudioInfo = mPlayingAudioInfo
                mPrePosition = position
                mPrePlayingAlbum = mPlayingAlbum
                this.model = MusicPlayModel.parseFrom(model)
                L.i(TAG, "playingAudioInfo get, position:$position")

                // The in-memory list is replaced only when stored content exists; a blank key
                // leaves the list empty and the method returns null.
                if (!playingListContent.isNullOrBlank()) {
                    val playingList =
                        GsonUtils.parseArray(playingListContent, AudioInfo::class.java)
                    this.playingList = CBMusicUtils.removeNullObject(playingList)
                }
            } catch (e: Exception) {
                L.e(TAG, e)
            }
        }

        // Saved random orders exist for "local", "xmly" and "qplay"; a "radio" album gets no saved
        // order and is regenerated by the size check below.
        if (playingPositon.isEmpty() && model == MusicPlayModel.Random) {

            try {
                if ("local" == mPlayingAlbum?.source) {
                    val playingPosition = SpMusicUtil.getString(context, "SP_PLAYING_RANDOM_LIST", "")
                    if (!playingPosition.isNullOrBlank()) {
                        playingPositon = GsonUtils.parseArray(playingPosition, Int::class.java)
                    }
                } else if ("xmly" == mPlayingAlbum?.source) {
                    val playingPosition =
                        SpMusicUtil.getString(context, "SP_XMLY_PLAYING_RANDOM_LIST", "")
                    if (!playingPosition.isNullOrBlank()) {
                        playingPositon = GsonUtils.parseArray(playingPosition, Int::class.java)
                    }
                } else if ("qplay" == mPlayingAlbum?.source) {
                    val playingPosition =
                        SpMusicUtil.getString(context, "SP_QQ_PLAYING_RANDOM_LIST", "")
                    if (!playingPosition.isNullOrBlank()) {
                        playingPositon = GsonUtils.parseArray(playingPosition, Int::class.java)
                    }
                }

                // A saved order built for a different list length is discarded. Example: 8 saved
                // entries against a list of 10 gives a new order over indices 0..9, built around
                // the current position.
                if (playingPositon.size != playingList.size) {
                    L.d(
                        TAG,
                        "playingPositon.size()!=playingList.size()-->playingPositon.size()=${playingPositon.size},playingList.size()=${playingList.size}"
                    )
                    val temp = AlgoUtils.getRandoms(0, playingList.size - 1, position, playingList.size)
                    playingPositon = temp
                }
            } catch (e: Exception) {
                L.e(TAG, e)
            }
        }

        // position is re-read for "qplay", "local" and "radio"; for "xmly" the value already in
        // memory stands.
        if (playingList.isNotEmpty() && null != mPlayingAlbum) {
            if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                position = SpMusicUtil.getInt(context, "SP_QQ_PLAYING_INFO_POSITION", 0)
            } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                position = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_POSITION", 0)
            } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                position = SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_INFO_POSITION", 0)
            }
            mPrePosition = position
            if (model == MusicPlayModel.Random) {
                if (mPlayingAudioInfo == null && playingList.size > 0) {
                    if (position > playingPositon.size - 1) {
                        mPlayingAudioInfo = playingList[0]
                    } else {
                        if (position > 0 && position > playingPositon.size - 1 &&
                            playingPositon[position] > 0
                        ) {
                            mPlayingAudioInfo = playingList[playingPositon[position]]
                        } else {
                            mPlayingAudioInfo = playingList[0]
                        }
                    }

                }
            } else {
                // Fallback when no item was stored, in ordered modes. Position 3 in a list of 5
                // picks playingList[3]; position 7 or 0 picks playingList[0].
                if (mPlayingAudioInfo == null && playingList.size > 0) {
                    if (position > playingList.size - 1) {
                        mPlayingAudioInfo = playingList[0]
                    } else {
                        if (position > 0) {
                            mPlayingAudioInfo = playingList[position]
                        } else {
                            mPlayingAudioInfo = playingList[0]
                        }
                    }
                }
            }
            mPlayingAudioInfo?.let {

                L.i(
                    TAG,
                    "is_favourite: " + it.is_favourite() + " , position = " + position
                )

                // A missing play URL is only logged; the item is still returned and saved.
                if (null == it.play_url) {
                    L.e(TAG, "error play list = $playingList, position = $position")
                }

                // Writes the item back under the source's key, so a fallback choice made above is
                // what the next restart restores.
                if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO", GsonUtils.toJson(it))
                } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_PLAYING_INFO", GsonUtils.toJson(it))
                } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO", GsonUtils.toJson(it))
                } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO", GsonUtils.toJson(it))
                }
            }
            return mPlayingAudioInfo
        } else {
            return null
        }
    }

    /**
     * Plain accessor with no restore, unlike getPlayingAudioInfo. Callers that may run before any
     * restore get null here.
     */
    fun getMPlayingAudioInfo(): AudioInfo? {
        return mPlayingAudioInfo
    }

    fun getMPrePlayingAudioInfo(): AudioInfo? {
        return mPrePlayingAudioInfo
    }

    /**
     * Makes album current, keeping the old one as the rollback point. It loads that source's
     * stored mode into model and saves the album; any source other than "qplay", "local" and
     * "radio" uses the xmly keys.
     */
    fun setAudioAlbum(album: AudioAlbum) {
        mPrePlayingAlbum = mPlayingAlbum
        mPlayingAlbum = album
        if ("qplay".equals(album.source, ignoreCase = true)) {
            model = MusicPlayModel.parseFrom(SpMusicUtil.getInt(context, "SP_QQ_PLAYING_MODEL", 0))
            SpMusicUtil.put(context, "SP_QQ_PLAYING_ALBUM", GsonUtils.toJson(mPlayingAlbum))
        } else if ("local".equals(album.source, ignoreCase = true)) {
            model = MusicPlayModel.parseFrom(SpMusicUtil.getInt(context, "SP_PLAYING_MODEL", 0))
            SpMusicUtil.put(context, "SP_PLAYING_ALBUM", GsonUtils.toJson(mPlayingAlbum))
        } else if ("radio".equals(album.source, ignoreCase = true)) {
            model = MusicPlayModel.parseFrom(SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_MODEL", 0))
            SpMusicUtil.put(context, "SP_RADIO_PLAYING_ALBUM", GsonUtils.toJson(mPlayingAlbum))
        } else {
            model = MusicPlayModel.parseFrom(SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_MODEL", 0))
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_ALBUM", GsonUtils.toJson(mPlayingAlbum))
        }
    }

    /**
     * Keeps the current item's real index as the position hint.
     */
    fun setAudioInfoList(audioInfos: List<AudioInfo>?) {
        setAudioInfoList(audioInfos, currentPosition)
    }

    /**
     * Stores under the current source without resetting the playing item.
     */
    fun setAudioInfoList(audioInfos: List<AudioInfo>?, position: Int) {
        setAudioInfoList(audioInfos, position, false, currentMusicType)
    }


    /**
     * Synchronized list replacement. The old list is copied to prePlayingList and the same
     * playingList object is refilled, then saved under type's key ("local" drops nulls first).
     * After that the random order is rebuilt and position is realigned to where the current item
     * sits in the new list and saved. With isResetPlayingInfo the first entry becomes current and
     * callbacks get playingBegin. A null list is ignored.
     */
    @Synchronized
    fun setAudioInfoList(audioInfos: List<AudioInfo>?, position: Int, isResetPlayingInfo: Boolean, type: String) {
        if (audioInfos == null) return

        prePlayingList.clear()
        if ((playingList.size > 0)) {
            prePlayingList.addAll(playingList)
        }

        playingList.clear()
        playingList.addAll(audioInfos)
        // A negative hint keeps the old position, for example the -1 that currentPosition returns
        // when the item is missing.
        if (position >= 0) {
            this.position = position
        }
        if ("qplay".equals(type, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_QQ_PLAYING_LIST", GsonUtils.toJson(audioInfos))
        } else if ("local".equals(type, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_PLAYING_LIST", GsonUtils.toJson(CBMusicUtils.removeNullObject(audioInfos)))
        } else if ("xmly".equals(type, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_LIST", GsonUtils.toJson(audioInfos))
        } else if ("radio".equals(type, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_RADIO_PLAYING_LIST", GsonUtils.toJson(audioInfos))
        } else {
            SpMusicUtil.put(context, "SP_PLAYING_LIST", GsonUtils.toJson(audioInfos))
        }

        // The new random order is built around the position hint passed in, not around
        // this.position.
        if (model == MusicPlayModel.Random) {
            val temp = AlgoUtils.getRandoms(0, playingList.size - 1, position, playingList.size)
            playingPositon = temp
        }

        // If the current item is in the new list, its index wins over the hint. The position key
        // is chosen by the item's type, not by the type argument.
        val tempInfo = mPlayingAudioInfo
        if (tempInfo != null) {
            val tempPosition = getListPosition()
            if (tempPosition >= 0) {
                this.position = tempPosition
                if ("qplay".equals(tempInfo.type, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO_POSITION", this.position)
                } else if ("local".equals(tempInfo.type, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_PLAYING_INFO_POSITION", this.position)
                } else if ("xmly".equals(tempInfo.type, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO_POSITION", this.position)
                } else if ("radio".equals(tempInfo.type, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO_POSITION", this.position)
                }
            }
        }

        // Only a non-empty list can reset the current item to its first entry.
        if (isResetPlayingInfo && playingList.size > 0) {
            mPlayingAudioInfo = playingList[0]
            mMainHandler.post {
                for (playingCallBack in callBackList) playingCallBack?.playingBegin(
                    getPlayingAudioAlbum(), getMPlayingAudioInfo()
                )
            }
        }

        L.i(TAG, "setAudioInfoList, position:$position")
    }

    /**
     * Forces Random mode and announces it (no toast for voice requests). It then draws a new order
     * around position and saves mode and order for "local", "xmly" and "qplay"; for "radio" only
     * memory changes.
     */
    @Synchronized
    fun switchRandomPlayModel(isFromVoice: Boolean) {
        model = MusicPlayModel.Random
        mMainHandler.post {
            for (playingCallBack in callBackList)
                playingCallBack?.playingModel(model, getPlayModelText())
        }

        if (!isFromVoice) {
            showToast(model.toString())
        }

        playingPositon.clear()
        val temp = AlgoUtils.getRandoms(0, playingList.size - 1, position, playingList.size)
        playingPositon = temp
        if ("local".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_PLAYING_MODEL", model.mCode)
            SpMusicUtil.put(context, "SP_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
        } else if ("xmly".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_MODEL", model.mCode)
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
        } else if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_QQ_PLAYING_MODEL", model.mCode)
            SpMusicUtil.put(context, "SP_QQ_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
        }
    }

    /**
     * Switches the mode of the current album. It does nothing with an empty list or a position
     * outside the list. A switch to Random draws and saves a new order.
     */
    @Synchronized
    fun switchPlayModel(model: MusicPlayModel, isFromVoice: Boolean) {
        if (playingList.size == 0) {
            return
        }
        if (position > playingList.size - 1) {
            return
        }
        this.model = model
        mMainHandler.post {
            for (playingCallBack in callBackList)
                playingCallBack?.playingModel(model, getPlayModelText())
        }

        if (!isFromVoice) {
            showToast(model.toString())
        }

        if (model == MusicPlayModel.Random) {
            playingPositon.clear()
            val temp = AlgoUtils.getRandoms(0, playingList.size - 1, position, playingList.size)
            playingPositon = temp
            if ("local".equals(mPlayingAlbum?.source, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
            } else if ("xmly".equals(mPlayingAlbum?.source, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_XMLY_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
            } else if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_QQ_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
            }

        }
        // Any source other than "qplay" and "local", "radio" included, stores its mode under the
        // xmly key.
        if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_QQ_PLAYING_MODEL", model.mCode)
        } else if ("local".equals(mPlayingAlbum?.source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_PLAYING_MODEL", model.mCode)
        } else {
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_MODEL", model.mCode)
        }
    }

    /**
     * Mode change for an explicit source. The mode is saved only for "local" and "xmly", but
     * callbacks and the toast fire for every source. Memory changes only when source is the
     * current type. A switch to Order turns position from a random step into a real index: order
     * [4,1,3,0,2] with position 2 gives position 3, which is then saved.
     */
    @Synchronized
    fun switchPlayModel(context: Context, playMode: MusicPlayModel, source: String) {
        if ("local".equals(source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_PLAYING_MODEL", playMode.mCode)
        } else if ("xmly".equals(source, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_MODEL", playMode.mCode)
        }

        mMainHandler.post {
            for (playingCallBack in callBackList)
                playingCallBack?.playingModel(playMode, null)
        }

        showToast(context, playMode.toString())
        if (TextUtils.equals(source, currentMusicType)) {//如果修改并非播放当前类型的歌曲，那不要修改
            this.model = playMode
            if (playMode == MusicPlayModel.Random) {
                playingPositon.clear()
                val temp = AlgoUtils.getRandoms(0, playingList.size - 1, position, playingList.size)
                playingPositon = temp

                if ("local".equals(source, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
                } else if ("xmly".equals(source, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_XMLY_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
                } else if ("qplay".equals(source, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_QQ_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
                }
            } else if (playMode == MusicPlayModel.Order) {
                if (playingPositon.size > position && position >= 0) {
                    position = playingPositon[position]
                    L.i(TAG, "switchPlayModel, position:$position")

                    if ("qplay".equals(source, ignoreCase = true)) {
                        SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO_POSITION", position)
                    } else if ("local".equals(source, ignoreCase = true)) {
                        SpMusicUtil.put(context, "SP_PLAYING_INFO_POSITION", position)
                    } else if ("xmly".equals(source, ignoreCase = true)) {
                        SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO_POSITION", position)
                    } else if ("radio".equals(source, ignoreCase = true)) {
                        SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO_POSITION", position)
                    }
                }
            }
        }
    }

    /**
     * Resumes or restarts the current item. It needs a restored album and item
     * (getPlayingAudioInfo may load them), a non-empty list and a playable "xmly" state. If the
     * player already holds this item's type, it asks for audio focus and resumes, reporting pause
     * when focus is refused; otherwise the item is started from scratch.
     */
    fun playResume(from: String) {
        L.d(TAG, "playResume: from=$from")
        if (null == getPlayingAudioAlbum() || null == getPlayingAudioInfo() || null == mPlayingAlbum) return
        if (playingList.size == 0) return
        if (showLoginXMLY("xmly_login_playpause")) {
            return
        }
        MusicPlayerStatusManager.tryReset(from)
        if ((mPlayingAudioInfo == null) && (position >= 0) && (position < playingList.size)) {
            mPlayingAudioInfo = playingList[position]
            startPlayAudioInfo(from, false)
            return
        } else if (MusicServiceManager.get()
                .isContainInfo(mPlayingAudioInfo?.type)
        ) {
            if (MusicPlayerStatusManager.getInstance(context).requestMusicAudioFocus()) {
                if (MusicServiceManager.get().resume(
                        mPlayingAudioInfo,
                        from,
                        mPlayingAudioInfo?.type
                    )
                ) {
                    mPlayerEvents.onResume()
                }
            } else {
                MusicPlayerStatusManager.setOriginalPlaying(false, "AUDIOFOCUS_LOSS")
                mPlayerEvents.onPause(mPlayingAudioInfo?.type)
            }
        } else {
            startPlayAudioInfo(from, false)
        }
    }

    /**
     * "local" playback first needs the storage permission checked by PermissionCheck; other
     * sources play directly. A denial only shows a toast, whose text depends on the Android
     * version.
     */
    fun play(tempPosition: Int, from: String) {
        if (!TextUtils.equals(currentMusicType, "local")) {
            realPlay(tempPosition, from)
            return
        }
        // 权限申请
        PermissionCheck.startCheckPermission(16) { isPermission: Boolean ->
            if (isPermission) {
                realPlay(
                    tempPosition, from
                )
            } else {
                MToast.show(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        R.string.please_open_rw_storage_permission_13 else R.string.please_open_rw_storage_permission
                )
            }
        }
    }

    /**
     * Plays an entry picked from the list UI. It is ignored during a phone call, for an index past
     * the end, or when the entry is the same object as the current item. Stored progress of the
     * current item is cleared for "local" always, and for other sources only when the target's id
     * matches the current id, ignoring case.
     */
    fun playingListplay(tempPosition: Int, from: String) {
        if (mPlayingAudioInfo == null || playingList.size == 0 || mPlayingAlbum == null) {
            return
        }
        if (showLoginXMLY("xmly_login_playpause")) {
            return
        }
        val audioInfo = mPlayingAudioInfo!!
        //通话中不能操作音乐播放
        if (PhoneListenerUtils.getInstance(context).isIncoming || PhoneListenerUtils.getInstance(
                context
            ).isOutcoming
        ) {
            dealPlayWhenPhoneOn("playingListplay")
            return
        } else if (tempPosition >= playingList.size) {
            return
        } else if (audioInfo === playingList[tempPosition]) {
            return
        } else {
            if (!"local".equals(mPlayingAlbum?.source, ignoreCase = true)) {
                if (playingList[tempPosition].id != null && (playingList[tempPosition].id?.equals(audioInfo.id, ignoreCase = true)) == true) {
                    clearCurrentCache()
                }
            } else {
                clearCurrentCache()
            }
            startPlayAudioInfo(
                playingList[tempPosition],
                tempPosition,
                true,
                from,
                true,
                MAX_DEEP
            )
        }
    }

    /**
     * Plays the entry at tempPosition from the beginning, with full depth for skipping unsupported
     * formats. It is refused without a list or album, while "xmly" cannot play, or during a phone
     * call.
     */
    fun realPlay(tempPosition: Int, from: String) {
        if (playingList.size == 0 || mPlayingAlbum == null) {
            L.d(TAG, "playingList null or size == 0")
            return
        }
        if (showLoginXMLY("xmly_login_playpause")) {
            return
        }

        //通话中不能操作音乐播放
        if (PhoneListenerUtils.getInstance(context).isIncoming || PhoneListenerUtils.getInstance(
                context
            ).isOutcoming
        ) {
            dealPlayWhenPhoneOn("play")
            return
        }

        if (tempPosition >= playingList.size) {
            L.d(TAG, "tempPosition >= playingList.size")
            return
        }
        clearCurrentCache()
        startPlayAudioInfo(playingList[tempPosition], tempPosition, true, from, true, MAX_DEEP)
    }

    /**
     * Synchronized removal by equality. The shortened list is saved and position moved so it keeps
     * pointing at the same remaining entry (position 4, remove index 2, gives 3). In Random mode
     * the order is redrawn and saved. If the removed entry was the playing one, play moves on, or
     * stops and clears the UI when the list became empty. Returns false when info is not in the
     * list.
     */
    @Synchronized
    fun removeAudioInfo(info: AudioInfo, clickPosition: Int): Boolean {
        // Both flags are read before the list changes, because the removal shifts position and the
        // next step starts playback.
        val playingClick = this.position == clickPosition
        val isPlaying = MusicServiceManager.get().isPlaying()
        if (playingList.contains(info)) {
            val currentMusicType = currentMusicType
            playingList.remove(info)
            if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_QQ_PLAYING_LIST", GsonUtils.toJson(playingList))
            } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_PLAYING_LIST", GsonUtils.toJson(CBMusicUtils.removeNullObject(playingList)))
            } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_XMLY_PLAYING_LIST", GsonUtils.toJson(playingList))
            } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                SpMusicUtil.put(context, "SP_RADIO_PLAYING_LIST", GsonUtils.toJson(playingList))
            }
            if (position >= clickPosition) {
                position -= 1
            }
            if (position < 0) {
                position = 0
            }
            L.e(TAG, "------removeAudioInfo-----model---:$model")
            if (model == MusicPlayModel.Random) {
                playingPositon.clear()
                val temp = AlgoUtils.getRandoms(0, playingList.size - 1, position, playingList.size)
                playingPositon = temp
                if ("local".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
                } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_XMLY_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
                } else if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_QQ_PLAYING_RANDOM_LIST", GsonUtils.toJson(playingPositon))
                }
            }
            if (playingClick) {
                if (playingList.size > 0) {
                    manualPlayingNext("DELETE_NEXT_CLICK")
                    // Removing the current entry while paused advances to the next one and pauses
                    // it again, so the paused state is kept.
                    if (!isPlaying) {
                        playPause("DELETE_NEXT_PAUSE_CLICK")
                    }
                } else {
                    mMainHandler.post {
                        for (playingCallBack in callBackList)
                            playingCallBack?.clearAllPlayingStatus()
                    }
                    MusicServiceManager.get().stop("DELETE_STOP_CLICK")
                }
            }
            mMainHandler.post {
                for (playingCallBack in callBackList)
                    playingCallBack?.onlyRefreshList(playingList)
            }
            L.i(TAG, "removeAudioInfo, position:$position")
            return true
        }
        return false
    }

    /**
     * Handles a user "next". It follows autoPlayNext, but Single mode also advances. It
     * additionally requires the network for "qplay", no phone call and
     * MusicServiceManager.isReadyChangeItem; when busy, the request is dropped rather than queued.
     */
    private fun manualPlayingNext(from: String) {
        if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true)
            && !NetUtils.isOpenNetWork(context)
        ) {
            showToast(context.getString(R.string.stander_network_avoid))
            return
        }

        L.d(TAG, "manualPlayingNext() from: $from")
        if (playingList.size == 0) {
            return
        }

        if (PhoneListenerUtils.getInstance(context).isIncoming || PhoneListenerUtils.getInstance(
                context
            ).isOutcoming
        ) {
            dealPlayWhenPhoneOn("manualPlayingNext")
            return
        }

        if (!MusicServiceManager.get().isReadyChangeItem()) {
            L.d(TAG, "skip play next event")
            return
        }

        MusicPlayerStatusManager.tryReset(from)
        clearCurrentCache()
        var currTempPosition = position
        if (getListPosition() < 0) {
            currTempPosition = 0
            manualPlayNextLastPositonExecute(currTempPosition, from)
            return
        }

        currTempPosition++
        L.e(
            TAG,
            "------current--------$currTempPosition, playingList.size:${playingList.size}"
        )
        val currentMusicType = currentMusicType
        val lastIndex = playingList.size - 1
        if ("xmly" == currentMusicType || "radio" == currentMusicType) {
            val xmlyLastPage = lastIndex - 5
            // Same paging as autoPlayNext. Lists of six or fewer entries wrap straight to the
            // first entry.
            if (xmlyLastPage > 0) { // 不是列表的第一页，才可以进行请求
                if (currTempPosition > xmlyLastPage) {
                    if (!isLoadingMore) {
                        MusicSource.get().getLoadMore(object : LoadSource.LoadMore {
                            override fun autoLoadSucess() {
                                isLoadingMore = false
                                if (currTempPosition > lastIndex) {
                                    currTempPosition = 0
                                }

                                manualPlayNextLastPositonExecute(currTempPosition, from)
                            }

                            override fun autoLoadFail() {
                                isLoadingMore = false
                                if (currTempPosition > lastIndex) {
                                    currTempPosition = 0
                                }
                                manualPlayNextLastPositonExecute(currTempPosition, from)
                            }
                        })
                        isLoadingMore = true
                    }
                } else {
                    if (currTempPosition > lastIndex) {
                        currTempPosition = 0
                    }
                    manualPlayNextLastPositonExecute(currTempPosition, from)
                }
            } else {
                if (currTempPosition > lastIndex) {
                    currTempPosition = 0
                }

                manualPlayNextLastPositonExecute(currTempPosition, from)
            }
        } else {
            if (currTempPosition > lastIndex) {
                if ("qplay" == currentMusicType && null != mPlayingAlbum?.id &&
                    mPlayingAlbum?.id?.contains("ONLINE_RADIO") == true) {  //在线电台才行
                    MusicServiceManager.get().pause(from)
                    if (playingPresenter != null) {
                        mMainHandler.post {
                            for (playingCallBack in callBackList)
                                playingCallBack?.requestAlbum(mPlayingAlbum?.id)
                        }
                    } else {
                        doAsyncTask()
                    }
                } else {
                    // Wrapping to the start here goes through the automatic path, so that start is
                    // tagged "AUTO_PLAYING" rather than with from.
                    currTempPosition = 0
                    autoPlayNextLastPositonExecute(currTempPosition, MAX_DEEP)
                }
            } else {
                manualPlayNextLastPositonExecute(currTempPosition, from)
            }
        }
    }

    /**
     * Callers have checked that the list is not empty. safeFixPlayPosition maps the step to a
     * valid index, and the unmapped step becomes the new position.
     */
    private fun manualPlayNextLastPositonExecute(currTempPosition: Int, from: String) {
        // 如果当前下标超出取下一个时候,取0
        val tempPostion = safeFixPlayPosition(currTempPosition)
        startPlayAudioInfo(playingList[tempPostion], currTempPosition, false, from, true, MAX_DEEP)
    }

    private fun playPrev(from: String, maxDeep: Int) {
        manualPlayingPrev(from, maxDeep)
    }

    /**
     * Handles a user "previous" with the same network, phone-call and ready checks as
     * manualPlayingNext. At or before the first entry it wraps to the last: list of 5 at index 0
     * gives 4. maxDeep bounds recursion through the unsupported-format skip, which calls back here
     * via playPrev.
     */
    private fun manualPlayingPrev(from: String, maxDeep: Int) {
        L.i(TAG, "manualPlayingPrev, position:$position")
        if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true) &&
            !NetUtils.isOpenNetWork(
                context
            )
        ) {
            showToast(context.getString(R.string.stander_network_avoid))
            return
        }

        if (playingList.size == 0 || null == mPlayingAlbum) {
            return
        }

        if (maxDeep == 0) {
            L.e(TAG, "max deep !")
            return
        }

        if (PhoneListenerUtils.getInstance(context).isIncoming || PhoneListenerUtils.getInstance(
                context
            ).isOutcoming
        ) {
            dealPlayWhenPhoneOn("manualPlayingPrev")
            return
        }

        if (!MusicServiceManager.get().isReadyChangeItem()) {
            L.d(TAG, "skip play prev event")
            return
        }

        MusicPlayerStatusManager.tryReset(from)
        clearCurrentCache()
        var tempPosition = position
        if (getListPosition() <= 0) {
            tempPosition = playingList.size - 1
        } else {
            tempPosition -= 1
            // Reached only for non-local albums, when the item sits at a positive list index while
            // the stored position is 0 or less.
            if (tempPosition < 0) {
                if (null != mPlayingAlbum) {
                    if ("xmly".equals(
                            mPlayingAlbum?.source, ignoreCase = true
                        ) || "radio".equals(mPlayingAlbum?.source, ignoreCase = true)
                    ) {
                        // For "xmly" and "radio" the list is refreshed first. Success plays the
                        // entry before position; failure plays the last entry.
                        MusicSource.get().getRefresh(object : LoadSource.Refresh {
                            override fun autoRefreshSucess() {
                                tempPosition = safeFixPlayPosition(position - 1)
                                startPlayAudioInfo(
                                    playingList[tempPosition],
                                    tempPosition,
                                    false,
                                    from,
                                    false,
                                    maxDeep - 1
                                )
                            }

                            override fun autoRefreshFail() {
                                tempPosition = safeFixPlayPosition(playingList.size - 1)
                                startPlayAudioInfo(
                                    playingList[tempPosition],
                                    tempPosition,
                                    false,
                                    from,
                                    false,
                                    maxDeep - 1
                                )
                            }
                        })
                        return
                    }

                    if ("qplay".equals(
                            mPlayingAlbum?.source,
                            ignoreCase = true
                        ) && null != mPlayingAlbum?.id &&
                        mPlayingAlbum?.id?.contains("ONLINE_RADIO") == true
                    ) {// 在线电台才行
                        MusicServiceManager.get().pause(from)
                        if (playingPresenter != null) {
                            mMainHandler.post {
                                for (playingCallBack in callBackList)
                                    playingCallBack?.requestAlbum(mPlayingAlbum?.id)
                            }
                        } else {
                            doAsyncTask()
                        }
                        return
                    }
                }
                tempPosition = playingList.size - 1
            }
        }
        // The unmapped step becomes position, and the mapped index picks the item, as in the next
        // path.
        val finalTempPosition = tempPosition

        // 如果当前下标超出取下一个时候,取0
        tempPosition = safeFixPlayPosition(finalTempPosition)

        startPlayAudioInfo(playingList[tempPosition], finalTempPosition, false, from, false, maxDeep - 1)
    }

    /**
     * Turns a step into a playingList index. Random maps it through playingPositon modulo the list
     * size: order [3,0,2,1] and step 2 give index 2, and a stale entry 5 with a list of 4 gives 1.
     * Any out-of-range step gives 0.
     */
    private fun safeFixPlayPosition(temp: Int): Int {
        val tempPosition = when (model) {
            MusicPlayModel.Random -> {
                // 先拿到取出来的随机数的值,用随机数在播放列表中取下一个播放对象.
                // 因为position始终都是保存在原始播放列表顺序的下标的, 切换顺序时候,直接获取原始顺序值到随机列表中获取到的歌曲
                if (temp < playingPositon.size && temp >= 0) {
                    playingPositon[temp] % playingList.size
                } else {
                    0
                }
            }
            else -> {
                if (temp < playingList.size && temp >= 0) {
                    temp
                } else {
                    0
                }
            }
        }
        return tempPosition
    }

    /**
     * When the player cannot play, only requests from "BTN_CLICK", "ECP_EVENT" or "BT_MESG" are
     * stopped with a toast; other origins carry on. The literal 5 is the skip depth.
     */
    fun realPlayPrev(from: String) {
        if (!MusicServiceManager.get().checkCanPlay()) {
            L.d(TAG, "skip playPrev")
            if ("BTN_CLICK".equals(from, ignoreCase = true) ||
                "ECP_EVENT".equals(from, ignoreCase = true) || "BT_MESG".equals(
                    from, ignoreCase = true
                )
            ) {
                showToast(context.getString(R.string.music_error_play_toast))
                return
            }
        }

        if (showLoginXMLY("xmly_login_pre")) {
            return
        }

        L.d(TAG, "realPlayPrev position = $position")
        playPrev(from, 5)
    }

    /**
     * Same gating as realPlayPrev. A "qplay" album whose QQMusicApi is not connected first goes
     * through startPlayAudioInfo, which binds the service, and "next" is still queued. Returns
     * true once manualPlayingNext is posted to the main thread.
     */
    fun realPlayNext(from: String): Boolean {
        if (!MusicServiceManager.get().checkCanPlay()) {
            L.d(TAG, "skip playNext")
            if ("BTN_CLICK".equals(from, ignoreCase = true) || "ECP_EVENT".equals(
                    from, ignoreCase = true
                ) || "BT_MESG".equals(from, ignoreCase = true)
            ) {
                showToast(context.getString(R.string.music_error_play_toast))
                return false
            }
        }

        if ("qplay".equals(mPlayingAlbum?.source, ignoreCase = true) &&
            !QQMusicApi.getInstance(MainApplication.getInstance()).isConnected
        ) {
            startPlayAudioInfo(from, false)
        } else {
            if (showLoginXMLY("xmly_login_next")) {
                return false
            }
        }
        mMainHandler.post { manualPlayingNext(from) }

        return true
    }

    /**
     * Same permission gate as play for "local"; other sources go straight to realPlayNext.
     */
    fun playNext(from: String) {
        if (!TextUtils.equals(currentMusicType, "local")) {
            realPlayNext(from)
            return
        }
        // 权限申请
        PermissionCheck.startCheckPermission(16) { isPermission: Boolean ->
            if (isPermission) {
                realPlayNext(from)
            } else {
                MToast.show(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        R.string.please_open_rw_storage_permission_13 else R.string.please_open_rw_storage_permission
                )
            }
        }
    }

    /**
     * Toggles pause and resume; playPauseOrResume runs it on a pool thread. The "xmly" login check
     * runs only when not already playing, so pausing still works when "xmly" cannot play. The
     * transient-focus flag is read before MusicPlayerStatusManager.tryReset is called.
     */
    fun realPlayPauseOrResume(from: String) {

        if (null == mPlayingAlbum) {
            return
        }

        if (PhoneListenerUtils.getInstance(context).isIncoming || PhoneListenerUtils.getInstance(
                context
            ).isOutcoming) {
            dealPlayWhenPhoneOn("playPauseOrResume")
            return
        }

        if (!MusicPlayerStatusManager.isOriginalPlaying() && showLoginXMLY("xmly_login_playpause")) {
            return
        }
        val isFocusLoss = MusicPlayerStatusManager.getInstance(context).isPauseByAudioShortFocus
        MusicPlayerStatusManager.tryReset(from)
        // With no current item yet, the entry at position becomes current. If the player already
        // holds an item with the same id it is resumed; otherwise it is started.
        if (null == mPlayingAudioInfo && playingList.size > 0 && position >= 0 && position < playingList.size) {
            val temp: AudioInfo = playingList[position]
            mPlayingAudioInfo = temp

            val audioInfo = MusicServiceManager.get().getCurrentAudioInfo(temp.type)
            val audioInfoId: String? = temp.id
            val curAudioInfoId: String? = audioInfo?.id
            if (TextUtils.equals(audioInfoId, curAudioInfoId)) {
                MusicServiceManager.get().resume(temp, from, temp.type)
            } else {
                startPlayAudioInfo(from, false)
            }
            return
        }
        val playingInfo = mPlayingAudioInfo ?: return
        // When the player holds the same type but a different item id, for "qplay", "xmly" or
        // "radio", the current item is started rather than resumed.
        if (MusicServiceManager.get().isContainInfo(playingInfo.type)) {
            val audioInfo = MusicServiceManager.get().getCurrentAudioInfo(playingInfo.type)

            // 当前播放对象与播放库中的对象为同一来源但不是同一首时，重新开始播放
            if (audioInfo != null
                && "qplay".equals(audioInfo.type, ignoreCase = true)
                && "qplay".equals(playingInfo.type, ignoreCase = true) &&
                audioInfo.id != playingInfo.id
            ) {
                startPlayAudioInfo(from, false)
                return
            } else if (audioInfo != null &&
                "xmly".equals(audioInfo.type, ignoreCase = true) &&
                "xmly".equals(playingInfo.type, ignoreCase = true) &&
                audioInfo.id != playingInfo.id
            ) {
                startPlayAudioInfo(from, false)
                return
            } else if (audioInfo != null &&
                "radio".equals(audioInfo.type, ignoreCase = true) &&
                "radio".equals(playingInfo.type, ignoreCase = true) &&
                audioInfo.id != playingInfo.id
            ) {
                startPlayAudioInfo(from, false)
                return
            }

            // Resume when playback stopped through a short focus loss or when not marked as
            // playing; in every other case the press pauses.
            val isPauseByFocusLoss = isFocusLoss && !MusicServiceManager.get().isPlaying()
            val isOriginPause = !MusicPlayerStatusManager.isOriginalPlaying()
            L.d(
                TAG, "isOriginalPlaying = " + MusicPlayerStatusManager.isOriginalPlaying() +
                        ", isFocusLoss = " + isFocusLoss +
                        ", isPauseByFocusLoss = " + isPauseByFocusLoss +
                        ", isOriginPause = " + isOriginPause
            )

            if (isPauseByFocusLoss || isOriginPause) {
                if (MusicPlayerStatusManager.getInstance(context).requestMusicAudioFocus()) {
                    // A "qplay" resume needs a connected QQMusicApi (otherwise the start path
                    // binds it) and the network.
                    if ("qplay".equals(playingInfo.type, ignoreCase = true)) {
                        if (!QQMusicApi.getInstance(MainApplication.getInstance()).isConnected) {
                            startPlayAudioInfo(from, false)
                            return
                        }

                        if (!NetUtils.isOpenNetWork(context)) {
                            showToast(context.getString(R.string.stander_network_avoid))
                            return
                        }
                        MusicServiceManager.get().resume(playingInfo, from, playingInfo.type)
                    } else if ("xmly".equals(playingInfo.type, ignoreCase = true) && getMPlayingAudioInfo()!!.getPlay_url()?.isEmpty() == true && !getMPlayingAudioInfo()!!.is_free()) {
                        startPlayAudioInfo(from, false)
                        return
                    } else {
                        MusicServiceManager.get().resume(playingInfo, from, playingInfo.type)
                    }
                } else {
                    MusicPlayerStatusManager.setOriginalPlaying(false, "AUDIOFOCUS_LOSS")
                    mPlayerEvents.onPause(playingInfo.type)
                }
            } else {
                MusicServiceManager.get().pause(from)
            }
        } else {
            startPlayAudioInfo(from, false)
        }
    }

    /**
     * Both branches run the toggle on the thread pool; "local" must pass the storage permission
     * check first.
     */
    fun playPauseOrResume(from: String) {
        if (TextUtils.equals(currentMusicType, "local")) {
            PermissionCheck.startCheckPermission(16) { isPermission: Boolean ->
                if (isPermission) {
                    CBThreadPoolExecutor.getThreadPoolExecutor().execute { realPlayPauseOrResume(from) }
                } else {
                    MToast.show(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            R.string.please_open_rw_storage_permission_13
                        else R.string.please_open_rw_storage_permission
                    )
                }
            }
        } else {
            CBThreadPoolExecutor.getThreadPoolExecutor().execute { realPlayPauseOrResume(from) }
        }
    }

    /**
     * Returns true only when a pause was sent to the player for the current item's type.
     */
    fun playPause(from: String): Boolean {
        if (null == mPlayingAlbum || playingList.size == 0) return false
        if (showLoginXMLY("xmly_login_playpause")) {
            return false
        }
        if (MusicServiceManager.get().isContainInfo(mPlayingAudioInfo?.type)) {
            MusicServiceManager.get().pause(from)
            return true
        }
        return false
    }

    /**
     * Last step of every start. It sets the current type from the album source (other sources
     * leave it unchanged), saves the rollback snapshot and marks playback as wanted. On a
     * connected car link it sends an audio interrupt when phone audio goes to the car; for the
     * listed origins it instead publishes now-playing info and asks for A2DP. With audio focus it
     * saves state and queues playRunnable; without it the playing flag is cleared.
     */
    @Synchronized
    fun startPlaying(from: String) {
        if (mPlayingAudioInfo == null || mPlayingAlbum == null)
            return
        val album = mPlayingAlbum!!
        when (album.source) {
            "xmly" -> setCurrentMusicType("xmly")
            "local" -> setCurrentMusicType("local")
            "qplay" -> setCurrentMusicType("qplay")
            "radio" -> setCurrentMusicType("radio")
        }

        mPrePosition = position

        mPrePlayingAlbum = getPlayingAudioAlbum()
        mPrePlayingAudioInfo = mPlayingAudioInfo
        prePlayingList.clear()
        if ((playingList.size > 0)) {
            prePlayingList.addAll(playingList)
        }

        MusicPlayerStatusManager.setOriginalPlaying(true, from)
        val pxcForCar = PXCService.getInstance(context)
            .pxcForCar
        // 手机音频传输到车机时，发送音频中断命令

        var isSendA2dp = false
        if (pxcForCar.isConnecting()) {
            if (pxcForCar.isPhoneMusicAudioDownload2Car()) {
                pxcForCar.removeNotSendFromQueue(ECP_P2C_AUDIO_MUSIC_DATA::class.java)
                pxcForCar.addSendCmdIfConnected(
                    ECP_P2C_AUDIO_INTERRUPT(
                        context,
                        ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC
                    )
                )
            } else if (("BTN_CLICK".equals(from, ignoreCase = true) ||
                        "ASR".equals(from, ignoreCase = true) ||
                        "QPLAY".equals(from, ignoreCase = true) ||
                        "WRC_CLICK".equals(from, ignoreCase = true) ||
                        "ECP_EVENT".equals(from, ignoreCase = true) ||
                        "AUTO_PLAYING".equals(from, ignoreCase = true))
            ) {
                MusicService.acquireMusicPlayEventForBlueTooth()
                val playingAlbum = mPlayingAlbum
                if (playingAlbum != null) {
                    getMPlayingAudioInfo()?.let { item ->
                        CustomAudioManager.get().sendPlayingAudioInfo(
                            item,
                            playingAlbum, item.duration, false
                        )
                    }
                }
                L.d(
                    TAG,
                    "fix playbackstate"
                )
                isSendA2dp = true
            }
        }
        if ("local".equals(album.source, ignoreCase = true)) {
            // Items of a local album are forced to type "local", because later calls pick the
            // player by item type.
            mPlayingAudioInfo?.type = "local"
        }
        if (MusicPlayerStatusManager.getInstance(context)
                .requestMusicAudioFocus()
        ) {

            saveMusic()

            playRunnable.setParameter(Pair(isSendA2dp, from))
            CBThreadPoolExecutor.getThreadPoolExecutor().execute(playRunnable)
        } else {
            MusicPlayerStatusManager.setOriginalPlaying(false, "AUDIOFOCUS_LOSS")
        }
    }

    /**
     * Saves the current item and position under the current type's keys. For "radio" it also keeps
     * a history, newest first, without repeated ids and capped at 10. For non-local albums the
     * item is stored under the album id, and an http play URL shows the loading dialog that the
     * player events dismiss.
     */
    private fun saveMusic() {
        val album = mPlayingAlbum ?: return
        val playedType = currentMusicType
        if ("qplay".equals(playedType, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO", GsonUtils.toJson(getMPlayingAudioInfo()))
            SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO_POSITION", position)
        } else if ("local".equals(playedType, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_PLAYING_INFO", GsonUtils.toJson(getMPlayingAudioInfo()))
            SpMusicUtil.put(context, "SP_PLAYING_INFO_POSITION", position)
        } else if ("xmly".equals(playedType, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO", GsonUtils.toJson(getMPlayingAudioInfo()))
            SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO_POSITION", position)
        } else if ("radio".equals(playedType, ignoreCase = true)) {
            SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO", GsonUtils.toJson(getMPlayingAudioInfo()))
            SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO_POSITION", position)

            //更新历史播放列表
            val json = SpMusicUtil.getString(
                context,
                "SP_RADIO_PLAYING_HISTORY_LIST",
                ""
            )
            val history = GsonUtils.parseArray(json, AudioInfo::class.java)
            // Example: 10 history entries plus a new station gives 11 after prepending, and
            // removing index 10 brings it back to 10. A station already in the history is removed
            // first, so it only moves to the front.
            if (history != null && history.size > 0) {
                val oldInfos = removeDuplicationRdioHistory(getPlayingAudioInfo(), history)
                getPlayingAudioInfo()?.run {
                    oldInfos.add(0, this)
                }
                if (oldInfos.size > 10) {
                    oldInfos.removeAt(10)//最多只记录10条收音机记录
                }
                SpMusicUtil.put(
                    context,
                    "SP_RADIO_PLAYING_HISTORY_LIST",
                    GsonUtils.toJson(oldInfos)
                )
            } else {
                val infos = ArrayList<AudioInfo>()
                getPlayingAudioInfo()?.run {
                    infos.add(this)
                }
                SpMusicUtil.put(
                    context,
                    "SP_RADIO_PLAYING_HISTORY_LIST",
                    GsonUtils.toJson(infos)
                )
            }
        }
        if (!"local".equals(album.source, ignoreCase = true)) {
            if (MusicUtils.isHttpUrl(getMPlayingAudioInfo()?.getPlay_url())) {
                mMainHandler.post { showDialog() }
            }
            SpMusicUtil.put(context, album.id, GsonUtils.toJson(getMPlayingAudioInfo()))
        }
        L.d(
            TAG,
            "saveMusic() mode:$model position : $position"
        )
    }

    /**
     * Keeps entries whose id differs from audioInfo's id. Comparison uses Kotlin's nullable
     * equals, so a null id matches another null id.
     */
    private fun removeDuplicationRdioHistory(
        audioInfo: AudioInfo?,
        history: List<AudioInfo>
    ): ArrayList<AudioInfo> {
        val oldInfo = ArrayList<AudioInfo>(history.size)
        for (info in history) {
            if (!audioInfo?.id.equals(info.id))
                oldInfo.add(info)
        }
        return oldInfo
    }

    /**
     * sourceList is shared by all instances, so every access locks on it.
     */
    fun removeMusicChangeListener(listener: MusicPlayingManager.MusicSourceListener?) {
        synchronized(sourceList) {
            sourceList.remove(listener)
        }
    }

    /**
     * Synchronized full reset: memory back to empty and Order, plus removal of every source's
     * stored item, list, album, position, mode and progress keys. SP_MUSIC_PLAYED_TYPE, the random
     * orders and the radio history are kept. Callbacks are told to clear their playing state.
     */
    @Synchronized
    fun reset() {
        playingList.clear()
        prePlayingList.clear()
        mPlayingAudioInfo = null
        mPrePlayingAudioInfo = null
        mPlayingAlbum = null
        mPrePlayingAlbum = null
        position = 0
        L.i(TAG, "reset, position:$position")
        model = MusicPlayModel.Order

        SpMusicUtil.remove(context, "SP_PLAYING_INFO")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_INFO")
        SpMusicUtil.remove(context, "SP_RADIO_PLAYING_INFO")

        SpMusicUtil.remove(context, "SP_PLAYING_LIST")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_LIST")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_LIST")
        SpMusicUtil.remove(context, "SP_RADIO_PLAYING_LIST")

        SpMusicUtil.remove(context, "SP_PLAYING_ALBUM")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_ALBUM")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_ALBUM")
        SpMusicUtil.remove(context, "SP_RADIO_PLAYING_ALBUM")

        SpMusicUtil.remove(context, "SP_PLAYING_INFO_POSITION")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_POSITION")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_INFO_POSITION")
        SpMusicUtil.remove(context, "SP_RADIO_PLAYING_INFO_POSITION")

        SpMusicUtil.remove(context, "SP_PLAYING_MODEL")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_MODEL")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_MODEL")
        SpMusicUtil.remove(context, "SP_RADIO_PLAYING_MODEL")

        SpMusicUtil.remove(context, "SP_PLAYING_INFO_PERCENT")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_PERCENT")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_INFO_PERCENT")

        SpMusicUtil.remove(context, "SP_PLAYING_INFO_CURRENT_TMS")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_CURRENT_TMS")

        SpMusicUtil.remove(context, "SP_PLAYING_INFO_TOTAL_TMS")
        SpMusicUtil.remove(context, "SP_QQ_PLAYING_INFO_TOTAL_TMS")
        SpMusicUtil.remove(context, "SP_XMLY_PLAYING_INFO_TOTAL_TMS")
        mMainHandler.post {
            for (playingCallBack in callBackList)
                playingCallBack?.clearAllPlayingStatus()
        }
    }

    /**
     * After a seek, queued music data for the car is dropped and an interrupt is sent, as in
     * startPlaying, while phone audio is routed to the car.
     */
    fun seek(percent: Int) {
        MusicServiceManager.get().seek(percent)
        val pxcForCar = PXCService.getInstance(context).pxcForCar
        if (pxcForCar.isPhoneMusicAudioDownload2Car()) {
            pxcForCar.removeNotSendFromQueue(ECP_P2C_AUDIO_MUSIC_DATA::class.java)
            pxcForCar.addSendCmdIfConnected(
                ECP_P2C_AUDIO_INTERRUPT(
                    context,
                    ECP_AUDIO_TYPE.ECP_AUDIO_TYPE_MUSIC
                )
            )
        }
    }

    fun seekTo(current: Long) {
        MusicServiceManager.get().seekTo(current)
    }

    /**
     * A null listener is ignored.
     */
    fun addMusicChangeListener(listener: MusicPlayingManager.MusicSourceListener?) {
        listener?.run {
            synchronized(sourceList) {
                sourceList.add(listener)
            }
        }
    }

    /**
     * Synchronized source switch; same type (ignoring case) does nothing. The old source is
     * paused: "qplay" through QQMusicApi, others only if playing. Memory is cleared and
     * getPlayingAudioInfo immediately restores the new source's saved state, then
     * ReplaceMusicSourcesEvent is posted.
     */
    @Synchronized
    fun checkAndSetMusicType(mType: String) {
        val currentMusicType = currentMusicType
        if (currentMusicType.equals(mType, true)) {
            L.i(TAG, "music type is same")
            return
        }

        if ("qplay".equals(currentMusicType, ignoreCase = true)) {
            QQMusicApi.getInstance(context).pause(
                "BTN_CLICK"
            )
        } else {
            if (MusicServiceManager.get().isPlaying()) {
                MusicServiceManager.get().pause("BTN_CLICK")
            }
        }

        setCurrentMusicType(mType)
        playingList.clear()
        prePlayingList.clear()
        playingPositon.clear()
        mPlayingAudioInfo = null
        mPrePlayingAudioInfo = null
        mPlayingAlbum = null
        mPrePlayingAlbum = null
        getPlayingAudioInfo()

        val replaceMusicSourcesEvent = ReplaceMusicSourcesEvent(mType)
        L.d(TAG, "event\uFF1A $replaceMusicSourcesEvent")
        EventBus.getDefault().post(replaceMusicSourcesEvent)
    }

    /**
     * Tells source listeners, stores the type and remembers it as the last type only for "local"
     * and "qplay". "xmly" registers XMLYPlayingCallback once. Any other type unregisters it and
     * calls playEnd, so it only receives events while "xmly" is current.
     */
    fun setCurrentMusicType(type: String) {
        synchronized(sourceList) {
            for (listener in sourceList) {
                listener.sourceChanged(type)
            }
        }
        SpMusicUtil.put(context, "SP_MUSIC_PLAYED_TYPE", type)
        if (TextUtils.equals(type, "local") || TextUtils.equals(
                type,
                "qplay"
            )
        ) {
            SpMusicUtil.put(context, "SP_MUSIC_LAST_TYPE", type)
        }
        if ("xmly" == type) {
            if (!callBackList.contains(XMLYPlayingCallback.get())) {
                L.ps(TAG, "register xmly PlayingCallBack")
                registerPlayingCallBack(XMLYPlayingCallback.get())
            }
        } else {
            L.d(TAG, "unregister xmly PlayingCallBack")
            unRegisterPlayingCallBack(XMLYPlayingCallback.get())
            XMLYPlayingCallback.get().playEnd()
        }
    }

    /**
     * Updates the favourite flag by id on the current item and on every matching list entry.
     * Errors are logged, not thrown.
     */
    fun setFavorite(audioInfo: AudioInfo, isFavorite: Boolean) {
        try {
            getPlayingAudioInfo()?.run {
                if (this.id.equals(audioInfo.id)) {
                    this.setIs_favourite(isFavorite)
                }
            }
            for (info in playingList) {
                if (info.id.equals(audioInfo.id)) {
                    info.setIs_favourite(isFavorite)
                }
            }
        } catch (e: Exception) {
            L.e(TAG, e)
        }
    }

    /**
     * Stores the rate per album, where volume reads it back, hands it to the player and resets the
     * base volume to 1.0.
     */
    fun setVolumeChangeRate(rate: Float) {
        mPlayingAlbum?.apply {
            SpMusicUtil.put(context, "MUSIC_VOLUME_" + id, rate)
        }
        MusicServiceManager.get().setVolumeChangeRate(rate)
        MusicServiceManager.get().setVolume(1.0f)
    }

    /**
     * Must run before playback: it connects player events and focus-loss callbacks and defaults
     * the type to "local" when none is stored. CustomAudioManager gets its context on the main
     * thread.
     */
    fun init() {
        L.i(TAG, "---------init---------")
        MusicServiceManager.get().setPlayEvents(mPlayerEvents)
        mMainHandler.post { CustomAudioManager.get().initContext(context) }
        if (TextUtils.isEmpty(
                SpMusicUtil.getString(context, "SP_MUSIC_PLAYED_TYPE", "")
            )
        ) {
            setCurrentMusicType("local")
        }

        CustomAudioManager.get().setMusicPlaying(this)
        MusicPlayerStatusManager.getInstance(MainApplication.getInstance()).addOnMusicFocusLossListener(this)
    }

    /**
     * Calls every listener on the calling thread, without posting to mMainHandler.
     */
    fun playingInfo() {
        for (playingCallBack in callBackList)
            playingCallBack?.playingInfo()
    }

    /**
     * Lazily loads the current source's stored album when none is in memory. Unknown types and
     * parse failures leave it null.
     */
    fun getPlayingAudioAlbum(): AudioAlbum? {
        val type = currentMusicType
        if (mPlayingAlbum == null) {
            try {
                if ("qplay".equals(type, ignoreCase = true)) {
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_QQ_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                } else if ("local".equals(type, ignoreCase = true)) {
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                } else if ("xmly".equals(type, ignoreCase = true)) {
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_XMLY_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                } else if ("radio".equals(type, ignoreCase = true)) {
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_RADIO_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                }
            } catch (e: Exception) {
                L.e(TAG, e)
            }
        }
        return mPlayingAlbum
    }

    /**
     * The add is posted to the main thread and skips duplicates, so registering twice leaves one
     * entry.
     */
    fun registerPlayingCallBackOnly(callBack: PlayingCallBack) {
        L.d(
            TAG,
            "registerPlayingCallBack:" + callBack.javaClass.name + "@" + Integer.toHexString(
                callBack.hashCode()
            )
        )
        mMainHandler.post { if (!callBackList.contains(callBack)) callBackList.add(callBack) }
    }

    /**
     * Registers and immediately replays state to the new callback. If no item is in memory, album,
     * item and position are restored from storage. A local item whose file no longer exists is
     * dropped, and playingBegin is posted when both album and item are present. Last known length
     * and progress are then sent as live values while playing, otherwise as "last" values.
     */
    fun registerPlayingCallBack(callBack: PlayingCallBack) {
        registerPlayingCallBackOnly(callBack)
        if (mPlayingAudioInfo == null) {
            val currentMusicType = currentMusicType
            try {
                if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                    position = SpMusicUtil.getInt(context, "SP_QQ_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_QQ_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_QQ_PLAYING_INFO", ""),
                        AudioInfo::class.java
                    )
                } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                    position = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_PLAYING_INFO", ""),
                        AudioInfo::class.java
                    )
                } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                    position = SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_XMLY_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_XMLY_PLAYING_INFO", ""),
                        AudioInfo::class.java
                    )
                } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                    position = SpMusicUtil.getInt(context, "SP_RADIO_PLAYING_INFO_POSITION", 0)
                    mPlayingAlbum = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_RADIO_PLAYING_ALBUM", ""),
                        AudioAlbum::class.java
                    )
                    mPlayingAudioInfo = GsonUtils.fromJson(
                        SpMusicUtil.getString(context, "SP_RADIO_PLAYING_INFO", ""),
                        AudioInfo::class.java
                    )
                }

                mPrePosition = position
                mPrePlayingAlbum = mPlayingAlbum
                mPrePlayingAudioInfo = mPlayingAudioInfo
            } catch (e: Exception) {
                L.e(TAG, e)
            }

            if (mPlayingAlbum != null) {
                // A local item whose file is missing is not restored, so the UI does not offer a
                // track that cannot play.
                if ("local" == mPlayingAlbum!!.source) {
                    val audioInfo = getMPlayingAudioInfo()
                    if (audioInfo != null) {
                        val uri = audioInfo.play_url
                        // 本地文件不存在时不再恢复该播放对象
                        if (uri == null || uri.isEmpty() || !File(uri).exists()) {
                            mPlayingAudioInfo = null
                            mPrePlayingAudioInfo = null
                        }
                    }
                }
            }

            if (null != mPlayingAudioInfo && null != mPlayingAlbum) {
                mMainHandler.post {
                    callBack.playingBegin(
                        mPlayingAlbum,
                        getMPlayingAudioInfo()
                    )
                }
            }
        }

        val playingInfo = mPlayingAudioInfo
        if (playingInfo != null) {
            var playingTmsTotal = 0L
            var playingInfoPercent = 0
            var playingInfoCurrentTms = 0L

            if ("qplay".equals(getMPlayingAudioInfo()?.type, ignoreCase = true)) {
                playingTmsTotal = SpMusicUtil.getLong(context, "SP_QQ_PLAYING_INFO_TOTAL_TMS", 0)
                playingInfoPercent = SpMusicUtil.getInt(context, "SP_QQ_PLAYING_INFO_PERCENT", 0)
                playingInfoCurrentTms =
                    SpMusicUtil.getLong(context, "SP_QQ_PLAYING_INFO_CURRENT_TMS", 0)
            } else if ("local".equals(
                    getMPlayingAudioInfo()?.type, ignoreCase = true
                )
            ) {
                playingTmsTotal = SpMusicUtil.getLong(context, "SP_PLAYING_INFO_TOTAL_TMS", 0)
                playingInfoPercent = SpMusicUtil.getInt(context, "SP_PLAYING_INFO_PERCENT", 0)
                playingInfoCurrentTms = SpMusicUtil.getLong(context, "SP_PLAYING_INFO_CURRENT_TMS", 0)
            } else if ("xmly".equals(
                    getMPlayingAudioInfo()?.type, ignoreCase = true
                )
            ) {
                // 播放地址为空且非免费时不恢复进度
                val isReset: Boolean = getMPlayingAudioInfo()!!.play_url?.isEmpty() == true &&
                        !getMPlayingAudioInfo()!!.is_free()

                playingTmsTotal = SpMusicUtil.getLong(context, "SP_XMLY_PLAYING_INFO_TOTAL_TMS", 0)
                playingInfoPercent = SpMusicUtil.getInt(context, "SP_XMLY_PLAYING_INFO_PERCENT", 0)
                // For "xmly" the current time comes from MusicSource in seconds and is scaled to
                // milliseconds: 95 s gives 95000.
                playingInfoCurrentTms =
                    MusicSource.get().getPlayedSeconds(playingInfo.id) * 1000L
                // An "xmly" item without a URL that is not free restores with zero progress.
                if (isReset) {
                    playingTmsTotal = 0
                    playingInfoPercent = 0
                    playingInfoCurrentTms = 0
                }

                L.d(
                    TAG,
                    "get xmly records from MusicSource $playingInfoCurrentTms,$playingInfo"
                )

            } else if ("radio".equals(getMPlayingAudioInfo()?.type, ignoreCase = true)) {
                // Radio has no progress to restore.
                playingTmsTotal = 0
                playingInfoPercent = 0
                playingInfoCurrentTms = 0
            }

            val playingInfoCurrentTmsTmp = playingInfoCurrentTms
            val playingInfoTotalTms = playingTmsTotal
            val playingInfoPercentTmp = playingInfoPercent
            mMainHandler.post {
                if (MusicServiceManager.get().isPlaying()) {
                    callBack.playingLength(playingInfoTotalTms)
                    callBack.playingProgress(playingInfoCurrentTmsTmp, playingInfoPercentTmp)
                } else {
                    callBack.playingLastLength(playingInfoTotalTms)
                    callBack.playingLastProgress(playingInfoCurrentTmsTmp, playingInfoPercentTmp)
                }
            }
        }
    }

    /**
     * The removal is posted to the main thread like the add; a null argument throws on the log
     * line.
     */
    fun unRegisterPlayingCallBack(callBack: PlayingCallBack?) {
        L.d(TAG, "unRegisterPlayingCallBack" + callBack!!.javaClass.name)
        mMainHandler.post { callBackList.remove(callBack) }
    }

    /**
     * Public entry for "previous": "local" first passes the storage permission check.
     */
    fun playPrev(from: String) {
        if (!TextUtils.equals(currentMusicType, "local")) {
            realPlayPrev(from)
            return
        }
        PermissionCheck.startCheckPermission(16) { isPermission: Boolean ->
            if (isPermission) {
                realPlayPrev(from)
            } else {
                MToast.show(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        R.string.please_open_rw_storage_permission_13 else R.string.please_open_rw_storage_permission
                )
            }
        }
    }

    /**
     * Confirm path of the data-traffic dialog. It saves the rollback snapshot, resumes what the
     * dialog paused, and a checked box stores isShowMusicMobileDialog false so the string overload
     * of startPlayAudioInfo stops asking. Playback then starts.
     */
    @Synchronized
    internal fun onEnterClick(isChecked: Boolean, from: String) {
        mPrePlayingAlbum = getPlayingAudioAlbum()
        mPrePlayingAudioInfo = mPlayingAudioInfo
        prePlayingList.clear()
        if (playingList.size > 0) {
            prePlayingList.addAll(playingList)
        }
        MusicPlayerStatusManager.getInstance(context).resumePlayByDialog()
        if (isChecked) {
            SpMusicUtil.put(context, "isShowMusicMobileDialog", false)
        }
        startPlaying(from)
        TrafficRemindManager.get().setDialogRemind(true)
    }

    /**
     * Cancel path of the data-traffic dialog. Playback is marked stopped and callbacks see the
     * pause. A list click that changed album restores the previous list; otherwise item, album and
     * position roll back to the snapshot taken before the switch.
     */
    internal fun onCancleClick(isClickList: Boolean) {
        MusicPlayerStatusManager.setOriginalPlaying(false, "MOBILE_CANCEL")
        mMainHandler.post {
            for (key in callBackList)
                key?.playingPause(
                    MusicPlayerStatusManager
                        .isOriginalPlaying()
                )
        }
        MusicPlayerStatusManager.getInstance(context).resumePlayByDialog()

        val isSameAlbum = getPlayingAudioAlbum() != null && mPrePlayingAlbum != null &&
                mPrePlayingAlbum?.id == getPlayingAudioAlbum()?.id
        if (isClickList && !isSameAlbum) {
            undoPlayList()
            mPrePlayingAlbum = mPlayingAlbum
            mPrePlayingAudioInfo = mPlayingAudioInfo
        } else {
            mPlayingAudioInfo = if (mPrePlayingAudioInfo != null) mPrePlayingAudioInfo else mPlayingAudioInfo
            mPlayingAlbum = if (mPrePlayingAlbum != null) mPrePlayingAlbum else mPlayingAlbum
            position = mPrePosition
            L.i(TAG, "onCancleClick, position:$position")
        }
    }

    /**
     * Restores the previous list, item, position and album, notifies callbacks and sets the type
     * from the album source. It does nothing without a saved list.
     */
    @Synchronized
    private fun undoPlayList() {
        if (prePlayingList.size > 0) {
            mPrePlayingAudioInfo?.let { mPlayingAudioInfo = it }
            position = mPrePosition
            L.i(TAG, "undoPlayList, position:$position")
            mPrePlayingAlbum?.let { setAudioAlbum(it) }
            // A copy is passed because setAudioInfoList clears prePlayingList before refilling
            // playingList.
            setAudioInfoList(cloneList(prePlayingList), position)
            mMainHandler.post {
                for (playingCallBack in callBackList) {
                    playingCallBack?.playingBegin(mPlayingAlbum, getMPlayingAudioInfo())
                    playingCallBack?.onlyRefreshList(playingList)
                }
            }
            when (mPlayingAlbum?.source) {
                "radio" -> setCurrentMusicType("radio")
                "qplay" -> setCurrentMusicType("qplay")
                "local" -> setCurrentMusicType("local")
                "xmly" -> setCurrentMusicType("xmly")
            }
        }
    }

    private fun dealPlayWhenPhoneOn(from: String) {
        showToast(context.getString(R.string.music_error_play_toast))
        L.d(TAG, "$from -- Phone coming.")
    }

    /**
     * A focus loss removes a playRunnable still waiting in the executor's delay queue. It returns
     * false to the status manager.
     */
    override fun onMusicAudioFocusLoss(): Boolean {
        L.d(TAG, "onMusicAudioFocusLoss remove resume")
        CBThreadPoolExecutor.getThreadPoolExecutor()
            .removeExecuteDelay(playRunnable)
        return false
    }

    /**
     * With no album the Order label is returned regardless of model.
     */
    private fun getPlayModelText(): String {
        return if (mPlayingAlbum == null) {
            "顺序播放"
        } else {
            model.toString()
        }
    }

    /**
     * Makes audioInfo current at position and checks its format; "xmly" skips the check. An
     * unsupported item is skipped forward or backward with maxDeep when the list has more than one
     * entry. Otherwise playback is marked stopped and the item is saved and shown anyway. A
     * supported item has its stored progress cleared and goes on to the string overload.
     */
    private fun startPlayAudioInfo(
        audioInfo: AudioInfo, position: Int, isListClick: Boolean,
        from: String, isNext: Boolean, maxDeep: Int
    ) {
        L.d(
            TAG,
            "startPlayAudioInfo() position:$position audiioInfo:$audioInfo mPlayingAlbum.id:${mPlayingAlbum?.id}"
        )
        this.position = position
        mPrePlayingAudioInfo = mPlayingAudioInfo
        mPlayingAudioInfo = audioInfo

        // 判断是否是所支持的格式
        val currentMusicType = currentMusicType
        if (!SpMusicUtil.checkLocalMusicFormatIsSupport(
                context, audioInfo.getPlay_url()
            ) && !"xmly".equals(currentMusicType, ignoreCase = true)
        ) {
            L.d(TAG, "skip unsupport:" + audioInfo.getPlay_url())
            val errorTips =
                context.resources.getString(R.string.playing_error) + ":" + context.resources.getString(
                    R.string.playing_error_format_not_support_2
                )
            showToast(errorTips)
            if (playingList.size > 1) {
                if (isNext)
                    autoPlayNext(maxDeep)
                else
                    playPrev(from, maxDeep)
            } else {
                MusicPlayerStatusManager.setOriginalPlaying(false, "AUDIOFOCUS_LOSS")
                if ("qplay".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO", GsonUtils.toJson(audioInfo))
                    SpMusicUtil.put(context, "SP_QQ_PLAYING_INFO_POSITION", position)
                } else if ("local".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_PLAYING_INFO", GsonUtils.toJson(audioInfo))
                    SpMusicUtil.put(context, "SP_PLAYING_INFO_POSITION", position)
                } else if ("xmly".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO", GsonUtils.toJson(audioInfo))
                    SpMusicUtil.put(context, "SP_XMLY_PLAYING_INFO_POSITION", position)
                } else if ("radio".equals(currentMusicType, ignoreCase = true)) {
                    SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO", GsonUtils.toJson(audioInfo))
                    SpMusicUtil.put(context, "SP_RADIO_PLAYING_INFO_POSITION", position)
                }

                mMainHandler.post {
                    for (playingCallBack in callBackList) playingCallBack?.playingBegin(
                        mPlayingAlbum, audioInfo
                    )
                }
            }
            return
        }

        clearCurrentCache()
        startPlayAudioInfo(from, isListClick)
    }

    /**
     * Starts the current item after syncing the current type to the album source. It is treated as
     * a list click.
     */
    fun startPlayAudioInfo(from: String) {
        if (mPlayingAudioInfo != null && mPlayingAlbum != null) {
            when (mPlayingAlbum!!.source) {
                "radio" -> setCurrentMusicType("radio")
                "qplay" -> setCurrentMusicType("qplay")
                "local" -> setCurrentMusicType("local")
                "xmly" -> setCurrentMusicType("xmly")
            }
            startPlayAudioInfo(from, true)
        }
    }

    /**
     * Applies the online checks, then calls startPlaying. For "xmly" and "radio", an empty URL, or
     * a URL with "token=" while the access token needs refreshing, makes the first callback
     * request a new URL. A disconnected "qplay" offers the download dialog or only binds the
     * service. Other online items need the network and may show the data-traffic dialog first.
     */
    internal fun startPlayAudioInfo(
        from: String, isListClick: Boolean
    ) {
        L.ps(
            TAG,
            "startPlayAudioInfo2() position:$position, mPlayingAudioInfo:$mPlayingAudioInfo"
        )
        MusicPlayerStatusManager.tryReset(from)
        val audioInfo = mPlayingAudioInfo
        if ((audioInfo != null) && ("xmly" == audioInfo.type || "radio" == audioInfo.type)) {
            // 重新获取播放地址
            fun run() {
                CBThreadPoolExecutor.runOnMainThread {
                    MusicServiceManager.get().pause("BTN_CLICK")
                    if (callBackList.size > 0) {
                        val callback = callBackList[0]
                        callback?.requestPlayUrl(audioInfo.id) { playURL ->
                            if (playURL.isNotEmpty()) {
                                getMPlayingAudioInfo()?.setPlay_url(playURL)
                                startPlayAudioInfo("BTN_CLICK", false)
                            } else {
                                startPlaying(from)
                            }
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(audioInfo.play_url)) {
                run()
                return
            }

            val containsToken = audioInfo.play_url?.contains("token=") ?: false
            val needRefreshAccessToken = HttpSource.needRefreshAccessToken(context)
            L.d(
                TAG,
                "startPlayAudioInfo() containsToken:$containsToken, needRefreshAccessToken:$needRefreshAccessToken"
            )

            if (containsToken && needRefreshAccessToken) {
                run()
                return
            }
        }
        if (mPlayingAudioInfo != null && "qplay".equals(
                mPlayingAudioInfo?.type,
                ignoreCase = true
            ) &&
            !QQMusicApi.getInstance(MainApplication.getInstance()).isConnected
        ) {
            // The branch ends after bindService without calling startPlaying.
            if (!QPlayController.isQQMusicInstalled(context)) {
                mMainHandler.post {
                    val standardNoTitleDialog =
                        VirtualDialogFactory.create(StandardNoTitleDialog::class.java)
                    if (standardNoTitleDialog != null) {
                        standardNoTitleDialog.setContent(context.getString(R.string.music_qq_not_installed))
                        standardNoTitleDialog.setEnterText(context.getString(R.string.music_qq_download))
                        standardNoTitleDialog.setActionListener(MusicPlayingDownloadListener(this))
                        standardNoTitleDialog.show()
                    }
                }

                return
            }
            QQMusicApi.getInstance(MainApplication.getInstance()).bindService()
        } else if (mPlayingAudioInfo != null && "local" != mPlayingAudioInfo?.type) {
            if (!NetUtils.isOpenNetWork(context)) {
                showToast(context.getString(R.string.stander_network_avoid))
                // Without the network a "qplay" item is still announced through playingBegin, so
                // the UI shows it.
                if ("qplay" == mPlayingAudioInfo?.type) {
                    mMainHandler.post {
                        for (playingCallBack in callBackList)
                            playingCallBack?.playingBegin(mPlayingAlbum, getMPlayingAudioInfo())
                    }
                }
                return
            }

            // The data-traffic reminder is shown only when TrafficRemindManager asks for it,
            // MusicUtils.isNetWork is true, the user has not turned it off and the request did not
            // come from "ASR". The dialog pauses playback through pausePlayByDialog. Its listener
            // receives this instance, from and isListClick.
            if (TrafficRemindManager.get().isNeedRemind() &&
                MusicUtils.isNetWork(context) &&
                SpMusicUtil.getBoolean(
                    context,
                    "isShowMusicMobileDialog",
                    true
                ) &&
                !"ASR".equals(from, true)
            ) {
                mMainHandler.post {
                    if (MediaProjectService.getInstance().isSplitScreenMode) {
                        val mirrorDialog = DialogFactory.createDialog(MirrorCheckedDialog::class.java)
                        dialog = mirrorDialog
                        mirrorDialog?.let {
                            it.setTitle(R.string.data_remind)
                            it.setContent(R.string.online_music_play_remind)
                            it.setEnterText(R.string.continue_to_do)
                            it.setActionListener(
                                MusicPlayingMirrorActionListener(
                                    this@MusicPlaying,
                                    from,
                                    isListClick
                                )
                            )
                            if (!it.isShowing) {
                                MusicPlayerStatusManager.getInstance(context)
                                    .pausePlayByDialog()
                                it.show()
                            }
                        }
                    } else {
                        val checkedDialog = VirtualDialogFactory.create(StandardCheckedDialog::class.java)
                        remindDialog = checkedDialog
                        checkedDialog?.let {
                            it.setTitle(R.string.data_remind)
                            it.setContent(R.string.online_music_play_remind)
                            it.setEnterText(R.string.continue_to_do)
                            it.setActionListener(
                                MusicPlayingStandardActionListener(
                                    this@MusicPlaying,
                                    from,
                                    isListClick
                                )
                            )
                            if (!it.isShowing) {
                                MusicPlayerStatusManager.getInstance(context)
                                    .pausePlayByDialog()
                                it.show()
                            }
                        }
                    }
                    L.e(TAG, "remindDialog_show")

                    if ("qplay" == getMPlayingAudioInfo()?.type) {
                        for (playingCallBack in callBackList)
                            playingCallBack?.playingBegin(mPlayingAlbum, getMPlayingAudioInfo())
                    }

                }
            } else {
                if (mPlayingAudioInfo != null && "qplay".equals(mPlayingAudioInfo?.type, ignoreCase = true)) {
                    mMainHandler.post { showDialog() }
                }

                // No reminder needed: a "qplay" item shows the loading dialog, then playback
                // starts.
                startPlaying(from)
            }
        } else {
            if (mPlayingAudioInfo != null && "qplay".equals(
                    mPlayingAudioInfo?.type,
                    ignoreCase = true
                )
            ) {
                mMainHandler.post { showDialog() }
            }

            startPlaying(from)
        }
    }

    private fun doAsyncTask() {}

    /**
     * Shared across instances: the source listeners, the HLS error flag and the handler message
     * codes.
     */
    companion object {
        private const val TAG = "MusicPlaying"
        const val MAX_DEEP = 5
        val sourceList = ArrayList<MusicPlayingManager.MusicSourceListener>()

        var hlsError: Boolean = false
        /**
         * Delay in milliseconds before the loading dialog is dismissed by the timeout message.
         */
        private const val TIME_OUT_DURATION: Long = 9000L
        private const val TIME_OUT_DURATION_WHAT = 1888

        // HLS 异常重试等待时间
        internal const val HLS_EXCEPTION_RETRY_DURATION: Long = 1000
        internal const val HLS_EXCEPTION_RETRY = 1889

        fun showToast(text: String) {
            MToast.show(text)
        }

        fun showToast(context: Context, text: String) {
            MToast.show(context, text)
        }

        /**
         * Shallow copy: a new list holding the same AudioInfo objects.
         */
        private fun cloneList(audioInfoList: List<AudioInfo>): List<AudioInfo> {
            val newAudioInfoList = ArrayList<AudioInfo>(audioInfoList.size)

            for (audioInfo in audioInfoList) {
                newAudioInfoList.add(
                    audioInfo
                )
            }
            return newAudioInfoList
        }
    }

    /**
     * Closes both loading dialogs and cancels the queued timeout message.
     */
    internal fun dismissLoadingDialog() {
        MirrorLoadingUtils.dismiss()
        SytarenDialogUtil.dismiss()
        mMainHandler.removeMessages(TIME_OUT_DURATION_WHAT)
    }

    /**
     * Shows a loading dialog and queues its timeout first. In split-screen mode nothing is shown
     * when there is no top layer or when the top layer's TAG is one of the two listed, but the
     * timeout still fires.
     */
    fun showDialog() {
        mMainHandler.sendEmptyMessageDelayed(TIME_OUT_DURATION_WHAT, TIME_OUT_DURATION)
        if (MediaProjectService.getInstance().isSplitScreenMode) {
            val layer = LayerManager.get().top ?: return
            if ("NaviLayer" == layer.TAG() || "AMapLayer" == layer.TAG()) {
                return
            }
            MirrorLoadingUtils.show(layer.context)
        } else {
            SytarenDialogUtil.show(context, context.getString(R.string.loading))
        }
    }

    /**
     * Returns true, blocking the caller, only for an "xmly" album that XMLYManager says cannot
     * play. It then posts an EventCenter carrying action, and in split-screen mode also shows a
     * notice dialog. Every other album returns false.
     */
    fun showLoginXMLY(action: String): Boolean {
        return if ("xmly".equals(mPlayingAlbum?.source, ignoreCase = true) &&
            !XMLYManager.get()
                .canPlay(MusicPlayingManager.get().musicPlaying, context)
        ) {
            if (MediaProjectService.getInstance().isSplitScreenMode) {
                mMainHandler.post {
                    DialogFactory.createDialog(MirrorStandardDialog::class.java)?.let {
                        it.setTitle(R.string.notice)
                        it.setContent(R.string.sync_in_phone)
                        it.setCenterEnterText(R.string.enter_ok)
                        it.show()
                    }
                }

            }
            val eventCenter = EventCenter<String>(1400, action)
            EventBus.getDefault().post(eventCenter)
            true
        } else
            false
    }

    fun isHlsError(): Boolean {
        return hlsError
    }

    /**
     * Sends onPause again for the current item's type so listeners redraw the paused state.
     */
    fun refreshMusicPauseStatue() {
        mPlayingAudioInfo?.run {
            mPlayerEvents.onPause(type)
        }
    }
}
