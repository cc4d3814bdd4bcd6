/*
 * Installs an APK, launches an installed package, or checks whether a package is installed,
 * working through the given context and its package manager. The install and launch methods catch
 * every exception and only print its stack trace, so callers get no signal that they failed.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class SystemUtil {

    public static void installApp(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri contentUri;
            // From API 24 on, a file URI can't be handed to another app, so a FileProvider content
            // URI is used instead, with an authority of the package name plus ".GYFileProvider"
            // and a read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".GYFileProvider", file);
            } else {
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                contentUri = Uri.fromFile(file);
            }
            Log.d("[SystemUtil]:", "installApp: contentUri=" + contentUri);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // Needed so the start also works when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launchApp(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        } else {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
