/*
 * Countdown display that inflates an hours:minutes:seconds row plus a timeout message, and holds
 * the ticker and finish listener that CountDownTicker reads. The ticker updates the three text
 * fields each second, and at zero swaps the row for the timeout text, then calls the listener.
 */
package com.dorridor.gysdk.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorridor.gysdk.R;

/**
 * @description 自定义布局实现时间倒计时
 */
public class GYTimeCountDown extends LinearLayout {
    public CountDownTicker countDownTimer;
    /**
     * Optional; CountDownTicker null-checks it before calling.
     */
    public CountDownFinishListener finishListener;
    public final LinearLayout countDownLayout;
    public final TextView timeoutText;
    public final TextView hourText;
    public final TextView minuteText;
    public final TextView secondText;

    public GYTimeCountDown(Context context) {
        this(context, null);
    }
    public GYTimeCountDown(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GYTimeCountDown(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.gy_layout_time_count_down, this, true);
        countDownLayout = findViewById(R.id.ll_countdown);
        hourText = findViewById(R.id.tv_timer_hour);
        minuteText = findViewById(R.id.tv_timer_minute);
        secondText = findViewById(R.id.tv_timer_second);
        timeoutText = findViewById(R.id.tv_timeout);
    }

    public void setOnCountDownFinishListener(CountDownFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

}
