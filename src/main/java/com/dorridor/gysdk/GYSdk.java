/*
 * Starts the SDK. start validates the caller's GYOption, saves it through GYConfiguration, points
 * the shared RetrofitManager at Constants.BASE_URL and then opens GYMainActivity. A failed check
 * posts an error toast and throws GYException before anything is saved. When the base URL differs
 * from the one the manager held, the old client is torn down and a new client and Retrofit
 * instance are built; otherwise the existing ones are kept.
 */
package com.dorridor.gysdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.network.RetrofitManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.exception.GYException;
import com.dorridor.gysdk.ui.activity.GYMainActivity;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class GYSdk {

    /**
     * 启动接口，初始化sdk
     *
     * @param context  上下文
     * @param gyOption 注册参数
     */
    public static void start(Context context, GYOption gyOption) throws GYException {
        verifyOption(context, gyOption);
        GYConfiguration.getInstance().setGYOption(context, gyOption);
        RetrofitManager manager = RetrofitManager.getInstance();
        String oldBaseUrl = manager.baseUrl;
        // Storing the application context keeps the long-lived manager from holding on to a
        // caller's Activity.
        manager.context = context.getApplicationContext();
        manager.baseUrl = Constants.BASE_URL;
        manager.debug = true;
        if (TextUtils.isEmpty(Constants.BASE_URL)) {
            throw new IllegalArgumentException("Base URL cannot be null or empty");
        }
        // 基础地址变化时重建网络客户端
        if (!TextUtils.equals(oldBaseUrl, manager.baseUrl)) {
            // Teardown cancels the client's calls, deletes its cache and clears serviceCache,
            // which was built against the old Retrofit. Any exception here is printed and ignored,
            // so the rebuild below still runs.
            try {
                manager.retrofit = null;
                if (manager.client != null) {
                    manager.client.dispatcher().cancelAll();
                    if (manager.client.cache() != null) {
                        manager.client.cache().delete();
                    }
                    manager.client = null;
                }
                manager.serviceCache.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // initClient must run before the builder because the builder takes manager.client.
            // Dates in responses are parsed with the pattern yyyy-MM-dd HH:mm:ss.
            manager.initClient();
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            manager.retrofit = new Retrofit.Builder().baseUrl(manager.baseUrl).client(manager.client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build();
        }
        startGYMainActivity(context);
    }

    private static void startGYMainActivity(Context context) {
        Intent intent = new Intent(context, GYMainActivity.class);
        // NEW_TASK lets the activity start from a non-Activity context such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void verifyOption(Context context, GYOption gyOption) throws GYException {
        if (context == null) {
            throwExcept(null, "GY_CONTEXT_NULL", "context is null");
        }

        if (gyOption == null) {
            throwExcept(context, "GY_Option_null", "GYOption is null");
        }
        // throwExcept always throws, so each check runs only after the earlier ones passed, and
        // gyOption is non-null here.
        if (TextUtils.isEmpty(gyOption.getTargetId())) {
            throwExcept(context, "GY_TARGETID_NULL", "targetId is null");
        }
        if (TextUtils.isEmpty(gyOption.getAppKey())) {
            throwExcept(context, "GY_APPKEY_NULL", "appKey is null");
        }
        // At least one device identifier, oaid or imei, must be present.
        if (TextUtils.isEmpty(gyOption.getOaid()) && TextUtils.isEmpty(gyOption.getImei())) {
            throwExcept(context, "GY_OAID_NULL", "oaid and imei are null");
        }
    }

    private static void throwExcept(Context context, String errorCode, String message) throws GYException {
        // Posting to the main looper lets this run on any thread; the exception is thrown at once,
        // without waiting for the toast.
        new Handler(Looper.getMainLooper()).post(new ErrorToastTask(context, errorCode, message));
        throw new GYException(errorCode + ":" + message);
    }
}
