/*
 * Single clickable view that fronts an app download and install flow: it shows a label over a
 * horizontal progress bar and routes each click by its current status. Callers set downloadUrl,
 * packageName, appName and optionally submitAction, then call prepareDownload, which builds the
 * download task and picks the starting status from the saved breakpoint, the installed app and the
 * file on disk. Clicks enqueue or cancel that task, and DownloadProgressListener feeds progress
 * and end results back through updateStatus and the shared downloading and breakpointInfo fields.
 */
package com.dorridor.gysdk.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorridor.gysdk.R;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;

import java.io.File;

import app.util.CancellableTask;
import app.util.DownloadRequest;
import app.util.SystemUtil;

/**
 * 带进度的按钮：按钮可点击，可显示下载进度
 * 状态：准备下载、下载中、暂停、取消、已下载、下载异常、准备可点击、安装
 */
public class GYProgressButton extends FrameLayout {
    // 按钮状态
    public static final int STATUS_READY_DOWNLOAD = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_CANCELED = 4;
    public static final int STATUS_DOWNLOADED = 5;
    public static final int STATUS_ERROR_DOWNLOAD = 6;
    public static final int STATUS_READY_CLICKABLE = 7;
    public static final int STATUS_INSTALL = 8;

    /**
     * Starts as the submit state, so a button never prepared only runs submitAction when clicked.
     */
    public int status = STATUS_READY_CLICKABLE;      // 当前状态
    /**
     * Set true by the listener's taskStart and false by taskEnd; clicks read this flag, not
     * status, to decide between pause and resume.
     */
    public boolean downloading = false;             // 下载任务是否已开始
    public TextView statusText;
    public ProgressBar progressBar;
    // 断点下载相关
    public CancellableTask downloadTask;
    /**
     * Last breakpoint found for downloadUrl; non-null at prepare time means a partial download
     * exists, and the button opens in the paused state.
     */
    public BreakpointInfo breakpointInfo;
    public String packageName;      // 安装包名
    public String appName;          // 安装应用名
    public String downloadUrl;         // 下载地址
    /**
     * Run only when clicked in STATUS_READY_CLICKABLE; may be null.
     */
    public Runnable submitAction;      // 提交操作
    /**
     * Optional bar drawable read from the progressbar_drawable attribute; the platform default is
     * kept when absent.
     */
    public Drawable progressDrawable;

    public GYProgressButton(@NonNull Context context) {
        this(context, null);
    }
    public GYProgressButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GYProgressButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public final void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // 加载自定义属性参数
        if (attrs != null) {
            // The TypedArray is recycled right after the drawable is read, as the framework
            // requires.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GYProgressButtonStyle, defStyleAttr, 0);
            progressDrawable = a.getDrawable(R.styleable.GYProgressButtonStyle_progressbar_drawable);
            a.recycle();
        }
        // 添加状态文本视图
        statusText = new TextView(context);
        LayoutParams textParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        textParams.gravity = Gravity.CENTER;
        statusText.setGravity(Gravity.CENTER);
        statusText.setTextColor(getResources().getColor(R.color.gy_text_primary)); // 通用颜色
        statusText.setTypeface(null, Typeface.BOLD);
        statusText.setLayoutParams(textParams);

        // 添加进度条
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // Fills the whole button so the bar acts as its background fill; hidden until a
        // downloading or paused state shows it.
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Max 100 matches the whole-number percent the listener passes.
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        if (progressDrawable != null) {
            progressBar.setProgressDrawable(progressDrawable);
        }
        // 添加子视图
        addView(progressBar);
        addView(statusText);    // text覆盖在progress上面
        // Taps on the frame go to onButtonClick, which dispatches on status.
        setOnClickListener(this::onButtonClick);
    }

    /**
     * Needs downloadUrl set first, since its hashCode becomes the task id and a null URL throws;
     * packageName and appName should also be set because the install check and labels use them.
     * Calling it again replaces downloadTask with a fresh task and listener.
     */
    public final void prepareDownload() {
        CancellableTask task = null;
        // Before Android 10 the file goes under the external storage download folder, created here
        // if missing; newer versions take the directory from DownloadRequest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File downloadApk = new File(Environment.getExternalStorageDirectory().toString() + "/download/");
            downloadApk.mkdirs();
            task = new CancellableTask(downloadUrl, downloadApk,
                    new DownloadProgressListener(this, getContext(), downloadUrl), downloadUrl.hashCode());
        } else {
            DownloadRequest request = new DownloadRequest(getContext());
            request.url = downloadUrl;
            request.listener = new DownloadProgressListener(this, getContext(), downloadUrl);
            // The same URL always yields the same id.
            request.id = downloadUrl.hashCode();
            task = new CancellableTask(request.url, request.dir, request.listener, request.id);
        }
        this.downloadTask = task;
        // 查找断点
        breakpointInfo = downloadTask.findBreakpoint(downloadUrl);
        Log.d("GYProgressButton", "initDownloadStatus: breakpoint=" + breakpointInfo);
        // Order of checks: a saved breakpoint wins, then an installed package means submit, then
        // an existing file means install, otherwise a fresh download is offered.
        if (breakpointInfo != null) {
            updateStatus(STATUS_PAUSED);
        } else {
            boolean isInstalled = SystemUtil.isAppInstalled(getContext(), packageName);
            if (!isInstalled) {
                File downloadApk = downloadTask.getFile();
                if (downloadApk != null && downloadApk.exists()) {
                    updateStatus(STATUS_INSTALL);
                } else {
                    updateStatus(STATUS_READY_DOWNLOAD);
                }
            } else {
                updateStatus(STATUS_READY_CLICKABLE);
            }
        }
    }
    /**
     * Stores the new status before touching views, so onButtonClick acts on the last label shown;
     * a value outside the constants clears the text but is still stored, and a later click on it
     * throws.
     */
    public final void updateStatus(int newStatus) {
        status = newStatus;
        switch (newStatus) {
            case STATUS_READY_DOWNLOAD: // 准备下载
                // A null appName prints as the text null.
                statusText.setText("点击下载 " + appName);
                progressBar.setVisibility(GONE);
                break;
            case STATUS_DOWNLOADING: // 下载中
                statusText.setText("下载中");
                // Only the downloading and paused states clear the label background.
                statusText.setBackgroundColor(Color.TRANSPARENT);
                progressBar.setVisibility(VISIBLE);
                break;
            case STATUS_PAUSED: // 已暂停
                statusText.setText("继续下载 " + appName);
                statusText.setBackgroundColor(Color.TRANSPARENT);
                progressBar.setVisibility(VISIBLE);
                break;
            case STATUS_CANCELED: // 已取消
                statusText.setText("已取消");
                progressBar.setVisibility(GONE);
                break;
            case STATUS_DOWNLOADED: // 已下载，待安装
            case STATUS_INSTALL:
                statusText.setText("点击安装" + appName);
                progressBar.setVisibility(GONE);
                break;
            case STATUS_ERROR_DOWNLOAD: // 下载失败
                statusText.setText("下载失败");
                progressBar.setVisibility(GONE);
                break;
            case STATUS_READY_CLICKABLE: // 可提交
                statusText.setText("点击提交");
                progressBar.setVisibility(GONE);
                break;
            default:
                statusText.setText("");
                break;
        }
    }

    /**
     * The first switch only names the status for the log, and its default throws
     * NullPointerException for any value outside 1..8 before anything runs. The second switch
     * acts; STATUS_CANCELED has no branch, so clicking it does nothing.
     */
    public final void onButtonClick(View view) {
        String statusName;
        switch (this.status) {
            case STATUS_READY_DOWNLOAD:
                statusName = "ready_download";
                break;
            case STATUS_DOWNLOADING:
                statusName = "downloading";
                break;
            case STATUS_PAUSED:
                statusName = "paused";
                break;
            case STATUS_CANCELED:
                statusName = "canceled";
                break;
            case STATUS_DOWNLOADED:
                statusName = "downloaded";
                break;
            case STATUS_ERROR_DOWNLOAD:
                statusName = "error_download";
                break;
            case STATUS_READY_CLICKABLE:
                statusName = "ready_clickable";
                break;
            case STATUS_INSTALL:
                statusName = "install";
                break;
            default:
                throw new NullPointerException();
        }
        Log.d("GYProgressButton", "run: currentStatus=" + statusName);
        switch (this.status) {
            case STATUS_READY_DOWNLOAD: // 准备下载、下载中、已暂停：开始或暂停下载
            case STATUS_DOWNLOADING:
            case STATUS_PAUSED:
                // Without a task or target file nothing can start, so the button shows the error
                // state, whose next click retries through prepareDownload.
                if (downloadTask == null || downloadTask.getFile() == null) {
                    updateStatus(STATUS_ERROR_DOWNLOAD);
                    break;
                }
                // Pause shows the label first, then cancels; the listener's CANCELED end calls
                // prepareDownload, which rebuilds the task.
                if (downloading) {
                    updateStatus(STATUS_PAUSED);
                    downloadTask.cancel();
                } else {
                    // The label changes at once; taskStart later sets downloading so the next
                    // click pauses.
                    updateStatus(STATUS_DOWNLOADING);
                    if (downloadTask.task != null && downloadTask.listener != null) {
                        downloadTask.task.enqueue(downloadTask.listener);
                    }
                }
                break;
            case STATUS_ERROR_DOWNLOAD: // 下载失败：重新下载
                // Rebuilding also resets status, for example to paused when a breakpoint exists,
                // and the new task is then enqueued straight away without waiting for another
                // click.
                prepareDownload();
                if (downloadTask == null || downloadTask.getFile() == null) {
                    updateStatus(STATUS_ERROR_DOWNLOAD);
                    break;
                }
                if (downloadTask.task != null && downloadTask.listener != null) {
                    downloadTask.task.enqueue(downloadTask.listener);
                }
                break;
            case STATUS_DOWNLOADED: // 已下载：安装应用
            case STATUS_INSTALL:
                if (downloadTask == null || downloadTask.getFile() == null) {
                    updateStatus(STATUS_ERROR_DOWNLOAD);
                    break;
                }
                // Hands the downloaded file to the system installer; status stays as install, so
                // repeated clicks retry the install.
                SystemUtil.installApp(getContext(), downloadTask.getFile());
                break;
            case STATUS_READY_CLICKABLE: // 提交
                if (submitAction != null) {
                    submitAction.run();
                }
                break;
        }
    }
}
