/*
 * Wraps a bitmap as a drawable painted as an anti-aliased circle filled through a bitmap shader.
 * The constructor fixes a diameter and stretches the bitmap to a square of that size when needed,
 * so one shader tile covers the circle exactly. draw centres the circle in the current bounds, and
 * the intrinsic size reports the diameter. Alpha and colour filter go to the one paint the shader
 * sits on.
 */
package com.obrozo.ziyoufang.view.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleImageDrawable extends Drawable {
	private Bitmap mBitmap;
	private Paint mPaint;
	private Matrix mMatrix;
	/**
	 * Diameter in pixels, and also the scaled bitmap's width and height and both intrinsic
	 * dimensions.
	 */
	private int mWidth;

	public CircleImageDrawable(Bitmap bitmap) {
		this(bitmap, -1);
	}

	/**
	 * A diameter of zero or less falls back to the bitmap's shorter side. For example, a 200x100
	 * bitmap gets 100 and is scaled to 100x100, while a 64x64 bitmap with no diameter is kept as
	 * given.
	 */
	public CircleImageDrawable(Bitmap bitmap, int diameter) {
		if (diameter > 0) {
			mWidth = diameter;
		} else {
			mWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
		}
		if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mWidth) {
			mBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mWidth, false);
		} else {
			mBitmap = bitmap;
		}
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		mMatrix = new Matrix();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setShader(shader);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Integer centre of the bounds; for example, bounds from 10 to 111 give x = 60.
		int x = (b.right + b.left) / 2;
		int y = (b.bottom + b.top) / 2;
		float[] values = new float[9];
		mMatrix.getValues(values);
		// Shifts the shader by the bounds' top-left corner, but only when no shift is stored yet
		// and the bounds do not start at the origin.
		if (values[Matrix.MTRANS_X] == 0 && values[Matrix.MTRANS_Y] == 0
				&& !(b.left == 0 && b.top == 0)) {
			// Move the shader to the bounds' origin so the bitmap lines up with the circle
			mPaint.getShader().getLocalMatrix(mMatrix);
			mMatrix.postTranslate(b.left, b.top);
			mPaint.getShader().setLocalMatrix(mMatrix);
		}
		// The radius uses integer division, so a diameter of 101 draws a radius of 50.
		canvas.drawCircle(x, y, mWidth / 2, mPaint);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mWidth;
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
	 * When no scaling was needed, mBitmap is the caller's own bitmap, so that bitmap is recycled
	 * too.
	 */
	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}
}
