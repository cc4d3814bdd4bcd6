/*
 * Abstract task list screen that inflates a pull-to-refresh list and requests the first page of
 * tasks as soon as its view is created. The response goes to TaskListCallback, which writes back
 * into this fragment's public fields (items, adapter, emptyView, refreshLayout, loadingBar).
 * Subclasses only supply status(), which is sent as the request's status parameter. Views must be
 * bound in onCreateView before setupList and loadTasks run, since both use them directly.
 */
package app.tasklist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.R;

import adapter.TaskDataAdapter;
import app.api.ApiManager;
import app.network.RetrofitManager;

import java.util.HashMap;
import java.util.List;

/**
 * 任务列表抽象Fragment
 */
public abstract class TaskListFragment extends Fragment {
    /**
     * Fixed request values: only page 1 is ever requested, so this class never pages further.
     */
    public final int firstPage = 1;
    public final int pageSize  = 20;
    public final String tag = "";
    public final int taskType = -1;
    public SwipeRefreshLayout refreshLayout;
    public TaskDataAdapter adapter;
    public RecyclerView recyclerView;
    public View emptyView;
    public ProgressBar loadingBar;

    public List items;
    /**
     * Starts at 0 so the first swipe always passes the interval check; the initial load from
     * onCreateView does not set it.
     */
    public long lastRefreshTime = 0;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gy_fragment_list, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.rv_list);
        emptyView = view.findViewById(R.id.empty_view);
        loadingBar = view.findViewById(R.id.pb_loading);

        setupList();
        loadTasks();
        return view;
    }

    public final void setupList() {
        // 两次下拉刷新间隔需超过20秒
        refreshLayout.setOnRefreshListener(() -> {
            long now = System.currentTimeMillis();
            // 20 * 1000 = 20,000 ms; for example, a swipe 15 s after the last accepted refresh is
            // ignored.
            if(now-lastRefreshTime>20*1000){
                lastRefreshTime = now;
                loadTasks();
            }else {
                // No request is sent in this branch, so the callback's onComplete never runs and
                // the spinner must be stopped here.
                refreshLayout.setRefreshing(false);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
    }

    public final void loadTasks() {
        // The centre loading bar appears only when nothing is shown yet; with items on screen the
        // swipe spinner shows progress instead.
        if(items==null || items.isEmpty()){
            loadingBar.setVisibility(View.VISIBLE);
        }
        final ApiManager apiManager = ApiManager.getInstance();
        final Context context = this.getContext();
        TaskListCallback callback = new TaskListCallback(this);
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", GYConfiguration.getInstance().getAuthToken(context));
        params.put("taskType", taskType);
        params.put("pageNo", firstPage);
        params.put("pageSize", pageSize);
        params.put("sort", 0);
        params.put("tag", tag);
        params.put("excludeCheckout", 0);
        params.put("status", status());
        // The callback holds this fragment and updates its fields when the request returns.
        RetrofitManager.subscribe(apiManager.api.taskHistory(params), callback);
    }

    /**
     * Value sent as the status request parameter, e.g. 2 or -1 in the subclasses.
     */
    public abstract int status();
}
