/*
 * Checks that the theme colour from GYOption reaches the app bar and the ThemeManager singleton,
 * and that a night-mode change recreates the main screen with dark values. It also checks that the
 * back arrow on detail, history and main each finishes its own screen.
 */
package com.dorridor.gysdk;

import static com.dorridor.gysdk.AndroidHost.nextStarted;
import static com.dorridor.gysdk.AndroidHost.openTask;
import static com.dorridor.gysdk.AndroidHost.option;
import static com.dorridor.gysdk.AndroidHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYHistoryActivity;
import com.dorridor.gysdk.ui.activity.GYMainActivity;
import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.ThemeManager;

/** Jobs 20 and 21: the theme, and the back arrow. */
@RunWith(RobolectricTestRunner.class)
public class ThemeAndBackTest {

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
    }

    @Test
    public void theThemeColourPaintsTheBarAndANightModeChangeRecreatesTheScreen() throws Exception {
        GYOption option = option();
        // The colour is given as ARGB text; the assertions compare the same value as an int.
        option.setThemeColor("#FF4CAF50");
        GYMainActivity main = startMain(option);
        ThemeManager theme = ThemeManager.getInstance();
        assertEquals(0xFF4CAF50, ((ColorDrawable) main.appBar.getBackground()).getColor());
        assertEquals(0xFF4CAF50, theme.currentPrimary);
        assertEquals(Color.parseColor("#F5F5F5"), theme.cardBackground);

        // Built straight through Robolectric instead of startMain, so the test holds the
        // controller it needs for configurationChange.
        ActivityController<GYMainActivity> controller = Robolectric.buildActivity(GYMainActivity.class).setup();
        GYMainActivity day = controller.get();
        RuntimeEnvironment.setQualifiers("+night");
        // Copied after the qualifier change, so the configuration passed on carries night mode.
        Configuration night = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        controller.configurationChange(night);
        AndroidHost.idle();
        assertTrue(theme.isDarkMode);
        // The expected value comes from the same lighten call, so this checks that it is applied
        // in dark mode, not the formula itself.
        assertEquals(ThemeManager.lighten(0xFF4CAF50, .85f), theme.currentPrimary);
        assertEquals(Color.parseColor("#1E1E1E"), theme.cardBackground);
        // The old instance is destroyed, which means the screen was recreated, not updated in
        // place.
        assertTrue(day.isDestroyed());
    }

    @Test
    public void theBackArrowClosesEachScreen() throws Exception {
        GYMainActivity main = startMain(option());
        main.appBar.getRightMenuLayout().getChildAt(0).performClick();
        // Built from the intent that the history button started.
        GYHistoryActivity history = Robolectric.buildActivity(GYHistoryActivity.class, nextStarted(main)).setup().get();
        GYTaskDetailActivity detail = openTask(main, "t1001");

        // The main screen is closed last, after the screens opened from it; all three share appBar
        // through BaseActivity, and even main shows a back arrow.
        for (activity.BaseActivity screen : new activity.BaseActivity[]{detail, history, main}) {
            View back = screen.appBar.getBackImageView();
            assertEquals(View.VISIBLE, back.getVisibility());
            back.performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
