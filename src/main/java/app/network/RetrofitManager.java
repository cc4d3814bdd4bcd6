/*
 * Holds process-wide networking state in one lazily created instance: the OkHttp client, the
 * Retrofit instance and the cache of service proxies that ApiManager fills. initClient reads
 * context and debug, so both must be set before it is called. subscribe runs a request on an
 * RxJava IO thread and delivers the results to the caller's ApiObserver on the Android main
 * thread.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

public final class RetrofitManager {
    public static RetrofitManager instance;
    /**
     * Maps an interface's class name to its proxy.
     */
    public final HashMap serviceCache = new HashMap<>();
    public Retrofit retrofit;
    public Context context;
    public String baseUrl;
    public boolean debug;
    public OkHttpClient client;

    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    public static void subscribe(final Observable<?> observable, final ApiObserver observer) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Application interceptors run in the order they are added: the header interceptor, then
     * ConfigCallback, then in debug mode the body logger, so the log shows headers added before
     * it.
     */
    public final void initClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.addInterceptor(chain -> {
            final Request original = chain.request();
            // addHeader appends rather than replaces, and the method and body are copied
            // unchanged.
            final Request request = original.newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .method(original.method(), original.body())
                    .build();
            return chain.proceed(request);
        });

        // 缓存目录
        File cacheDir = new File(context.getExternalCacheDir(), "retrofit_cache");
        // 10 * 1024 * 1024 caps the response cache at 10485760 bytes.
        builder.cache(new Cache(cacheDir, 10 * 1024 * 1024));

        builder.addInterceptor(new ConfigCallback());

        // 调试日志
        if (debug) {
            final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> {
                Log.i("OkHttp", message);
            });
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(interceptor);
        }

        this.client = builder.build();
    }
}
