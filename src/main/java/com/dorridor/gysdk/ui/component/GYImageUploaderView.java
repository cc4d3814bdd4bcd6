/*
 * Image tile with a loading spinner, inflated from a layout into itself; callers set the bitmap
 * and show or hide the exposed progress bar themselves.
 */
package com.dorridor.gysdk.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorridor.gysdk.R;

public class GYImageUploaderView extends RelativeLayout {
    public final ImageView imageView;
    public final ProgressBar progressBar;

    /**
     * Shorter constructors delegate to the three-argument one, so inflation happens exactly once.
     */
    public GYImageUploaderView(Context context) {
        this(context, null);
    }
    public GYImageUploaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GYImageUploaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the inflated children become children of this RelativeLayout.
        LayoutInflater.from(context).inflate(R.layout.gy_layout_image_uploader, this, true);
        imageView = findViewById(R.id.iv_image);
        progressBar = findViewById(R.id.pb_loading);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
