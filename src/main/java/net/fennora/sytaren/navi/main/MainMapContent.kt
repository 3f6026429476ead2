/*
 * Plain map content shown by MainMap when no navigation is running. It inflates a layout holding a
 * VirtualMap and a shadow overlay, then sets up the AMap with gestures off, 15 fps rendering, a
 * theme-based map type and the stored traffic flag. The car marker is drawn through
 * FollowOverlayManager, from NaviDataManager follow updates while resumed and from a posted
 * one-shot redraw after view creation and each resume. onViewCreate initialises the lateinit
 * fields that the other methods depend on, so it must run first. Destruction stops following,
 * releases the overlay and destroys the map.
 */
package net.fennora.sytaren.navi.main

import android.app.Activity
import android.content.Context
import android.location.Location
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.reflect.AMapReflectUtil
import net.fennora.sytaren.CBThreadPoolExecutor
import net.fennora.sytaren.common.database.dao.SettingsDao
import net.fennora.sytaren.navi.R
import net.fennora.sytaren.navi.location.LocationProviderProxy
import net.fennora.sytaren.navi.presenter.FollowOverlayManager
import net.fennora.sytaren.navi.presenter.NaviDataManager
import net.fennora.sytaren.navi.presenter.NavigationSetting
import net.fennora.sytaren.navi.presenter.inter.listener.IFollowLocationListener
import net.fennora.sytaren.navi.virtual.VirtualMap
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager

class MainMapContent(context: Context) : AbsMainMapContent(context), AMap.OnMapLoadedListener {
    /**
     * Set in onMapLoaded. onDestroy uses it to choose between destroying the map on the calling
     * thread or on a sub thread.
     */
    private var mapLoaded: Boolean = false
    private lateinit var vMapShadow: View
    private lateinit var vMapView: VirtualMap

    /** 地图对象  */
    private lateinit var mAMap: AMap
    private var followOverlayManager: FollowOverlayManager? = null

    /**
     * Receives GPS fixes while following is started by onResume; fixes with a null coordinate are
     * ignored.
     */
    private var followListener: IFollowLocationListener = object : IFollowLocationListener() {
        override fun onGpsLocationProvider(info: AMapNaviLocation?) {
            if (info != null) {
                val coord = info.coord
                if (coord != null && followOverlayManager != null) {
                    followOverlayManager!!.drawCarOverlay(coord.latitude, coord.longitude, info.bearing)
                }
            }
        }

    }

    private fun applyTrafficSetting() {
        // Reads the stored traffic flag. This runs on view creation and on every resume, so a
        // change made while paused is applied.
        val settingsDao = SettingsDao.getInstance(context)
        mAMap.isTrafficEnabled = settingsDao.queryCurrentTraffic(context)
    }

    override fun onCreateView(): View {
        // Inflated without a parent because MainMap adds the returned view itself.
        return LayoutInflater.from(context).inflate(R.layout.view_main_map_content, null)
    }

    override fun onViewCreate(view: View) {
        super.onViewCreate(view)
        vMapShadow = view.findViewById(R.id.v_map_shadow)
        // The shadow color depends on whether the current theme uses a night map. The shadow stays
        // until the first map action triggers hideMapShadow.
        vMapShadow.setBackgroundColor(AMapReflectUtil.getMapShadowColor(ThemeManager.get().getTheme().isMapNight))
        vMapView = view.findViewById(R.id.virtual_map)
        vMapView.setActionListener {
            hideMapShadow()
        }
        // The map must be created before vMapView.map is read, and every later use of mAMap
        // depends on that.
        vMapView.create(null)
        mAMap = vMapView.map
        onThemeChanged(ThemeManager.get().getTheme())
        mAMap.setRenderFps(15)
        val uiSettings = mAMap.uiSettings
        if (uiSettings != null) {
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isIndoorSwitchEnabled = false
            uiSettings.isScaleControlsEnabled = true
            uiSettings.setAllGesturesEnabled(false)
        }
        val location = LocationProviderProxy.get().currentLocation
        if (location != null) {
            // Starts the camera at zoom 16 on the last LBS location, if one exists.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location.point, 16f))
        }
        mAMap.addOnMapLoadedListener(this)
        followOverlayManager = FollowOverlayManager(vMapView, vMapView.resources)
        scheduleResumeFollow()
        applyTrafficSetting()
    }

    private fun scheduleResumeFollow() {
        Log.i("TAG", "大地图 resumeFollow: 11")
        // Posting defers the redraw to the view's message queue instead of drawing in the middle
        // of setup or resume.
        vMapView.post { resumeFollow() }
    }


    private fun hideMapShadow() {
        vMapShadow.visibility = View.GONE
        // Clearing the listener makes hiding the shadow a one-time action.
        vMapView.setActionListener(null)
    }

    private fun resumeFollow() {
        // Nothing is drawn when neither location source has a fix.
        val currentLocation = this.currentLocation
        Log.i("TAG", "大地图 resumeFollow: 22")
        if (currentLocation != null) {
            Log.i("TAG", "大地图 resumeFollow: 33")
            if (followOverlayManager != null) {
                followOverlayManager!!.drawCarOverlay(currentLocation.latitude, currentLocation.longitude,
                        currentLocation.bearing)
            }
        }
    }

    override fun onPause() {
        // Also reached through onHidden and onDestroy, so hiding or destroying stops follow
        // updates too.
        NaviDataManager.get().stopFollow(followListener)
        if (followOverlayManager != null) {
            followOverlayManager!!.pauseOverLay(true)
        }
    }

    override fun onPhonePause() {
        // The map view is paused only when the context is an Activity.
        if (context is Activity) {
            vMapView.onPause()
        }
    }

    override fun onResume() {
        // The map view is resumed first. Then the redraw is posted, following starts and the
        // traffic flag is reapplied.
        vMapView.onResume()
        scheduleResumeFollow()
        NaviDataManager.get().startFollow(followListener)
        applyTrafficSetting()
    }

    override fun onThemeChanged(theme: Theme) {
        mAMap.mapType = if (theme.isMapNight) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
    }

    val currentLocation: Location?
        get() {
            // Prefers NaviDataManager's coordinate and bearing, then falls back to the LBS
            // location with its angle as bearing, and returns null if neither exists. Both results
            // use the provider name "gps" whatever their source.
            val location = NaviDataManager.get().currentLocation
            val coord = location?.coord
            if (coord != null) {
                val locationNew = Location("gps")
                locationNew.latitude = coord.latitude
                locationNew.longitude = coord.longitude
                locationNew.bearing = location.getBearing()
                return locationNew
            }
            val lbsLocation = LocationProviderProxy.get().currentLocation
            if (lbsLocation != null) {
                val location = Location("gps")
                location.latitude = lbsLocation.latitude
                location.longitude = lbsLocation.longitude
                location.bearing = lbsLocation.angle
                return location
            }
            return null
        }

    override fun onDisplay() {
        onResume()
    }

    override fun onHidden() {
        onPause()
    }

    override fun onDestroy() {
        onPause()
        if (followOverlayManager != null) {
            followOverlayManager!!.release()
        }
        // After the listener is removed, a map that never finished loading is destroyed on a sub
        // thread instead of here.
        mAMap.removeOnMapLoadedListener(this)
        if (mapLoaded) {
            vMapView.destroy()
        } else {
            CBThreadPoolExecutor.runOnSubThread { destroyVirtualMap() }
        }
    }

    override fun onMapLoaded() {
        // Marks the map as loaded so onDestroy destroys it directly, notifies the overlay, and
        // then joins the room.
        mapLoaded = true
        if (followOverlayManager != null) {
            followOverlayManager!!.onMapLoaded()
        }
        joinRoom()
    }

    override fun onUpdateNaviSetting(setting: NavigationSetting) {
        val newSetting = setting.isCurrentTrafficOpen
        // Writes the traffic flag only when it differs from the map's current value.
        if (newSetting != mAMap.isTrafficEnabled) {
            mAMap.isTrafficEnabled = newSetting
        }
    }

    private fun destroyVirtualMap() {
        vMapView.destroy()
    }

    fun joinRoom() {
        // Called with true once the map has loaded.
        vMapView.joinRoom(true)
    }
}
