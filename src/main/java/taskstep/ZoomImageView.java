/*
 * An ImageView that draws its drawable through its own Matrix. On the first global layout that
 * finds a drawable, it fits the image, centres it and derives the base, medium and max scales.
 * Every touch goes through handleTouch, registered in the constructor. The gesture detector gets
 * the first chance at each event and the scale detector the next, and the remaining logic pans by
 * the centroid of all pointers, clamped so that no gap opens at an edge. The layout setup,
 * keepInBounds and handleTouch all share the same matrix.
 */
package taskstep;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView.ScaleType;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

public final class ZoomImageView extends AppCompatImageView {

    /**
     * Multipliers applied to baseScale: a fit scale of 0.5 gives mediumScale 1.0 and maxScale 2.0.
     */
    private static final float MAX_SCALE = 4.0f;
    private static final float MEDIUM_SCALE = 2.0f;
    public final Context context;
    public final Matrix matrix;
    public final int touchSlop;
    /**
     * Stays false until a layout pass runs with a drawable; once it is true the fit is never
     * recomputed, even after detach and reattach.
     */
    public boolean initialized;
    public float baseScale;
    public float maxScale;
    public float mediumScale;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public float lastX;
    public float lastY;
    /**
     * Number of pointers on the previous event; a change resets the drag origin.
     */
    public int lastPointerCount;
    public boolean isDragging;
    public boolean canScrollX;
    public boolean canScrollY;
    public boolean isZooming;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public OnLongClickListener longClickListener;
    public OnClickListener clickListener;

    public ZoomImageView(Context context) {
        super(context, null, 0);
        this.context = context;
        matrix = new Matrix();
        // setImageMatrix only takes effect with ScaleType.MATRIX.
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
        initDetectors();
    }

    /**
     * 根据当前图片的Matrix获得图片的范围
     *
     * @return 包围整个图片的矩形
     */
    private RectF getMatrixRectF() {
        // With no drawable the result is an empty rect at the origin, so every width and height
        // test sees 0.
        RectF rectF = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rectF.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on each global layout until initialization succeeds; without a drawable it returns
        // early and retries on a later layout.
        layoutListener = () -> {
            if (!initialized) {
                final int width = getWidth();
                final int height = getHeight();
                final Drawable d = getDrawable();
                if (null == d) {
                    return;
                }
                final int w = d.getIntrinsicWidth();
                final int h = d.getIntrinsicHeight();
                float scale = 1.0f;
                // Example in a 1080x1920 view: a 2160x1000 image gets 1080/2160 = 0.5, and a
                // 540x960 image is scaled up by min(2, 2) = 2.
                if (w > width && h < height) {
                    scale = (float) width / (float) w;
                } else if (h > height && w < width) {
                    scale = (float) height / (float) h;
                } else if (w > width && h > height) {
                    scale = Math.min((float) width / (float) w, (float) height / (float) h);
                } else if (w < width && h < height) {
                    scale = Math.min((float) width / (float) w, (float) height / (float) h);
                } else {
                    // Reached when a side equals the view's side. For a 1080x3000 image in
                    // 1080x1920, 3000/1080 ≈ 2.78 exceeds 1920/1080 ≈ 1.78, so scale = 1920/3000 =
                    // 0.64 and the height fits.
                    if (((float) h / (float) w) > ((float) height / (float) width)) {
                        scale = ((float) height) / ((float) h);
                    } else {
                        scale = ((float) width) / ((float) w);
                    }
                }
                baseScale = scale;
                maxScale = baseScale * MAX_SCALE;
                mediumScale = baseScale * MEDIUM_SCALE;
                // Centres the unscaled image using integer division (a 540-wide image in a
                // 1080-wide view gives dx = 270). Scaling about the view centre afterwards keeps
                // it centred.
                final int dx = getWidth() / 2 - w / 2;
                final int dy = getHeight() / 2 - h / 2;
                matrix.postTranslate(dx, dy);
                matrix.postScale(baseScale, baseScale, width / 2f, height / 2f);
                setImageMatrix(matrix);
                initialized = true;
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listener that onAttachedToWindow created; a fresh one is made on each
        // attach.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public float getScale() {
        final float[] values = new float[9];
        matrix.getValues(values);
        // Reads only the x scale factor; the initial fit scales x and y equally.
        return values[Matrix.MSCALE_X];
    }

    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        // Overrides View's method and keeps the listener only in this field, so the View's
        // built-in long-click handling never receives it; the same holds for the click listener
        // below.
        longClickListener = l;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        clickListener = l;
    }

    /**
     * 初始化手势检测器
     */
    public final void initDetectors() {
        scaleDetector = new ScaleGestureDetector(context, new ImageScaleListener(this));
        gestureDetector = new GestureDetector(context, new ImageGestureListener(this));
        // All touch events reach handleTouch, which consumes every one of them.
        setOnTouchListener(this::handleTouch);
    }

    /**
     * 获取当前Matrix的状态值，如果图片边缘已经超出View视图，则移动图像以确保图像边缘不在View视图以内
     */
    public final void keepInBounds() {
        final RectF matrixRectF = getMatrixRectF();
        float dx = 0;
        float dy = 0;
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        // On an axis where the image covers the view, any gap at either edge is closed. On an axis
        // where it is smaller, the checks below override this and centre it instead.
        if (matrixRectF.width() >= viewWidth) {
            if (matrixRectF.left > 0) {
                dx = -matrixRectF.left;
            }
            if (matrixRectF.right < viewWidth) {
                dx = viewWidth - matrixRectF.right;
            }
        }
        if (matrixRectF.height() >= viewHeight) {
            if (matrixRectF.top > 0) {
                dy = -matrixRectF.top;
            }
            if (matrixRectF.bottom < viewHeight) {
                dy = viewHeight - matrixRectF.bottom;
            }
        }
        if (matrixRectF.width() < viewWidth) {
            // Example: view width 1000 and image spanning 100..700 gives dx = 500 − 700 + 300 =
            // 100, so the image moves to 200..800.
            dx = viewWidth / 2f - matrixRectF.right + matrixRectF.width() / 2f;
        }
        if (matrixRectF.height() < viewHeight) {
            dy = viewHeight / 2f - matrixRectF.bottom + matrixRectF.height() / 2f;
        }
        // Only the matrix changes here; the image is redrawn once setImageMatrix is called with
        // it.
        matrix.postTranslate(dx, dy);
    }

    /**
     * 处理手势事件
     */
    public final boolean handleTouch(final View v, final MotionEvent event) {
        // When the gesture detector consumes an event, the scale detector and the pan logic never
        // see it.
        if (null != gestureDetector && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (null != scaleDetector) {
            scaleDetector.onTouchEvent(event);
        }
        float x = 0;
        float y = 0;
        final int pointerCount = event.getPointerCount();
        // Pans follow the centroid of all pointers: fingers at (100,200) and (300,400) give
        // (200,300).
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // When a finger is added or lifted the centroid jumps, so the origin is reset and dragging
        // restarts instead of moving the image by that jump.
        if (lastPointerCount != pointerCount) {
            isDragging = false;
            lastX = x;
            lastY = y;
        }
        lastPointerCount = pointerCount;
        final RectF matrixRectF = getMatrixRectF();
        switch (event.getAction()) {
            // Arrow cases don't fall through. While the image exceeds the view (0.01 absorbs float
            // rounding), a ViewPager grandparent is told not to intercept, so panning isn't taken
            // as a page swipe.
            case MotionEvent.ACTION_DOWN -> {
                if (matrixRectF.width() > getWidth() + 0.01 || matrixRectF.height() > getHeight() + 0.01) {
                    if (getParent().getParent() instanceof ViewPager) {
                        getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
            }
            case MotionEvent.ACTION_MOVE -> {
                if (matrixRectF.width() > getWidth() + 0.01 || matrixRectF.height() > getHeight() + 0.01) {
                    if (getParent().getParent() instanceof ViewPager) {
                        getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                float dx = x - lastX;
                float dy = y - lastY;
                if (!isDragging) {
                    // A drag starts only once the movement exceeds touchSlop: with a slop of 8, a
                    // move of (6,6) is about 8.49 and starts it.
                    isDragging = Math.sqrt((dx * dx) + (dy * dy)) > touchSlop;
                }
                if (isDragging && null != getDrawable()) {
                    canScrollX = true;
                    canScrollY = true;
                    // An axis on which the image is smaller than the view is locked, and is
                    // skipped by the edge clamp below.
                    if (matrixRectF.width() < getWidth()) {
                        dx = 0;
                        canScrollX = false;
                    }
                    if (matrixRectF.height() < getHeight()) {
                        dy = 0;
                        canScrollY = false;
                    }
                    matrix.postTranslate(dx, dy);
                    final RectF rect = getMatrixRectF();
                    float moveX = 0;
                    float moveY = 0;
                    final int width = getWidth();
                    final int height = getHeight();
                    // After moving, any gap that opened at an edge on a scrollable axis is pulled
                    // shut.
                    if (rect.top > 0 && canScrollY) {
                        moveY = -rect.top;
                    }
                    if (rect.bottom < height && canScrollY) {
                        moveY = height - rect.bottom;
                    }
                    if (rect.left > 0 && canScrollX) {
                        moveX = -rect.left;
                    }
                    if (rect.right < width && canScrollX) {
                        moveX = width - rect.right;
                    }
                    matrix.postTranslate(moveX, moveY);
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
            }
            case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Resetting to 0 makes the next gesture's first event reset lastX and lastY.
                lastPointerCount = 0;
            }
        }
        return true;
    }

}
