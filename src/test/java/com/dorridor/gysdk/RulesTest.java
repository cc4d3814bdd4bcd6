/*
 * Unit-level checks of the pieces the screens rely on, each test building its own input directly.
 * Covered are TaskData and TaskStep as parsed by fastjson, the list comparator, the markup parser
 * and its spans, the step cache, ApiObserver's mapping of results and errors, the completion time
 * shown in a list row, the theme colours, image compression and the countdown view. reset() runs
 * first, so the cache, theme and configuration singletons start empty. The expected values encode
 * the rules, so a failing assertion names the rule that changed.
 */
package com.dorridor.gysdk;

import static com.dorridor.gysdk.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.alibaba.fastjson.JSON;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.bean.TaskStep;
import com.dorridor.gysdk.api.result.ApiResult;
import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;
import com.dorridor.gysdk.ui.component.CountDownTicker;
import com.dorridor.gysdk.ui.component.GYTimeCountDown;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import adapter.TaskDataAdapter;
import adapter2.ItemViewHolder;
import app.cache.TaskCache;
import app.cache.TaskComparator;
import app.network.ApiObserver;
import app.util.HtmlParser;
import app.util.ImageLoader;
import app.util.LinkSpan;
import app.util.SpanStyle;
import app.util.ThemeManager;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
    }

    private static TaskData task(String json) {
        // fastjson accepts unquoted keys and single quotes, which keeps the JSON fixtures short.
        return JSON.parseObject(json, TaskData.class);
    }

    @Test
    public void taskComparatorPutsTasksInProgressFirstThenWeighsPriorityAndStock() {
        List<TaskData> tasks = new ArrayList<>(Arrays.asList(
                task("{taskId:'f',taskStatus:0,taskCount:10,taskResidueCount:0,config:{priority:9}}"),
                task("{taskId:'d',taskStatus:0,taskCount:10,taskResidueCount:5,config:{priority:1}}"),
                task("{taskId:'c',taskStatus:1}"),
                task("{taskId:'a',taskStatus:1,checkoutTime:100}"),
                task("{taskId:'e',taskStatus:0,taskCount:10,taskResidueCount:5,config:{priority:5}}"),
                task("{taskId:'b',taskStatus:1,checkoutTime:200}"),
                task("{taskId:'g',taskStatus:0,taskCount:10,taskResidueCount:8,config:{priority:1}}")));
        // The sort works on a copy made mutable by the ArrayList wrapper, because Arrays.asList
        // alone cannot be sorted in place by every caller.
        Collections.sort(tasks, new TaskComparator());
        List<String> order = new ArrayList<>();
        for (TaskData t : tasks) {
            order.add(t.getTaskId());
        }
        // b and a are in progress and ordered by later checkoutTime first, 200 before 100; c is in
        // progress with no checkoutTime, so it follows them. Among the rest, e with priority 5
        // comes before g and d with priority 1; g comes before d because it has more stock left, 8
        // against 5; f has priority 9 but no stock left, so it is last.
        assertEquals(Arrays.asList("b", "a", "c", "e", "g", "d", "f"), order);
    }

    @Test
    public void taskDataDerivesLabelsStockTimeoutStatusAndType() {
        // Labels are split on commas and underscores, with empty pieces dropped: a,,b_c gives a, b
        // and c. No labels gives an empty set.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), task("{taskLabels:'a,,b_c'}").labelSet());
        assertTrue(task("{}").labelSet().isEmpty());
        // The ratio is the remaining stock as a whole percent, rounded down: 37 of 150 is 24.67,
        // giving 24. A taskCount of 0 gives 0 rather than dividing by zero.
        assertEquals(24, task("{taskCount:150,taskResidueCount:37}").inventoryRatio());
        assertEquals(0, task("{taskCount:0,taskResidueCount:5}").inventoryRatio());

        // past is one second ago and future one minute ahead, so the results do not depend on how
        // fast the test runs.
        long past = System.currentTimeMillis() - 1000, future = System.currentTimeMillis() + 60_000;
        // A task with no expirationTime never times out.
        assertFalse(task("{}").isTimeout());
        assertTrue(task("{expirationTime:" + past + "}").isTimeout());
        assertFalse(task("{expirationTime:" + future + "}").isTimeout());
        // isTimeoutOrDisabled is false for status 1 within time, true for status 2 even when not
        // expired, and true for any task past its expiration.
        assertFalse(task("{taskStatus:1,expirationTime:" + future + "}").isTimeoutOrDisabled());
        assertTrue(task("{taskStatus:2,expirationTime:" + future + "}").isTimeoutOrDisabled());
        assertTrue(task("{taskStatus:1,expirationTime:" + past + "}").isTimeoutOrDisabled());

        // Status 0 shows two labels depending on stock: one while any stock remains and another at
        // zero. Statuses 1 to 4 each have their own text, and an unknown status such as 9 gives
        // the empty string.
        assertEquals("马上抢", task("{taskStatus:0,taskResidueCount:1}").statusToStr());
        assertEquals("已抢完", task("{taskStatus:0,taskResidueCount:0}").statusToStr());
        assertEquals("进行中", task("{taskStatus:1}").statusToStr());
        assertEquals("审核中", task("{taskStatus:2}").statusToStr());
        assertEquals("已完成", task("{taskStatus:3}").statusToStr());
        assertEquals("未通过", task("{taskStatus:4}").statusToStr());
        assertEquals("", task("{taskStatus:9}").statusToStr());

        // com maps to 1 and CPA to 2; any other value, ASO or none at all, maps to 0.
        assertEquals(1, task("{taskType:'com'}").intType());
        assertEquals(2, task("{taskType:'CPA'}").intType());
        assertEquals(0, task("{taskType:'ASO'}").intType());
        assertEquals(0, task("{}").intType());
    }

    @Test
    public void stepButtonTextPrefersOpenUrlThenWebsiteThenCopy() {
        String copy = "needCopyKeyword:true,keyword:'k'";
        // url wins over everything else. Next comes websiteUrl, where websiteType 1 gives the
        // open-link text and 0 the download text. A copy keyword counts only when it is not empty,
        // and with nothing left the text is empty.
        assertEquals("点击打开", step("{url:'u',websiteUrl:'w'," + copy + "}").buttonTextV2());
        assertEquals("打开链接", step("{websiteUrl:'w',websiteType:1," + copy + "}").buttonTextV2());
        assertEquals("点击下载", step("{websiteUrl:'w',websiteType:0}").buttonTextV2());
        assertEquals("点击复制", step("{" + copy + "}").buttonTextV2());
        assertEquals("", step("{needCopyKeyword:true,keyword:''}").buttonTextV2());
        assertEquals("", step("{}").buttonTextV2());
    }

    private static TaskStep step(String json) {
        return JSON.parseObject(json, TaskStep.class);
    }

    private static SpannableStringBuilder render(String markup) {
        // Parses the markup and applies its spans to a fresh builder with the default style; links
        // go to a handler that does nothing.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        HtmlParser.applySpans(HtmlParser.parse(markup), builder, new SpanStyle(), url -> { });
        return builder;
    }

    /** The last span of the type over exactly that text (inner tags add theirs last). */
    private static <T> T span(SpannableStringBuilder text, String covered, Class<T> type) {
        // Uses the first occurrence of covered, which must occur in the text.
        int start = text.toString().indexOf(covered);
        T found = null;
        // getSpans also returns spans that only overlap the range, so only spans whose bounds
        // match exactly are kept, and the last one found wins.
        for (T span : text.getSpans(start, start + covered.length(), type)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == start + covered.length()) {
                found = span;
            }
        }
        return found;
    }

    @Test
    public void htmlParserStylesNestedTagsLinksSizesAndColours() {
        // The tags are removed from the text; bold covers ab, and the italic span nested inside
        // covers b alone.
        SpannableStringBuilder nested = render("x<b>a<i>b</i></b>y");
        assertEquals("xaby", nested.toString());
        assertEquals(android.graphics.Typeface.BOLD, span(nested, "ab", StyleSpan.class).getStyle());
        assertEquals(android.graphics.Typeface.ITALIC, span(nested, "b", StyleSpan.class).getStyle());

        // A link with href gets both a LinkSpan and the blue colour; a link without href gets no
        // LinkSpan.
        SpannableStringBuilder link = render("<link href='http://h/p'>go</link><link>no</link>");
        assertEquals("http://h/p", span(link, "go", LinkSpan.class).style.url);
        assertEquals(HtmlParser.BLUE_COLOR, span(link, "go", ForegroundColorSpan.class).getForegroundColor());
        assertNull(span(link, "no", LinkSpan.class));

        // Bad values fall back to defaults: the non-numeric size gives 14 and the unparsable
        // colour gives black, while red is a fixed colour tag with no value.
        SpannableStringBuilder values = render("<size value=\"20\">s</size><size value=\"big\">t</size>"
                + "<color value=\"#00FF00\">g</color><color value=\"bad\">k</color><red>r</red>");
        assertEquals(20, span(values, "s", AbsoluteSizeSpan.class).getSize());
        assertEquals(14, span(values, "t", AbsoluteSizeSpan.class).getSize());
        assertEquals(Color.GREEN, span(values, "g", ForegroundColorSpan.class).getForegroundColor());
        assertEquals(Color.BLACK, span(values, "k", ForegroundColorSpan.class).getForegroundColor());
        assertEquals(HtmlParser.RED_COLOR, span(values, "r", ForegroundColorSpan.class).getForegroundColor());

        // An unclosed tag stays in the text as literal characters and gets no style, while the
        // closed u tag after it is still parsed and removed.
        SpannableStringBuilder unclosed = render("<b>open <u>line</u>");
        assertEquals("<b>open line", unclosed.toString());
        assertNull(span(unclosed, "<b>open", StyleSpan.class));
    }

    @Test
    public void taskCacheReplacesAStepOfTheSameOrderAndDropsAnEmptyList() {
        // Saving a step with an existing stepOrder replaces the whole step: the second order-1
        // save swaps first for second, and the order-2 step, saved only with a gatherUrl, keeps a
        // null text.
        TaskCache.saveOrUpdate(app(), "t", step("{stepOrder:1,gatherText:'first'}"));
        TaskCache.saveOrUpdate(app(), "t", step("{stepOrder:2,gatherUrl:'u'}"));
        TaskCache.saveOrUpdate(app(), "t", step("{stepOrder:1,gatherText:'second'}"));
        ArrayList<TaskStep> steps = TaskCache.loadSteps(app(), "t");
        assertEquals(2, steps.size());
        for (TaskStep s : steps) {
            assertEquals(s.getStepOrder() == 1 ? "second" : null, s.getGatherText());
        }
        // Saving an empty list removes the entry, so loadSteps returns null rather than an empty
        // list.
        TaskCache.saveSteps(app(), "t", new ArrayList<>());
        assertNull(TaskCache.loadSteps(app(), "t"));
    }

    @Test
    public void apiObserverMapsFailedResultsOtherValuesAndErrors() {
        List<String> calls = new ArrayList<>();
        ApiObserver<Object> observer = new ApiObserver<Object>() {
            @Override
            public void onSuccess(Object data) {
                calls.add("success " + data);
            }

            @Override
            public void onFailure(int code, String msg, Object result) {
                calls.add(code + " " + msg + " " + (result instanceof ApiResult));
            }
        };
        // A result with code 200 goes to onSuccess. Any other code goes to onFailure with its
        // code, its msg and the result itself.
        observer.onNext(new Gson().fromJson("{code:200,msg:'ok',data:'d'}", ApiResult.class));
        observer.onNext(new Gson().fromJson("{code:2001,msg:'任务不存在'}", ApiResult.class));
        // A value that is not an ApiResult goes to onSuccess unchanged.
        observer.onNext("plain");
        // An IOException becomes code 500 with a fixed network message. Any other exception
        // becomes 500 with its own message. Neither passes a result object.
        observer.onError(new IOException("reset"));
        observer.onError(new IllegalStateException("boom"));
        assertTrue(calls.get(0).startsWith("success "));
        assertEquals(Arrays.asList("2001 任务不存在 true", "success plain", "500 网络连接异常 false", "500 boom false"),
                calls.subList(1, 5));
    }

    @Test
    public void completionTimeReadsAsRelativeTimeThenAsADate() throws Exception {
        long now = System.currentTimeMillis();
        // 10 s reads as just now and 45 s as seconds. 90 s rounds down to 1 minute and 7199 s
        // rounds down to 1 hour. 100000 s, about 28 hours, reads as yesterday, and 3 days plus one
        // second reads as 3 days.
        assertEquals("完成时间：刚刚", completionText(now - 10_000));
        assertEquals("完成时间：45秒前", completionText(now - 45_000));
        assertEquals("完成时间：1分钟前", completionText(now - 90_000));
        assertEquals("完成时间：1小时前", completionText(now - 7_199_000));
        assertEquals("完成时间：昨天", completionText(now - 100_000_000));
        assertEquals("完成时间：3天前", completionText(now - 3 * 86_400_000L - 1000));
        long old = now - 400 * 86_400_000L;
        // A time 400 days old falls back to a yyyy-MM-dd date in the default locale, and so does a
        // time in the future.
        assertEquals("完成时间：" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(old), completionText(old));
        long future = now + 86_400_000L;
        assertEquals("完成时间：" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(future), completionText(future));
        // Without a submitTime the completion field is hidden.
        assertEquals(View.GONE, completionView(task("{taskName:'n',currencyUnit:'元'}")).getVisibility());
    }

    private static String completionText(long submitTime) {
        return completionView(task("{taskName:'n',currencyUnit:'元',submitTime:" + submitTime + "}")).getText().toString();
    }

    private static TextView completionView(TaskData data) {
        // A one-item adapter bound into a throwaway FrameLayout parent renders the row without any
        // screen.
        TaskDataAdapter adapter = new TaskDataAdapter(Collections.singletonList(data), 1);
        ItemViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app()), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView.findViewById(R.id.tv_complete_time);
    }

    @Test
    public void themePaletteAcceptsBareHexAndFallsBackOnABadColour() {
        // The detail activity is built only so that initialize gets a real activity to work with.
        GYTaskDetailActivity screen = Robolectric.buildActivity(GYTaskDetailActivity.class,
                new Intent(app(), GYTaskDetailActivity.class)).setup().get();
        ThemeManager theme = ThemeManager.getInstance();
        GYOption option = new GYOption();
        // Hex without a leading # is accepted and given full alpha, so 4CAF50 becomes 0xFF4CAF50.
        option.setThemeColor("4CAF50");
        GYConfiguration.getInstance().setGYOption(app(), option);
        theme.initialize(screen);
        assertEquals(0xFF4CAF50, theme.currentPrimary);
        // Each channel of the variant equals the primary channel times 0.8, truncated: 76, 175 and
        // 80 give 60, 140 and 64, which is 3C, 8C and 40.
        assertEquals(Color.rgb(0x3C, 0x8C, 0x40), theme.currentPrimaryVariant);

        option.setThemeColor("not-a-colour");
        // Initializing again with an unparsable colour falls back to 0xFF2196F3.
        theme.initialize(screen);
        assertEquals(0xFF2196F3, theme.currentPrimary);
    }

    @Test
    public void compressToFileCapsWidthAndSizeAndFollowsExifRotation() throws Exception {
        File dir = app().getCacheDir();
        File photo = new File(dir, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2500 by 1000 JPEG, tagged below as rotated 90 degrees.
            Bitmap.createBitmap(2500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Rotation is applied before the width cap: upright the image is 1000 by 2500, and capping
        // the width at 500 scales it by 0.2 to 500 by 1250.
        BitmapFactory.Options rotated = bounds(ImageLoader.compressToFile(dir.getPath(), photo.getPath()));
        assertEquals(500, rotated.outWidth);
        assertEquals(1250, rotated.outHeight);

        // Random opaque pixels compress poorly, so the PNG is large enough for the size cap to
        // apply, and the fixed seed makes the run repeatable.
        int[] pixels = new int[800 * 800];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        Bitmap noise = Bitmap.createBitmap(pixels, 800, 800, Bitmap.Config.ARGB_8888);
        File big = new File(dir, "noise.png");
        try (FileOutputStream out = new FileOutputStream(big)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File small = ImageLoader.compressToFile(dir.getPath(), big.getPath());
        // The output path lies inside an EXAMPLESDK/TEMPS folder.
        assertTrue(small.getPath().contains("/EXAMPLESDK/TEMPS/"));
        // Re-encoded until at most a quarter of the first encoding, in whole KB.
        assertTrue(small.length() / 1024 <= big.length() / 1024 / 4);
        // A missing source file gives null rather than an exception.
        assertNull(ImageLoader.compressToFile(dir.getPath(), new File(dir, "missing.png").getPath()));
        // The JPEG is renamed in turn to an upper-case .PNG name and then a .webp name, and each
        // must still produce a non-empty file.
        for (String name : new String[]{"upper.PNG", "picture.webp"}) {
            File source = new File(dir, name);
            assertTrue(photo.renameTo(source));
            assertTrue(ImageLoader.compressToFile(dir.getPath(), source.getPath()).length() > 0);
            photo = source;
        }
    }

    private static BitmapFactory.Options bounds(File file) {
        // Reads only the header dimensions into outWidth and outHeight, without decoding the
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void countdownShowsHoursMinutesSecondsAndEndsOnTheExpiredLabel() {
        GYTimeCountDown view = new GYTimeCountDown(app());
        boolean[] finished = {false};
        view.setOnCountDownFinishListener(() -> finished[0] = true);
        // The ticker is driven by hand. onTick with 3723000 ms left shows 01:02:03, that is 1
        // hour, 2 minutes and 3 seconds, and 36000000 ms shows 10:00:00.
        CountDownTicker ticker = new CountDownTicker(view, 10_000_000);
        ticker.onTick(3_723_000);
        assertEquals("01:02:03", view.hourText.getText() + ":" + view.minuteText.getText() + ":" + view.secondText.getText());
        ticker.onTick(36_000_000);
        assertEquals("10:00:00", view.hourText.getText() + ":" + view.minuteText.getText() + ":" + view.secondText.getText());
        // onFinish zeroes the digits, hides the countdown row, shows the expired label and calls
        // the finish listener.
        ticker.onFinish();
        assertEquals("00:00:00", view.hourText.getText() + ":" + view.minuteText.getText() + ":" + view.secondText.getText());
        assertEquals(View.GONE, view.countDownLayout.getVisibility());
        assertEquals(View.VISIBLE, view.timeoutText.getVisibility());
        assertTrue(finished[0]);
    }
}
