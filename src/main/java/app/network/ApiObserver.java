package app.network;

import com.dorridor.gysdk.api.result.ApiResult;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;

/**
 * 封装API接口回调
 */
public abstract class ApiObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(final Disposable d) {
    }

    @Override
    public final void onError(final Throwable e) {
        System.out.println("onError: " + e);
        // Every stream error is reported as code 500 with a null result. An IOException gets a
        // fixed network message, and any other error passes its message through, which may be
        // null. The stream ends here, so onComplete follows as it does after onNext.
        onFailure(500, (e instanceof IOException) ? "网络连接异常" : e.getMessage(), null);
        onComplete();
    }

    @Override
    public void onComplete() {

    }

    @Override
    public final void onNext(T data) {
        // Values that are not an ApiResult always go to onSuccess. A failed ApiResult passes the
        // server's code and msg.
        if (data instanceof ApiResult) {
            final ApiResult<?> result = (ApiResult<?>) data;
            if (result.isSuccess()) {
                onSuccess(data);
            } else {
                onFailure(result.getCode(), result.getMsg(), data);
            }
        } else {
            onSuccess(data);
        }
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(int code, String msg, T result);
}
