/*
 * Builds a small tag label from the current theme primary color: 11sp text in that color over a
 * rounded background of the same color at alpha 30 of 255, with corner radius and padding sized
 * from screen density.
 */
package taskstep;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.ScreenMetrics;
import app.util.ThemeManager;

public final class TagTextView extends AppCompatTextView {

    public TagTextView(Context context) {
        super(context);
        ThemeManager instance = ThemeManager.getInstance();
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTextColor(instance.currentPrimary);
        // Only the alpha changes, so the background is a faint tint of the text color.
        int retColor = Color.argb(30, Color.red(instance.currentPrimary),
                Color.green(instance.currentPrimary), Color.blue(instance.currentPrimary));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int)(5 * ScreenMetrics.getInstance().getDisplayMetrics(context).density));
        drawable.setColor(retColor);
        setBackground(drawable);
        // At density 2.0 this gives a 10 px radius, 16 px horizontal and 4 px vertical padding;
        // the casts drop fractional pixels.
        int dp8 = (int)(8 * ScreenMetrics.getInstance().getDisplayMetrics(context).density);
        int dp2 = (int)(2 * ScreenMetrics.getInstance().getDisplayMetrics(context).density);
        setPadding(dp8, dp2, dp8, dp2);
    }
}
