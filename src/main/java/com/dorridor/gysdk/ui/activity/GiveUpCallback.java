/*
 * Reacts to the server's reply to abandoning the task open in GYTaskDetailActivity. On success it
 * stops and removes any download the submit button holds, drops the task's cached steps and
 * finishes the activity with result 300. On failure it shows the error text and code in a toast,
 * and onComplete hides the loading indicator.
 */
package com.dorridor.gysdk.ui.activity;

import android.widget.Toast;

import com.dorridor.gysdk.api.result.ApiResult;

import app.cache.TaskCache;
import app.network.ApiObserver;

import java.io.File;

public final class GiveUpCallback extends ApiObserver<ApiResult<Object>> {

    public final GYTaskDetailActivity activity;

    public GiveUpCallback(GYTaskDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(ApiResult<Object> apiResult) {
        if (activity.submitButton != null
                && activity.submitButton.downloadTask != null) {
            // Cancelled before the file is deleted, so the download does not keep writing to it.
            activity.submitButton.downloadTask.cancel();
            File downloadFile = activity.submitButton.downloadTask.getFile();
            if (downloadFile != null && downloadFile.exists()) {
                downloadFile.delete();
            }
        }
        TaskCache.getInstance().clearSteps(activity, activity.taskId);
        activity.setResult(300);
        activity.finish();
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiResult<Object> result) {
        Toast.makeText(activity, "放弃失败："+errorMessage+"("+errorCode+")", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        activity.hideLoading();
    }
}
