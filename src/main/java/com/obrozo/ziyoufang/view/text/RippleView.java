/*
 * Draws a translucent circle under a TextView's text, centered on the touch point. A press starts
 * a spread animation whose updates grow radius toward targetRadius. When the spread ends it chains
 * into a fade, unless hover is set and the finger is still down, in which case release starts the
 * fade. Each new animation cancels the one before, and touch events still go on to TextView so
 * clicks work.
 */
package com.obrozo.ziyoufang.view.text;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text button that draws a circle spreading from the touch point under its text. With hover set,
 * the circle stays while the finger is down and fades after release; without it, it fades as
 * soon as it has spread.
 */
public class RippleView extends TextView {
	private static final long SPREAD_MS = 300;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int rippleColor = Color.GRAY;
	private float rippleAlpha = 0.3f;
	/** Largest radius of the circle; 0 means reach the farthest corner. */
	private int maxRadius = 0;
	private boolean hover = false;
	private float touchX, touchY, radius, fade = 1f;
	private boolean pressed;
	private ValueAnimator animator;

	public RippleView(Context context) {
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * @param alpha opacity of the circle, from 0 to 1
	 */
	public void setRippleColor(int color, float alpha) {
		rippleColor = color;
		rippleAlpha = alpha;
	}

	public void setMaxRadiusOnTouch(int radius) {
		maxRadius = radius;
	}

	public void setHover(boolean hover) {
		this.hover = hover;
	}

	/**
	 * Without a fixed maximum, the radius reaches the farthest corner: touching a 200 by 100 view
	 * at 50, 20 gives dx 150, dy 80 and a radius of 170.
	 */
	private float targetRadius() {
		if (maxRadius > 0) {
			return maxRadius;
		}
		float dx = Math.max(touchX, getWidth() - touchX), dy = Math.max(touchY, getHeight() - touchY);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchX = event.getX();
				touchY = event.getY();
				pressed = true;
				animate(0f, 1f);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				// A spread still running fades by itself when it ends, now that pressed is false,
				// so only a finished or absent animation needs a fade here.
				if (animator == null || !animator.isRunning()) {
					animate(1f, 0f);
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Spreads the circle from 0 to 1 of its radius, or fades it out from 1 to 0.
	 */
	private void animate(final float from, final float to) {
		// Cancelling first leaves one animator driving radius and fade; called from the spread's
		// own update, this cancels the spread just before the fade starts.
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(from, to);
		animator.setDuration(SPREAD_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				if (to > from) {
					// targetRadius is read on every frame, so the circle follows a size change
					// during the spread.
					radius = value * targetRadius();
					fade = 1f;
					// Spread finished: fade unless the finger still holds a hover ripple.
					if (value >= 1f && !(hover && pressed)) {
						animate(1f, 0f);
					}
				} else {
					// While fading, the radius stays where the spread left it and only the opacity
					// drops.
					fade = value;
				}
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (radius > 0 && fade > 0) {
			paint.setColor(rippleColor);
			// setColor also sets the paint's alpha, so the alpha is applied after it; with the
			// default 0.3 and no fade that is 76 of 255.
			paint.setAlpha((int) (255 * rippleAlpha * fade));
			canvas.drawCircle(touchX, touchY, radius, paint);
		}
		// The circle is drawn before super.onDraw so the text stays on top of it.
		super.onDraw(canvas);
	}
}
