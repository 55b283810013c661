/*
 * Shows a drawable through an image matrix that touch handling updates: a ScaleGestureDetector
 * zooms around the pinch focus, single-finger moves pan, and fixTrans after each change keeps the
 * image centred or edge to edge. saveScale tracks zoom relative to the fitted base scale, which
 * fitScreen restores whenever the view's size changes. The mode field records the gesture in
 * progress. ACTION_UP turns a short drag into CLICK so click listeners can read getMode(), and a
 * consumed long press suppresses that click.
 */
package com.midefen.apps.xvf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// The zoomable image of Foto: pinch to zoom, drag to pan, tap (click) and long press.
// Scale 1 is the image fitted in the view; a drag past the image's edge is kept in draggedout.
public class TouchImageView extends ImageView {
    /**
     * A touch starts as DRAG; onScaleBegin switches it to ZOOM, and ACTION_UP settles it to CLICK
     * or NONE, or from ZOOM to NONE.
     */
    static final int NONE = 0, DRAG = 1, ZOOM = 2, CLICK = 3;
    /**
     * Pixels a finger may move on each axis between down and up and still count as a tap.
     */
    static final float CLICKMOVE = 10f;

    Matrix matrix = new Matrix();
    /**
     * Last touch point; zoomSmart zooms around it.
     */
    PointF last = new PointF();
    /**
     * Sum of the horizontal drag the image edge refused since the last touch down or fit, e.g.
     * pulling 120 px past the right edge adds -120.
     */
    float draggedout = 0;
    private final PointF start = new PointF();
    private int mode = NONE;
    private boolean longpressed;
    private float saveScale = 1f;
    private int viewWidth, viewHeight;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode = ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so saveScale stays between 1 and MaxZoom: at saveScale 2, a
                // pinch factor of 0.3 is raised to 0.5, landing on 1.
                float factor = Math.max(1f / saveScale, Math.min(Envirs.MaxZoom / saveScale, detector.getScaleFactor()));
                saveScale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTrans();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Counts only if no pinch is running and a long-click listener consumed it;
                // ACTION_UP then skips performClick.
                longpressed = mode != ZOOM && performLongClick();
            }
        });
    }

    /**
     * Fit-inside factor: a 4000x3000 image in a 1080x1920 view gives min(0.27, 0.64) = 0.27.
     * Returns 1 with no drawable or no intrinsic size.
     */
    public float getBaseScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return 1f;
        return Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
    }

    // The factor, over the base scale, at which the image fills the view's height (panoramas)
    public float getCropScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicHeight() <= 0) return 1f;
        // For that same image, 1920 / 3000 / 0.27 ≈ 2.37.
        return (float) viewHeight / d.getIntrinsicHeight() / getBaseScale();
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getImageWidth() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    // Tells the view the scale that its matrix now has
    public void setScale(float scale) {
        // Only the number changes; the matrix stays as the caller set it.
        saveScale = scale;
    }

    public float getScale() {
        return saveScale;
    }

    public int getMode() {
        return mode;
    }

    public void fitScreen() {
        Drawable d = getDrawable();
        // Reset before the early return, so a missing drawable or an unsized view still reads as
        // unzoomed.
        saveScale = 1f;
        draggedout = 0;
        if (d == null || viewWidth == 0 || viewHeight == 0) return;
        float scale = getBaseScale();
        matrix.setScale(scale, scale);
        // Centres the fitted image: that 4000x3000 image becomes 1080x810 and is shifted down by
        // (1920 - 810) / 2 = 555.
        matrix.postTranslate((viewWidth - scale * d.getIntrinsicWidth()) / 2f, (viewHeight - scale * d.getIntrinsicHeight()) / 2f);
        setImageMatrix(matrix);
    }

    // Zooms in by factor at the last touch, or back to fitted when already zoomed
    public void zoomSmart(float factor) {
        // Any zoom above fitted makes this call toggle back instead of zooming further.
        if (saveScale > 1f) {
            fitScreen();
            return;
        }
        // Capped so that, starting from scale 1, the result does not exceed MaxZoom.
        factor = Math.min(factor, Envirs.MaxZoom);
        saveScale *= factor;
        matrix.postScale(factor, factor, last.x, last.y);
        fixTrans();
    }

    // Moves the image by dx, dy as far as its edges allow; returns the part of dx that was left over
    private float fixTrans(float dx, float dy) {
        // Reads the current scale and translation; w and h are the displayed image size.
        float[] v = new float[9];
        matrix.getValues(v);
        Drawable d = getDrawable();
        // With no drawable nothing moves, and the whole dx is reported as left over.
        if (d == null) return dx;
        float w = v[Matrix.MSCALE_X] * d.getIntrinsicWidth(), h = v[Matrix.MSCALE_Y] * d.getIntrinsicHeight();
        float x = clamp(v[Matrix.MTRANS_X] + dx, viewWidth, w), y = clamp(v[Matrix.MTRANS_Y] + dy, viewHeight, h);
        matrix.postTranslate(x - v[Matrix.MTRANS_X], y - v[Matrix.MTRANS_Y]);
        setImageMatrix(matrix);
        // Leftover dx: with view 1080, width 2160, trans -1000 and dx -200, the request for -1200
        // is clamped to -1080, returning -120. Vertical excess is dropped.
        return v[Matrix.MTRANS_X] + dx - x;
    }

    private void fixTrans() {
        fixTrans(0, 0);
    }

    // A translation that keeps content of size content in a view of size view: centred when smaller, else no gap
    private static float clamp(float trans, float view, float content) {
        if (content <= view) return (view - content) / 2f;
        // Keeps trans in [view - content, 0], so no gap shows at either edge.
        return Math.max(view - content, Math.min(0, trans));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // Any zoom is lost on a resize, since the base scale depends on the new size.
        fitScreen();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detectors run first so onScaleBegin can set ZOOM before the switch, which stops the
        // pan below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(curr);
                start.set(curr);
                draggedout = 0;
                longpressed = false;
                mode = DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    draggedout += fixTrans(curr.x - last.x, curr.y - last.y);
                    last.set(curr);
                }
                break;
            case MotionEvent.ACTION_UP:
                last.set(curr);
                if (mode == DRAG)
                    mode = Math.abs(curr.x - start.x) < CLICKMOVE && Math.abs(curr.y - start.y) < CLICKMOVE ? CLICK : NONE;
                // Click listeners run with mode already settled, so they see CLICK, NONE, or ZOOM
                // after a pinch.
                if (!longpressed) performClick();
                if (mode == ZOOM) mode = NONE;
                break;
        }
        // Consumes every event so the rest of the gesture keeps arriving here.
        return true;
    }
}
