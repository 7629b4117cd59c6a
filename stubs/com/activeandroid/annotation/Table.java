// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; only what the
// project uses.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Model subclass as a table; the table gets an "Id" INTEGER PRIMARY KEY AUTOINCREMENT
 * column besides the @Column fields.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    /**
     * No id() here, unlike ActiveAndroid 3.1's Table, so the id column is always Id.
     */
    String name();
}
