/*
 * Shows the tasks the user has taken part in as four swipeable pages: all, pending, approved and
 * rejected, each a separate fragment. createContentView inflates the layout, builds the fragments
 * in that order, hands them to a ViewPager2 adapter and links a TabLayout whose titles come from
 * configureTab by position. preInit stores the activity in hostActivity, which createContentView
 * uses to inflate, so it has to run first.
 */
package com.dorridor.gysdk.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dorridor.gysdk.R;

import java.util.ArrayList;
import java.util.List;

import adapter.HistoryPagerAdapter;
import activity.BackButtonActivity;
import app.tasklist.ApprovedTaskFragment;
import app.tasklist.PendingTaskFragment;
import app.tasklist.RejectedTaskFragment;
import app.tasklist.UnfilteredTaskFragment;
import app.util.ThemeManager;

/**
 * 历史记录，即已参与的任务
 */
public class GYHistoryActivity extends BackButtonActivity {

    // 访问控件
    public GYHistoryActivity hostActivity;
    public LinearLayout historyLayout;

    // 当前页面
    public UnfilteredTaskFragment allPage;
    public PendingTaskFragment pendingPage;
    public ApprovedTaskFragment approvedPage;
    public RejectedTaskFragment rejectedPage;

    @Override
    public final void preInit() {
        hostActivity = this;
    }

    @Override
    public final void initCenterText(TextView centerText) {
        if (centerText != null)
            centerText.setText("参与过的");
    }

    @Override
    public final View createContentView(RelativeLayout contentContainer) {
        // 加载布局并初始化ViewPager
        LayoutInflater inflater = LayoutInflater.from(hostActivity);
        // Inflated with attachToRoot false; the layout is returned to the caller instead of being
        // added to contentContainer here.
        historyLayout = (LinearLayout) inflater.inflate(R.layout.gy_activity_history, contentContainer, false);
        ViewPager2 viewPager = historyLayout.findViewById(R.id.view_pager);

        // 设置Fragment列表
        allPage = new UnfilteredTaskFragment();
        pendingPage = new PendingTaskFragment();
        approvedPage = new ApprovedTaskFragment();
        rejectedPage = new RejectedTaskFragment();
        // List order is page order and must stay in step with the cases in configureTab: index 0
        // is all, 1 pending, 2 approved, 3 rejected.
        ArrayList<Fragment> fragmentList = new ArrayList<>(4);
        fragmentList.add(allPage);
        fragmentList.add(pendingPage);
        fragmentList.add(approvedPage);
        fragmentList.add(rejectedPage);

        // 设置ViewPager2适配器
        viewPager.setAdapter(new HistoryPagerAdapter(this, fragmentList));

        // 关联TabLayout与ViewPager2
        TabLayout tabLayout = historyLayout.findViewById(R.id.tab_layout);
        // attach() creates one tab per adapter page and calls configureTab with each position.
        new TabLayoutMediator(tabLayout, viewPager, this::configureTab).attach();
        // The colour is read once, when the view is created.
        tabLayout.setSelectedTabIndicatorColor(ThemeManager.getInstance().currentPrimary);
        return historyLayout;
    }

    // 配置Tab标题
    public final void configureTab(TabLayout.Tab tab, int position) {
        // A position outside 0 to 3 matches no case and gets an empty title.
        String title = "";
        switch (position) {
            case 0:
                title = "全部";
                break;
            case 1:
                title = "待审核";
                break;
            case 2:
                title = "已通过";
                break;
            case 3:
                title = "未通过";
                break;
        }
        tab.setText(title);
    }
}
