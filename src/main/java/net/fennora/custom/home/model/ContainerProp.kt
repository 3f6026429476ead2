package net.fennora.custom.home.model

import net.fennora.custom.home.annotation.HomeContainer
import net.fennora.custom.home.enums.WidgetSizeType

/**
 * What a home container accepts: its widget size, whether the user may change it, and the widget
 * it starts with.
 */
class ContainerProp @JvmOverloads constructor(
    val sizeType: WidgetSizeType,
    val canEdit: Boolean = true,
    val defaultWidget: String = ""
) {
    /**
     * Copies the three HomeContainer values, so a container declared by annotation reads the same
     * as one built in code.
     */
    constructor(annotation: HomeContainer) : this(annotation.sizeType, annotation.canEdit, annotation.defaultWidget)

    override fun toString(): String = "ContainerProp(sizeType=$sizeType, canEdit=$canEdit, defaultWidget=$defaultWidget)"
}
