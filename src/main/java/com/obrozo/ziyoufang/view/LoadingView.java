/*
 * Redraws itself on every frame while visible, taking the arc's start angle from the uptime clock,
 * so it keeps no animator or state. It measures to 40 dp square unless the parent asks for a
 * smaller or exact size.
 */
package com.obrozo.ziyoufang.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinner shown while something loads: a grey ring with a green arc that turns once a second
 * while the view is visible.
 */
public class LoadingView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = paint.getStrokeWidth();
		// The stroke is centred on the oval's edge, so insetting by a full stroke width keeps the
		// whole ring inside the view.
		float size = Math.min(getWidth(), getHeight()) - 2 * inset;
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		oval.set(left, top, left + size, top + size);
		paint.setColor(Color.LTGRAY);
		canvas.drawOval(oval, paint);
		paint.setColor(Color.rgb(0x2e, 0xb8, 0x72));
		// Maps the milliseconds within the current second to degrees: 250 ms gives a start of 90
		// degrees, the bottom of the ring, since drawArc counts clockwise from three o'clock.
		float angle = (SystemClock.uptimeMillis() % 1000) * 360 / 1000f;
		canvas.drawArc(oval, angle, 90, false, paint);
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
