/*
 * Handles the server's reply to the identity-verification request made for GYMainActivity. A
 * failure hides the loading indicator, shows the error message and closes the activity. A success
 * reads the response data as an auth token, stores it in GYConfiguration under the host activity,
 * and starts the task list load.
 */
package com.dorridor.gysdk.ui.activity;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.network.ApiObserver;
import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.api.result.ApiResult;

public final class AuthTokenCallback extends ApiObserver {

    public final GYMainActivity activity;

    public AuthTokenCallback(GYMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(int code, String message, Object body) {
        activity.hideLoading();
        Log.e("GYMainActivity", "error: " + message);
        Toast.makeText(activity, "身份验证失败：" + message, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    @Override
    public final void onSuccess(Object o) {
        ApiResult body = (ApiResult) o;
        activity.hideLoading();
        String token = (String) body.getData();
        Log.d("GYMainActivity", "token received");
        // A null or empty token ends the flow here, so no empty token is stored or used to load
        // tasks.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(activity, "请退出重新进入", Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        GYConfiguration.getInstance().setAuthToken(activity.hostActivity, token);
        activity.loadTasks(true);
    }
}
