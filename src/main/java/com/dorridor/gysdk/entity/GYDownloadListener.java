/*
 * Logs the lifecycle of okdownload tasks under one tag and does nothing else. Task start and end,
 * the request and response headers of each block's connection, breakpoint info readiness and block
 * completion go to debug level, while the per-block and overall progress callbacks are left empty.
 * It keeps no state, so one instance can be attached to several tasks.
 */
package com.dorridor.gysdk.entity;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.util.List;
import java.util.Map;

public class GYDownloadListener extends DownloadListener4WithSpeed implements DownloadListener {

    private static final String TAG = "GYDownloadListener";

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        Log.d(TAG, "taskStart: " + task.getId());
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
        // Request headers are serialized with fastjson so the whole multi-valued map appears on
        // one log line; blockIndex is not included in the message.
        Log.d(TAG, "connectStart: " + JSONObject.toJSONString(requestHeaderFields));

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        Log.d(TAG, "connectEnd: " + JSONObject.toJSONString(responseHeaderFields));
    }

    @Override
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        Log.d(TAG, "infoReady: ");
    }

    /**
     * Progress callbacks fire repeatedly during a download and are left empty, so no per-chunk
     * logging is produced.
     */
    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
    }

    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
        Log.d(TAG, "blockEnd: ");
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        Log.d(TAG, "taskEnd: " + cause.name());
        // realCause is nullable, so the exception with its stack trace goes to error level only
        // when present, while the cause name is logged for every end.
        if (realCause != null) {
            Log.e(TAG, "taskEnd: ", realCause);
        }
    }
}
