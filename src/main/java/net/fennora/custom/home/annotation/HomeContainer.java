package net.fennora.custom.home.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.fennora.custom.home.enums.WidgetSizeType;

/**
 * Marks a ViewGroup field of a home layout as a widget container; the field name is the container
 * key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HomeContainer {
    /**
     * Widget key placed in the container when nothing was saved for it.
     */
    String defaultWidget() default "";

    /**
     * Only widgets whose WidgetView sizeTypes include this size fit the container.
     */
    WidgetSizeType sizeType();

    /**
     * With false, the user may not change the widget.
     */
    boolean canEdit() default true;
}
