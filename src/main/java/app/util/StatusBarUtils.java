/*
 * Sets the window's status bar color on API 21 and above, and does nothing below that.
 */
package app.util;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import activity.BaseActivity;

public abstract class StatusBarUtils {
	public static void setStatusBarColor(BaseActivity baseActivity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = baseActivity.getWindow();
			// Both flags are needed for the color to show.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// color is a packed ARGB int, not a resource id.
			window.setStatusBarColor(color);
		}
	}
}
