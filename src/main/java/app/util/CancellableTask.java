/*
 * Pairs one okdownload task with the listener that reports on it, and keeps the last breakpoint
 * info looked up for it. The file name comes from the caller's id, so two tasks given the same id
 * write the same file. notifyStateChanged re-reads the breakpoint from okdownload's store, and a
 * failure cancels the task.
 */
package app.util;

import com.dorridor.gysdk.entity.GYDownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;

import java.io.File;

/**
 * One okdownload task for url into dir, with the listener that follows it. The file name is fixed
 * here, so getFile() is known before the download starts.
 */
public final class CancellableTask {
    public final DownloadTask task;
    public final GYDownloadListener listener;
    /**
     * Null until notifyStateChanged runs, and null again whenever the store holds no unfinished
     * download for that key.
     */
    public BreakpointInfo breakpointInfo;

    public CancellableTask(String url, File dir, GYDownloadListener listener, int id) {
        this.listener = listener;
        // The name is the id plus .apk, so id 7 downloads to dir/7.apk.
        this.task = new DownloadTask.Builder(url, dir).setFilename(id + ".apk").build();
    }

    /**
     * The stored breakpoint of an unfinished download of url into this task's file, or null.
     */
    public final BreakpointInfo findBreakpoint(String url) {
        return StatusUtil.getCurrentInfo(url, task.getParentFile().getPath(), task.getFilename());
    }

    public final File getFile() {
        return task.getFile();
    }

    public final void cancel() {
        task.cancel();
    }

    /**
     * Called when the download starts or ends: refreshes the breakpoint info.
     */
    public final void notifyStateChanged(String key) {
        // The key is passed as the url to look up, together with this task's own directory and
        // file name.
        breakpointInfo = findBreakpoint(key);
    }

    public final void onDownloadFailed() {
        cancel();
    }
}
