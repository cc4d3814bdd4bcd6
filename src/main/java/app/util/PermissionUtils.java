/*
 * Checks runtime permissions and usage-stats access, and opens the usage-access settings screen.
 * getDeniedPermissions keeps a per-permission flag in PrefsHelper to tell a permission that was
 * never asked for from one denied earlier without a rationale.
 */
package app.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.dorridor.gysdk.ui.activity.GYMainActivity;

import java.util.ArrayList;

public abstract class PermissionUtils {
	/**
	 * Returns only ungranted permissions, and an empty list below API 23. fromText=false returns
	 * those whose flag is still true or that have a rationale to show, and fromText=true returns
	 * the rest. Each call clears the flag for the first group, so a later call may sort them
	 * differently.
	 */
	public static ArrayList getDeniedPermissions(GYMainActivity activity, String[] permissions, boolean fromText) {
		ArrayList denied = new ArrayList();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					// Makes sure PrefsHelper.preferences is set before it is read statically.
					PrefsHelper.getInstance(activity);
					// true until the permission has been requested once
					boolean neverRequested = PrefsHelper.preferences.getBoolean(permission, true);
					boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
					if (neverRequested || shouldShowRequestPermissionRationale) {
						PrefsHelper.getInstance(activity);
						PrefsHelper.putFalse(permission);
						if (!fromText) {
							denied.add(permission);
						}
					} else if (fromText) {
						denied.add(permission);
					}
				}
			}
		}
		return denied;
	}

	public static boolean hasUsageStatsPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Below API 21 the access counts as granted.
			return ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
		}
		return true;
	}

	public static void openUsageAccessSettings(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		}
	}
}
