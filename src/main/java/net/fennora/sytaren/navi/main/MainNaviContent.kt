/*
 * Runs a mirrored navigation map inside a main-screen content panel and forwards lifecycle, theme
 * and setting events to it. onViewCreate must run first, because it sets the lateinit views and
 * map that every later method reads. A shadow view covers the map until the map's action listener
 * hides it. The map-loaded callback sets mapLoaded, tunes the view options, refreshes navigation
 * data and joins a room. mapLoaded then decides whether the AMap is handed out and on which thread
 * the map is destroyed.
 */
package net.fennora.sytaren.navi.main

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.reflect.AMapReflectUtil
import net.fennora.sytaren.CBThreadPoolExecutor
import net.fennora.sytaren.common.database.dao.SettingsDao
import net.fennora.sytaren.navi.R
import net.fennora.sytaren.navi.layer.MirrorNaviMap
import net.fennora.sytaren.navi.presenter.NaviDataManager
import net.fennora.sytaren.navi.presenter.NavigationSetting
import net.fennora.sytaren.sdk_communication.PXCService
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.L

class MainNaviContent(context: Context) : AbsMainMapContent(context) {
    private var mapLoaded = false
    private lateinit var mapShadowView: View
    private lateinit var map: AMap
    private lateinit var naviMap: MirrorNaviMap

    override fun onCreateView() =
        LayoutInflater.from(context).inflate(R.layout.view_main_navi_content, null)

    companion object {
        private const val TAG = "MainNaviContent"
    }


    override fun onViewCreate(view: View) {
        super.onViewCreate(view)
        mapShadowView = view.findViewById(R.id.v_map_shadow)
        // The shadow colour follows the theme's night flag, so the cover matches the map style
        // before the map draws.
        mapShadowView.setBackgroundColor(AMapReflectUtil.getMapShadowColor(ThemeManager.get().theme.isMapNight))
        naviMap = view.findViewById(R.id.virtual_navi)
        naviMap.setActionListener {
            mapShadowView.visibility = View.GONE
            L.d(TAG, "onSurfaceCreated()")
        }
        naviMap.initViewOptions(ThemeManager.get().theme.isMapNight)
        naviMap.setOnMapLoadedListener {
            mapLoaded = true
            naviMap.apply {
                viewOptions = viewOptions.apply {
                    setAutoChangeZoom(true)
                    setPointToCenter(0.5, 0.72)
                }
            }
            NaviDataManager.get().refreshNavigationData()
            // Products flagged isNiProduct join with false and all others with true.
            if (PXCService.getInstance(context).pxcForCar.isNiProduct) {
                naviMap.joinRoom(false)
            } else {
                naviMap.joinRoom(true)
            }
        }
        // create(null) has to come before naviMap.map is read below.
        naviMap.create(null)
        map = naviMap.map

        map.setRenderFps(15)
        map.uiSettings?.apply {
            isZoomControlsEnabled = false
            isIndoorSwitchEnabled = false
            isScaleControlsEnabled = true
            // With every gesture off, touch input cannot pan or zoom this map.
            setAllGesturesEnabled(false)
        }
    }

    fun changeNaviOverlayResources(from: String) {
        AMapReflectUtil.changeNaviOverlayResources(naviMap, from)
    }

    override fun getVisibleNaviPageAMap(): AMap? {
        // Callers get null until the loaded callback has run, so they never receive an unloaded
        // map.
        return if (mapLoaded) map else null
    }

    override fun onThemeChanged(theme: Theme) {

        naviMap.onThemeChanged(theme)
    }


    override fun onDisplay() {
        onResume()
    }

    override fun onHidden() {
        onPause()
    }

    override fun onDestroy() {
        AMapReflectUtil.releaseResources("MainNaviContent onDestroy()")
        // The listeners are cleared first so their callbacks cannot fire during teardown.
        naviMap.setOnMapLoadedListener(null)
        naviMap.setActionListener(null)
        if (mapLoaded) {
            naviMap.destroy()
        } else {
            // A map that never finished loading is destroyed on a worker thread, not the calling
            // thread.
            CBThreadPoolExecutor.runOnSubThread {
                naviMap.destroy()
            }
        }
    }

    override fun onUpdateNaviSetting(setting: NavigationSetting) {
        val map: AMap = naviMap.map
        // 0: car up, 1: north up
        naviMap.naviMode = if (setting.isHeadUp) 0 else 1
        val naviTraffic: Boolean = setting.isNaviTrafficOpen
        // Options change only when the setting differs from the map's current traffic state.
        if (naviTraffic != map.isTrafficEnabled) {
            naviMap.viewOptions = naviMap.viewOptions.apply { setTrafficLine(naviTraffic) }
            map.isTrafficEnabled = naviTraffic
        }
    }

    override fun onPause() {
        L.d(TAG, "onPause")
        naviMap.onPause()
    }

    override fun onPhonePause() {
        // A phone-side pause reaches the map only when the context is an Activity.
        if (context is Activity) {
            naviMap.onPause()
        }
    }

    override fun onResume() {
        naviMap.onResume()
        // On each resume the traffic line is reloaded from the stored setting.
        naviMap.viewOptions = naviMap.viewOptions.apply {
            setTrafficLine(SettingsDao.getInstance(context).queryCurrentNaviTraffic(context))
        }
    }
}
