/*
 * Renders one task step and handles its actions. The constructor inflates the layout, finds the
 * child views and calls bindStep, which fills order, HTML explanation, keyword, button, sample
 * image, image uploader and text input from the step's flags. The button runs onButtonClick:
 * shared checks, an optional clipboard copy, then launching a package, opening a WeChat mini
 * program, opening a URL, or downloading through downloadOrLaunch. The uploader runs
 * onUploadClick, which may require enough foreground runtime of the task app before opening an
 * image picker whose result returns to the activity.
 */
package taskstep;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.R;
import com.dorridor.gysdk.api.bean.PlatformDepend;
import com.dorridor.gysdk.api.bean.TaskConfig;
import com.dorridor.gysdk.api.bean.TaskData;
import com.dorridor.gysdk.api.bean.TaskStep;
import com.dorridor.gysdk.entity.GYDownloadListener;
import com.dorridor.gysdk.ui.activity.GYTaskDetailActivity;
import com.dorridor.gysdk.ui.component.GYImageUploaderView;
import com.liulishuo.okdownload.DownloadTask;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.intent.BrowserLauncher;
import app.util.CancellableTask;
import app.util.DownloadRequest;
import app.util.HtmlParser;
import app.util.ImageLoader;
import app.util.LinkListener;
import app.util.PermissionUtils;
import app.util.ScreenMetrics;
import app.util.SpanStyle;
import app.util.SystemUtil;
import app.util.UsageStatsHelper;
import dialog.FullWidthDialog;
import dialog.ScreenshotHelper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支持下载、自定义协议和Urlscheme
 */
public final class TaskStepItemView extends LinearLayout {

    /**
     * Owning activity; it receives the image picker result started in onUploadClick.
     */
    public final GYTaskDetailActivity activity;
    public final TaskData taskData;
    public final TaskStep step;
    /**
     * Used for every URL opened here, including links in the explanation; its resolver also
     * decides whether a plain URL has a handler.
     */
    public final BrowserLauncher urlLauncher;
    public final TextView orderView, explainView, keywordView, buttonView, downloadMessage;
    public final LinearLayout buttonLayout, sampleImageLayout;
    public final ProgressBar downloadProgress;
    public final ImageView sampleImageView;
    public final GYImageUploaderView imageUploader;
    public final EditText inputView;
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable inputRunnable;
    /**
     * Current text answer for text-gathering steps; seeded in bindStep from the step's saved text,
     * otherwise empty rather than null.
     */
    public String gatherText = "";

    /**
     * Replaced on each download path of downloadOrLaunch and keyed by the download URL's hash, so
     * repeated clicks on one URL reuse the same id.
     */
    public CancellableTask downloader;
    /**
     * Request code for the image picker; stays -1 until setImageUploaderIndex is called, and the
     * platform returns no result for a negative request code.
     */
    public int imageUploaderIndex = -1;
    /**
     * Checked before starting a download so a repeated click shows a toast instead of a second
     * download.
     */
    public boolean downloading;

    public TaskStepItemView(GYTaskDetailActivity activity, BrowserLauncher urlLauncher,
                            TaskData taskData, TaskStep taskStep) {
        super(activity);
        this.activity = activity;
        this.taskData = taskData;
        this.step = taskStep;
        this.urlLauncher = urlLauncher;
        // Inflating with attachToRoot true makes this layout the parent, so the lookups below
        // search its children; bindStep must run after them.
        LayoutInflater.from(activity).inflate(R.layout.gy_item_step, this, true);
        orderView = findViewById(R.id.tv_step_item_order);
        explainView = findViewById(R.id.tv_step_item_explain);
        keywordView = findViewById(R.id.tv_step_item_keyword);
        buttonLayout = findViewById(R.id.rl_button);
        buttonView = findViewById(R.id.tv_step_item_button);
        downloadProgress = findViewById(R.id.pb_download);
        downloadMessage = findViewById(R.id.tv_download_message);
        sampleImageLayout = findViewById(R.id.ll_sample_image);
        sampleImageView = findViewById(R.id.iv_step_item_sample);
        imageUploader = findViewById(R.id.rl_image_uploader);
        inputView = findViewById(R.id.et_input);
        bindStep();
    }

    public final void bindStep() {
        // Appending an empty string turns the order into text for display.
        orderView.setText(step.getStepOrder() + "");
        // LinkMovementMethod lets clicks on the link spans built below reach linkListener.
        explainView.setMovementMethod(LinkMovementMethod.getInstance());
        String explain = step.getStepExplain().strip();
        // Links in the explanation open through urlLauncher with no extra headers; failures are
        // only logged here, unlike openUrl, which shows a toast.
        LinkListener linkListener = url -> {
            try {
                urlLauncher.openUrl(url, new HashMap<String, String>());
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The stripped explanation is parsed as HTML and turned into styled spans appended to the
        // builder.
        HtmlParser.applySpans(HtmlParser.parse(explain), builder, new SpanStyle(), linkListener);
        explainView.setText(builder);
        if (!TextUtils.isEmpty(step.getKeyword())) {
            keywordView.setVisibility(VISIBLE);
            keywordView.setText(step.getKeyword());
        }
        if (step.needShowButtonV2()) {
            buttonLayout.setVisibility(VISIBLE);
            buttonView.setVisibility(VISIBLE);
            bindButton();
        }
        if (step.hasSampleImage()) {
            sampleImageLayout.setVisibility(VISIBLE);
            // ImageLoader is a lazily created shared instance, so the null check is repeated
            // before each use.
            if (ImageLoader.instance == null) {
                ImageLoader.instance = new ImageLoader();
            }
            // 显示步骤示例图
            ImageLoader.instance.loadImage(getContext(), step.getStepWebUrl(), bitmap -> {
                sampleImageView.setImageBitmap(bitmap);
                // The preview listener is attached only once the bitmap arrives, so a tap before
                // then does nothing here.
                sampleImageView.setOnClickListener(v -> showImagePreview(getContext(), bitmap, v));
            });
        }
        if (step.isGatherImage()) {
            imageUploader.setTag(step);
            imageUploader.setVisibility(VISIBLE);
            // A previously gathered image URL, if any, is loaded back into the uploader.
            if (!TextUtils.isEmpty(step.getGatherUrl())) {
                if (ImageLoader.instance == null) {
                    ImageLoader.instance = new ImageLoader();
                }
                ImageLoader.instance.loadImage(getContext(), step.getGatherUrl(),
                        imageUploader::setImageBitmap);
            }
            imageUploader.setOnClickListener(this::onUploadClick);
        }
        if (step.isGatherText()) {
            inputView.setVisibility(VISIBLE);
            String initText = step.getGatherText();
            if (initText != null && !initText.isEmpty()) {
                inputView.setText(initText);
                gatherText = initText;
            }
            // Input is disabled once the task is timed out or disabled, but any saved text is
            // still shown.
            inputView.setEnabled(!taskData.isTimeoutOrDisabled());
            // Each edit is handled by a StepTextWatcher that holds this view.
            inputView.addTextChangedListener(new StepTextWatcher(this));
        }
    }

    /**
     * Builds the label with the same branches onButtonClick follows. A launchByPkg URL gives 跳转
     * when installed, otherwise the website label (跳转 for type 1, 下载安装 for any other type) or
     * empty without a website. Mini-program and other URLs get fixed labels. A copy step adds a
     * copy prefix; e.g. an uninstalled package with a type 2 website and copy gives 复制并下载安装.
     */
    private String getButtonText() {
        String buttonText = "";
        if (step.hasOpenUrl()) {
            if (step.getUrl().startsWith("launchByPkg://")) {
                // replace removes every occurrence of the prefix, not only the leading one.
                String packageName = step.getUrl().replace("launchByPkg://", "");
                if (SystemUtil.isAppInstalled(getContext(), packageName)) {
                    buttonText = "跳转";
                } else if (step.hasWebsiteUrl()) {
                    if (step.getWebsiteType() == 1) {
                        buttonText = "跳转";
                    } else {
                        buttonText = "下载安装";
                    }
                } else {
                    buttonText = "";
                }
            } else if (step.getUrl().startsWith("launchWechatMini://")) {
                buttonText = "打开微信小程序";
            } else {
                buttonText = "跳转";
            }
        } else if (step.hasWebsiteUrl()) {
            if (step.getWebsiteType() == 1) {
                buttonText = "跳转";
            } else {
                buttonText = "下载安装";
            }
        }
        // A copy-only step gets just the copy label; a step with neither copy nor URL keeps an
        // empty label.
        if (step.showCopyButton()) {
            if (TextUtils.isEmpty(buttonText)) {
                buttonText = "复制";
            } else {
                buttonText = "复制并" + buttonText;
            }
        }
        return buttonText;
    }

    /**
     * 以全屏对话框显示可缩放的示例图
     */
    public static void showImagePreview(Context context, Bitmap bitmap, View view) {
        // The helper holds the bitmap and the options panel; setupDismiss and setupOverlay wire it
        // to the dialog and the image.
        ScreenshotHelper helper = new ScreenshotHelper(context);
        helper.bitmap = bitmap;
        ScreenMetrics.getInstance();
        FullWidthDialog dialog = new FullWidthDialog(context);
        dialog.setCancelable(true);
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(root);
        ZoomImageView imageView = new ZoomImageView(context);
        // The image is added before its layout params are edited, because a view has no layout
        // params until a parent supplies defaults in addView.
        root.addView(imageView);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setImageBitmap(helper.bitmap);
        helper.setupDismiss(dialog, imageView);
        // The panel is inflated without attaching, added above the image and kept hidden until a
        // long press shows it.
        helper.panel = LayoutInflater.from(context).inflate(R.layout.gy_image_options, root, false);
        root.addView(helper.panel);
        helper.panel.setVisibility(View.GONE);
        View saveView = helper.panel.findViewById(R.id.ll_save);
        helper.panel.findViewById(R.id.ll_we_chat);
        helper.panel.findViewById(R.id.ll_browser);
        TextView cancelView = helper.panel.findViewById(R.id.tv_cancel);
        View outsideView = helper.panel.findViewById(R.id.view_outside);
        helper.setupOverlay(helper.panel, saveView, cancelView, outsideView);
        // 长按显示选项面板
        imageView.setOnLongClickListener(v -> {
            helper.panel.setVisibility(View.VISIBLE);
            return true;
        });
        dialog.show();
    }

    public final void bindButton() {
        buttonView.setText(getButtonText());
        buttonView.setOnClickListener(this::onButtonClick);
    }

    /**
     * Shared precondition for both click handlers. It fails with a toast when taskData is null,
     * the task has timed out, or a dependency with both a package name and a URL is not installed.
     * Dependencies missing either field are skipped, and only the first missing app is reported.
     */
    public final boolean validateCommon() {
        if (taskData == null) {
            Toast.makeText(getContext(), "参数错误", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (taskData.isTimeout()) {
            Toast.makeText(getContext(), "任务已超时", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (taskData.hasDepends()) {
            Log.d("GYTaskStepItem", "validCommon: has depends");
            for (int i = 0; i < taskData.getDepends().size(); i++) {
                PlatformDepend dep = taskData.getDepends().get(i);
                Log.d("GYTaskStepItem", "validCommon: check->" + dep.getPackageName());
                if (!TextUtils.isEmpty(dep.getPackageName()) && !TextUtils.isEmpty(dep.getUrl())) {
                    if (!SystemUtil.isAppInstalled(getContext(), dep.getPackageName())) {
                        String msg = "请先安装 " + dep.getName();
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles the step's website URL. Type 1 opens it as a link; otherwise it launches the given
     * package when installed, else downloads the file or installs one already present. launchByPkg
     * is null when called for a plain website step.
     */
    public final void downloadOrLaunch(String launchByPkg) {
        if (step.getWebsiteType() == 1) {
            openUrl(step.getWebsiteUrl());
            return;
        }
        // Continues when a package was given or a website URL exists; the download target is
        // always the website URL.
        if (!TextUtils.isEmpty(launchByPkg) || step.hasWebsiteUrl()) {
            String dlTarget = step.getWebsiteUrl();
            if (downloading) {
                Toast.makeText(getContext(), "正在下载，请勿重复点击！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (SystemUtil.isAppInstalled(getContext(), launchByPkg)) {
                SystemUtil.launchApp(getContext(), launchByPkg);
                return;
            }
            // Start the download
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                final String dlDirectory = Environment.getExternalStorageDirectory().toString() + "/download/";
                File dlDir = new File(dlDirectory);
                dlDir.mkdirs();// make sure it exists
                this.downloader = new CancellableTask(dlTarget, dlDir,
                        new StepDownloadListener(this, getContext(), dlTarget), dlTarget.hashCode());
            } else {
                DownloadRequest request = new DownloadRequest(getContext());
                request.url = dlTarget;
                request.listener = new StepDownloadListener(this, getContext(), dlTarget);
                request.id = dlTarget.hashCode();
                this.downloader = new CancellableTask(request.url, request.dir,
                        request.listener, request.id);
            }
            // A saved breakpoint for the URL means an earlier attempt exists, so the task is
            // enqueued again to resume; when the file exists this happens only while no download
            // is running.
            if (this.downloader.findBreakpoint(dlTarget) != null) {// 如果已经下载，启动
                if (this.downloader.getFile().exists()) {
                    if (!downloading) {
                        DownloadTask task = this.downloader.task;
                        GYDownloadListener listener = this.downloader.listener;
                        // Enqueuing is skipped without a message when the CancellableTask has no
                        // task or listener.
                        if (task != null && listener != null) {
                            task.enqueue(listener);
                        }
                    }
                } else {
                    DownloadTask task = this.downloader.task;
                    GYDownloadListener listener = this.downloader.listener;
                    if (task != null && listener != null) {
                        task.enqueue(listener);
                    }
                }
            } else {// 第一次下载
                if (SystemUtil.isAppInstalled(getContext(), launchByPkg)) {
                    SystemUtil.launchApp(getContext(), launchByPkg);
                    return;
                }
                if (this.downloader.getFile().exists()) {
                    SystemUtil.installApp(getContext(), this.downloader.getFile());
                } else {
                    DownloadTask task = this.downloader.task;
                    GYDownloadListener listener = this.downloader.listener;
                    if (task != null && listener != null) {
                        task.enqueue(listener);
                    }
                }
            }
        }
    }

    /**
     * Any exception from the launcher becomes a toast naming the URL.
     */
    public final void openUrl(String url) {
        try {
            urlLauncher.openUrl(url, new HashMap<String, String>());
        } catch (Exception e) {
            Toast.makeText(getContext(), "跳转失败：" + url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the step's action in the order its label was built: checks, copy, then one URL branch,
     * with the website download used only when there is no open URL.
     */
    public final void onButtonClick(View view) {
        if (!validateCommon()) {
            return;
        }
        // Checked after validateCommon because a disabled but not timed-out task passes that
        // check.
        if (taskData.isTimeoutOrDisabled()) {
            Toast.makeText(getContext(), "已超时或状态已改变", Toast.LENGTH_SHORT).show();
            return;
        }
        // The copy does not end the click, so a combined label copies the keyword and then
        // continues to the jump or download.
        if (step.showCopyButton()) {
            String copyText = step.getKeyword();
            if (TextUtils.isEmpty(copyText)) {
                Toast.makeText(getContext(), "复制失败", Toast.LENGTH_SHORT).show();
            } else {
                ClipboardManager clipboard =
                        (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, copyText));
                Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
            }
        }
        if (step.hasOpenUrl()) {
            String url = step.getUrl();
            // An installed package launches at once; otherwise a website URL leads to
            // downloadOrLaunch, and without one a toast names the package.
            if (url.startsWith("launchByPkg://")) {
                String packageName = url.replace("launchByPkg://", "");
                if (SystemUtil.isAppInstalled(getContext(), packageName)) {
                    SystemUtil.launchApp(getContext(), packageName);
                    return;
                }
                if (step.hasWebsiteUrl()) {
                    downloadOrLaunch(packageName);
                } else {
                    Toast.makeText(getContext(), "应用未安装：" + packageName, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (url.startsWith("launchWechatMini://")) {
                String path = step.getUrl().replaceFirst("launchWechatMini://", "");
                // The text after the prefix is a comma-separated list of key=value pairs. Keys are
                // trimmed, values keep any later equals signs and items without a value are
                // dropped; e.g. username=abc,path=pages/a?x=1=2 gives username abc and path
                // pages/a?x=1=2.
                String[] paramLine = path.split(",");
                HashMap<String, String> paramMap = new HashMap<>();
                for (int i = 0; i < paramLine.length; i++) {
                    String[] keyValue = paramLine[i].split("=");
                    if (keyValue.length >= 2) {
                        paramMap.put(keyValue[0].trim(), String.join("=", Arrays.copyOfRange(keyValue, 1, keyValue.length)));
                    }
                }
                String username = paramMap.get("username");
                String pagePath = paramMap.get("path");
                // 替换路径中的 oaid 占位符
                if (!TextUtils.isEmpty(pagePath)) {
                    String oaid = GYConfiguration.getInstance().getGYOption(getContext()).getOaid();
                    Pattern pattern = Pattern.compile("(#oaid#|\\{oaid}|__oaid__)", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(pagePath);
                    StringBuffer stringBuffer = new StringBuffer();
                    while (matcher.find()) {
                        matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(oaid));
                    }
                    matcher.appendTail(stringBuffer);
                    pagePath = stringBuffer.toString();
                }
                // The WeChat API is created with the configured app id and sent a launch request
                // for the parsed user name and page path.
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), GYConfiguration.getInstance().getWxAppId(getContext()));
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = username;
                req.path = pagePath;
                api.sendReq(req);
                return;
            }
            // 检查是否有应用能处理该链接
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            String componentName = urlLauncher.resolver.resolveComponent(intent);
            Log.i("UrlLauncher", "component name for " + url + " is " + componentName);
            if (componentName == null
                    || "{com.android.fallback/com.android.fallback.Fallback}".equals(componentName)) {
                Toast.makeText(getContext(), "无法跳转：" + url, Toast.LENGTH_SHORT).show();
                return;
            }
            openUrl(url);
            return;
        }
        if (step.hasWebsiteUrl()) {// 下载网站应用/安装
            downloadOrLaunch(null);
        }
    }

    /**
     * Opens the system image picker for this step after validateCommon. When the task watches
     * runtime and its config requires a positive number of seconds, the task app's foreground time
     * must reach that first.
     */
    public final void onUploadClick(View view) {
        if (!validateCommon()) {
            return;
        }
        if (taskData == null) {
            Toast.makeText(getContext(), "参数错误", Toast.LENGTH_SHORT).show();
            return;
        }
        if (taskData.runtimeWatch()) {
            TaskConfig taskConfig = taskData.getConfig();
            if (taskConfig != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int requiredSeconds = taskConfig.getRuntime();
                if (requiredSeconds > 0) {
                    // Without usage access the settings page is opened, but the runtime check
                    // below still runs straight away.
                    if (!PermissionUtils.hasUsageStatsPermission(getContext())) {
                        // 如果权限尚未获得，尝试打开权限页面。
                        PermissionUtils.openUsageAccessSettings(getContext());
                    }
                    if (UsageStatsHelper.instance == null) {
                        UsageStatsHelper.instance = new UsageStatsHelper();
                    }
                    // Foreground time is taken as milliseconds and divided down to seconds; e.g.
                    // 60 required with 45500 ms used gives 45 s and a toast asking for 15 more
                    // seconds.
                    long runtime = UsageStatsHelper.instance
                            .getForegroundTime(getContext(), taskData.getBundleId()) / 1000;
                    if (requiredSeconds > runtime) {
                        String message = "试玩时间不足，还需至少" + (requiredSeconds - runtime) + "秒";
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }
        Intent intent = new Intent();
        // Below API 19 the GET_CONTENT action is used, from then on OPEN_DOCUMENT; both are
        // limited to openable images.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The result returns to the activity under imageUploaderIndex; if no picker can be
            // started, the exception is dropped with no feedback.
            activity.startActivityForResult(intent, imageUploaderIndex);
        } catch (Exception e) {
            // 没有处理上传图片
        }
    }

    /**
     * Must be given a non-negative value before an upload click for the picker result to reach the
     * activity.
     */
    public void setImageUploaderIndex(int imageUploaderIndex) {
        this.imageUploaderIndex = imageUploaderIndex;
    }

    public GYImageUploaderView getIvUpload() {
        return imageUploader;
    }

}
