/*
 * Drives a GYTimeCountDown's hour, minute and second fields from an Android CountDownTimer, and at
 * zero switches the view to its timeout state. It writes straight into the view's public text
 * fields and reads its listener, so the view must be fully inflated before the timer starts.
 */
package com.dorridor.gysdk.ui.component;

import android.os.CountDownTimer;
import android.view.View;

public final class CountDownTicker extends CountDownTimer {

    public final GYTimeCountDown view;

    public CountDownTicker(GYTimeCountDown view, long millisInFuture) {
        // Ticks once per second.
        super(millisInFuture, 1000);
        this.view = view;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, shown as 01:02:05;
        // values under 10 get a leading zero and hours over 99 print in full.
        long seconds = millisUntilFinished / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainingSeconds = seconds % 60;
        view.hourText.setText(hours < 10 ? "0" + hours : String.valueOf(hours));
        view.minuteText.setText(minutes < 10 ? "0" + minutes : String.valueOf(minutes));
        view.secondText.setText(remainingSeconds < 10 ? "0" + remainingSeconds : String.valueOf(remainingSeconds));
    }

    @Override
    public final void onFinish() {
        view.hourText.setText("00");
        view.minuteText.setText("00");
        view.secondText.setText("00");
        // The row is hidden before the listener runs, so the listener already sees the timeout
        // text.
        view.countDownLayout.setVisibility(View.GONE);
        view.timeoutText.setVisibility(View.VISIBLE);
        if (view.finishListener != null) {
            view.finishListener.onCountDownFinished();
        }
    }
}
