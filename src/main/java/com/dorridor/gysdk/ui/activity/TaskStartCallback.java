/*
 * Handles the reply to checking out a task from GYMainActivity. On success with a map payload, it
 * converts the map to TaskData, clears cached steps for the requested task, reloads the list and
 * opens GYTaskDetailActivity with request code 200. On error 2007 the payload names the task
 * already running. If that is the same task, its detail screen opens. Otherwise the user is asked
 * whether to abandon it. On confirmation, giveUpTask sends the give-up request, and its callback
 * then checks out the requested task.
 */
package com.dorridor.gysdk.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.result.ApiResult;

import app.api.ApiManager;
import app.cache.TaskCache;
import app.network.ApiObserver;
import app.network.RetrofitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TaskStartCallback extends ApiObserver<ApiResult<Object>> {

    public final GYMainActivity activity;
    public final String taskId;

    public TaskStartCallback(GYMainActivity activity, String taskId) {
        this.activity = activity;
        this.taskId = taskId;
    }

    @Override
    public final void onSuccess(ApiResult<Object> apiResult) {
        activity.hideLoading();
        Object data = apiResult.getData();
        if (data instanceof Map) {
            // The payload arrives as a generic Map, so it is serialized to JSON and parsed back to
            // get a typed TaskData.
            TaskData task = JSON.parseObject(JSON.toJSONString(data), TaskData.class);

            TaskCache.getInstance().clearSteps(activity, taskId);
            activity.loadTasks(false);

            Intent intent = new Intent(activity.hostActivity, GYTaskDetailActivity.class);
            intent.putExtra("task_id", task.getTaskId());
            intent.putExtra("task_data_id", task.getTaskDataId());
            // The detail screen is opened with both ids taken from the parsed task, not from the
            // taskId field.
            activity.startActivityForResult(intent, 200);
        } else {
            Toast.makeText(activity, "签出失败，请稍后重试！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiResult<Object> apiResult) {
        activity.hideLoading();
        // 2007: another task has already been started
        if (errorCode == 2007 && apiResult != null && apiResult.getData() instanceof List<?>) {
            List<?> dataList = (ArrayList<?>) apiResult.getData();
            // Only the first entry of the list is used, and its taskId and taskDataId values are
            // read as strings.
            Map<?, ?> beStartedTask = (Map<?, ?>) dataList.get(0);
            String beStartedTaskId = beStartedTask.get("taskId").toString();
            String beStartedTaskDataId = beStartedTask.get("taskDataId").toString();
            // A matching id means the requested task is already running, so it is resumed rather
            // than abandoned.
            if (TextUtils.equals(taskId, beStartedTaskId)) {
                activity.loadTasks(false);
                Intent intent = new Intent(activity.hostActivity, GYTaskDetailActivity.class);
                intent.putExtra("task_id", beStartedTaskId);
                intent.putExtra("task_data_id", beStartedTaskDataId);
                activity.startActivityForResult(intent, 200);
            } else {
                new AlertDialog.Builder(activity)
                        .setMessage("是否放弃正在进行中的任务？")
                        .setPositiveButton("确认", (dialog, which) -> {
                            // beStartedTaskId is the task given up. taskId, the task the user
                            // asked for, is passed on so it can be checked out afterwards.
                            giveUpTask(beStartedTaskId, beStartedTaskDataId, taskId, dialog, which);
                        })
                        .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                        .create().show();
            }
        } else {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onComplete() {}

    /**
     * Abandons the running task taskId/taskDataId. GiveUpAndCheckoutCallback then checks out
     * cachedTaskId.
     */
    public final void giveUpTask(String taskId, String taskDataId, String cachedTaskId, DialogInterface dialog, int which) {
        activity.showLoading("请稍等...");
        ApiManager apiManager = ApiManager.getInstance();
        GiveUpAndCheckoutCallback callback = new GiveUpAndCheckoutCallback(this, taskId, cachedTaskId);
        HashMap params = new HashMap<>();
        params.put("token", GYConfiguration.getInstance().getAuthToken(activity));
        params.put("taskId", taskId);
        params.put("taskDataId", taskDataId);
        RetrofitManager.subscribe(apiManager.api.giveUp(params), callback);
    }
}
