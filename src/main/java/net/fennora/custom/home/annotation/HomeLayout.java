package net.fennora.custom.home.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BaseHomeLayout subclass as a home layout that CustomHomeSdk.createLayout finds by key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HomeLayout {
    /**
     * The key CustomHomeSdk.createLayout is called with to build this layout.
     */
    String key();
}
