/*
 * Checks GYSdk.start both ways. With a valid option it must start the main screen in a new task,
 * save the option in preferences named after the package, and point the Retrofit client at the
 * local server. With each required field missing in turn it must throw a GYException whose message
 * equals the toast, and start nothing.
 */
package com.dorridor.gysdk;

import static com.dorridor.gysdk.AndroidHost.app;
import static com.dorridor.gysdk.AndroidHost.option;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.exception.GYException;
import com.dorridor.gysdk.ui.activity.GYMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.network.RetrofitManager;

/** Job 1: start the SDK. */
@RunWith(RobolectricTestRunner.class)
public class GYSdkTest {

    @Before
    public void setUp() throws Exception {
        // Gives each test a reseeded server and SDK singletons in their first state.
        AndroidHost.reset();
    }

    @Test
    public void startSavesTheOptionBuildsTheClientAndOpensTheTaskList() throws Exception {
        GYOption option = option();
        option.setTitle("任务大厅");
        GYSdk.start(app(), option);

        // Only the recorded intent is checked; no activity is built in this test.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(GYMainActivity.class.getName(), started.getComponent().getClassName());
        // Starting from an application context needs FLAG_ACTIVITY_NEW_TASK, and the test requires
        // the flag to be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The saved option is read back by its key, GY_OPTION, and the check only looks for the
        // title inside the stored text.
        assertTrue(app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE)
                .getString("GY_OPTION", "").contains("任务大厅"));
        // Retrofit's HttpUrl renders a bare scheme, host and port with a trailing slash, so the
        // expected value adds one.
        assertEquals(AndroidHost.server.baseUrl() + "/", RetrofitManager.getInstance().retrofit.baseUrl().toString());
    }

    @Test
    public void eachBadOptionIsRefusedWithItsCodeAndToast() {
        // Each case breaks one field of an otherwise valid option, so every error code is reached
        // on its own.
        assertRefused(null, option(), "GY_CONTEXT_NULL:context is null");
        assertRefused(app(), null, "GY_Option_null:GYOption is null");
        GYOption noTarget = option();
        noTarget.setTargetId("");
        // An empty targetId is refused just as a null one would be, with the same message.
        assertRefused(app(), noTarget, "GY_TARGETID_NULL:targetId is null");
        GYOption noAppKey = option();
        noAppKey.setAppKey(null);
        assertRefused(app(), noAppKey, "GY_APPKEY_NULL:appKey is null");
        GYOption noDevice = option();
        noDevice.setOaid("");
        // Only the oaid is cleared, yet the message names imei as well; option() never sets an
        // imei.
        assertRefused(app(), noDevice, "GY_OAID_NULL:oaid and imei are null");
        // Null means that none of the refused starts recorded an activity.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    private static void assertRefused(Context context, GYOption option, String message) {
        // Reset for each case, so the toast read below belongs to that case alone.
        ShadowToast.reset();
        GYException e = assertThrows(GYException.class, () -> GYSdk.start(context, option));
        assertEquals(message, e.getMessage());
        // The toast can be posted to the main looper, so the looper is idled before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The null-context error has no context to show a toast with.
        assertEquals(context == null ? null : message, ShadowToast.getTextOfLatestToast());
    }
}
