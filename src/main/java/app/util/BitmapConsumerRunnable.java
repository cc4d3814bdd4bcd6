/*
 * Binds a Consumer to a Bitmap so that running this Runnable, on whatever thread or executor
 * receives it, passes the bitmap to the consumer's accept.
 */
package app.util;

import android.graphics.Bitmap;

import com.dorridor.gysdk.interf.Consumer;

public final class BitmapConsumerRunnable implements Runnable {

    public final Consumer consumer;
    public final Bitmap bitmap;

    public BitmapConsumerRunnable(Consumer consumer, Bitmap bitmap) {
        this.consumer = consumer;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        this.consumer.accept(bitmap);
    }
}
