/*
 * Animates a zoom by re-posting itself every 16 ms. Each frame multiplies the view's matrix by a
 * fixed step around the pivot until the target scale is passed, then corrects to land on it
 * exactly and clears the view's isZooming flag.
 */
package taskstep;

public final class ImageZoomAnimator implements Runnable {
    public final ZoomImageView imageView;
    public final float targetScale;
    public final float pivotX;
    public final float pivotY;
    public float zoomStep;

    public ImageZoomAnimator(ZoomImageView imageView, float targetScale, float pivotX, float pivotY) {
        this.imageView = imageView;
        this.targetScale = targetScale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        // The step is 7% per frame, in whichever direction the target lies.
        if (imageView.getScale() < targetScale) {
            zoomStep = 1.07f;
        }
        if (imageView.getScale() > targetScale) {
            zoomStep = 0.93f;
        }
    }

    @Override
    public void run() {
        imageView.matrix.postScale(zoomStep, zoomStep, pivotX, pivotY);
        imageView.keepInBounds();
        imageView.setImageMatrix(imageView.matrix);
        float currentScale = imageView.getScale();
        if ((zoomStep > 1.0f && currentScale < targetScale) || (zoomStep < 1.0f && currentScale > targetScale)) {
            imageView.postDelayed(this, 16L);
        } else {
            // The last step usually overshoots; e.g. from 1 to 2, eleven steps of 1.07 reach about
            // 2.105, so a factor of about 0.95 snaps the scale to 2.
            float difScale = targetScale / currentScale;
            imageView.matrix.postScale(difScale, difScale, pivotX, pivotY);
            imageView.keepInBounds();
            imageView.setImageMatrix(imageView.matrix);
            imageView.isZooming = false;
        }

    }
}
