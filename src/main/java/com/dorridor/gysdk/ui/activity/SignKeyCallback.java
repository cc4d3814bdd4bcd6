/*
 * Handles the reply to the sign-key request made for GYMainActivity. A failure or empty data shows
 * a toast and closes the activity. Otherwise the data is decoded from Base64 and stored in
 * GYConfiguration as the sign key, and then verifyIdentity is called, so the sign key is saved
 * before that step runs.
 */
package com.dorridor.gysdk.ui.activity;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.network.ApiObserver;
import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.api.result.ApiResult;

public final class SignKeyCallback extends ApiObserver {

    public final GYMainActivity activity;

    public SignKeyCallback(GYMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(int code, String message, Object body) {
        activity.hideLoading();
        Toast.makeText(activity, "获取配置失败：" + message, Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    @Override
    public final void onSuccess(Object o) {
        ApiResult body = (ApiResult) o;
        Log.d("GYMainActivity", "fetchSign: sign key received");
        if (TextUtils.isEmpty((CharSequence) body.getData())) {
            Toast.makeText(activity, "获取配置失败，请退出重试！", Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        // new String(byte[]) decodes the Base64 output bytes with the platform default charset.
        String signKey = new String(Base64.decode((String) body.getData(), Base64.DEFAULT));
        Log.d("GYMainActivity", "fetchSign: sign key decoded");
        GYConfiguration.getInstance().setSignKey(activity, signKey);
        activity.verifyIdentity();
    }
}
