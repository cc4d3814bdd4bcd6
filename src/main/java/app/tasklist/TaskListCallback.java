/*
 * Receives the task-list response for a TaskListFragment and writes it straight into that
 * fragment's public fields. On success it sorts the list, swaps it in as the fragment's items,
 * creates or refills the adapter, and shows either the empty view or the list. A failure shows a
 * short toast with the server message. onComplete hides both progress indicators, whichever one
 * the fragment showed for this request.
 */
package app.tasklist;

import android.view.View;
import android.widget.Toast;

import com.dorridor.gysdk.api.result.ApiListResult;
import com.dorridor.gysdk.api.result.ApiResult;

import adapter.TaskDataAdapter;
import app.cache.TaskComparator;
import app.network.ApiObserver;

import java.util.Collections;
import java.util.List;

/**
 * 处理获取任务列表的回调
 */
public final class TaskListCallback extends ApiObserver {
    public final TaskListFragment fragment;

    public TaskListCallback(TaskListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object listResult) {
        ApiListResult result = (ApiListResult) listResult;

        List taskList = (List) result.getData();
        if(taskList!=null && !taskList.isEmpty()){
            // Sorted in place with TaskComparator before display; a null or empty list skips
            // sorting.
            Collections.sort(taskList, new TaskComparator());
        }
        if(fragment.items!=null){
            fragment.items.clear();
        }
        fragment.items = taskList;
        if(fragment.adapter==null){
            // First response creates the adapter and attaches it to the RecyclerView, which has
            // none until then.
            fragment.adapter = new TaskDataAdapter(fragment.items, 1);
            fragment.recyclerView.setAdapter(fragment.adapter);
        }else {
            // Later responses refill the existing adapter and notify it, so the RecyclerView keeps
            // the same adapter instance.
            fragment.adapter.items.clear();
            if(taskList!=null){
                fragment.adapter.items.addAll(taskList);
            }
            fragment.adapter.notifyDataSetChanged();
        }
        if(fragment.emptyView!=null){
            // For example, zero tasks makes the empty view visible and hides the refresh layout;
            // any tasks do the reverse.
            boolean isEmpty = fragment.adapter==null || fragment.adapter.items.size()==0;
            fragment.emptyView.setVisibility(isEmpty?View.VISIBLE:View.GONE);
            if(fragment.refreshLayout!=null){
                fragment.refreshLayout.setVisibility(isEmpty?View.GONE:View.VISIBLE);
            }
        }
    }

    @Override
    public final void onFailure(int code, String message, Object errorResult) {
        Toast.makeText(fragment.getContext(), "获取失败：" + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        fragment.loadingBar.setVisibility(View.GONE);
        if(fragment.refreshLayout.isRefreshing()){
            fragment.refreshLayout.setRefreshing(false);
        }
    }
}
