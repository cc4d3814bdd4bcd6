/*
 * Handles the reply to submitting the task open in GYTaskDetailActivity. On success it confirms
 * with a toast, clears the task's cached steps and finishes with result 300. On failure it toasts
 * the server message, and onComplete hides the loading indicator.
 */
package com.dorridor.gysdk.ui.activity;

import android.widget.Toast;

import com.dorridor.gysdk.api.result.ApiResult;

import app.cache.TaskCache;
import app.network.ApiObserver;

public final class SubmitTaskCallback extends ApiObserver<ApiResult<Object>> {

    public final GYTaskDetailActivity activity;

    public SubmitTaskCallback(GYTaskDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiResult<Object> apiResult) {
        Toast.makeText(activity, "任务已提交", Toast.LENGTH_SHORT).show();
        // Clearing the cache keeps old gather results from reappearing if the task is opened
        // again.
        TaskCache.getInstance().clearSteps(activity, activity.task.getTaskId());
        activity.setResult(300);
        activity.finish();
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiResult<Object> result) {
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        activity.hideLoading();
    }
}
