/*
 * Holds a fixed GYMainActivity reference that is given at construction and never changed.
 */
package com.dorridor.gysdk.ui.activity;

public final class MainActivityHolder {

    public final GYMainActivity activity;

    public MainActivityHolder(GYMainActivity activity) {
        this.activity = activity;
    }
}
