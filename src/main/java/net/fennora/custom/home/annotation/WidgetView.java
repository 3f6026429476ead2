package net.fennora.custom.home.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.fennora.custom.home.enums.WidgetSizeType;

/**
 * Marks a BaseWidgetView subclass as a home widget: its key is what the home layouts save, and it
 * may only be put into containers of one of its sizeTypes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WidgetView {
    String key();

    String title() default "";

    /**
     * A widget may list several sizes and then fits a container of any of them.
     */
    WidgetSizeType[] sizeTypes();
}
