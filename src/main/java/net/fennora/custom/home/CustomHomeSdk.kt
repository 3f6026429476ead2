package net.fennora.custom.home

import android.app.Application
import android.content.Context

import net.fennora.custom.home.base.BaseHomeLayout
import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType
import net.fennora.custom.home.palace_grid.PalaceGrid
import net.fennora.custom.home.utils.CustomHomeViewFactory

/**
 * Entry of the custom home library: the host registers its layouts and widgets once, then builds
 * them by key. Palace grids register themselves here when they are made, so a grid can be found
 * again by its key.
 */
object CustomHomeSdk {
    private const val TAG = "CustomHomeSdk"

    /**
     * Null until init is called; only init sets it.
     */
    var application: Application? = null
        private set

    /**
     * Insertion-ordered. A repeated key keeps its first position but points to the newest grid.
     * Callers get a copy, so later registrations don't appear in it.
     */
    private val palaceGrids = LinkedHashMap<String, PalaceGrid>()

    fun init(application: Application) {
        this.application = application
        LogUtil.i(TAG, "init version:" + BuildConfig.VERSION_NAME)
    }

    /**
     * Registration order is the order getWidgetKeyBySizeType returns.
     */
    fun registerCustomLayouts(classes: Array<Class<*>>) {
        classes.forEach { CustomHomeViewFactory.registerLayout(it) }
    }

    fun registerCustomWidget(classes: Array<Class<*>>) {
        classes.forEach { CustomHomeViewFactory.registerWidget(it) }
    }

    fun createLayout(context: Context, key: String): BaseHomeLayout? = CustomHomeViewFactory.createLayout(context, key)

    fun createWidget(context: Context, key: String): BaseWidgetView? = CustomHomeViewFactory.createWidget(context, key)

    /**
     * Keys of the registered widgets that fit the size, in registration order.
     */
    fun getWidgetKeyBySizeType(sizeType: WidgetSizeType): List<String> = CustomHomeViewFactory.getWidget(sizeType).map { it.key }

    /**
     * Every palace grid made so far, by key; a newer grid with the same key replaces the older one.
     */
    fun registerCarPalaceGrids(): Map<String, PalaceGrid> = synchronized(palaceGrids) { LinkedHashMap(palaceGrids) }

    /**
     * Uses the same lock as the copy, so a copy never sees the map part-way through an update.
     */
    @JvmStatic
    fun registerPalaceGrid(palaceGrid: PalaceGrid) {
        synchronized(palaceGrids) { palaceGrids[palaceGrid.key] = palaceGrid }
    }
}
