/*
 * Drives a TaskStepItemView through an okdownload task. taskStart marks the item as downloading,
 * shows the progress bar and clears the message. infoReady records the total length, and progress
 * turns the offset into a percentage for the bar. taskEnd clears the flag, and on completion it
 * hides the bar and passes the downloader's file to SystemUtil.installApp. On error it reports the
 * failure to the downloader and shows the exception message. Start and end both notify the
 * downloader of a state change for this url.
 */
package taskstep;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.SystemUtil;

import com.dorridor.gysdk.entity.GYDownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

public final class StepDownloadListener extends GYDownloadListener {

    public final Context context;
    public final String url;
    public final TaskStepItemView stepItem;
    /**
     * Set in infoReady; progress divides by it, so it relies on infoReady having run first.
     */
    public long totalLength;

    public StepDownloadListener(TaskStepItemView stepItem, Context context, String url) {
        this.stepItem = stepItem;
        this.context = context;
        this.url = url;
    }

    @Override
    public void taskStart(DownloadTask task) {
        super.taskStart(task);
        stepItem.downloading = true;
        stepItem.downloader.notifyStateChanged(url);
        stepItem.downloadProgress.setVisibility(View.VISIBLE);
        stepItem.downloadMessage.setText("");
    }

    @Override
    public void infoReady(DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        super.infoReady(task, info, fromBreakpoint, model);
        this.totalLength = info.getTotalLength();
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        super.progress(task, currentOffset, taskSpeed);
        // Example: 512 of 2048 bytes gives 25.0, so the bar gets 25; the cast truncates, so 99.9
        // becomes 99.
        float percentF = (float) currentOffset / (float) totalLength * 100f;
        String percent = String.format("%.2f", percentF);
        stepItem.downloadProgress.setProgress((int) percentF);
        Log.d("GYTaskStepItem", "updateDownloadProgress: " + percent);
    }

    @Override
    public void taskEnd(DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator taskSpeed) {
        super.taskEnd(task, cause, realCause, taskSpeed);
        stepItem.downloading = false;
        stepItem.downloader.notifyStateChanged(url);

        // Other end causes only clear the flag and leave the bar and message unchanged.
        switch (cause) {
            case COMPLETED:
                stepItem.downloadProgress.setVisibility(View.GONE);
                SystemUtil.installApp(context, stepItem.downloader.getFile());
                break;
            case ERROR:
                stepItem.downloader.onDownloadFailed();
                if (realCause != null) {
                    stepItem.downloadMessage.setText("下载失败：" + realCause.getMessage());
                }
                break;
        }
    }
}
