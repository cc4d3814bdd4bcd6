/*
 * Creates plain threads for the Runnables it is given, all named "loadImageView", so several
 * threads may share one name.
 */
package app.util;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;

public final class LoadImageThreadFactory implements ThreadFactory {

    @Override
    public final Thread newThread(@NonNull Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("loadImageView");
        return thread;
    }
}
