/*
 * Single-method callback that takes one value and returns nothing.
 */
package com.dorridor.gysdk.interf;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
