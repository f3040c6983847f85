/*
 * The image is drawn with baseMatrix, which fits and centres the drawable in the view and is
 * rebuilt by resetZoom, followed by zoomMatrix, which collects the pinches, pans and fling steps.
 * Every change goes through applyMatrix, which combines the two into drawMatrix, moves the image
 * back within its bounds using fix, and adds that correction to zoomMatrix as well. Each touch
 * goes to both gesture detectors. A fling is played back one frame at a time by stepFling, which
 * reads the OverScroller.
 */
package in.lanbemex.android.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image preview that can be pinched to zoom (1x to 4x of the fitted image), dragged and flung
 * while zoomed, and double-tapped to switch between 1x and 2x. At 1x the image is fitted and
 * centred, and touches are left to the parent (e.g. a pager).
 */
public class TouchImageViewFling extends AppCompatImageView {
    /**
     * Limits zoom, which zoomBy measures against the fitted size, not against the drawable's own
     * pixels.
     */
    public static final float MAX_ZOOM = 4f;

    public final Matrix baseMatrix = new Matrix();
    public final Matrix zoomMatrix = new Matrix();
    public final Matrix drawMatrix = new Matrix();
    /**
     * The scale held in zoomMatrix. zoomBy and resetZoom keep it in step, and onTouchEvent uses it
     * to decide whether the parent may take the touch.
     */
    public float zoom = 1f;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final OverScroller scroller;
    /**
     * The scroller position at the previous fling frame; a fling starts from 0,0, so each frame
     * pans by the difference.
     */
    public int lastFlingX, lastFlingY;

    public TouchImageViewFling(Context context) {
        this(context, null);
    }

    public TouchImageViewFling(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly, because this class's own setScaleType ignores every value.
        super.setScaleType(ScaleType.MATRIX);
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling; returning true lets the detector go on to report
                // scrolls and flings for this gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the previous position minus the current one, so they are negated
                // to move the image with the finger.
                panBy(-dx, -dy);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                lastFlingX = 0;
                lastFlingY = 0;
                // The limits are left open because applyMatrix already keeps the image in bounds
                // on every frame.
                scroller.fling(0, 0, (int) vx, (int) vy, Integer.MIN_VALUE, Integer.MAX_VALUE,
                        Integer.MIN_VALUE, Integer.MAX_VALUE);
                postOnAnimation(TouchImageViewFling.this::stepFling);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The factor gives a zoom of exactly 1 or 2: at zoom 3 the factor is 1/3, which
                // gives 1; at zoom 1 the factor is 2.
                zoomBy((zoom > 1f ? 1f : 2f) / zoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Zooming needs the matrix; any other type is ignored.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set an image before this class's fields exist.
        if (scroller != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change drops the user's zoom and pan and fits the image again.
        resetZoom();
    }

    public void resetZoom() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        // Until the view and the drawable both have a size, baseMatrix stays the identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public void zoomBy(float factor, float focusX, float focusY) {
        // For example, zoom 3.5 with factor 1.5 would give 5.25, which is clamped to 4; the factor
        // becomes 4 / 3.5 ≈ 1.143, so only the allowed part is applied.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    public void panBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    public void stepFling() {
        // The chain of posted frames ends when the scroller finishes, including when onDown stops
        // it.
        if (scroller.isFinished() || !scroller.computeScrollOffset()) {
            return;
        }
        int x = scroller.getCurrX();
        int y = scroller.getCurrY();
        // For example, a previous x of 100 and a current x of 130 pan the image by 30.
        panBy(x - lastFlingX, y - lastFlingY);
        lastFlingX = x;
        lastFlingY = y;
        postOnAnimation(this::stepFling);
    }

    /** Keeps the image covering the view where it is larger, and centred where it is smaller. */
    public void applyMatrix() {
        Drawable drawable = getDrawable();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = fix(rect.left, rect.right, getWidth());
            float dy = fix(rect.top, rect.bottom, getHeight());
            // Also added to zoomMatrix, so the next gesture starts from the corrected position and
            // pans beyond the edge do not add up.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Returns the shift for one axis. An image 200 wide in a 300 view with its left edge at 10
     * gives (300 - 200) / 2 - 10 = 40, which centres it. A wider image whose left edge is at 20
     * gives -20.
     */
    public static float fix(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the image keeps the gesture; at 1x a pager may take horizontal swipes.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        // Every event is used, so a down always starts a gesture that both detectors then follow.
        return true;
    }
}
