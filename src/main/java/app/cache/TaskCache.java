/*
 * Keeps the steps of each task in shared preferences as a set of JSON strings, stored under
 * gy.attach. followed by the task id. saveOrUpdate reads the stored steps, replaces the one with
 * the same step order or appends the new one, and writes the whole list back through saveSteps.
 * Saving an empty list removes the key.
 */
package app.cache;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dorridor.gysdk.api.bean.TaskStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.util.PrefsHelper;

/**
 * 任务缓存服务
 */
public final class TaskCache {
    public static TaskCache instance;

    public static TaskCache getInstance() {
        if (instance == null) {
            synchronized (TaskCache.class) {
                if (instance == null) {
                    instance = new TaskCache();
                }
            }
        }
        return instance;
    }

    /**
     * 读取任务步骤缓存
     */
    public static ArrayList<TaskStep> loadSteps(Context context, String taskId) {
        final String key = "gy.attach." + taskId;
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        // Returns null when nothing is stored for the task and a list otherwise. The list follows
        // the set's iteration order, not the step order.
        if (PrefsHelper.preferences.contains(key)) {
            final Set<String> entries = prefsHelper.getStringSet(key, new HashSet<>());
            final ArrayList<TaskStep> taskSteps = new ArrayList<>();
            for (String json : entries) {
                final TaskStep taskStep = JSON.parseObject(json, TaskStep.class);
                taskSteps.add(taskStep);
            }
            return taskSteps;
        }
        return null;
    }

    /**
     * 设置任务步骤缓存
     */
    public static void saveSteps(Context context, String taskId, ArrayList<TaskStep> taskSteps) {
        final String key = "gy.attach." + taskId;
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        // An empty list deletes the key instead of storing an empty set.
        if (taskSteps.isEmpty()) {
            prefsHelper.remove(key);
        } else {
            // Sorts the caller's list in place by descending step order, then turns each step into
            // a JSON string. Steps that serialize to the same text collapse into one set entry.
            Collections.sort(taskSteps, (s1, s2) -> s2.getStepOrder() - s1.getStepOrder());
            final HashSet<String> entries = new HashSet<>();
            for (TaskStep taskStep : taskSteps) {
                String attachStr = JSON.toJSONString(taskStep);
                entries.add(attachStr);
            }
            prefsHelper.putStringSet(key, entries);
        }
    }

    /**
     * 保存或更新任务步骤
     */
    public static void saveOrUpdate(Context context, String taskId, TaskStep taskStep) {
        Log.d("TaskCacheService", "saveOrUpdate: step=" + taskStep);
        ArrayList<TaskStep> taskSteps = loadSteps(context, taskId);
        // Null and empty both start a new list that holds only this step.
        if (taskSteps == null || taskSteps.isEmpty()) {
            taskSteps = new ArrayList<>();
            taskSteps.add(taskStep);
        } else {
            // Steps are matched only by step order. The first match is replaced at its position;
            // with no match, the step is added at the end.
            int position = -1;
            for (int i = 0; i < taskSteps.size(); i++) {
                TaskStep step = taskSteps.get(i);
                if (step.getStepOrder() == taskStep.getStepOrder()) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                taskSteps.remove(position);
                taskSteps.add(position, taskStep);
            } else {
                taskSteps.add(taskStep);
            }
        }
        saveSteps(context, taskId, taskSteps);
    }

    /**
     * 清空任务步骤缓存
     */
    public static void clearSteps(Context context, String taskId) {
        final String key = "gy.attach." + taskId;
        final PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        // Removes the key only if it is present.
        if (PrefsHelper.preferences.contains(key)) {
            prefsHelper.remove(key);
        }
    }
}
