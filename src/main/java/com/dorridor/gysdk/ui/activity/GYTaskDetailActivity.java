/*
 * Shows one task's details and lets the user submit the collected step data or give the task up.
 * The task is named by the task id and task data id in the Intent. initViews checks those extras
 * and the auth token, then requests task info through TaskDetailLoadCallback. Once the task field
 * is set, bindTaskData fills the header, tags, runtime and description, and builds one view per
 * step plus a list of image uploaders. onActivityResult uses the request code as an index into
 * that uploader list. onResume refreshes the countdown and re-checks dependency apps, which puts
 * the submit button into either a download state or a clickable submit state. submitTask checks
 * expiry, play time and required fields before posting.
 */
package com.dorridor.gysdk.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.R;
import com.dorridor.gysdk.api.bean.PlatformDepend;
import com.dorridor.gysdk.api.bean.SubmitTaskStep;
import com.dorridor.gysdk.api.bean.TaskConfig;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.bean.TaskStep;
import com.dorridor.gysdk.ui.component.GYImageUploaderView;
import com.dorridor.gysdk.ui.component.GYProgressButton;
import com.dorridor.gysdk.ui.component.GYTimeCountDown;
import com.dorridor.gysdk.ui.component.CountDownTicker;
import com.dorridor.gysdk.ui.component.flow.GYFlowLayout;

import activity.BackButtonActivity;
import app.api.ApiManager;
import app.intent.BrowserLauncher;
import app.network.RetrofitManager;
import app.util.FileUtil;
import app.util.ImageLoader;
import app.util.PermissionUtils;
import app.util.SystemUtil;
import app.util.UsageStatsHelper;
import taskstep.TagTextView;
import taskstep.TaskStepItemView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 任务详情页面
 */
public class GYTaskDetailActivity extends BackButtonActivity {

    /**
     * Set to this in preInit and used as the Context elsewhere, including createContentView, so it
     * must be assigned before those methods run.
     */
    public GYTaskDetailActivity activity;

    public TextView taskNameView;
    public GYFlowLayout tagsLayout;
    public ImageView iconView;
    public GYTimeCountDown countDownView;
    public GYProgressButton submitButton;
    public View specLayout;
    public TextView specView;
    public TextView runtimeView;
    public TextView priceView;
    public TextView noteView;
    public LinearLayout stepContainer;
    public Button giveUpButton;

    /**
     * Both ids come from the Intent and are non-empty once initViews passes its checks; giveUpTask
     * sends these values, while submitTask sends the ids held by task.
     */
    public String taskId;
    public String taskDataId;
    /**
     * Stays null until the details request succeeds; checkDepends, refreshCountdown and submitTask
     * return early while it is null.
     */
    public TaskData task;
    /**
     * One view per task step, in step order; it stays null until the first bind and is emptied
     * when the activity is destroyed.
     */
    public ArrayList<TaskStepItemView> stepViews;
    /**
     * Holds only the uploaders of image-gathering steps; position n belongs to the step that was
     * given image index n in bindTaskData.
     */
    public ArrayList<GYImageUploaderView> imageUploaders;
    public BrowserLauncher browserLauncher;
    /**
     * Foreground time of the task's app, in milliseconds, as measured by refreshCountdown;
     * bindTaskData writes the raw value and refreshCountdown rewrites the text in seconds.
     */
    public Long runtimeMillis;
    /**
     * Keeps refreshCountdown from opening the usage-access settings screen more than once for this
     * activity instance.
     */
    public boolean usageAccessAsked;

    @Override
    public final View createContentView(RelativeLayout rootLayout) {
        View root = LayoutInflater.from(activity).inflate(R.layout.gy_activity_task_detail, null);

        iconView = root.findViewById(R.id.iv_icon);
        taskNameView = root.findViewById(R.id.tv_task_name);
        tagsLayout = root.findViewById(R.id.fl_tags);
        priceView = root.findViewById(R.id.tv_price);
        countDownView = root.findViewById(R.id.ll_timer);
        // INVISIBLE rather than GONE hides the submit button when time runs out while keeping its
        // space in the layout.
        countDownView.setOnCountDownFinishListener(() -> submitButton.setVisibility(View.INVISIBLE));
        specLayout = root.findViewById(R.id.ll_spec);
        specView = root.findViewById(R.id.tv_task_detail_spec);
        runtimeView = root.findViewById(R.id.tv_task_detail_runtime);
        noteView = root.findViewById(R.id.tv_task_detail_note);
        stepContainer = root.findViewById(R.id.layout_step_container);
        giveUpButton = root.findViewById(R.id.btn_giveup);
        submitButton = root.findViewById(R.id.ll_submit);

        return root;
    }

    @Override
    public final void initCenterText(TextView centerText) {
        centerText.setText("任务详情");
    }

    @Override
    public final void preInit() {
        activity = this;
        browserLauncher = new BrowserLauncher(this);
    }

    @Override
    public final void initViews() {
        showBackButton();
        imageUploaders = new ArrayList<>();
        Intent intent = getIntent();
        // With no extras at all there is nothing to load, so the screen closes before any request
        // is made.
        if (intent == null || intent.getExtras() == null) {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        taskId = intent.getStringExtra("task_id");
        taskDataId = intent.getStringExtra("task_data_id");

        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(taskDataId)) {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Every request below sends the auth token, so without one the screen closes instead.
        if (!GYConfiguration.getInstance().hasAuthToken()) {
            Toast.makeText(this, "登录信息异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 加载详情
        showLoading(null);
        ApiManager apiManager = ApiManager.getInstance();
        TaskDetailLoadCallback callback = new TaskDetailLoadCallback(this);
        HashMap params = new HashMap();
        params.put("token", GYConfiguration.getInstance().getAuthToken(activity));
        params.put("taskId", taskId);
        params.put("taskDataId", taskDataId);
        // The reply is handled by TaskDetailLoadCallback; this method binds no task data itself.
        RetrofitManager.subscribe(apiManager.api.taskInfo(params), callback);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 刷新倒计时，校验依赖
        refreshCountdown();
        checkDepends();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GYTaskDetailActivity", "onActivityResult: data=" + data);
        if (data != null) {
            String imagePath = null;
            try {
                Uri uri = data.getData();
                Log.d("GYTaskDetailActivity", "onActivityResult: uri=" + uri);
                imagePath = FileUtil.getPathFromUri(this, uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("GYTaskDetailActivity", "onActivityResult: image path=" + imagePath);

            // The request code must be a valid index into imageUploaders. For example, with two
            // image steps, request codes 0 and 1 are accepted and 2 or higher is ignored.
            if (imagePath == null || TextUtils.isEmpty(imagePath)
                    || imageUploaders.size() <= requestCode) {
                return;
            }
            // A compressed copy of the picked image is written into the external cache directory,
            // and that copy is what gets uploaded.
            File imageCacheDir = getExternalCacheDir();
            File imageFile;
            // An IOException from compression is reported as a failed upload. A null file means
            // nothing is uploaded.
            try {
                imageFile = ImageLoader.compressToFile(imageCacheDir.getPath(), imagePath);
            } catch (IOException e) {
                Toast.makeText(this, "截图上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (imageFile == null) {
                return;
            }

            // The request code picks the uploader view that ScreenshotUploadCallback will update.
            GYImageUploaderView imageUploader = imageUploaders.get(requestCode);

            // 上传截图
            ApiManager apiManager = ApiManager.getInstance();
            ScreenshotUploadCallback callback = new ScreenshotUploadCallback(this, imageUploader);
            // The image is sent as a multipart part named "file" under its compressed file name,
            // with the auth token in a separate form part.
            RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageFile.getName(), fileBody);
            RequestBody tokenBody = RequestBody.create(MultipartBody.FORM,
                    GYConfiguration.getInstance().getAuthToken(this));
            RetrofitManager.subscribe(apiManager.api.uploadFile(filePart, tokenBody), callback);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 释放资源
        CountDownTimer timer = countDownView.countDownTimer;
        if (timer != null) {
            timer.cancel();
            countDownView.countDownTimer = null;
        }
        // Pending downloads and queued text saves are cancelled so they do not run after the screen
        // is gone.
        if (stepViews != null) {
            for (int i = 0; i < stepViews.size(); i++) {
                TaskStepItemView stepView = stepViews.get(i);
                if (stepView.downloading && stepView.downloader != null) {
                    stepView.downloader.cancel();
                }
                if (stepView.inputRunnable != null) {
                    stepView.handler.removeCallbacks(stepView.inputRunnable);
                }
            }
            stepViews.clear();
        }
        // Cancels the dependency download that the submit button started from checkDepends.
        if (submitButton != null && submitButton.downloading) {
            submitButton.downloadTask.cancel();
        }
    }

    /**
     * 初始化页面数据
     */
    public final void bindTaskData() {
        // 图标
        Glide.with(activity).load(task.getAppIcon()).into(iconView);

        // 价格处理
        String price = "+ " + String.valueOf(task.getCurrencyCount()) + task.getCurrencyUnit();
        SpannableString spanStr = new SpannableString(price);
        // 加号缩小
        spanStr.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 单位缩小
        spanStr.setSpan(new RelativeSizeSpan(0.6f), price.length() - task.getCurrencyUnit().length(), price.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(spanStr);

        // 标题文案
        taskNameView.setText(task.getTaskName());

        // 标签列表
        tagsLayout.removeAllViews();
        // Each label becomes one tag view, and because the labels come from a Set, no label is
        // shown twice.
        Set<String> labels = task.labelSet();
        for (String label : labels) {
            TagTextView tagView = new TagTextView(activity);
            tagView.setText(label);
            tagsLayout.addView(tagView);
        }

        // 试玩时长处理
        TaskConfig config = task.getConfig();
        // The required time appears only when it is above zero; the played-time line also needs
        // runtimeWatch and Lollipop or later, the level that refreshCountdown checks before
        // measuring.
        if (config != null) {
            int runtime = config.getRuntime();
            if (runtime > 0) {
                specLayout.setVisibility(View.VISIBLE);
                specView.setText("试玩时长 ≥ " + runtime + "秒");
            }
            boolean runtimeWatch = task.runtimeWatch(); // 判断是否需要试玩时长
            if (runtime > 0 && runtimeWatch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                runtimeView.setVisibility(View.VISIBLE);
                runtimeView.setText("已试玩：" + runtimeMillis);
            }
        }

        // 任务描述
        if (task.showTaskDescribe()) {
            findViewById(R.id.ll_note).setVisibility(View.VISIBLE);
            noteView.setText(task.getTaskDescribe());
        }

        // 回收旧的 StepView
        if (stepViews != null) {
            for (int i = 0; i < stepViews.size(); i++) {
                TaskStepItemView stepView = stepViews.get(i);
                if (stepView.downloading && stepView.downloader != null) {
                    stepView.downloader.cancel();
                }
                if (stepView.inputRunnable != null) {
                    stepView.handler.removeCallbacks(stepView.inputRunnable);
                }
            }
            stepViews.clear();
        }

        // 循环生成步骤 item
        stepViews = new ArrayList<>();
        imageUploaders.clear();
        stepContainer.removeAllViews();
        List<TaskStep> steps = task.getSteps();
        if (steps != null && !steps.isEmpty()) {
            int imgCount = 0;
            for (int i = 0; i < steps.size(); i++) {
                TaskStep step = steps.get(i);
                TaskStepItemView stepView = new TaskStepItemView(this, browserLauncher, task, step);
                stepContainer.addView(stepView);
                stepViews.add(stepView);
                if (step.isGatherImage()) {
                    stepView.setImageUploaderIndex(imgCount);
                    imageUploaders.add(stepView.getIvUpload());
                    imgCount++;
                }
            }
        }
        // 放弃任务
        giveUpButton.setOnClickListener(v -> {
            new AlertDialog.Builder(activity).setMessage("确定放弃任务吗？").setNegativeButton("坚持一下", null)
                    .setPositiveButton("确定", this::giveUpTask).show();
        });
    }

    public final void checkDepends() {
        // An expired or missing task leaves the submit button in whatever state it already has.
        if (task == null || task.isTimeout()) {
            return;
        }
        if (task.hasDepends()) {
            Log.d("GYTaskDetailActivity", "checkIfDepends: has depends");
            // 检查依赖软件
            boolean noDepend = true;
            for (int i = 0; i < task.getDepends().size(); i++) {
                PlatformDepend depend = task.getDepends().get(i);
                Log.d("GYTaskDetailActivity", "checkIfDepends: check->" + depend.getPackageName());
                if (!TextUtils.isEmpty(depend.getPackageName()) && !TextUtils.isEmpty(depend.getUrl())) {
                    if (SystemUtil.isAppInstalled(this, depend.getPackageName())) {
                        Log.d("GYTaskDetailActivity", "checkIfDepends: 已安装");
                    } else {
                        Log.d("GYTaskDetailActivity", "checkIfDepends: 未安装");
                        noDepend = false;
                        // 未安装某个依赖软件则初始化它的下载
                        String name = depend.getName();
                        String packageName = depend.getPackageName();
                        String url = depend.getUrl();
                        Log.d("GYProgressButton", "initDownload: name=" + name + ", pkg=" + packageName
                                + ", url=" + url);
                        // The button fields are set before prepareDownload() so the redraw uses them.
                        // submitAction is attached in this state too.
                        submitButton.status = GYProgressButton.STATUS_READY_DOWNLOAD;
                        submitButton.appName = name;
                        submitButton.packageName = packageName;
                        submitButton.downloadUrl = url;
                        submitButton.submitAction = this::submitTask;
                        submitButton.prepareDownload();
                        break;
                    }
                }
            }
            // Reached only when every checked dependency is installed; the button then becomes a
            // plain submit button.
            if (noDepend) {
                Log.d("GYTaskDetailActivity", "checkIfDepends: no depend");
                submitButton.updateStatus(GYProgressButton.STATUS_READY_CLICKABLE);
                submitButton.submitAction = this::submitTask;
                submitButton.statusText.setText("点击提交");
            }
        } else {
            Log.d("GYTaskDetailActivity", "checkIfDepends: no depend");
            submitButton.updateStatus(GYProgressButton.STATUS_READY_CLICKABLE);
            submitButton.submitAction = this::submitTask;
            submitButton.statusText.setText("点击提交");
        }
    }

    /**
     * 倒计时
     */
    public final void refreshCountdown() {
        if (task == null) {
            return;
        }
        // A timed-out or disabled task shows the expired text and cannot be submitted from this
        // screen.
        if (task.isTimeoutOrDisabled()) {
            // 完全禁用样式：隐藏提交按钮，显示过期
            submitButton.setVisibility(View.INVISIBLE);
            countDownView.countDownLayout.setVisibility(View.GONE);
            countDownView.timeoutText.setVisibility(View.VISIBLE);
        } else {
            // Remaining time in milliseconds. Any earlier ticker is cancelled first, so repeated
            // resumes never run two tickers at once; a task due in 60,000 ms gets a fresh 60,000
            // ms ticker.
            long remaining = task.getExpirationTime() - System.currentTimeMillis();
            CountDownTimer timer = countDownView.countDownTimer;
            if (timer != null) {
                timer.cancel();
                countDownView.countDownTimer = null;
            }
            if (remaining > 0L) {
                countDownView.countDownLayout.setVisibility(View.VISIBLE);
                countDownView.timeoutText.setVisibility(View.GONE);
                countDownView.countDownTimer = new CountDownTicker(countDownView, remaining);
                countDownView.countDownTimer.start();
            } else {
                countDownView.countDownLayout.setVisibility(View.GONE);
                countDownView.timeoutText.setVisibility(View.VISIBLE);
            }
        }

        // 处理试玩时长显示
        TaskConfig config = task.getConfig();
        if (config != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int runtime = config.getRuntime();
            boolean runtimeWatch = task.runtimeWatch(); // 判断是否需要试玩时长
            if (runtime > 0 && runtimeWatch) {
                // Without usage-access permission, the settings screen opens on the first refresh
                // only, so returning without granting does not reopen it. The query below still runs.
                if (!usageAccessAsked && !PermissionUtils.hasUsageStatsPermission(this)) {
                    // 无权限 -> 引导授权
                    usageAccessAsked = true;
                    PermissionUtils.openUsageAccessSettings(this);
                }

                // 获取时长
                if (UsageStatsHelper.instance == null) {
                    UsageStatsHelper.instance = new UsageStatsHelper();
                }
                runtimeMillis = UsageStatsHelper.instance.getForegroundTime(this, task.getBundleId());
                // Integer division turns milliseconds into whole seconds, so 125,400 ms is shown
                // as 125 seconds.
                runtimeView.setText("已试玩：" + runtimeMillis / 1000 + "秒");
                Log.d("GYTaskDetailActivity", "startTask: " + runtimeMillis);
            }
        }
    }

    /**
     * 提交逻辑
     */
    public final void submitTask() {
        // The same expiry check as in refreshCountdown is repeated here, because the ticker may
        // not have caught up when the button is tapped.
        if (task == null || task.isTimeoutOrDisabled()) {
            Toast.makeText(this, "已超时，或状态已改变", Toast.LENGTH_SHORT).show();
            return;
        }
        if (task.runtimeWatch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without permission, the settings screen opens and this submission is dropped; the
            // user has to tap submit again after returning.
            if (!PermissionUtils.hasUsageStatsPermission(this)) {
                PermissionUtils.openUsageAccessSettings(this);
                return;
            }

            long requiredSeconds = 0;
            TaskConfig config = task.getConfig();
            if (config != null) {
                requiredSeconds = config.getRuntime();
            }
            if (requiredSeconds > 0) {
                if (UsageStatsHelper.instance == null) {
                    UsageStatsHelper.instance = new UsageStatsHelper();
                }
                // 获取试玩时长
                long activeSeconds = UsageStatsHelper.instance.getForegroundTime(this, task.getBundleId()) / 1000;

                // 时间不足 -> 拦截
                if (requiredSeconds > activeSeconds) {
                    Toast.makeText(this, "试玩时间不足，还需至少" + (requiredSeconds - activeSeconds) + "秒", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        }

        // 校验必填
        List<TaskStep> steps = task.getSteps();
        // Only steps that gather data are sent. One of them counts as empty when it has neither
        // text nor an image URL, and a single empty step blocks the whole submission. If no step
        // gathers data, an empty list is still posted.
        if (steps != null && !steps.isEmpty()) {
            boolean empty = false;
            List<SubmitTaskStep> submitData = new ArrayList<>();
            for (int i = 0; i < steps.size(); i++) {
                TaskStep step = steps.get(i);
                if (!step.isGather()) {
                    continue;
                }
                submitData.add(SubmitTaskStep.fromTaskStep(step));
                if (TextUtils.isEmpty(step.getGatherText()) && TextUtils.isEmpty(step.getGatherUrl())) {
                    empty = true;
                }
            }
            if (empty) {
                Toast.makeText(this, "请按要求提交数据", Toast.LENGTH_SHORT).show();
                return;
            }

            showLoading("正在提交...");
            ApiManager apiManager = ApiManager.getInstance();
            SubmitTaskCallback callback = new SubmitTaskCallback(this);
            HashMap params = new HashMap();
            params.put("token", GYConfiguration.getInstance().getAuthToken(activity));
            params.put("taskId", task.getTaskId());
            params.put("taskDataId", task.getTaskDataId());
            // 将每个步骤序列化为 JSON 字符串
            List<String> finalSubmitData = new ArrayList<>(submitData.size());
            for (int i = 0; i < submitData.size(); i++) {
                finalSubmitData.add(JSON.toJSONString(submitData.get(i)));
            }
            params.put("submitData", finalSubmitData);
            RetrofitManager.subscribe(apiManager.api.submit(params), callback);
        } else {
            Toast.makeText(this, "没有可提交的数据", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 放弃任务
     */
    public final void giveUpTask(DialogInterface dialog, int which) {
        // The dialog and button arguments exist only to match the dialog listener signature and
        // are not used; GiveUpCallback handles the reply.
        showLoading("请稍等...");
        ApiManager apiManager = ApiManager.getInstance();
        GiveUpCallback callback = new GiveUpCallback(this);
        HashMap params = new HashMap();
        params.put("token", GYConfiguration.getInstance().getAuthToken(activity));
        params.put("taskId", taskId);
        params.put("taskDataId", taskDataId);
        RetrofitManager.subscribe(apiManager.api.giveUp(params), callback);
    }

}
