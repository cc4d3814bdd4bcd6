/*
 * Shows a long toast reading "code:message" when run; GYSdk posts it to the main looper, so the
 * toast appears on the UI thread.
 */
package com.dorridor.gysdk;

import android.content.Context;
import android.widget.Toast;

public final class ErrorToastTask implements Runnable {

    public final Context context;
    public final String errorCode;
    public final String errorMessage;

    public ErrorToastTask(Context context, String errorCode, String errorMessage) {
        this.context = context;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        // A null context, as sent for the missing-context error, makes the task do nothing instead
        // of failing inside Toast.makeText.
        if (context == null) {
            return;
        }
        Toast.makeText(context, errorCode + ":" + errorMessage, Toast.LENGTH_LONG).show();
    }
}
