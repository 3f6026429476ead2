package net.fennora.sytaren.music.xmly;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String field of an answer that holds a number of the given type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@interface ParseNumber {
    /**
     * Kept at runtime for reflection. value is the type the field's text is parsed as.
     */
    Class<?> value();
}
