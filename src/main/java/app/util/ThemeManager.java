/*
 * Builds a light and a dark colour palette from a configured accent colour and exposes the one
 * matching the system night mode through public fields. initialize must run first: it reads night
 * mode and the accent, derives both palettes, then calls applyColorScheme, which copies one
 * palette into the current fields. Calling applyColorScheme before initialize leaves those fields
 * at zero. A single shared instance comes from getInstance.
 */
package app.util;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import activity.BaseActivity;

import com.dorridor.gysdk.GYConfiguration;

/**
 * Material-style theme manager for GYSDK
 */
public final class ThemeManager {

    public static ThemeManager instance;

    /**
     * Creates the instance on the first call and returns that same object on every later one.
     */
    public static ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    // Public theme state
    public boolean isDarkMode = false;
    public int accentColor = 0;
    public int primaryLight;
    public int primaryDarkVariant;
    public int darkPrimary;
    public int primaryVariantDark;
    public int currentPrimary;
    public int currentPrimaryVariant;
    public int cardBackground;
    public int secondaryText;

    // --- Initialization ---
    public final void initialize(BaseActivity activity) {
        Configuration config = activity.getResources().getConfiguration();
        isDarkMode = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // Get theme color from configuration
        String hex = GYConfiguration.getInstance().getGYOption(activity).getThemeColor();
        // This value is kept when the option is empty or fails to parse.
        accentColor = Color.parseColor("#FF2196F3"); // fallback (Material Blue 500)
        if (!TextUtils.isEmpty(hex)) {
            try {
                // A bare value such as "2196F3" gets the leading hash that parseColor needs.
                if (!hex.startsWith("#")) hex = "#" + hex;
                accentColor = Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                Log.w("ThemeManager", "Invalid color: " + hex);
            }
        }

        // Generate tonal palette
        primaryLight = accentColor;
        // Each channel is scaled to 80 percent and truncated, e.g. red 100 becomes 80 and blue 240
        // becomes 192.
        primaryDarkVariant = Color.rgb(
                Math.max((int) (Color.red(accentColor) * 0.8f), 0),
                Math.max((int) (Color.green(accentColor) * 0.8f), 0),
                Math.max((int) (Color.blue(accentColor) * 0.8f), 0)
        );
        darkPrimary = lighten(accentColor, .85f);
        primaryVariantDark = accentColor;

        applyColorScheme();

        Log.d("ThemeManager", "Theme initialized: darkMode=" + isDarkMode + ", primaryColor=" + Integer.toHexString(currentPrimary));
    }

    // --- Theme application ---
    public final void applyColorScheme() {
        if (isDarkMode) {
            currentPrimary = darkPrimary;
            currentPrimaryVariant = primaryVariantDark;
            cardBackground = Color.parseColor("#1E1E1E");
            secondaryText = Color.parseColor("#B3B3B3");
        } else {
            currentPrimary = primaryLight;
            currentPrimaryVariant = primaryDarkVariant;
            cardBackground = Color.parseColor("#F5F5F5");
            secondaryText = Color.parseColor("#757575");
        }
    }

    // --- Color transformation helpers ---
    public static int lighten(int color, float factor) {
        return Color.rgb(
                Math.min((int) (Color.red(color) / factor), 255),
                Math.min((int) (Color.green(color) / factor), 255),
                Math.min((int) (Color.blue(color) / factor), 255)
        );
    }
}
