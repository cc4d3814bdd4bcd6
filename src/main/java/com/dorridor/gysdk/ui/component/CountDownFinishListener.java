/*
 * Callback contract a countdown view invokes once its timer reaches zero.
 */
package com.dorridor.gysdk.ui.component;

public interface CountDownFinishListener {
    void onCountDownFinished();
}
