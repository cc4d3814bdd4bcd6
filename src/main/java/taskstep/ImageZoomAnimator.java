package taskstep;

public final class ImageZoomAnimator implements Runnable {
    public final ZoomImageView imageView;
    public final float startScale;
    public final float pivotX;
    public final float pivotY;
    public float zoomStep;

    public ImageZoomAnimator(ZoomImageView imageView, float startScale, float pivotX, float pivotY) {
        this.imageView = imageView;
        this.startScale = startScale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        if (imageView.getScale() < startScale) {
            zoomStep = 1.07f;
        }
        if (imageView.getScale() > startScale) {
            zoomStep = 0.93f;
        }
    }

    @Override
    public void run() {
        imageView.matrix.postScale(zoomStep, zoomStep, pivotX, pivotY);
        imageView.keepInBounds();
        imageView.setImageMatrix(imageView.matrix);
        float currentScale = imageView.getScale();
        if ((zoomStep > 1.0f && currentScale < startScale) || (zoomStep < 1.0f && currentScale > startScale)) {
            imageView.postDelayed(this, 16L);
        } else {
            float difScale = startScale / currentScale;
            imageView.matrix.postScale(difScale, difScale, pivotX, pivotY);
            imageView.keepInBounds();
            imageView.setImageMatrix(imageView.matrix);
            imageView.hasPendingFling = false;
        }

    }
}
