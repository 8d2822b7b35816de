/*
 * Shows a bitmap fitted and centred in the view, with pinch zoom between 1x and 5x, double-tap to
 * switch between fit and 2x, and one-finger drag while zoomed. All transforms build up in one
 * Matrix: onSizeChanged sets the fitted state, zoom and drag post further scale or translation
 * onto it, and constrain then re-centres or clamps the edges. scale is measured relative to the
 * fit.
 */
package com.ixrizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class ZoomPhoto extends View {
    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector pinch;
    private final GestureDetector taps;
    /**
     * base is the fit factor; lastX and lastY hold the previous touch point for drag deltas.
     */
    private float scale = 1f, base, lastX, lastY;

    ZoomPhoto(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setContentDescription("Foto ampliable. Pellizcá para acercar.");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector receiving the gesture, which
            // double-tap detection needs.
            public boolean onDown(MotionEvent event) { return true; }
            public boolean onDoubleTap(MotionEvent event) {
                // Any zoom above 1.1 returns to the fit; otherwise the view zooms to 2x around the
                // tapped point.
                zoom(scale > 1.1f ? 1f : 2f, event.getX(), event.getY());
                return true;
            }
        });
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (bitmap == null || width <= 0 || height <= 0) return;
        // For example, a 1000×500 bitmap in a 400×400 view gives min(0.4, 0.8) = 0.4, so it is
        // drawn at 400×200 and shifted down by 100.
        base = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Any resize discards the current zoom and pan.
        scale = 1f; matrix.setScale(base, base);
        matrix.postTranslate((width - bitmap.getWidth() * base) / 2f,
                (height - bitmap.getHeight() * base) / 2f);
    }

    private RectF bounds() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect); return rect;
    }

    // Centres the image on an axis where it fits, otherwise keeps its edges from leaving the view.
    private void constrain() {
        RectF rect = bounds(); float dx = 0, dy = 0;
        if (rect.width() <= getWidth()) dx = getWidth() / 2f - rect.centerX();
        else if (rect.left > 0) dx = -rect.left; else if (rect.right < getWidth()) dx = getWidth() - rect.right;
        if (rect.height() <= getHeight()) dy = getHeight() / 2f - rect.centerY();
        else if (rect.top > 0) dy = -rect.top; else if (rect.bottom < getHeight()) dy = getHeight() - rect.bottom;
        matrix.postTranslate(dx, dy);
    }

    private void zoom(float nextScale, float focusX, float focusY) {
        if (bitmap == null) return;
        // For example, at scale 2 a request for 8 is clamped to 5, so a factor of 2.5 is applied
        // about the focus point.
        nextScale = Math.max(1f, Math.min(5f, nextScale));
        float factor = nextScale / scale; matrix.postScale(factor, factor, focusX, focusY);
        scale = nextScale; constrain(); invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        pinch.onTouchEvent(event); taps.onTouchEvent(event);
        // When a finger lifts, the point kept is that of a finger that stays down.
        int keep = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        float x = event.getX(keep), y = event.getY(keep);
        // Panning happens only with one finger, while zoomed and not mid-pinch, so it never fights
        // the scale gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pinch.isInProgress()
                && event.getPointerCount() == 1 && scale > 1f) {
            matrix.postTranslate(x - lastX, y - lastY); constrain(); invalidate();
        }
        // Updating on every event, including the down event, makes the first move's delta start
        // from the touch-down point.
        lastX = x; lastY = y; return true;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (bitmap != null) canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Once recycled, bitmap becomes null, so drawing, zoom and touch handling all do nothing.
     */
    void release() { if (bitmap != null) { bitmap.recycle(); bitmap = null; } }
}
