package net.fennora.custom.home.utils

import android.content.Context

import net.fennora.custom.home.LogUtil
import net.fennora.custom.home.annotation.HomeLayout
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.base.BaseHomeLayout
import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType
import net.fennora.custom.home.model.WidgetData

/**
 * Registry of the home layouts and widgets, keyed by the key of their annotation, in the order
 * they were registered. Views are built through their (Context) constructor.
 */
object CustomHomeViewFactory {
    private const val TAG = "CustomHomeViewFactory"

    /**
     * LinkedHashMap keeps the first registration order. Re-registering a key replaces its value
     * but keeps its old position.
     */
    private val layouts = LinkedHashMap<String, Class<out BaseHomeLayout>>()
    private val widgets = LinkedHashMap<String, WidgetData>()

    /**
     * Classes without a HomeLayout annotation or not extending BaseHomeLayout are skipped; a later
     * class with the same key replaces the earlier one.
     */
    fun registerLayout(clazz: Class<*>) {
        val annotation = clazz.getAnnotation(HomeLayout::class.java)
        if (annotation == null || !BaseHomeLayout::class.java.isAssignableFrom(clazz)) {
            LogUtil.w(TAG, "registerLayout: not a home layout $clazz")
            return
        }
        // This cast is checked by the isAssignableFrom test above.
        @Suppress("UNCHECKED_CAST")
        layouts[annotation.key] = clazz as Class<out BaseHomeLayout>
    }

    /**
     * Same rules as registerLayout, with WidgetView and BaseWidgetView. A later class with the
     * same key replaces the earlier one.
     */
    fun registerWidget(clazz: Class<*>) {
        val annotation = clazz.getAnnotation(WidgetView::class.java)
        if (annotation == null || !BaseWidgetView::class.java.isAssignableFrom(clazz)) {
            LogUtil.w(TAG, "registerWidget: not a widget $clazz")
            return
        }
        @Suppress("UNCHECKED_CAST")
        widgets[annotation.key] = WidgetData(annotation.key, annotation.title, annotation.sizeTypes.toList(),
            clazz as Class<out BaseWidgetView>)
    }

    fun createLayout(context: Context, key: String): BaseHomeLayout? {
        // An unknown key yields null and a warning rather than an exception.
        val clazz = layouts[key] ?: return null.also { LogUtil.w(TAG, "createLayout: unknown key $key") }
        return newInstance(clazz, context)
    }

    fun createWidget(context: Context, key: String): BaseWidgetView? {
        val data = widgets[key] ?: return null.also { LogUtil.w(TAG, "createWidget: unknown key $key") }
        return newInstance(data.clazz, context)
    }

    /**
     * Registered widgets that fit the size, in registration order.
     */
    fun getWidget(sizeType: WidgetSizeType): List<WidgetData> = widgets.values.filter { it.sizeTypes.contains(sizeType) }

    fun getWidgetData(key: String): WidgetData? = widgets[key]

    /**
     * Requires a public constructor taking only a Context. A missing constructor, or an exception
     * thrown inside it, is logged and gives null.
     */
    private fun <T> newInstance(clazz: Class<T>, context: Context): T? = try {
        clazz.getConstructor(Context::class.java).newInstance(context)
    } catch (e: Exception) {
        LogUtil.e(TAG, e)
        null
    }
}
