/*
 * Opens a URL in whichever app handles ACTION_VIEW, started from the activity held in the activity
 * field. The given headers are passed as a Bundle extra under the browser-headers key. The
 * constructor also builds an IntentResolver that reports, for any intent, which component that
 * activity's package manager would pick.
 */
package app.intent;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;

import java.util.HashMap;

import lombok.SneakyThrows;

public final class BrowserLauncher {

    public final IntentResolver resolver;
    public GYTaskDetailActivity activity;

    public BrowserLauncher(GYTaskDetailActivity activity) {
        this.activity = activity;
        // Yields null when no component matches, otherwise the matched component's short string
        // form.
        this.resolver = intent -> { ComponentName c = intent.resolveActivity(activity.getPackageManager()); return c == null ? null : c.toShortString(); };
    }

    @SneakyThrows
    public final void openUrl(String url, HashMap<String, String> headers) {
        if (activity == null) throw new Exception("NO_ACTIVITY: Launching a URL requires a foreground activity.", null);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        Bundle bundle = new Bundle();
        // Each header becomes one string entry in the bundle; headers must be non-null, and an
        // empty map gives an empty bundle.
        for (String key : headers.keySet()) bundle.putString(key, headers.get(key));
        intent = intent.putExtra("com.android.browser.headers", bundle);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            // No app can handle the URL; ignored
        }
    }
}
