package app.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

import activity.BaseActivity;

public abstract class StatusBarUtils {
	public static void setStatusBarColor(BaseActivity baseActivity, int i) {
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = ((Activity) baseActivity).getWindow();
			// 67108864 clears FLAG_TRANSLUCENT_STATUS and Integer.MIN_VALUE sets
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Both are needed for the color to show.
			window.clearFlags(67108864);
			window.addFlags(Integer.MIN_VALUE);
			window.setStatusBarColor(i);
		}
	}
}
