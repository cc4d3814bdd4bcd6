/*
 * Loads a task's details into GYTaskDetailActivity. When the server returns a task, each step
 * cached in TaskCache is matched to the remote step with the same step order. Its gather URL and
 * text then overwrite the remote values, so locally saved results take precedence over the
 * server's. Afterwards the activity binds the data, refreshes its countdown and calls
 * checkDepends, in that order, even when the task is null.
 */
package com.dorridor.gysdk.ui.activity;

import android.util.Log;
import android.widget.Toast;

import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.bean.TaskStep;
import com.dorridor.gysdk.api.result.ApiResult;

import app.cache.TaskCache;
import app.network.ApiObserver;

import java.util.ArrayList;
import java.util.List;

public final class TaskDetailLoadCallback extends ApiObserver<ApiResult<TaskData>> {

    public final GYTaskDetailActivity activity;

    public TaskDetailLoadCallback(GYTaskDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiResult<TaskData> apiResult) {
        activity.task = apiResult.getData();

        if (activity.task != null) {
            // Restore locally cached gather results into the loaded steps
            ArrayList<TaskStep> cacheSteps = TaskCache.getInstance().loadSteps(activity.activity, activity.taskId);
            List<TaskStep> remoteSteps = activity.task.getSteps();
            if (cacheSteps != null) {
                for (TaskStep cacheStep : cacheSteps) {
                    Log.d("GYTaskDetailActivity", "onSuccess: cache step=" + cacheStep);
                    for (TaskStep remoteStep : remoteSteps) {
                        // Only the first remote step with a matching order is updated, and cached
                        // steps with no match are ignored.
                        if (remoteStep.getStepOrder() == cacheStep.getStepOrder()) {
                            remoteStep.setGatherUrl(cacheStep.getGatherUrl());
                            remoteStep.setGatherText(cacheStep.getGatherText());
                            break;
                        }
                    }
                }
            }
        }

        activity.bindTaskData();
        activity.refreshCountdown();
        activity.checkDepends();
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiResult<TaskData> apiResult) {
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        activity.hideLoading();
    }

}
