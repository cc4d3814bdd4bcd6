/*
 * Maps taps on a ZoomImageView onto it. A double tap starts a stepped ImageZoomAnimator, while a
 * confirmed single tap and a long press go to the view's click and long-click listeners when they
 * are set.
 */
package taskstep;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView imageView;

    public ImageGestureListener(ZoomImageView imageView) {
        this.imageView = imageView;
    }

    public boolean onDoubleTap(MotionEvent e) {
        if (!imageView.isZooming) {
            float x = e.getX();
            float y = e.getY();
            // Below medium scale the target is medium, otherwise it returns to base; e.g. with
            // base 1 and medium 2, scale 1 targets 2 and scale 2.5 targets 1.
            float targetScale = imageView.getScale() < imageView.mediumScale ? imageView.mediumScale : imageView.baseScale;
            imageView.postDelayed(new ImageZoomAnimator(imageView, targetScale, x, y), 16L);
            // The flag stops further double taps from starting animators until the animator clears
            // it on its last frame.
            imageView.isZooming = true;
        }
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (imageView.clickListener != null) {
            imageView.clickListener.onClick(imageView);
            return true;
        }
        return false;
    }

    public void onLongPress(MotionEvent event) {
        if (imageView.longClickListener != null) {
            imageView.longClickListener.onLongClick(imageView);
        }
    }
}
