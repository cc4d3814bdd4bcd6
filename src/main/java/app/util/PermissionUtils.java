package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.app.ActivityCompat;

import com.dorridor.gysdk.ui.activity.GYMainActivity;

import java.util.ArrayList;

public abstract class PermissionUtils {
	/**
	 * Lists the permissions not granted on API 23 and above, and always returns empty below that.
	 * With fromText false it returns those that were never requested or that need a rationale, and
	 * marks them as requested. With fromText true it returns only those that were requested before
	 * and need no rationale.
	 */
	public static ArrayList getDeniedPermissions(GYMainActivity activity, String[] permissions, boolean fromText) {
		ArrayList arrayList = new ArrayList();
		if (Build.VERSION.SDK_INT >= 23) {
			for (String str : permissions) {
				if (ActivityCompat.checkSelfPermission(activity, str) != PackageManager.PERMISSION_GRANTED) {
					// Builds the instance so the static preferences are set before they are read.
					PrefsHelper.getInstance(activity);
					// true until the permission has been requested once
					boolean z = PrefsHelper.preferences.getBoolean(str, true);
					boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, str);
					if (z || shouldShowRequestPermissionRationale) {
						PrefsHelper.getInstance(activity);
						PrefsHelper.putFalse(str);
						if (!fromText) {
							arrayList.add(str);
						}
					} else if (fromText) {
						arrayList.add(str);
					}
				}
			}
		}
		return arrayList;
	}

	public static boolean hasUsageStatsPermission(Context context) {
		if (Build.VERSION.SDK_INT >= 21) {
			// A mode of 0 is MODE_ALLOWED. Below API 21 the access counts as granted.
			return ((AppOpsManager) context.getSystemService("appops")).checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName()) == 0;
		}
		return true;
	}

	public static void openUsageAccessSettings(Context context) {
		if (Build.VERSION.SDK_INT >= 21) {
			context.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
		}
	}
}
