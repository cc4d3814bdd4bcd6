/*
 * Lists available tasks and drives the flow from setup to a task's detail page. initViews ensures
 * a sign key, verifyIdentity then ensures an auth token, and only then does loadTasks request the
 * list; each network result goes to a callback object given this activity. Tapping a task opens
 * GYTaskDetailActivity when it already has a data id, or first checks it out through the API.
 * Pull-to-refresh is throttled to one load per 20 seconds, and returning from the detail page with
 * result 300 reloads the list.
 */
package com.dorridor.gysdk.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.R;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.entity.GYOption;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import adapter.TaskDataAdapter;
import app.api.ApiManager;
import activity.BackButtonActivity;
import dialog.FilterDialogFragment;
import app.network.RetrofitManager;
import app.util.PaddingUtil;
import app.util.PermissionUtils;
import app.util.ScreenMetrics;

/**
 * 任务列表展示活动窗口
 */
public class GYMainActivity extends BackButtonActivity {

    /**
     * Fixed query values sent by loadTasks: an empty tag, taskType -1, 20 items per page and
     * always page 1, so only the first 20 tasks are requested.
     */
    public final String tag = "";
    public final int taskType = -1;
    public final int pageSize = 20;
    public final int pageNo = 1;
    /**
     * Time in milliseconds of the last pull that actually loaded; starting at 0 lets the first
     * pull pass the 20-second check. The initial load from verifyIdentity does not set it.
     */
    public long lastRefreshTime = 0;
    public List<TaskData> dataList;
    /**
     * Backs the adapter and is indexed by onTaskClick with the clicked position, so it must match
     * what the adapter shows.
     */
    public List<TaskData> taskList; // 任务列表
    public String filterText;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView recyclerView; // 任务列表
    public TaskDataAdapter taskAdapter; // 任务列表适配器
    public View refreshTips;
    public RelativeLayout mainLayout;
    public GYMainActivity hostActivity;
    public final HashSet tagSet = new HashSet();

    // 空页面相关
    public View emptyView;

    public final Handler handler = new Handler();

    @Override
    public final void initCenterText(TextView centerText) {
        if (centerText != null) {
            // Options may be absent or lack a title; in either case the default title text is
            // kept.
            GYOption options = GYConfiguration.getInstance().getGYOption(this);
            String title = "示例平台";
            if (options != null && options.getTitle() != null)
                // 页面title文本
                title = options.getTitle();
            centerText.setText(title);
        }
    }

    @Override
    public final void preInit() {
        // createContentView, onRightMenuReady and the click handlers use hostActivity as their
        // Context, so it has to be set before they run.
        this.hostActivity = this;

        // 激活页面前自动向用户申请所需的权限；根据需要定义好
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        // Two checks over the same permissions, differing only in the last flag. When the first
        // finds any denied permission, those are requested under request code 8880; the second
        // list is used only when the first is empty.
        ArrayList arr = PermissionUtils.getDeniedPermissions(this, permissions, false);
        ArrayList arrMustSuccess = PermissionUtils.getDeniedPermissions(this, permissions, true);
        if (arr.size() > 0) {
            ActivityCompat.requestPermissions(this, (String[]) arr.toArray(new String[0]), 8880);
        } else if (arrMustSuccess.size() > 0) {
            String[] mustPermissions = (String[]) arrMustSuccess.toArray(new String[0]);
        }
    }

    @Override
    public final void initViews() {
        // 显示“返回”按钮
        showBackButton();

        // Setup is sequential: without a sign key, the key is requested first and SignKeyCallback
        // gets this activity; with one, it moves straight to verifyIdentity.
        if (!GYConfiguration.getInstance().hasSignKey()) {
            showLoading("获取配置...");
            ApiManager.getInstance().requestSign(this, new SignKeyCallback(this));
        } else {
            verifyIdentity();
        }
    }

    @Override
    public final View createContentView(RelativeLayout contentContainer) {
        // 加载布局并绑定按钮
        LayoutInflater inflater = LayoutInflater.from(hostActivity);
        // setupList needs the refreshLayout and recyclerView found here, so it runs after the
        // lookups.
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.gy_activity_main, contentContainer, false);
        refreshLayout = mainLayout.findViewById(R.id.swp_layout);
        recyclerView =  mainLayout.findViewById(R.id.rv_list);
        emptyView =  mainLayout.findViewById(R.id.empty_view);
        refreshTips =  mainLayout.findViewById(R.id.tv_refresh_tips);
        setupList();
        return mainLayout;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the detail page started by onTaskClick uses request code 200, and a reload also
        // needs its result code 300, so a plain back press (RESULT_CANCELED) returns without
        // reloading.
        if (requestCode == 200 && resultCode == 300) {
            // 从任务页面成功返回，刷新列表
            loadTasks(true);
        }
    }

    public final TaskDataAdapter createAdapter() {
        TaskDataAdapter taskDataAdapter = new TaskDataAdapter(taskList, 0);
        taskDataAdapter.itemClickListener = this::onTaskClick;
        return taskDataAdapter;
    }

    @Override
    public final void onRightMenuReady(LinearLayout rightContainer) {
        // 右边的历史记录按钮
        int size = ScreenMetrics.getInstance().scaleDp(hostActivity, 80f);
        // Both icons are 80 scaled dp square; the filter icon also gets a 40 dp left margin to set
        // it apart from the history icon.
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(size, size);
        ImageView historyButton = new ImageView(hostActivity);
        historyButton.setImageResource(R.drawable.gy_history); // 添加按钮图标
        rightContainer.addView(historyButton, historyParams);
        PaddingUtil.applyPadding(hostActivity, historyButton);
        historyButton.setOnClickListener(v -> hostActivity.startActivity(new Intent(hostActivity, GYHistoryActivity.class)));

        // 右边的筛选按钮
        ImageView filterButton = new ImageView(hostActivity);
        filterButton.setImageResource(R.drawable.ic_filter); // 添加按钮图标
        ViewGroup.MarginLayoutParams filterParams = new ViewGroup.MarginLayoutParams(size, size);
        filterParams.leftMargin = ScreenMetrics.getInstance().scaleDp(hostActivity, 40f);
        rightContainer.addView(filterButton, filterParams);
        PaddingUtil.applyPadding(hostActivity, filterButton);
        filterButton.setOnClickListener(this::showFilterDialog);
    }

    /**
     * 初始化列表
     */
    public final void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        // 下拉刷新的事件处理
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * 隐藏刷新提示
     */
    public final void hideRefreshTips() {
        // 淡出动画
        refreshTips.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(() -> refreshTips.setVisibility(View.GONE))
                .start();
    }

    /**
     * Without a token, one is fetched and AuthTokenCallback gets this activity; otherwise the list
     * loads right away with the loading message. An UnsupportedEncodingException from the fetch is
     * rethrown unchecked.
     */
    public final void verifyIdentity() {
        // 核对授权状态
        if (!GYConfiguration.getInstance().hasAuthToken()) {
            showLoading("正在验证身份，请稍等...");
            try {
                ApiManager.getInstance().fetchAuthToken(this, new AuthTokenCallback(this));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            loadTasks(true);
        }
    }

    /**
     * 加载任务列表
     *
     * @param showAnim 是否显示“加载数据”提示，true显示，false时不显示
     */
    public final void loadTasks(boolean showAnim) {
        // onRefresh passes false, so a pull loads without the loading message.
        if (showAnim)
            showLoading("加载数据...");
        ApiManager apiManager = ApiManager.getInstance();
        MainTaskListCallback mainTaskListCallback = new MainTaskListCallback(this);
        Map<String, Object> params = new HashMap<>();
        params.put("token", GYConfiguration.getInstance().getAuthToken(this));
        params.put("taskType", taskType);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        params.put("sort", 0);
        params.put("tag", tag);
        params.put("excludeCheckout", 0);
        params.put("listType", 1);
        RetrofitManager.subscribe(apiManager.api.taskList(params), mainTaskListCallback);
    }

    public final void refreshList() {
        // The first call builds the adapter on taskList; later calls clear its items, copy in
        // taskList's current contents and redraw everything, and a null taskList leaves it empty.
        if (taskAdapter == null) {
            taskAdapter = createAdapter();
            recyclerView.setAdapter(taskAdapter);
        } else {
            List localList = taskList;
            taskAdapter.items.clear();
            if (localList != null) {
                taskAdapter.items.addAll(localList);
            }
            taskAdapter.notifyDataSetChanged();
        }

        if (emptyView != null) {
            // With no items the empty view shows and the refresh layout hides: 0 tasks shows only
            // the empty view, 3 tasks shows only the list.
            boolean empty = taskAdapter == null || taskAdapter.items.size() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

            if (refreshLayout != null) {
                refreshLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }
    }

    // 跳转任务详情页面，或先签出任务
    public final void onTaskClick(View view, int position) {
        TaskData taskData = taskList.get(position);
        // A task with an inventory ratio of 0 or less opens only when isOnDoing is true; for
        // example, ratio 0 and not on doing returns here, while ratio 0 and on doing continues.
        if (taskData.inventoryRatio() <= 0) {
            if (!taskData.isOnDoing()) {
                return;
            }
        }
        // A non-empty task data id opens the detail page with both ids under request code 200,
        // which onActivityResult matches; otherwise the task is checked out first, and
        // TaskStartCallback receives its id.
        if (!TextUtils.isEmpty(taskData.getTaskDataId())) {
            Intent intent = new Intent(hostActivity, GYTaskDetailActivity.class);
            intent.putExtra("task_id", taskData.getTaskId());
            intent.putExtra("task_data_id", taskData.getTaskDataId());
            startActivityForResult(intent, 200);
        } else {
            String taskId = taskData.getTaskId();
            showLoading("正在签出...");
            ApiManager apiManager = ApiManager.getInstance();
            TaskStartCallback taskStartCallback = new TaskStartCallback(this, taskId);
            Map<String, Object> params = new HashMap<>();
            params.put("token", GYConfiguration.getInstance().getAuthToken(this));
            params.put("taskId", taskId);
            RetrofitManager.subscribe(apiManager.api.checkout(params), taskStartCallback);
        }
    }

    // 显示筛选对话框
    public final void showFilterDialog(View view) {
        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
        Bundle bundle = new Bundle();
        // The dialog receives the current filter text and tags as arguments, plus a
        // MainActivityHolder wrapping this activity.
        bundle.putString("filter", filterText);
        if (tagSet != null) {
            bundle.putStringArrayList("tags", new ArrayList<>(tagSet));
        }
        filterDialogFragment.setArguments(bundle);
        filterDialogFragment.mainActivity = new MainActivityHolder(this);
        filterDialogFragment.show(getSupportFragmentManager(), "gy-task-filter");
    }

    public final void onRefresh() {
        long now = System.currentTimeMillis();
        // Loads only when more than 20,000 ms have passed since the last accepted refresh: with
        // last at 10,000, now at 35,000 gives 25,000 and loads, while now at 25,000 gives 15,000
        // and shows the tip instead.
        if (now - lastRefreshTime > 20000) {
            refreshTips.setVisibility(View.GONE);
            lastRefreshTime = now;
            loadTasks(false);
        } else {
            // 显示刷新次数太快的提示
            refreshTips.setVisibility(View.VISIBLE);
            refreshTips.setAlpha(0f); // 从完全透明开始

            // 启动淡入动画
            refreshTips.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .start();
            // 5秒后淡出隐藏
            handler.postDelayed(this::hideRefreshTips, 5000);
            // A rejected pull has already started the spinner, so it is stopped here; the accepted
            // path does not stop it in this method.
            refreshLayout.setRefreshing(false);
        }
    }
}
