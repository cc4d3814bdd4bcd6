/*
 * Applies pinch zoom to a ZoomImageView by scaling its shared matrix around the gesture focus,
 * kept between baseScale and maxScale, then running keepInBounds and pushing the matrix back to
 * the view.
 */
package taskstep;

import android.view.ScaleGestureDetector;

public final class ImageScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    public final ZoomImageView imageView;

    public ImageScaleListener(ZoomImageView imageView) {
        this.imageView = imageView;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        float scale = imageView.getScale();
        float scaleFactor = detector.getScaleFactor();

        if (imageView.getDrawable() == null) {
            return true;
        }
        // Scales only when there is room to move: growing below maxScale or shrinking above
        // baseScale. At a limit the event is consumed with no change.
        if ((scale < imageView.maxScale && scaleFactor > 1.0f)
                || (scale > imageView.baseScale && scaleFactor < 1.0f)) {
            // The factor is cut so the result lands exactly on a limit; e.g. scale 2.8 with max 3
            // and factor 1.2 would give 3.36, so the factor becomes 3/2.8 ≈ 1.071.
            if (scale * scaleFactor < imageView.baseScale) {
                scaleFactor = imageView.baseScale / scale;
            }
            if (scale * scaleFactor > imageView.maxScale) {
                scaleFactor = imageView.maxScale / scale;
            }
            imageView.matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            imageView.keepInBounds();
            imageView.setImageMatrix(imageView.matrix);
        }
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }
}
