/*
 * Backs a screenshot preview built on FullWidthDialog and ZoomImageView. bitmap is the image to
 * save, and panel is the action panel that a tap on the image hides before a later tap closes the
 * dialog. setupOverlay wires a mask, a save button and a cancel button so that each one hides the
 * given view. bitmap and panel must be assigned before the save or tap handlers run.
 */
package dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import taskstep.ZoomImageView;

import app.util.BitmapSaver;

public final class ScreenshotHelper {

    public Bitmap bitmap;
    public View panel;
    public final Context context;

    public ScreenshotHelper(final Context context) {
        this.context = context;
    }

    public final void setupDismiss(FullWidthDialog dialog, ZoomImageView imageView) {
        // Goes through ZoomImageView.setOnClickListener, which stores the listener in that view's
        // own field.
        imageView.setOnClickListener(v -> {
            if (panel.getVisibility() == View.VISIBLE) {
                panel.setVisibility(View.GONE);
                return;
            }
            dialog.dismiss();
        });
    }


    public final void setupOverlay(@Nullable View view, @Nullable View saveButton, @Nullable TextView cancelButton, @Nullable View maskView) {
        if (maskView != null) {
            maskView.setOnTouchListener((v1, event) -> {
                view.setVisibility(View.GONE);
                return true;
            });
        }

        if (view != null) {
            // Consumes every touch on the panel, so touches inside it stop there rather than
            // falling through to the mask.
            view.setOnTouchListener((v, event) -> true);
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(v -> saveScreenshot(view, v));
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    public final void saveScreenshot(View view, View v) {
        // The file name carries the current epoch milliseconds, e.g.
        // "screenShot_1700000000000.jpg".
        if (BitmapSaver.saveToGallery(context, bitmap, "screenShot_" + System.currentTimeMillis() + ".jpg")) {
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
        }
        // The panel is hidden whether the save succeeded or failed.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
