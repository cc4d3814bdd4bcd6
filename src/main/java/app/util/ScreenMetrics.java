/*
 * Caches the display's metrics on first use in a lazy singleton; later calls ignore their context
 * and return the same values.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenMetrics {
	public static ScreenMetrics instance;
	public DisplayMetrics metrics;

	public static ScreenMetrics getInstance() {
		if (instance == null) {
			instance = new ScreenMetrics();
		}
		return instance;
	}

	public final DisplayMetrics getDisplayMetrics(Context context) {
		if (this.metrics == null) {
			this.metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(this.metrics);
		}
		return this.metrics;
	}

	/**
	 * Scales size against a 1080 px wide design. Example: a 720 px screen with size 30 gives 20.
	 */
	public final int scaleDp(Context context, float size) {
		// The width becomes a float before the division, so 720/1080 gives 0.667 rather than 0.
		return (int) (((float) getDisplayMetrics(context).widthPixels) / 1080 * size);
	}
}
