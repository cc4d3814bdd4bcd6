/*
 * Drives the history screen against the seeded server. setUp opens the main screen, taps the first
 * item on the right of the app bar and builds the history activity from the intent that tap
 * started, then waits until the all page has its adapter. The tests read page adapters and bound
 * rows directly, and cover the four tabs and their filters, the refresh limit and a failed load.
 */
package com.dorridor.gysdk;

import static com.dorridor.gysdk.AndroidHost.idle;
import static com.dorridor.gysdk.AndroidHost.idleUntil;
import static com.dorridor.gysdk.AndroidHost.nextStarted;
import static com.dorridor.gysdk.AndroidHost.option;
import static com.dorridor.gysdk.AndroidHost.server;
import static com.dorridor.gysdk.AndroidHost.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.ui.activity.GYHistoryActivity;
import com.dorridor.gysdk.ui.activity.GYMainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tasklist.TaskListFragment;

/** Job 19: browse the history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private GYHistoryActivity history;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        GYMainActivity main = startMain(option());
        // Child 0 of the right menu is the control that opens history, so the tests depend on that
        // order.
        main.appBar.getRightMenuLayout().getChildAt(0).performClick();
        // nextStarted fails the test if the tap started nothing.
        history = Robolectric.buildActivity(GYHistoryActivity.class, nextStarted(main)).setup().get();
        // Only the all page is loaded at this point; the other pages get their adapters when their
        // tabs are selected, which the test waits for below.
        idleUntil(() -> history.allPage.adapter != null);
        idle();
    }

    /**
     * The adapter items are untyped, so each one is cast to TaskData, which assumes that the page
     * lists only tasks.
     */
    private static List<String> ids(TaskListFragment page) {
        List<String> ids = new ArrayList<>();
        for (Object item : page.adapter.items) {
            ids.add(((TaskData) item).getTaskId());
        }
        return ids;
    }

    /**
     * Returns null for a hidden field, so an assertion can tell a hidden field from an empty one;
     * the row at that position must already be laid out.
     */
    private static String text(TaskListFragment page, int position, int id) {
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(position);
        TextView view = holder.itemView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void fourTabsListTheParticipationsByStatus() throws Exception {
        TabLayout tabs = history.findViewById(R.id.tab_layout);
        // Exactly four tabs, in the order all, pending, approved and rejected, matching the pages
        // checked below.
        assertEquals(4, tabs.getTabCount());
        assertEquals("全部", tabs.getTabAt(0).getText());
        assertEquals("待审核", tabs.getTabAt(1).getText());
        assertEquals("已通过", tabs.getTabAt(2).getText());
        assertEquals("未通过", tabs.getTabAt(3).getText());

        // The all page lists t1001, t1002 and t1004, in the order the adapter holds them.
        assertEquals(Arrays.asList("t1001", "t1002", "t1004"), ids(history.allPage));
        assertEquals("审核中", text(history.allPage, 0, R.id.tv_status));
        assertEquals("完成时间：5分钟前", text(history.allPage, 0, R.id.tv_complete_time));
        // Only the rejected row, row 1, shows a reason, and its status text equals the title of
        // the rejected tab.
        assertEquals("截图不清晰", text(history.allPage, 1, R.id.tv_reason));
        assertEquals("未通过", text(history.allPage, 1, R.id.tv_status));
        assertEquals("完成时间：昨天", text(history.allPage, 2, R.id.tv_complete_time));

        // Selecting a tab is what loads its page, so the wait is on that page's adapter.
        tabs.getTabAt(3).select();
        idleUntil(() -> history.rejectedPage.adapter != null);
        // Each filtered tab shows only matching items: rejected holds t1002 and approved holds
        // t1004.
        assertEquals(Arrays.asList("t1002"), ids(history.rejectedPage));
        tabs.getTabAt(2).select();
        idleUntil(() -> history.approvedPage.adapter != null);
        assertEquals(Arrays.asList("t1004"), ids(history.approvedPage));
    }

    @Test
    public void pullToRefreshReloadsAtMostOnceInTwentySeconds() throws Exception {
        // Changing the seed to status 3 makes the next successful reload visible as new status
        // text in row 0.
        server.participations.get(0).put("status", 3);
        // This first pull reloads, even though the page loaded moments before in setUp.
        AndroidHost.pull(history.allPage.refreshLayout);
        idleUntil(() -> "已完成".equals(text(history.allPage, 0, R.id.tv_status)));

        // A second change, which a reload would show as a different text.
        server.participations.get(0).put("status", 2);
        AndroidHost.pull(history.allPage.refreshLayout);
        // A fixed idle rather than idleUntil, because the expected outcome is that nothing
        // changes.
        idle();
        // Even a pull that does not reload must clear the spinner that pull() set.
        assertFalse(history.allPage.refreshLayout.isRefreshing());
        // Row 0 still shows the first reload's result, so the second pull did not reload.
        assertEquals("已完成", text(history.allPage, 0, R.id.tv_status));
    }

    @Test
    public void aFailedLoadStopsTheSpinner() throws Exception {
        // An answer the SDK cannot read ends the request with an error.
        server.participations.get(0).put("submitTime", "yesterday");
        // This is the first pull since setUp, so it does reload, and the error comes back as a
        // toast.
        AndroidHost.pull(history.allPage.refreshLayout);
        // Only the prefix is matched; the rest of the toast carries the error detail.
        idleUntil(() -> AndroidHost.toast() != null && AndroidHost.toast().startsWith("获取失败："));
        // The spinner must stop after a failure as well as after a success.
        assertFalse(history.allPage.refreshLayout.isRefreshing());
    }
}
