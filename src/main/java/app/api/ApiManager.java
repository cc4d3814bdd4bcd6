/*
 * Builds request bodies for the sign and token endpoints of TaskApi and sends them through
 * RetrofitManager.subscribe, which passes the server reply to the caller's callback. Both request
 * methods read the same values from the GYOption for the activity, plus the device's Android ID,
 * and put them in a TreeMap so the keys stay in alphabetical order. The token request also adds
 * device build details and the current time, then signs the sorted pairs with the signing key and
 * sends the signature as one more field. RetrofitManager must already hold a Retrofit instance
 * when the first ApiManager is built.
 */
package app.api;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import app.network.RetrofitManager;

import com.dorridor.gysdk.GYConfiguration;
import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.ui.activity.GYMainActivity;
import com.dorridor.gysdk.ui.activity.SignKeyCallback;
import com.dorridor.gysdk.ui.activity.AuthTokenCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.util.SignUtil;

/**
 * API接口管理器，用于统一管理所有接口进行网络交互
 */
public final class ApiManager {
    public static ApiManager instance;
    /**
     * Every ApiManager built against the same RetrofitManager gets this same TaskApi proxy from
     * the service cache.
     */
    public final TaskApi api;

    public ApiManager() {
        final RetrofitManager manager = RetrofitManager.getInstance();
        final Class<TaskApi> service = TaskApi.class;
        // Without a Retrofit instance the constructor throws IllegalStateException, so getInstance
        // fails and instance stays null, and a later call can try again.
        if (manager.retrofit != null) {
            // 复用已创建的接口实例
            final String name = service.getName();
            final Object cached;
            // The cache is keyed by the interface's class name, so the proxy is created once and
            // reused after that.
            if (manager.serviceCache.containsKey(name)) {
                cached = manager.serviceCache.get(name);
            } else {
                cached = manager.retrofit.create(service);
                manager.serviceCache.put(name, cached);
            }
            this.api = (TaskApi) cached;
            return;
        }
        throw new IllegalStateException("RetrofitManager must be initialized first");
    }

    public static ApiManager getInstance() {
        if (instance == null) {
            synchronized (ApiManager.class) {
                if (instance == null) {
                    instance = new ApiManager();
                }
            }
        }
        return instance;
    }

    /**
     * 签名
     *
     * @param activity 上下文
     * @param callback 回调
     */
    public final void requestSign(GYMainActivity activity, SignKeyCallback callback) {
        final GYOption option = GYConfiguration.getInstance().getGYOption(activity);
        final String appKey = option.getAppKey();
        final String targetId = option.getTargetId();
        final String oaid = option.getOaid();
        final String imei = option.getImei();
        final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A TreeMap keeps the keys sorted, and deviceType is always sent as 0.
        final Map<String, Object> data = new TreeMap<>();
        data.put("appKey", appKey);
        data.put("targetId", targetId);
        data.put("deviceType", 0);
        data.put("oaid", oaid);
        data.put("imei", imei);
        data.put("androidId", androidId);

        RetrofitManager.subscribe(api.sign(data), callback);
    }

    /**
     * 获取认证Token
     *
     * @param activity 上下文
     * @param callback 回调
     */
    public final void fetchAuthToken(GYMainActivity activity, AuthTokenCallback callback) throws UnsupportedEncodingException {
        final GYOption option = GYConfiguration.getInstance().getGYOption(activity);
        final String appKey = option.getAppKey();
        final String targetId = option.getTargetId();
        final String oaid = option.getOaid();
        final String imei = option.getImei();
        final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String model = Build.MODEL;
        final String devicePlatform = Build.MANUFACTURER;
        final String systemVersion = Build.VERSION.RELEASE;
        final long timestamp = System.currentTimeMillis();

        final Map<String, Object> data = new TreeMap<>();
        data.put("appKey", appKey);
        data.put("targetId", targetId);
        data.put("deviceType", 0);
        data.put("oaid", oaid);
        data.put("imei", imei);
        data.put("androidId", androidId);
        data.put("model", model);
        data.put("devicePlatform", devicePlatform);
        data.put("systemVersion", systemVersion);
        data.put("timestamp", timestamp);

        try {
            final StringBuilder builder = new StringBuilder();
            // Builds the string to sign as key=value& pairs in the TreeMap's key order: androidId,
            // appKey, devicePlatform, deviceType, imei, model, oaid, systemVersion, targetId,
            // timestamp. Null values and empty strings are left out, strings lose their spaces and
            // are URL-encoded as UTF-8, and numbers are appended as text; for example appKey "a b"
            // contributes appKey=ab&. The body itself keeps the unchanged values.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                final String key = entry.getKey();
                Object value = entry.getValue();
                Log.i("GYHttpService", "fetchAuthToken: key=" + key + ", value=" + value);
                if (value == null) {
                    continue;
                }
                if (value instanceof String) {
                    String strVal = value.toString();
                    if (TextUtils.isEmpty(strVal)) {
                        continue;
                    }
                    value = URLEncoder.encode(strVal.replaceAll(" ", ""), "UTF-8");
                }
                builder.append(key).append("=").append(value).append("&");
            }
            final String signKey = GYConfiguration.getInstance().getSignKey(activity);
            Log.i("GYHttpService", "unsign := " + builder);
            // The secret goes last, after the sorted pairs, and it is never put into the body.
            builder.append("secret=").append(URLEncoder.encode(signKey, "UTF-8"));

            // The upper-cased signature is added only after the string is built, so the sign field
            // never becomes part of its own input.
            final String sign = SignUtil.sign(builder.toString()).toUpperCase(Locale.ROOT);
            data.put("sign", sign);

            RetrofitManager.subscribe(api.fetchToken(data), callback);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // 不声明受检异常直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
