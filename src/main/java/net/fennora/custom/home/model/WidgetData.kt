package net.fennora.custom.home.model

import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType

/**
 * A registered widget: the key and title of its WidgetView annotation, its sizes and its class.
 */
data class WidgetData(
    val key: String,
    val title: String,
    val sizeTypes: List<WidgetSizeType>,
    val clazz: Class<out BaseWidgetView>
)
