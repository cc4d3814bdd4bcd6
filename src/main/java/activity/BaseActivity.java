/*
 * Provides a shared screen frame: it applies the theme, inflates a root layout with an optional
 * themed app bar and a content area, and lets subclasses fill it through hooks. The final onCreate
 * runs a fixed order: theme setup, preInit, root inflation, app bar styling, createContentView,
 * status bar color, the bar hooks only when the bar is shown, and initViews last. A system
 * dark-mode change updates the shared ThemeManager state and recreates the activity, so that
 * sequence runs again. A loading dialog is built on first use and shown or hidden through
 * showLoading and hideLoading.
 */
package activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.R;
import com.dorridor.gysdk.ui.component.GYAppBar;

import app.util.ScreenMetrics;
import app.util.StatusBarUtils;
import app.util.ThemeManager;

public abstract class BaseActivity extends AppCompatActivity {
    
    // 内容布局与根布局
    public RelativeLayout contentLayout;
    public RelativeLayout rootLayout;

    // 应用栏
    public GYAppBar appBar;

    public boolean isInitialized = false;
    
    // 传感器管理器
    public SensorManager sensorManager;
    
    // 加载对话框
    public Dialog loadingDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 提前应用主题，确保在任何UI加载前设置正确的主题
        ThemeManager themeManager = ThemeManager.getInstance();
        // Runs before super.onCreate so the theme is set before the framework or any inflation
        // creates views.
        themeManager.initialize(this);
        
        super.onCreate(savedInstanceState);
        
        // Subclass hook that runs after super.onCreate but before any layout exists, so it must
        // not touch appBar or contentLayout.
        preInit();
        
        // 初始化整体布局
        rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.gy_activity_base, null, false);
        // The root is inflated with a null parent, so it gets no layout params from XML and needs
        // these explicit match-parent ones.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        // An empty listener makes the root clickable, so touches that no child handles stop here.
        rootLayout.setOnClickListener(v -> {});
        setContentView(rootLayout);

        // 初始化控件
        ScreenMetrics.getInstance();
        String themeColor = GYConfiguration.getInstance().getThemeColor(this);
        boolean showAppBar = GYConfiguration.getInstance().isShowAppBar(this);
        // Color.parseColor throws IllegalArgumentException if the configured theme color is not a
        // valid color string, which aborts creation.
        int themeColorInt = Color.parseColor(themeColor);
        
        // 获取应用栏
        appBar = findViewById(R.id.gy_app_bar);
        if (appBar != null) {
            if (showAppBar) {
                appBar.setVisibility(View.VISIBLE);
                
                // 设置背景色
                appBar.setBackgroundColor(themeColorInt);
                
                // 调整应用栏高度
                ViewGroup.LayoutParams params = appBar.getLayoutParams();
                // Edits the bar's existing params object before the first layout pass, with 146
                // passed through scaleDp rather than used as raw pixels.
                params.height = appBar.screenMetrics.scaleDp(appBar.context, 146.0F);
            } else {
                appBar.setVisibility(View.GONE);
            }
        }
        
        // 初始化主体内容
        contentLayout = findViewById(R.id.rl_content);
        View contentView = createContentView(contentLayout);
        contentLayout.addView(contentView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // 设置状态栏颜色
        StatusBarUtils.setStatusBarColor(this, themeColorInt);
        
        if (showAppBar) {
            // 设置应用栏
            initCenterText(appBar.getCenterTextView());
            onRightMenuReady(appBar.getRightMenuLayout());
        }
        
        // 初始化子UI组件
        initViews();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // 检查系统暗色模式设置是否变化
        int uiMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isSystemDark = uiMode == Configuration.UI_MODE_NIGHT_YES;
        
        // 如果主题模式改变，需要重新应用主题
        ThemeManager themeManager = ThemeManager.getInstance();
        // Recreates only when the stored state actually flips, so configuration changes without a
        // mode change do not rebuild the screen; recreate runs onCreate again, which
        // re-initializes the theme.
        if (themeManager.isDarkMode != isSystemDark) {
            themeManager.isDarkMode = isSystemDark;
            themeManager.applyColorScheme();
            
            // 重建活动
            recreate();
        }
    }

    public abstract void preInit();

    public abstract View createContentView(RelativeLayout layout);

    public abstract void initCenterText(TextView title);

    public void onRightMenuReady(LinearLayout layout) {

    }

    public abstract void initViews();

    @Override
    public final void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener((SensorEventListener) null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("BaseActivity=>", "onDestroy,sensorManager unregisterListener");
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 显示返回按钮
     */
    public final void showBackButton() {
        ImageView backImageView = appBar.getBackImageView();
        backImageView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(this::onBackClick);
    }

    public final void onBackClick(View v) {
        // Calls the superclass finish directly, so a finish override in a subclass of this class
        // is not invoked.
        super.finish();
    }

    /**
     * 显示加载中的对话框
     * @param message 加载提示消息
     */
    public final void showLoading(String message) {
        // The dialog is built once and reused, and it cannot be cancelled by the back key or by
        // outside taps.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.LoadingDialogStyle);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.gy_dialog_loading);
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        // 如果有提供自定义消息，则设置
        if (message != null) {
            TextView textView = loadingDialog.findViewById(R.id.tv_loading_message);
            if (textView != null) {
                textView.setText(message);
                textView.setVisibility(View.VISIBLE);
            }
        }
        
        // 显示对话框
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }
    
    /**
     * 隐藏加载中的对话框
     */
    public final void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
