/*
 * Paints a bitmap as a rounded rectangle, with a corner radius that falls back to 30 when a
 * negative radius is given. Bounds are kept in a float rect. Every bounds change funnels into
 * setBounds(RectF), which rescales the bitmap to the rect size and puts a new shader on the shared
 * paint. addBounds shifts or resizes that rect edge by edge. draw then moves the shader to the
 * rect's corner, so the image follows the rect wherever it goes.
 */
package com.obrozo.ziyoufang.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundImageDrawable extends Drawable {
	private Paint mPaint;
	private Bitmap mBitmap;
	private BitmapShader bitmapShader;
	/**
	 * Corner radius in pixels, used for both axes; zero gives square corners.
	 */
	private int mRadius;
	private static final int DefaultRadius = 30;
	private RectF rectF;
	private Matrix mMatrix = new Matrix();

	public RoundImageDrawable(Bitmap bitmap) {
		this(bitmap, -1);
	}

	public RoundImageDrawable(Bitmap bitmap, int radius) {
		mBitmap = bitmap;
		bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setShader(bitmapShader);
		if (radius >= 0) {
			mRadius = radius;
		} else {
			mRadius = DefaultRadius;
		}
		// This goes through the overridden setBounds, so rectF is non-null from here on; the sizes
		// already match, so no rescale happens.
		setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

	}
 
	/**
	 * Returns the stored rect itself, not a copy, so edits to it move what draw paints.
	 */
	public RectF 
	getBoundsF() {
		return rectF;
	}

	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * Adds each argument to the matching edge, changing the stored rect in place. When left equals
	 * right and top equals bottom, the rect only moves and setBounds is skipped; for example,
	 * addBounds(5, 0, 5, 0) shifts it 5 to the right. Otherwise the size changes: a 100-wide rect
	 * given addBounds(0, 0, 20, 0) becomes 120 wide, and the bitmap is rescaled to 120. Does
	 * nothing before any rect exists.
	 */
	public void addBounds(int left, int top, int right, int bottom) {
		if (rectF != null) {
			rectF.set(rectF.left + left, rectF.top + top, rectF.right + right,
					rectF.bottom + bottom);
			if (left != right || top != bottom) {
				setBounds(rectF);
			}
		}

	}

	/**
	 * Moves the rect by x and y while keeping its size, so no rescale happens.
	 */
	public void addBounds(int x, int y) {
		addBounds(x, y, x, y);
	}

	/**
	 * Rescales the bitmap to the rect size, truncated to int, and rebuilds the shader; an empty
	 * rect keeps the bitmap. The rect is held by reference, so later edits by the caller change
	 * what draw uses.
	 */
	public void setBounds(RectF rectF) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int desW = (int) (rectF.right - rectF.left);
		int desH = (int) (rectF.bottom - rectF.top);
		// The sizes are cast down first; for example, a rect spanning 10.5 to 110.9 gives desW =
		// 100.
		if ((w != desW || h != desH) && desW > 0 && desH > 0) {
			mBitmap = Bitmap.createScaledBitmap(mBitmap, desW, desH, false);
			bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			mPaint.setShader(bitmapShader);
		}
		this.rectF = rectF;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Integer bounds from the framework land here and get a fresh rect each time.
		setBounds(new RectF(left, top, right, bottom));
	}

	@Override
	public void draw(Canvas canvas) {
		// The shader starts at the rect's top-left corner, wherever the rect has moved.
		mMatrix.setTranslate(rectF.left, rectF.top);
		bitmapShader.setLocalMatrix(mMatrix);
		canvas.drawRoundRect(rectF, mRadius, mRadius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * mBitmap is the caller's bitmap until a rescale replaces it, so this may recycle the caller's
	 * bitmap.
	 */
	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

}
