/*
 * Hosts one map content view at a time and picks between the navigation content and the plain map
 * content by asking NaviDataManager whether navigation is in progress. Construction registers a
 * navigation data callback and builds the first content synchronously. Navigation start and
 * finish, display, resume and disconnect events all go through checkReplace2, which swaps the
 * content only while the map is displayed and the current type does not match the navigation
 * state. Host lifecycle calls are forwarded to the current content, and isDisplay decides whether
 * resumes reach it. onDestroy removes the content and unregisters the callback.
 */
package net.fennora.sytaren.navi.main

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.amap.api.maps.AMap
import net.fennora.sytaren.common.base.BaseActivity
import net.fennora.sytaren.navi.presenter.NaviDataManager
import net.fennora.sytaren.navi.presenter.NavigationPathData
import net.fennora.sytaren.navi.presenter.NavigationSetting
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.utils.L

class MainMap @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), OnThemeChangedListener {

    private var isDisplay = false

    private var mContent: AbsMainMapContent? = null

    private val navigationCallback = object : NavigationDataCallback() {
        override fun onNavigationStart(data: NavigationPathData?) {
            // When the hosting activity is a cover type, the event is ignored, so no swap or
            // resume happens for it.
            if (context is BaseActivity && (context as BaseActivity).isCoverType) {
                L.d(TAG, "onNavigationStart() isCoverType return replace")
                return
            }
            // Posted so the check runs on the view's message queue. The content is resumed only
            // when no swap was scheduled and it is already the navigation variant.
            post {
                if (!checkReplace2() && isDisplay && mContent is MainNaviContent) {
                    mContent?.onResume()
                }
            }
        }

        override fun onNavigationFinish(data: AgainNavigationData?) {
            if (context is BaseActivity && (context as BaseActivity).isCoverType) {
                L.d(TAG, "onNavigationFinish() isCoverType return replace")
                return
            }
            post {
                // Only a null finish payload is handled. The result of checkReplace2 is not used:
                // a displayed MainNaviContent is swapped synchronously to MainMapContent, and the
                // new content is then resumed by the next check.
                if (data == null) {
                    checkReplace2()
                    if (isDisplay && mContent is MainMapContent) {
                        mContent?.onResume()
                    }
                }
            }
        }

        override fun getVisibleNaviPageAMap(): AMap? {
            return mContent?.getVisibleNaviPageAMap()
        }

        override fun onUpdateNaviSetting(setting: NavigationSetting) {
            super.onUpdateNaviSetting(setting)
            mContent?.onUpdateNaviSetting(setting)
        }
    }

    init {
        // This registration is undone in onDestroy. The initial replace uses delay 0, so mContent
        // is set before construction finishes.
        NaviDataManager.get().registerDataCallback(navigationCallback)
        scheduleReplace()
    }

    /**
     * A delay of 0 or less runs the replacement at once on the calling thread. A positive delay
     * posts it to this view's queue, so the new content's type is decided when the runnable runs.
     */
    @Synchronized
    private fun scheduleReplace(delay: Long = 0L) {
        val replaceRunnable = Runnable { replace2(this) }
        if (delay > 0L) {
            postDelayed(replaceRunnable, delay)
        } else {
            replaceRunnable.run()
        }
    }

    /**
     * Creates and attaches the new content's view before the old one is removed and destroyed, so
     * both views are children for a moment.
     */
    private fun replace2(mainMap: MainMap) {
        val start = System.currentTimeMillis()
        val preContent = mContent
        val content = if (NaviDataManager.isOnNavigation()) MainNaviContent(context) else MainMapContent(context)
        mContent = content
        val mapView = content.onCreateView()
        L.d(TAG, content::class.java.simpleName + ".onCreateView()")
        content.onViewCreate(mapView)
        mainMap.addView(mapView)

        synchronized(mainMap) {
            if (preContent != null) {
                mainMap.removeView(preContent.mView)
                preContent.onDestroy()
            }
        }

        val end = System.currentTimeMillis()
        L.d(TAG, "[Thread:" + Thread.currentThread().id + "] replace() cost: " + (end - start))
    }

    fun onDestroy() {
        L.d(TAG, "[Thread:" + Thread.currentThread().id + "] onDestroy() ->>>> mContent: " + mContent)
        // The view is removed before the content is destroyed. The field is nulled so later
        // lifecycle calls become no-ops.
        if (mContent != null) {
            if (mContent != null) {
                removeView(mContent!!.mView)
                mContent?.onDestroy()
            }
            mContent = null
        }

        NaviDataManager.get().unRegisterDataCallback(navigationCallback)
    }

    fun onDisplay() {
        L.d(TAG, "onDisplay()")
        isDisplay = true
        // The 200 ms delay applies only to the map-to-navigation swap. When any swap is scheduled,
        // onDisplay is not forwarded to the old content.
        if (!checkReplace2(200L)) {
            mContent?.onDisplay()
        }
    }

    fun onHidden() {
        L.d(TAG, "onHidden() isDisplay:$isDisplay, mContent:$mContent")
        isDisplay = false
        mContent?.onHidden()
    }

    fun onLbsLocationSuccess() {
        L.d(TAG, "onLbsLocationSuccess() isDisplay:$isDisplay")
        if (isDisplay) {
            onResume()
        }
    }

    fun onPause() {
        // Clearing isDisplay suppresses swap checks and event-driven resumes until onDisplay or
        // onResume set it again.
        isDisplay = false
        mContent?.onPause()
    }

    fun onPhonePause() {
        mContent?.onPhonePause()
    }

    /**
     * 连接状态切换
     *
     * @param connected 是否已连接
     */
    fun onPxcConnectStatusChanged(connected: Boolean) {
        L.d(TAG, "onPxcConnectStatusChanged() connected:$connected context:$context")
        post {
            // Only a disconnect inside a BaseActivity is handled. With delay 0, a
            // map-to-navigation swap finishes synchronously, so mContent is already the new
            // MainNaviContent when its overlay resources are changed.
            if (context is BaseActivity && !connected) {
                // 连接断开
                if (checkReplace2(0L)) {
                    if (mContent is MainNaviContent) {
                        (mContent as MainNaviContent).changeNaviOverlayResources("onPxcDisconnect")
                    }
                } else {
                    if (isDisplay) {
                        mContent?.onResume()
                    }
                }
            }
        }
    }

    fun onResume() {
        isDisplay = true
        // With delay 0 any swap has already run by the time this returns. The overlay refresh
        // therefore targets the newly created navigation content, and resume goes only to
        // unchanged content.
        if (checkReplace2(0L)) {
            if (mContent is MainNaviContent) {
                (mContent as MainNaviContent).changeNaviOverlayResources("onResume")
            }
        } else {
            mContent?.onResume()
        }
    }

    override fun onThemeChanged(theme: Theme) {
        if (mContent != null) {
            mContent?.onThemeChanged(theme)
        }
    }

    /**
     * Returns true when a swap was scheduled. While displayed with MainMapContent during
     * navigation, it schedules with the given delay; while displayed with MainNaviContent outside
     * navigation, it schedules immediately and ignores the delay. For example, onDisplay during
     * navigation with map content posts the replace 200 ms later and returns true.
     */
    private fun checkReplace2(delay: Long = 0L): Boolean {
        L.d(TAG, "checkReplace() isDisplay:$isDisplay, mContent:$mContent, onNavigation:${NaviDataManager.isOnNavigation()}")
        if (isDisplay && mContent != null) {
            if (NaviDataManager.isOnNavigation()) {
                if (mContent is MainMapContent) {
                    scheduleReplace(delay)
                    return true
                }
            } else if (mContent is MainNaviContent) {
                scheduleReplace(0L)
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "MainMap"
    }

}
