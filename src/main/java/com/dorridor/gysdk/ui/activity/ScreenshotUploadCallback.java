/*
 * Uploads a screenshot for one task step and shows the result in the GYImageUploaderView that
 * requested it. The view's progress bar is shown on subscribe and hidden in onComplete. When the
 * server reports success and the data is not Boolean false, that value is treated as the image
 * URL. It is stored on the TaskStep tagged on the view, saved to TaskCache, and loaded back into
 * the view through the shared ImageLoader.
 */
package com.dorridor.gysdk.ui.activity;

import android.view.View;
import android.widget.Toast;

import com.dorridor.gysdk.api.bean.TaskStep;
import com.dorridor.gysdk.api.result.ApiResult;
import com.dorridor.gysdk.ui.component.GYImageUploaderView;

import app.cache.TaskCache;
import app.network.ApiObserver;
import app.util.ImageLoader;

import io.reactivex.rxjava3.disposables.Disposable;

public final class ScreenshotUploadCallback extends ApiObserver<ApiResult<Object>> {

    public final GYImageUploaderView imageView;
    public final GYTaskDetailActivity activity;

    public ScreenshotUploadCallback(GYTaskDetailActivity activity, GYImageUploaderView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public final void onSubscribe(Disposable d) {
        imageView.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onSuccess(ApiResult<Object> apiResult) {
        if (!apiResult.isSuccess()) {
            return;
        }
        Object result = apiResult.getData();
        // A Boolean false payload means no URL came back, so nothing is stored or shown.
        if (result instanceof Boolean && !((boolean) result)) {
            return;
        }
        if (imageView.getTag() instanceof TaskStep) {
            TaskStep step = (TaskStep) imageView.getTag();
            step.setGatherUrl(result.toString());
            TaskCache.getInstance().saveOrUpdate(activity.activity, activity.taskId, step);
        }
        // ImageLoader.instance is created here if it has not been set yet.
        if (ImageLoader.instance == null) {
            ImageLoader.instance = new ImageLoader();
        }
        ImageLoader.instance.loadImage(activity.activity, result.toString(), bitmap -> imageView.setImageBitmap(bitmap));
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage, ApiResult<Object> result) {
        Toast.makeText(activity, "截图上传失败："+errorMessage+"("+errorCode+")", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onComplete() {
        imageView.progressBar.setVisibility(View.GONE);
    }
}
