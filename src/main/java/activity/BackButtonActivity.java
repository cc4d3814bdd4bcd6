/*
 * Shows the app bar's back button when the activity initializes its views.
 */
package activity;

public abstract class BackButtonActivity extends BaseActivity {
    @Override
    public void initViews() {
        // 显示返回按钮
        showBackButton();
    }
}
