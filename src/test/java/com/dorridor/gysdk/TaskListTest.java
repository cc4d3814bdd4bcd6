/*
 * Drives the task list screen under Robolectric. Each test starts GYMainActivity with an option
 * from AndroidHost, then acts through taps, pulls and the filter dialog. It also reads and edits
 * the in-memory server state (server.tasks, server.participations), both to set up cases and to
 * check what the app sent. Work that crosses the network finishes only inside idle() or
 * idleUntil(condition), so every assertion that depends on a reply comes after one of them. The
 * helpers read the adapter, the row views and the filter dialog's tags, and the tests build on
 * them.
 */
package com.dorridor.gysdk;

import static com.dorridor.gysdk.AndroidHost.idle;
import static com.dorridor.gysdk.AndroidHost.idleUntil;
import static com.dorridor.gysdk.AndroidHost.nextStarted;
import static com.dorridor.gysdk.AndroidHost.option;
import static com.dorridor.gysdk.AndroidHost.row;
import static com.dorridor.gysdk.AndroidHost.server;
import static com.dorridor.gysdk.AndroidHost.startMain;
import static com.dorridor.gysdk.AndroidHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.result.ApiListResult;
import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYHistoryActivity;
import com.dorridor.gysdk.ui.activity.GYMainActivity;
import com.dorridor.gysdk.ui.activity.MainTaskListCallback;
import com.dorridor.gysdk.ui.component.flow.GYFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import dialog.FilterDialogFragment;

/** Jobs 2 to 7: the task list screen. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    @Before
    public void setUp() throws Exception {
        // The tests below edit server tasks and the stored sign key and token, so each one starts
        // from this reset rather than from what the test before it left.
        AndroidHost.reset();
    }

    /**
     * Reads the adapter's items, not the laid-out views, so it also covers rows that are off
     * screen. Each item is cast to TaskData, so any other item type throws ClassCastException.
     */
    private static List<String> shownTaskIds(GYMainActivity main) {
        List<String> ids = new ArrayList<>();
        for (Object item : main.taskAdapter.items) {
            ids.add(((TaskData) item).getTaskId());
        }
        return ids;
    }

    /**
     * Throws NullPointerException if the row has no view with that id, and ClassCastException if
     * the view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void identifiesTheDeviceWithTheFetchedSignKey() throws Exception {
        GYMainActivity main = startMain(option());
        // The fetched sign key was kept in GYConfiguration, and a token was obtained with it on
        // the same start.
        assertEquals("demo-secret-2024", GYConfiguration.getInstance().getSignKey(main));
        String token = GYConfiguration.getInstance().getAuthToken(main);
        assertFalse(token.isEmpty());
        assertFalse(main.isFinishing());
        // Five items is the whole seeded list, so identification went on to a successful list
        // load.
        assertEquals(5, main.taskAdapter.getItemCount());
    }

    @Test
    public void aFailedIdentificationToastsAndClosesTheScreen() throws Exception {
        GYOption unknownApp = option();
        unknownApp.setAppKey("no-such-app");
        GYMainActivity main = startMain(unknownApp);
        // The unknown appKey ends the start at the first request: the screen toasts the failure
        // and finishes.
        assertEquals("获取配置失败：appKey无效", toast());
        assertTrue(main.isFinishing());

        // Reset between the two cases, so the second start does not inherit the first one's state.
        AndroidHost.reset();
        // A wrong secret gives a wrong sign, which the server refuses.
        GYConfiguration.getInstance().setSignKey(AndroidHost.app(), "not-the-secret");
        // A sign error, rather than the appKey error, shows that the start used the stored key
        // instead of fetching one.
        main = startMain(option());
        assertEquals("身份验证失败：签名错误", toast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aTokenTheServerDoesNotKnowIsRefused() throws Exception {
        // Kept from an earlier run, against a server that has since forgotten it.
        GYConfiguration.getInstance().setSignKey(AndroidHost.app(), "demo-secret-2024");
        // Both values are stored before the start, so the list request goes out with a token the
        // server has not issued and gets a 401.
        GYConfiguration.getInstance().setAuthToken(AndroidHost.app(), "stale-token");
        GYMainActivity main = startMain(option());
        assertEquals("401 token无效", toast());
        // The adapter is only created once a list has loaded, so null shows that nothing was
        // loaded after the refusal.
        assertEquals(null, main.taskAdapter);
    }

    @Test
    public void showsTheSortedTasksWithTheirLabelsAndTheFilterTags() throws Exception {
        GYMainActivity main = startMain(option());
        // This order is not id order, so the screen sorts what it receives. This list pins that
        // sort.
        assertEquals(Arrays.asList("t1003", "t1001", "t1002", "t1004", "t1005"), shownTaskIds(main));
        assertEquals("示例平台", main.appBar.getCenterTextView().getText().toString());
        // The cast assumes the bar background is a ColorDrawable. Setting the colour any other way
        // would make this line throw.
        assertEquals(0xFF2200EE, ((ColorDrawable) main.appBar.getBackground()).getColor());

        View search = row(main, "t1001");
        assertEquals("搜索：记账本", text(search, R.id.tv_task_name));
        assertEquals("+ 2.5元", text(search, R.id.tv_price));
        assertEquals("马上抢", text(search, R.id.tv_status));
        GYFlowLayout tags = search.findViewById(R.id.fl_tags);
        // The tags are compared as a set, so the order in which GYFlowLayout adds them is not
        // checked.
        HashSet<String> labels = new HashSet<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            labels.add(((TextView) tags.getChildAt(i)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("新手", "高价")), labels);
        assertEquals("试玩小游戏三十秒", text(row(main, "t1002"), R.id.tv_task_name));
        assertEquals("已抢完", text(row(main, "t1005"), R.id.tv_status));
        // tagSet is the union of all tasks' tags. Duplicates such as the two shared tags collapse,
        // which leaves five names.
        assertEquals(new HashSet<>(Arrays.asList("新手", "高价", "游戏", "试玩", "注册")), main.tagSet);
        assertEquals(View.GONE, main.emptyView.getVisibility());
    }

    @Test
    public void anEmptyListShowsTheEmptyView() throws Exception {
        // Clearing the server's tasks before the start makes the first load return an empty list.
        server.tasks.clear();
        GYMainActivity main = startMain(option());
        assertEquals(View.VISIBLE, main.emptyView.getVisibility());
        // The list itself is hidden as well, not just covered by the empty view.
        assertEquals(View.GONE, main.refreshLayout.getVisibility());

        // A success that carries no list at all.
        new MainTaskListCallback(main).onSuccess(new ApiListResult<>());
        // A success with a null list is treated like an empty one: the empty view stays shown and
        // nothing throws.
        assertEquals(View.VISIBLE, main.emptyView.getVisibility());
    }

    @Test
    public void aPullReloadsAndASecondPullWithinTwentySecondsOnlyShowsTheTip() throws Exception {
        GYMainActivity main = startMain(option());
        // t1005 starts sold out; raising its count makes a reload show it as claimable.
        server.tasks.get("t1005").put("taskResidueCount", 5);
        AndroidHost.pull(main.refreshLayout);
        // Waits until the row's status changes, which proves the pull fetched the list again.
        idleUntil(() -> "马上抢".equals(text(row(main, "t1005"), R.id.tv_status)));
        assertFalse(main.refreshLayout.isRefreshing());

        // The count goes back to 0. If the second pull did fetch, t1005 would show as sold out
        // again.
        server.tasks.get("t1005").put("taskResidueCount", 0);
        AndroidHost.pull(main.refreshLayout);
        idle();
        // Within the twenty-second window the tip is shown, and the refresh indicator is still
        // stopped.
        assertEquals(View.VISIBLE, main.refreshTips.getVisibility());
        assertFalse(main.refreshLayout.isRefreshing());
        // The row still shows the claim label although the server now says 0, so the second pull
        // made no request.
        assertEquals("马上抢", text(row(main, "t1005"), R.id.tv_status));
    }

    @Test
    public void theFilterKeepsTheTasksWithTheChosenTagAndResetShowsAll() throws Exception {
        GYMainActivity main = startMain(option());
        FilterDialogFragment filter = openFilter(main);
        GYFlowLayout tags = filter.tagLayout;
        // The dialog offers one view per name in tagSet, five here.
        assertEquals(5, tags.getChildCount());
        tagView(filter, "高价").performClick();
        filter.submitButton.performClick();
        idle();
        // Only t1003 and t1001 carry the chosen tag. They keep the sorted order of the full list.
        assertEquals(Arrays.asList("t1003", "t1001"), shownTaskIds(main));

        filter = openFilter(main);
        // Reopening shows the last submitted choice, so the dialog restores it from the screen's
        // state.
        assertTrue(tagView(filter, "高价").isSelected());
        filter.closeView.performClick();
        idle();
        assertFalse(filter.isAdded());
        // Closing without submitting leaves the filtered two tasks in place.
        assertEquals(2, main.taskAdapter.getItemCount());

        filter = openFilter(main);
        filter.resetButton.performClick();
        idle();
        // Reset drops the chosen tag and brings back all five tasks.
        assertEquals(5, main.taskAdapter.getItemCount());
    }

    private static FilterDialogFragment openFilter(GYMainActivity main) throws InterruptedException {
        // The filter button is found by position (child 1 of the right menu), so reordering that
        // menu breaks these tests.
        main.appBar.getRightMenuLayout().getChildAt(1).performClick();
        idle();
        // Returns null if no dialog with this tag is shown, and the caller then fails with
        // NullPointerException.
        return (FilterDialogFragment) main.getSupportFragmentManager().findFragmentByTag("gy-task-filter");
    }

    private static TextView tagView(FilterDialogFragment filter, String name) {
        for (int i = 0; i < filter.tagLayout.getChildCount(); i++) {
            // Each child is a container whose TextView is found by tv_name.
            TextView tag = filter.tagLayout.getChildAt(i).findViewById(R.id.tv_name);
            if (tag.getText().toString().equals(name)) {
                return tag;
            }
        }
        // Carries the missing tag's name, so a failure says which tag was absent.
        throw new AssertionError(name);
    }

    @Test
    public void tappingATaskClaimsItAndOpensItsDetail() throws Exception {
        GYMainActivity main = startMain(option());
        row(main, "t1001").performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        // The claim just made is the last participation recorded, with status 1 meaning in
        // progress.
        JSONObject claimed = server.participations.get(server.participations.size() - 1);
        assertEquals(1, claimed.getIntValue("status"));
        assertEquals("t1001", detail.getStringExtra("task_id"));
        // The detail gets the id of the server's participation record, not one made up by the app.
        assertEquals(claimed.getString("taskDataId"), detail.getStringExtra("task_data_id"));
        // One claim took one from this task's remaining count, leaving 79.
        assertEquals(79, server.tasks.get("t1001").getIntValue("taskResidueCount"));

        // The list reloads: the task in progress comes first and opens without a new claim.
        idleUntil(() -> "进行中".equals(text(row(main, "t1001"), R.id.tv_status)));
        // Once it is in progress, t1001 sorts ahead of t1003, which led the list before.
        assertEquals("t1001", shownTaskIds(main).get(0));
        int participations = server.participations.size();
        // This tap is checked without idling, so opening a task already in progress starts the
        // detail at once, with no request.
        row(main, "t1001").performClick();
        assertEquals(claimed.getString("taskDataId"),
                shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("task_data_id"));
        // The count of participations is unchanged, so no second claim was made.
        assertEquals(participations, server.participations.size());

        // A sold-out task not in progress ignores the tap.
        row(main, "t1005").performClick();
        idle();
        // The queue was emptied by the earlier getNext call, so null here means the tap on t1005
        // started nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void anotherTaskInProgressIsOpenedOrGivenUpBeforeTheClaim() throws Exception {
        GYMainActivity main = startMain(option());
        // Claimed elsewhere after the list loaded (error 2007 on the next claim).
        JSONObject elsewhere = new JSONObject();
        // Added straight to the server after the list loaded, so the screen still shows t1002 as
        // not started.
        elsewhere.put("targetId", AndroidHost.TARGET_ID);
        elsewhere.put("taskId", "t1002");
        elsewhere.put("taskDataId", "d-elsewhere");
        elsewhere.put("status", 1);
        elsewhere.put("expirationTime", System.currentTimeMillis() + 600_000);
        server.participations.add(elsewhere);
        // Lowered by hand to match what a real claim of t1002 would have taken.
        server.tasks.get("t1002").put("taskResidueCount", 19);

        row(main, "t1002").performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // The claim of t1002 is refused as in progress, and the app opens the participation named
        // in that refusal.
        assertEquals("d-elsewhere", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("task_data_id"));

        idle();
        // The tap on t1004 meets the same refusal, but this time the running task is a different
        // one, so the app asks before going on.
        row(main, "t1004").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否放弃正在进行中的任务？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Confirming gives up t1002 first and then claims t1004. Both have finished once the
        // detail for t1004 has started.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("t1004", detail.getStringExtra("task_id"));
        assertFalse(server.participations.contains(elsewhere));
        // Giving up removed the participation and returned its unit, so the count goes from 19
        // back to 20.
        assertEquals(20, server.tasks.get("t1002").getIntValue("taskResidueCount"));
    }

    @Test
    public void theHistoryButtonOpensTheHistory() throws Exception {
        GYMainActivity main = startMain(option());
        // Child 0 of the right menu is the history button; this relies on position, like
        // openFilter.
        main.appBar.getRightMenuLayout().getChildAt(0).performClick();
        assertEquals(GYHistoryActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
