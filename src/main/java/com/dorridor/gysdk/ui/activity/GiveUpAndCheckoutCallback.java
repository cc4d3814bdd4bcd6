/*
 * Reacts to the server's answer to a give-up request. On success it clears the given-up task's
 * cache, reloads the main screen's list and sends the checkout request, whose answer goes to a new
 * TaskStartCallback. On failure it only shows a toast. Every UI step goes through
 * parentCallback.activity, the screen that began the flow, and onComplete hides its loading
 * indicator.
 */
package com.dorridor.gysdk.ui.activity;

import android.widget.Toast;

import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.api.result.ApiResult;

import app.api.ApiManager;
import app.cache.TaskCache;
import app.network.ApiObserver;
import app.network.RetrofitManager;

import java.util.HashMap;

/**
 * Handles the result of giving up the task already in progress. On success it checks out
 * cachedTaskId, the task the user originally tapped.
 */
public final class GiveUpAndCheckoutCallback extends ApiObserver<ApiResult<Object>> {

    /**
     * Supplies the activity used for toasts, the loading indicator, cache clearing and the list
     * reload.
     */
    public final TaskStartCallback parentCallback;
    public final String taskId;

    /**
     * Kept apart from taskId because the two differ: taskId was given up, and cachedTaskId is
     * checked out.
     */
    public final String cachedTaskId;

    public GiveUpAndCheckoutCallback(TaskStartCallback parentCallback, String taskId, String cachedTaskId) {
        this.parentCallback = parentCallback;
        this.taskId = taskId;
        this.cachedTaskId = cachedTaskId;
    }

    @Override
    public final void onSuccess(ApiResult<Object> apiResult) {
        // taskId here is the abandoned task, so its cached step results are dropped before the
        // list reloads.
        TaskCache.getInstance().clearSteps(parentCallback.activity, taskId);
        parentCallback.activity.loadTasks(false);

        parentCallback.activity.showLoading("正在签出...");
        // Check out the task the user originally picked
        ApiManager apiManager = ApiManager.getInstance();
        // The checkout goes through TaskStartCallback, so a success opens the detail screen and
        // another 2007 conflict leads back to the same prompt.
        TaskStartCallback callback = new TaskStartCallback(parentCallback.activity, cachedTaskId);
        // The checkout is sent with the activity's auth token and cachedTaskId, not taskId.
        HashMap params = new HashMap<>();
        params.put("token", GYConfiguration.getInstance().getAuthToken(parentCallback.activity));
        params.put("taskId", cachedTaskId);
        // subscribe sends the request and delivers its answer to callback rather than to this
        // observer.
        RetrofitManager.subscribe(apiManager.api.checkout(params), callback);
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiResult<Object> errorResult) {
        // The toast shows the numeric code and the server message. The cache and the list are left
        // untouched on failure.
        Toast.makeText(parentCallback.activity, "操作失败："+errorCode+" "+errorMessage+", 请重试！", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        parentCallback.activity.hideLoading();
    }

}
