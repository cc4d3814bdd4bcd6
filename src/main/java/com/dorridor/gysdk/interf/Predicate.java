/*
 * Single-method test on a value marked non-null, returning true or false.
 */
package com.dorridor.gysdk.interf;

import androidx.annotation.NonNull;

@FunctionalInterface
public interface Predicate<T> {
    boolean test(@NonNull T t);
}
