// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; only what the
// project uses.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field of a Model to a table column. Supported field types: int, long, boolean, float,
 * double (and their boxes) and String. An empty name uses the field name.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Only name here; ActiveAndroid's Column also has length, notNull and unique.
     */
    String name() default "";
}
