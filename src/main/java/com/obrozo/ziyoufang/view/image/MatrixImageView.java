/*
 * All display state lives in one Matrix. fitImage resets it to the fitted scale whenever the
 * drawable or the view size changes, and gestures post a scale or a translation onto it. Every
 * gesture change then goes through applyMatrix, which maps the drawable bounds and shifts the
 * matrix back into place. Zoom stays between fitScale and MAX_ZOOM times fitScale because each
 * factor is clamped against the current scale read from the matrix.
 */
package com.obrozo.ziyoufang.view.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image that starts fitted to the view and centred; two fingers zoom it (up to four times the
 * fitted size), one finger drags it while it is larger than the view, a double tap toggles
 * between fitted and twice that, and a long press still reaches the long-click listener.
 */
public class MatrixImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private final Matrix matrix = new Matrix();
	private final RectF rect = new RectF();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private float fitScale = 1f;

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A scale more than one percent above fitted counts as zoomed and goes back to
				// fitted; otherwise the image zooms to twice fitted, so fitScale 0.5 at scale 0.5
				// gives a factor of 2.
				zoomBy(currentScale() > fitScale * 1.01f ? fitScale / currentScale()
						: 2 * fitScale / currentScale(), e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the image to fit inside the view and centres it.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// Before layout, or without an intrinsic size, there is nothing to fit against;
		// onSizeChanged calls this again once the view has a size.
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
		fitScale = Math.min(getWidth() / (float) dw, getHeight() / (float) dh);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		// Reading the x scale alone is enough because every scale set here is uniform and the
		// matrix is never rotated.
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = currentScale();
		// At scale 1 with fitScale 0.5, the factor is held between 0.5 and 2, so the result stays
		// between fitted and four times fitted.
		factor = Math.max(fitScale / scale, Math.min(factor, fitScale * MAX_ZOOM / scale));
		matrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the image centred on an axis where it is smaller than the view, and its edges outside
	 * the view where it is larger.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		matrix.postTranslate(correction(rect.left, rect.right, getWidth()),
				correction(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int size) {
		if (end - start <= size) {
			// Centres a short side: a 300 px wide image starting at 50 in a 500 px view is shifted
			// by 50, so it starts at 100.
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
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always returning true keeps the rest of the gesture coming, and the scale detector goes
		// first so that a pinch does not also drag.
		return true;
	}
}
