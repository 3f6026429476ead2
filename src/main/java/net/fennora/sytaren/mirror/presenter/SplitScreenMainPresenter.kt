/*
 * Connects navigation data to a split-screen view and builds styled text for distance and time
 * readouts. On construction it registers one anonymous NavigationDataCallback with the
 * NaviDataManager singleton, and each callback forwards to the matching ISplitScreenMain method.
 * refreshNavigation asks the manager to resend data, and destroy unregisters the same callback
 * instance. The build methods split preformatted strings on slash and dash and style each piece
 * with its own TextAppearanceSpan.
 */
package net.fennora.sytaren.mirror.presenter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan

import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.model.AMapNaviLocation

import net.fennora.sytaren.mirror.ISplitScreenMain
import net.fennora.sytaren.navi.presenter.NaviDataManager
import net.fennora.sytaren.navi.presenter.NavigationInfo
import net.fennora.sytaren.navi.presenter.NavigationPathData
import net.fennora.sytaren.navi.presenter.bean.AgainNavigationData
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback

class SplitScreenMainPresenter(context: Context, private val ui: ISplitScreenMain) {

    /**
     * Kept in a field so destroy can unregister exactly the instance passed to
     * registerDataCallback.
     */
    private val navigationCallback: NavigationDataCallback = object : NavigationDataCallback() {
        override fun noNavigation() {
            ui.onNavigationFinish()
        }

        override fun onHideLaneInfo() {
            ui.onHideLaneInfo()
        }

        // Only the NavigationInfo reaches the UI; the path data and location arguments are
        // dropped.
        override fun onNaviInfoUpdate(navigationPathData: NavigationPathData?, aMapNaviLocation: AMapNaviLocation?, info: NavigationInfo) {
            ui.onNaviInfoUpdate(info)
        }

        // The AgainNavigationData argument is ignored, so to the UI this looks the same as
        // noNavigation.
        override fun onNavigationFinish(data: AgainNavigationData?) {
            ui.onNavigationFinish()
        }

        override fun onNavigationStart(navigationPathData: NavigationPathData?) {
            ui.onNavigationStart()
        }

        // Null lane info is dropped, so ui.onShowLaneInfo only ever receives a non-null value.
        override fun onShowLaneInfo(aMapLaneInfo: AMapLaneInfo?) {
            aMapLaneInfo?.let {
                ui.onShowLaneInfo(it)
            }
        }

        override fun onUpdateCamera(aMapNaviCameraInfos: Array<AMapNaviCameraInfo>?) {
            // The camera array is passed through unchanged, including when it is null.
            ui.onUpdateSpeedCamera(aMapNaviCameraInfos)
        }

        override fun onUpdateIntervalCameraInfo(startCameraInfo: AMapNaviCameraInfo?, endCameraInfo: AMapNaviCameraInfo?, status: Int) {
            ui.onUpdateIntervalCameraInfo(startCameraInfo, endCameraInfo, status)
        }

        override fun onUpdateSatellites(satellites: Int) {
            ui.onUpdateSatellites(satellites)
        }

        override fun onUpdateSpeed(speed: Float) {
            ui.onUpdateSpeed(speed)
        }
    }

    init {
        // Registration happens in the constructor, so each instance stays subscribed until destroy
        // is called.
        NaviDataManager.get().registerDataCallback(navigationCallback)
    }

    fun refreshNavigation() {
        NaviDataManager.get().refreshNavigationData()
    }

    fun destroy() {
        NaviDataManager.get().unRegisterDataCallback(navigationCallback)
    }

    private fun buildSt(text: String, style: Int, dimen: Int, color: Int): SpannableString {
        val ss = SpannableString(text)
        // One span covers the whole text, with no font family, the given style, a size in pixels
        // and a single color. SPAN_EXCLUSIVE_EXCLUSIVE keeps text added later at either edge from
        // taking on this style.
        ss.setSpan(TextAppearanceSpan(null, style, dimen, ColorStateList.valueOf(color), null), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }

    fun buildCrossDistance(formatDistance: String,
                           distancePx: Int, distanceColor: Int,
                           distanceUnitPx: Int, distanceUnitColor: Int,
                           enterString: String? = null,
                           enterPx: Int = 0, enterColor: Int = 0): SpannableStringBuilder? {
        // Expects a value and a unit separated by a slash, e.g. "1.2/km" gives a bold "1.2"
        // followed by a normal "km". Input without a slash returns null, and only the first two
        // parts are used, so "a/b/c" drops "c".
        if (formatDistance.contains("/")) {
            val list = formatDistance.split("/")
            val distanceFirst = list[0]
            val distanceSecond = list[1]
            val all = SpannableStringBuilder()
            all.append(buildSt(distanceFirst, Typeface.BOLD, distancePx, distanceColor))
            all.append(buildSt(distanceSecond, Typeface.NORMAL, distanceUnitPx, distanceUnitColor))
            // The optional suffix is appended only when it is non-null and non-empty, using its
            // own size and color.
            if (enterString != null && enterString.length > 0) {
                all.append(buildSt(enterString, Typeface.NORMAL, enterPx, enterColor))
            }
            return all
        }
        return null
    }

    /**
     * 构建剩余距离
     */

    fun buildSurplusDistanceTime(formatDistance: String, formatTime: String,
                                 dimenPx: Int, color: Int,
                                 unitDimenPx: Int, unitColor: Int): SpannableStringBuilder? {
        // Uses the same slash rule as buildCrossDistance, but every piece is drawn with style 0,
        // which is Typeface.NORMAL.
        if (formatDistance.contains("/")) {
            val list = formatDistance.split("/")
            val distanceFirst = list[0]
            val distanceSecond = list[1]
            val all = SpannableStringBuilder()
            all.append(buildSt(distanceFirst, 0, dimenPx, color))
            all.append(buildSt(distanceSecond, 0, unitDimenPx, unitColor))
            // A dash separates two time parts, each written as value/unit. For example,
            // "1/h-20/min" appends "  1", "h", "20", "min". Only the first part gets the two-space
            // gap, and a part without a slash is skipped.
            if (formatTime.contains("-")) {
                val list1 = formatTime.split("-")
                if (list1[0].contains("/")) {
                    val list2 = list1[0].split("/")
                    all.append(buildSt("  ${list2[0]}", 0, dimenPx, color))
                    all.append(buildSt(list2[1], 0, unitDimenPx, unitColor))
                }
                if (list1[1].contains("/")) {
                    val list2 = list1[1].split("/")
                    all.append(buildSt(list2[0], 0, dimenPx, color))
                    all.append(buildSt(list2[1], 0, unitDimenPx, unitColor))
                }
            } else if (formatTime.contains("/")) {
                val list1 = formatTime.split("/")
                all.append(buildSt("  ${list1[0]}", 0, dimenPx, color))
                all.append(buildSt(list1[1], 0, unitDimenPx, unitColor))
            }
            return all
        }
        return null
    }

}
