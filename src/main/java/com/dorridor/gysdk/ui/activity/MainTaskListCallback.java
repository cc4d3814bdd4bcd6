/*
 * Fills GYMainActivity with the task list returned by the server. A null data payload becomes an
 * empty list, which is sorted with TaskComparator, and the labels of every task are collected into
 * the activity's tagSet. The activity then receives the list as dataList and a separate copy as
 * taskList before refreshList redraws the screen.
 */
package com.dorridor.gysdk.ui.activity;

import android.widget.Toast;

import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.result.ApiListResult;
import com.dorridor.gysdk.api.result.ApiResult;

import app.cache.TaskComparator;
import app.network.ApiObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainTaskListCallback extends ApiObserver<ApiListResult<TaskData>> {

    public final GYMainActivity activity;

    public MainTaskListCallback(GYMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiListResult<TaskData> apiResult) {
        List<TaskData> taskList = apiResult.getData() == null ? new ArrayList<>() : apiResult.getData();
        if (!taskList.isEmpty()) {
            Collections.sort(taskList, new TaskComparator());
        }
        if (activity.tagSet != null) {
            activity.tagSet.clear();
        }
        for (int i = 0; i < taskList.size(); i++) {
            activity.tagSet.addAll(taskList.get(i).labelSet());
        }
        if (activity.taskList != null) {
            activity.taskList.clear();
        }
        activity.dataList = taskList;
        // dataList and taskList start in the same order but are different list objects, so later
        // changes to one list object do not touch the other.
        activity.taskList = new ArrayList<>(taskList);
        activity.refreshList();
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiListResult<TaskData> apiResult) {
        Toast.makeText(activity, errorCode + " " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        activity.hideLoading();
        // The refresh spinner is reset only if it is currently showing.
        if (activity.refreshLayout.isRefreshing()) {
            activity.refreshLayout.setRefreshing(false);
        }
    }

}
