/*
 * An OkHttp interceptor that passes each request down the chain unchanged and returns whatever
 * response comes back.
 */
package app.network;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Added after the header interceptor; hands each request on as it is.
 */
public final class ConfigCallback implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
