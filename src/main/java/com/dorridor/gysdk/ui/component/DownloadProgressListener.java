/*
 * Bridges okdownload callbacks for one URL to a GYProgressButton, turning byte offsets into a
 * percent bar and label and moving the button between states. infoReady records the total length
 * that progress divides by. taskStart and taskEnd flip the button's downloading flag, which its
 * click handler reads to choose pause or resume, and refresh its stored breakpoint. A completed
 * task hands the file to the installer, a cancel rebuilds the task through prepareDownload, and an
 * error leaves the button in its failed state.
 */
package com.dorridor.gysdk.ui.component;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorridor.gysdk.entity.GYDownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.io.File;

import app.util.SystemUtil;

public final class DownloadProgressListener extends GYDownloadListener {
    public final Context context;
    /**
     * Zero until infoReady runs; progress divides by it.
     */
    public long totalLength;
    public final String url;
    public final GYProgressButton button;

    public DownloadProgressListener(GYProgressButton button, Context context, String url) {
        this.button = button;
        this.context = context;
        this.url = url;
    }

    @Override
    public final void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        super.infoReady(task, info, fromBreakpoint, model);
        this.totalLength = info.getTotalLength();
    }

    @Override
    public final void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        super.progress(task, currentOffset, taskSpeed);
        // Example: 512 of 2048 bytes gives 25.0, so the label reads 25.00 and the bar gets 25; the
        // clamp below keeps the bar within 0..100 whatever the ratio.
        float percentValue = currentOffset / (float) this.totalLength * 100;
        final String percentString = String.format("%.2f", percentValue);
        this.button.updateStatus(GYProgressButton.STATUS_DOWNLOADING);
        // 更新进度条和进度文本
        int percent = (int) percentValue;
        Log.d("ProgressButton", "updateDownloadProgress: percent=" + percent + ", str=" + percentString);
        button.progressBar.setProgress(Math.max(Math.min(percent, 100), 0));
        button.statusText.setText("下载中 " + percentString + "%");
    }

    @Override
    public final void taskStart(@NonNull DownloadTask task) {
        super.taskStart(task);
        this.button.downloading = true;  // 已开始下载，下一次点击执行paused功能
        this.button.updateStatus(GYProgressButton.STATUS_DOWNLOADING);
        // The breakpoint is re-read on start and on end so the button's copy follows the task's
        // saved state.
        this.button.breakpointInfo = this.button.downloadTask.findBreakpoint(url);
    }

    @Override
    public final void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        super.taskEnd(task, cause, realCause, taskSpeed);
        this.button.downloading = false;
        this.button.breakpointInfo = this.button.downloadTask.findBreakpoint(url);
        switch (cause) {
            case COMPLETED:
                this.button.updateStatus(GYProgressButton.STATUS_INSTALL);
                File downloadApk = button.downloadTask.getFile();
                Log.d("GYProgressButton", "taskEnd: downloadApk=" + (downloadApk == null ? "" : downloadApk.getPath()));
                SystemUtil.installApp(context, downloadApk);
                break;
            case CANCELED:
                // A pause click cancels the task; prepareDownload then rebuilds it and, where a
                // breakpoint is found, shows the resume label.
                this.button.prepareDownload();
                break;
            case ERROR:
                // The task is cancelled before the error state is shown; the next click on the
                // error state rebuilds and re-enqueues it.
                button.downloadTask.cancel();
                this.button.updateStatus(GYProgressButton.STATUS_ERROR_DOWNLOAD);
                break;
            // No status change here: downloading is already false, so the next click on the
            // still-downloading label enqueues the task again.
            case FILE_BUSY:      // 文件被占用
            case PRE_ALLOCATE_FAILED: // 预分配失败
            case SAME_TASK_BUSY: // 同一任务占忙
                break;
        }
    }

}
