/*
 * Test support shared by all the Robolectric tests. reset() must run first in each test: on first
 * use it starts one task server for the JVM, and on every call it reseeds that server and nulls
 * the SDK's singletons so that they are rebuilt. startMain, openTask and startDetail drive the
 * screens as Android would, building each activity from the intent the previous step recorded.
 * idleUntil and idle run the main looper while answers arrive on other threads. server and
 * detailController are static and shared by all calls within a test.
 */
package com.dorridor.gysdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYMainActivity;
import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.OkDownloadProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.api.ApiManager;
import app.cache.TaskCache;
import app.network.RetrofitManager;
import app.util.ImageLoader;
import app.util.PrefsHelper;
import app.util.ScreenMetrics;
import app.util.ThemeManager;
import app.util.UsageStatsHelper;
import taskserver.TaskServer;

/**
 * Plays the host app's and Android's part for the tests: one task server replacement for the run
 * (the SDK reads its address once), fresh SDK state for each test, and the looper run while the
 * SDK waits for the server.
 */
public final class AndroidHost {

    public static final String APP_KEY = "demo-app-key";
    public static final String TARGET_ID = "demo-user";

    /**
     * Created on the first reset and kept for the rest of the JVM; null before that.
     */
    public static TaskServer server;

    /** Call first in each test: a freshly seeded server and an SDK as in a new process. */
    public static void reset() throws Exception {
        // Only the first reset starts the server. Later resets keep it, with its port, so the base
        // URL property stays valid.
        if (server == null) {
            server = new TaskServer();
            server.start(0);
            System.setProperty("gysdk.baseUrl", server.baseUrl());
        }
        // Reseeds the server's data for each test, so edits that a test makes, such as HistoryTest
        // changing participations, do not carry over.
        server.reset();
        // sConfiguration is not accessible, so reflection sets it to null, just as the public
        // instance fields below are set to null directly.
        Field configuration = GYConfiguration.class.getDeclaredField("sConfiguration");
        configuration.setAccessible(true);
        configuration.set(null, null);
        // Both PrefsHelper fields are cleared, so no preferences object from the previous test is
        // reused.
        PrefsHelper.instance = null;
        PrefsHelper.preferences = null;
        RetrofitManager.instance = null;
        ApiManager.instance = null;
        ThemeManager.instance = null;
        ScreenMetrics.instance = null;
        TaskCache.instance = null;
        ImageLoader.instance = null;
        UsageStatsHelper.instance = null;
        // Runs after the singletons are cleared, so the download provider and free space are set
        // up for this test's application.
        startProviders();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static GYOption option() {
        GYOption option = new GYOption();
        option.setAppKey(APP_KEY);
        option.setTargetId(TARGET_ID);
        option.setOaid("test-oaid");
        return option;
    }

    /** GYSdk.start, then the screen it asked for, run until the task list has loaded. */
    public static GYMainActivity startMain(GYOption option) throws Exception {
        // Granted earlier, so the screen asks for none.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Cleared so that the toast check below sees only toasts raised by this start.
        ShadowToast.reset();
        GYSdk.start(app(), option);
        // GYSdk.start only records the intent; building the activity from it runs onCreate through
        // onResume.
        GYMainActivity main = Robolectric.buildActivity(GYMainActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // Stops waiting on any one of three outcomes: the screen closed itself, the adapter was
        // created, or a toast reported something. Otherwise idleUntil fails after ten seconds.
        idleUntil(() -> main.isFinishing() || main.taskAdapter != null || toast() != null);
        // A further short idle lets the rows and icons that follow the adapter arrive.
        idle();
        // Forgets the start itself, so that what a test sees started is what the screen started.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        return main;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that holds on the last pass
        // still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each pass first runs every task posted to the main looper so far, then checks, then
            // sleeps 20 ms so worker threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the SDK");
            }
            Thread.sleep(20);
        }
    }

    /** Lets pending work (server answers, image loads) arrive for a short while. */
    public static void idle() throws InterruptedException {
        // Ten passes of 20 ms, about 200 ms in all, with no condition; used where there is nothing
        // in particular to wait for.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static String toast() {
        // Null when no toast has been shown since the last ShadowToast.reset.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The list row of taskId, laid out. */
    public static View row(GYMainActivity main, String taskId) {
        // Searches the activity's taskList, so taskId is found only if the list loaded it.
        for (int i = 0; i < main.taskList.size(); i++) {
            if (main.taskList.get(i).getTaskId().equals(taskId)) {
                // Scrolling makes the RecyclerView lay out that position, and the idle lets the
                // scroll's layout pass run, so the holder exists when it is looked up.
                main.recyclerView.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = main.recyclerView.findViewHolderForAdapterPosition(i);
                assertNotNull(holder);
                return holder.itemView;
            }
        }
        // Reached only when no task in taskList has that id.
        throw new AssertionError("no row for " + taskId);
    }

    /** Taps the task in the list and starts the detail screen that the tap opens. */
    public static GYTaskDetailActivity openTask(GYMainActivity main, String taskId) throws Exception {
        // The click runs the row's own listener, the same path a tap takes.
        row(main, taskId).performClick();
        // The detail screen is started for a result, so the wait peeks at that queue without
        // taking the entry.
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Takes the entry now; its intent is what the detail screen is built from.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Empties the plain queue too, so a later nextStarted on main does not return this detail
        // start.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the same start, as the plain queue records it
        }
        // Built from the same intent, so the detail screen receives exactly the extras the tap put
        // in.
        return startDetail(intent);
    }

    /** The last detail screen started, to move it through its lifecycle. */
    public static ActivityController<GYTaskDetailActivity> detailController;

    public static GYTaskDetailActivity startDetail(Intent intent) throws Exception {
        // Overwrites detailController on every call, so only the latest detail screen can be
        // driven through it.
        detailController = Robolectric.buildActivity(GYTaskDetailActivity.class, intent).setup();
        GYTaskDetailActivity detail = detailController.get();
        // Waits until the screen has its task or has closed itself, whichever comes first.
        idleUntil(() -> detail.isFinishing() || detail.task != null);
        idle();
        return detail;
    }

    /** A pull on a SwipeRefreshLayout: the refresh listener the screen registered. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener has no public getter, so reflection reads the listener the screen registered;
        // calling it directly skips the touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as a real pull shows the spinner before the listener runs, so
        // tests can then check that the screen clears it.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Starts okdownload's provider as a device does at app start, and gives downloads free space. */
    private static void startProviders() throws Exception {
        // FileProvider keeps the previous test's folders otherwise.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nulls okdownload's singleton so that no instance from the previous test is reused.
        Field singleton = OkDownload.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.dorridor.gysdk.com.liulishuo.okdownload");
        // Registers 100000 blocks, with 50000 free and 50000 available, for the external files
        // dir, so free-space checks on downloads there find room.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 100_000, 50_000, 50_000);
    }

    /** The started activity's intent, or fails. */
    public static Intent nextStarted(Activity activity) {
        // Takes the entry from the queue, so each started activity is returned once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return intent;
    }

    private AndroidHost() {
    }
}
