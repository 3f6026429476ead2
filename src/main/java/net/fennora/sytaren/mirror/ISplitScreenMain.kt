/*
 * The nullable parameters are the speed camera array and both interval camera infos, named start
 * and end. Every other argument is non-null by its Kotlin type, so implementers can use those
 * arguments directly.
 */
package net.fennora.sytaren.mirror

import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapNaviCameraInfo

import net.fennora.sytaren.navi.presenter.NavigationInfo

/**
 * Navigation events a split-screen home view shows (SplitScreenMainPresenter calls them).
 */
interface ISplitScreenMain {
    fun onNavigationStart()

    fun onNavigationFinish()

    fun onNaviInfoUpdate(info: NavigationInfo)

    fun onShowLaneInfo(info: AMapLaneInfo)

    fun onHideLaneInfo()

    fun onUpdateSpeedCamera(aMapNaviCameraInfos: Array<AMapNaviCameraInfo>?)

    fun onUpdateIntervalCameraInfo(startCameraInfo: AMapNaviCameraInfo?, endCameraInfo: AMapNaviCameraInfo?, status: Int)

    fun onUpdateSatellites(satellites: Int)

    fun onUpdateSpeed(speed: Float)
}
