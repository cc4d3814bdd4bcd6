/*
 * Robolectric tests for the task detail screen. Before each test, setUp resets the shared host and
 * fake server and starts the main activity. Each test then opens a task by id and drives the
 * detail screen's views: step buttons, inputs, the image picker, submit, give-up and the
 * countdown. It checks toasts, started intents, the server's participations, tasks and files, and
 * TaskCache. The helpers add packages to Robolectric's package manager, move the main looper clock
 * forward and send taps. Server state lives in the statically imported server object, so the reset
 * in setUp must run before anything else touches it.
 */
package com.dorridor.gysdk;

import static com.dorridor.gysdk.AndroidHost.app;
import static com.dorridor.gysdk.AndroidHost.idle;
import static com.dorridor.gysdk.AndroidHost.idleUntil;
import static com.dorridor.gysdk.AndroidHost.nextStarted;
import static com.dorridor.gysdk.AndroidHost.openTask;
import static com.dorridor.gysdk.AndroidHost.option;
import static com.dorridor.gysdk.AndroidHost.row;
import static com.dorridor.gysdk.AndroidHost.server;
import static com.dorridor.gysdk.AndroidHost.startDetail;
import static com.dorridor.gysdk.AndroidHost.startMain;
import static com.dorridor.gysdk.AndroidHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorridor.gysdk.api.bean.TaskStep;
import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYMainActivity;
import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;
import com.dorridor.gysdk.ui.component.GYProgressButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.cache.TaskCache;
import app.util.LinkSpan;
import taskstep.TaskStepItemView;
import taskstep.ZoomImageView;
import wechat.WeChat;

/** Jobs 8 to 18: the task detail screen. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

    /**
     * Every test opens its tasks from this main activity; the mini-program test replaces it after
     * a second reset with a different option.
     */
    private GYMainActivity main;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so startMain runs against fresh host and server state, not state
        // left by an earlier test.
        AndroidHost.reset();
        main = startMain(option());
    }

    /**
     * Scans the server's participations in order and returns the first active one, status 1, for
     * the task, or null if none is active. The give-up test relies on that null. The submit test
     * keeps the returned object and reads its status again after submitting, so it expects the
     * server to change that same object.
     */
    private JSONObject participation(String taskId) {
        for (JSONObject p : server.participations) {
            if (p.getString("taskId").equals(taskId) && p.getIntValue("status") == 1) {
                return p;
            }
        }
        return null;
    }

    /**
     * Registers a PackageInfo that has only a package name. That is enough for installed-app
     * checks, but the app has no activities, so the launch test adds a launcher activity itself.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Advances the main looper's clock by the given time and runs whatever is due in that window.
     * For example, 600 ms covers the input caching delay and 601 000 ms runs past a ten-minute
     * countdown.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TextView button(TaskStepItemView step) {
        return step.buttonView;
    }

    @Test
    public void showsTheClaimedTask() throws Exception {
        // t1001 is already claimed, so the screen shows its countdown and the submit label, and
        // its taskDataId must match the server's active participation.
        GYTaskDetailActivity detail = openTask(main, "t1001");
        assertEquals("搜索下载记账本", detail.taskNameView.getText().toString());
        assertEquals("+ 2.5元", detail.priceView.getText().toString());
        assertEquals(2, detail.tagsLayout.getChildCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_note).getVisibility());
        assertEquals("在应用商店搜索关键词，下载后截图上传。", detail.noteView.getText().toString());
        assertEquals(View.GONE, detail.specLayout.getVisibility());
        assertEquals(3, detail.stepContainer.getChildCount());
        assertEquals(View.VISIBLE, detail.countDownView.countDownLayout.getVisibility());
        assertEquals("点击提交", detail.submitButton.statusText.getText().toString());
        assertEquals(participation("t1001").getString("taskDataId"), detail.task.getTaskDataId());
    }

    @Test
    public void aDetailWithoutIdsOrWithoutATokenCloses() throws Exception {
        // An intent with no task_id or task_data_id makes the screen toast and finish straight
        // away.
        GYTaskDetailActivity detail = startDetail(new Intent(app(), GYTaskDetailActivity.class));
        assertEquals("参数异常", toast());
        assertTrue(detail.isFinishing());

        // After this reset startMain is not called again, so the ids alone are not enough: the
        // screen toasts the login error and finishes.
        AndroidHost.reset();
        Intent intent = new Intent(app(), GYTaskDetailActivity.class);
        intent.putExtra("task_id", "t1001");
        intent.putExtra("task_data_id", "d9001");
        detail = startDetail(intent);
        assertEquals("登录信息异常", toast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void stepTextIsStyledAndItsLinkOpensTheBrowser() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1001");
        Spanned first = (Spanned) detail.stepViews.get(0).explainView.getText();
        assertEquals("复制关键词记账本，到应用商店搜索", first.toString());
        // The first step's text carries a bold StyleSpan that covers exactly the keyword and
        // nothing else.
        StyleSpan bold = first.getSpans(0, first.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("记账本", first.subSequence(first.getSpanStart(bold), first.getSpanEnd(bold)).toString());

        Spanned second = (Spanned) detail.stepViews.get(1).explainView.getText();
        // The LinkSpan is clicked directly, bypassing touch handling, and must start an
        // ACTION_VIEW intent for the server's guide page.
        second.getSpans(0, second.length(), LinkSpan.class)[0].onClick(detail.stepViews.get(1).explainView);
        Intent browser = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/files/guide.html", browser.getDataString());
    }

    @Test
    public void stepButtonsCopyTheKeywordAndOpenLinks() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1001");
        TaskStepItemView copy = detail.stepViews.get(0);
        assertEquals("复制", button(copy).getText().toString());
        // The copy button puts the keyword itself, not the whole step text, on the clipboard.
        button(copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("记账本", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", toast());

        TaskStepItemView open = detail.stepViews.get(1);
        String url = server.baseUrl() + "/files/guide.html";
        // Nothing resolves the URL yet, so the click only toasts and starts no activity.
        button(open).performClick();
        assertEquals("无法跳转：" + url, toast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // A resolver registered for this exact view intent lets the same click start it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        button(open).performClick();
        assertEquals(url, nextStarted(detail).getDataString());
    }

    @Test
    public void launchByPkgDownloadsAndInstallsTheAppThenLaunchesIt() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1002");
        // Clears any queued activity, taps the download step and waits for the install intent; see
        // the helper below.
        Intent install = tapTheDownloadStep(detail);
        TaskStepItemView step = detail.stepViews.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The APK is offered through a content URI from the SDK's file provider, and the
        // downloaded file must not be empty.
        assertEquals("com.dorridor.gysdk.GYFileProvider", install.getData().getAuthority());
        assertTrue(step.downloader.getFile().length() > 0);

        install("com.example.game");
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(game);
        // Gives the game a MAIN/LAUNCHER entry, so the next tap on the same step has an activity
        // to launch.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(game, launcher);
        button(step).performClick();
        assertEquals(game, nextStarted(detail).getComponent());
    }

    @Test
    public void aStepWithOnlyADownloadDownloadsAndInstallsIt() throws Exception {
        // Removing the step's url on the server before the task opens leaves a step with only a
        // download, and that still has to end in an install intent.
        server.tasks.get("t1002").getJSONArray("steps").getJSONObject(0).remove("url");
        assertEquals("application/vnd.android.package-archive", tapTheDownloadStep(openTask(main, "t1002")).getType());
    }

    /** Taps t1002's first step, which reads 下载安装, and returns what the finished download starts. */
    private static Intent tapTheDownloadStep(GYTaskDetailActivity detail) throws Exception {
        // The empty body pops every queued started activity, so the later peek can only see what
        // the download starts.
        while (shadowOf(detail).getNextStartedActivity() != null) {
            // the usage-access request of the play-time check
        }
        TaskStepItemView step = detail.stepViews.get(0);
        assertEquals("下载安装", button(step).getText().toString());
        button(step).performClick();
        // The download runs in the background, so the helper waits; peek leaves the intent queued
        // for nextStarted to return.
        idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        return nextStarted(detail);
    }

    @Test
    public void stepsWaitForTheRequiredAppAndAPlainWebsiteOpensAsALink() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1003");
        TaskStepItemView link = detail.stepViews.get(0);
        // Step one needs com.example.helper installed; until it is, the click toasts its name and
        // starts nothing.
        button(link).performClick();
        assertEquals("请先安装 任务助手", toast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        install("com.example.helper");
        button(link).performClick();
        // Once the helper is installed, the same click opens the plain website as a view link.
        assertEquals(server.baseUrl() + "/files/guide.html", nextStarted(detail).getDataString());
    }

    @Test
    public void theMiniProgramStepLaunchesItInWeChat() throws Exception {
        // WeChat.install runs before the reset. The option carries a WeChat app id, which appears
        // as the second field of the recorded request.
        WeChat.install();
        AndroidHost.reset();
        GYOption option = option();
        option.setWxAppId("wx-demo-app");
        main = startMain(option);
        GYTaskDetailActivity detail = openTask(main, "t1004");
        TaskStepItemView mini = detail.stepViews.get(0);
        assertEquals("打开微信小程序", button(mini).getText().toString());
        button(mini).performClick();
        // Exactly one request is expected. The path includes the test oaid as a query value.
        assertEquals(Arrays.asList(Arrays.asList("launchWXMiniprogram", "wx-demo-app", "gh_demo123", "pages/sign?oaid=test-oaid", "0", "")),
                WeChat.requests);
    }

    @Test
    public void aTypedAnswerIsCachedAndRestoredWhenTheTaskOpensAgain() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1003");
        // The input is cached after a delay, so 600 ms of looper time passes before the cache is
        // read.
        detail.stepViews.get(1).inputView.setText("1234");
        idleFor(600);
        ArrayList<TaskStep> cached = TaskCache.loadSteps(app(), "t1003");
        // The cached list's first entry holds the text, although it came from the second step
        // view.
        assertEquals("1234", cached.get(0).getGatherText());

        // Lets remaining work finish before the same task is opened again, so the new screen reads
        // the saved answer.
        idle();
        GYTaskDetailActivity again = openTask(main, "t1003");
        assertEquals("1234", again.stepViews.get(1).inputView.getText().toString());
    }

    @Test
    public void aPickedScreenshotIsUploadedCachedAndShown() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1001");
        // Binds the task data a second time before the upload is exercised.
        detail.bindTaskData();
        TaskStepItemView step = detail.stepViews.get(2);
        File shot = new File(app().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file where the compressed copy's folder should be: writing it fails.
        File blocker = new File(detail.getExternalCacheDir(), "EXAMPLESDK");
        assertTrue(blocker.createNewFile());
        step.imageUploader.performClick();
        // -1 is Activity.RESULT_OK; the result carries a file URI to the PNG written above.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, -1,
                new Intent().setData(Uri.fromFile(shot)));
        assertTrue(toast().startsWith("截图上传失败："));
        // With the blocker deleted, the same file is picked again and the upload must succeed.
        assertTrue(blocker.delete());

        step.imageUploader.performClick();
        Intent pick = shadowOf(detail).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(detail).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(shot)));
        // The upload and decode finish off the main thread, so the test waits until the preview
        // drawable is set.
        idleUntil(() -> step.imageUploader.imageView.getDrawable() != null);

        String url = step.step.getGatherUrl();
        assertTrue(url.startsWith(server.baseUrl() + "/files/upload"));
        // The gather URL's last path segment is the key the server stored the uploaded bytes
        // under, and the cache keeps the same URL.
        assertNotNull(server.files.get(url.substring(url.lastIndexOf('/') + 1)));
        assertEquals(url, TaskCache.loadSteps(app(), "t1001").get(0).getGatherUrl());
    }

    @Test
    public void theSampleImageOpensAZoomablePreviewThatSavesToTheGallery() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1001");
        TaskStepItemView step = detail.stepViews.get(2);
        // The sample image loads asynchronously; clicking it before its drawable is set would test
        // nothing.
        idleUntil(() -> step.sampleImageView.getDrawable() != null);
        step.sampleImageView.performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // The search for the zoom view starts at the dialog's root, reached through the save
        // button.
        ViewGroup root = (ViewGroup) preview.findViewById(R.id.ll_save).getRootView();
        ZoomImageView image = findZoomImage(root);
        idle();

        float scale = image.getScale();
        // Each tap idles 100 ms, so two taps form a double tap; 2 s more lets the zoom settle
        // larger than the starting scale.
        tap(image);
        tap(image);
        idleFor(2000);
        assertTrue(image.getScale() > scale);

        View panel = (View) preview.findViewById(R.id.view_outside).getParent();
        assertEquals(View.GONE, panel.getVisibility());
        long down = SystemClock.uptimeMillis();
        // A press held for 1000 ms of looper time before ACTION_UP counts as a long press and
        // shows the panel that holds the save action.
        image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(1000);
        image.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The Pictures folder is created first, so the save has somewhere to write; exactly one
        // non-empty file must then appear there.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).mkdirs();
        preview.findViewById(R.id.ll_save).performClick();
        assertEquals("保存成功", toast());
        assertEquals(View.GONE, panel.getVisibility());
        File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        // After saving, a single tap followed by 1 s of looper time closes the preview.
        tap(image);
        idleFor(1000);
        assertFalse(preview.isShowing());
    }

    /**
     * Depth-first search for the first ZoomImageView under the group; returns null if there is
     * none. When a child group holds a match, the search is run again on that child to return it.
     */
    private static ZoomImageView findZoomImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ZoomImageView) {
                return (ZoomImageView) child;
            }
            if (child instanceof ViewGroup && findZoomImage((ViewGroup) child) != null) {
                return findZoomImage((ViewGroup) child);
            }
        }
        return null;
    }

    /**
     * Sends DOWN and then UP 50 ms later at (50, 50) and idles 100 ms, so gesture callbacks due in
     * that time run before the next event.
     */
    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        idleFor(100);
    }

    @Test
    public void aMissingRequiredAppIsDownloadedAndInstalledBeforeSubmit() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1003");
        // The helper app is missing, so the submit button offers its download instead of
        // submitting.
        assertEquals("点击下载 任务助手", detail.submitButton.statusText.getText().toString());
        detail.submitButton.performClick();
        idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent install = nextStarted(detail);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the download the label switches to the install prompt; once the package exists,
        // pause and resume make the screen check again and show submit.
        assertEquals("点击安装任务助手", detail.submitButton.statusText.getText().toString());

        install("com.example.helper");
        AndroidHost.detailController.pause().resume();
        assertEquals("点击提交", detail.submitButton.statusText.getText().toString());
    }

    @Test
    public void aRunningDownloadPausesAndResumes() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1003");
        GYProgressButton button = detail.submitButton;
        // While the test holds the server, it answers nothing: the download stays under way.
        synchronized (server) {
            button.performClick();
            // The second click while downloading pauses the download, and the label asks to
            // continue.
            idleUntil(() -> button.downloading);
            assertEquals("下载中", button.statusText.getText().toString());
            button.performClick();
            assertEquals("继续下载 任务助手", button.statusText.getText().toString());
        }
        // After the lock is released the paused download winds down without starting an install; a
        // third click resumes it through to the install intent.
        idleUntil(() -> !button.downloading);
        assertNull(shadowOf(detail).getNextStartedActivity());

        button.performClick();
        idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", nextStarted(detail).getType());
    }

    @Test
    public void playTimeIsCheckedBeforeSubmit() throws Exception {
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        // With usage access denied, opening t1002 immediately sends the user to the usage-access
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
        GYTaskDetailActivity detail = openTask(main, "t1002");
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", nextStarted(detail).getAction());
        assertEquals("试玩时长 ≥ 30秒", detail.specView.getText().toString());
        // Back from the settings without granting: the screen stays usable.
        AndroidHost.detailController.pause().resume();
        assertNull(shadowOf(detail).getNextStartedActivity());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        detail.submitButton.performClick();
        // Access is granted but there are no usage stats yet, so the 30-second play-time check
        // fails.
        assertEquals("试玩时间不足，还需至少30秒", toast());

        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf(app().getSystemService(UsageStatsManager.class));
        // 45 000 ms in the foreground within the last minute is at least 30 000 ms, so the check
        // passes, and submit then stops at the missing answers.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.game").setFirstTimeStamp(now - 60_000).setLastTimeStamp(now - 1000)
                .setTotalTimeInForeground(45_000).build());
        detail.submitButton.performClick();
        assertEquals("请按要求提交数据", toast());
    }

    @Test
    public void submitSendsTheAnswersAndReloadsTheList() throws Exception {
        install("com.example.helper");
        GYTaskDetailActivity detail = openTask(main, "t1003");
        detail.submitButton.performClick();
        // With the app installed but no answer typed, submit is refused and nothing is sent.
        assertEquals("请按要求提交数据", toast());

        JSONObject participation = participation("t1003");
        detail.stepViews.get(1).inputView.setText("1234");
        idleFor(600);
        detail.submitButton.performClick();
        idleUntil(detail::isFinishing);
        assertEquals("任务已提交", toast());
        // Result code 300 is what the main screen gets back; the participation moves from status 1
        // to 2.
        assertEquals(300, shadowOf(detail).getResultCode());
        assertEquals(2, participation.getIntValue("status"));
        // submitData holds each answer as a JSON string; the only answer carries step order 2 and
        // the typed text.
        JSONObject answer = com.alibaba.fastjson.JSON.parseObject(participation.getJSONArray("submitData").getString(0));
        assertEquals(2, answer.getIntValue("stepOrder"));
        assertEquals("1234", answer.getString("gatherText"));
        assertNull(TaskCache.loadSteps(app(), "t1003"));

        // Passing result code 300 back to main makes it reload the list, and the row's status goes
        // back to 马上抢.
        shadowOf(main).receiveResult(new Intent(app(), GYTaskDetailActivity.class), 300, null);
        idleUntil(() -> "马上抢".equals(((TextView) row(main, "t1003").findViewById(R.id.tv_status)).getText().toString()));
    }

    @Test
    public void givingUpReturnsTheTaskAndCloses() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1001");
        // A step is cached first, so the test can check that giving up clears it.
        TaskCache.saveOrUpdate(app(), "t1001", detail.task.getSteps().get(2));
        detail.giveUpButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定放弃任务吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(detail::isFinishing);
        assertEquals(300, shadowOf(detail).getResultCode());
        assertNull(participation("t1001"));
        // Giving up returns the slot to the task, so its residue count on the server reads 80.
        assertEquals(80, server.tasks.get("t1001").getIntValue("taskResidueCount"));
        assertNull(TaskCache.loadSteps(app(), "t1001"));
    }

    @Test
    public void theCountdownShowsTheTimeLeftAndExpires() throws Exception {
        GYTaskDetailActivity detail = openTask(main, "t1003");
        String shown = detail.countDownView.hourText.getText() + ":" + detail.countDownView.minuteText.getText()
                + ":" + detail.countDownView.secondText.getText();
        // The deadline is about ten minutes away, so either value is accepted, depending on
        // whether a second passed before the read.
        assertTrue(shown, shown.equals("00:09:59") || shown.equals("00:10:00"));

        // 601 000 ms is ten minutes and one second, past the deadline. The countdown gives way to
        // the timeout text, and submit becomes INVISIBLE rather than GONE.
        idleFor(601_000);
        assertEquals(View.GONE, detail.countDownView.countDownLayout.getVisibility());
        assertEquals(View.VISIBLE, detail.countDownView.timeoutText.getVisibility());
        assertEquals(View.INVISIBLE, detail.submitButton.getVisibility());
    }
}
