package net.fennora.custom.home.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.fennora.custom.home.enums.WidgetSizeType;

/**
 * Marks a ContainerList field of a home layout: every container in the list holds widgets of one
 * size.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HomeContainerList {
    /**
     * The single size that every container of the list takes, including containers added later.
     */
    WidgetSizeType sizeType();
}
