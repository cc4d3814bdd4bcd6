/*
 * Gives the close button equal padding on all four sides, each the value that the shared
 * ScreenMetrics instance's scaleDp returns for 10 with the given activity.
 */
package app.util;

import android.widget.ImageView;

import com.dorridor.gysdk.ui.activity.GYMainActivity;

public abstract class PaddingUtil {

    public static void applyPadding(GYMainActivity activity, ImageView closeButton) {
        ScreenMetrics screenMetrics = ScreenMetrics.getInstance();
        closeButton.setPadding(
                screenMetrics.scaleDp(activity, 10),
                screenMetrics.scaleDp(activity, 10),
                screenMetrics.scaleDp(activity, 10),
                screenMetrics.scaleDp(activity, 10));
    }
}
