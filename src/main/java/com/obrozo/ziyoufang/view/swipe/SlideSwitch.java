/*
 * Draws a pill-shaped switch whose knob position and track color both come from offset, which
 * setState pins to 0 or 1 and a drag moves in between. onTouchEvent records the press and starts a
 * drag only after the finger passes the touch slop. On release it goes through changeState, which
 * alone tells the listener, and only when the state really flips. setState changes the state
 * silently, and ACTION_CANCEL uses it to snap the knob back.
 */
package com.obrozo.ziyoufang.view.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * On/off switch: a rounded track (green when open, grey when closed) with a white knob. A tap
 * toggles it; a drag moves the knob and the side it is released on decides the state.
 */
public class SlideSwitch extends View {
	private static final int OPEN_COLOR = Color.rgb(0x2e, 0xb8, 0x72);
	private static final int CLOSE_COLOR = Color.rgb(0xcc, 0xcc, 0xcc);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	/**
	 * Pixels the finger must move before a press counts as a drag, so a slightly shaky tap still
	 * toggles.
	 */
	private final int touchSlop;
	private boolean isOpen = false;
	/** Knob position from 0 (closed) to 1 (open); follows the finger while dragging. */
	private float offset = 0;
	private float downX;
	private boolean dragging;
	private SlideListener listener;

	public interface SlideListener {
		void stateChange(boolean state);
	}

	public SlideSwitch(Context context) {
		this(context, null);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the state from code; the listener is not told.
	 */
	public void setState(boolean open) {
		isOpen = open;
		offset = open ? 1 : 0;
		invalidate();
	}

	public boolean isOpen() {
		return isOpen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density + 0.5f), widthMeasureSpec),
				resolveSize((int) (30 * density + 0.5f), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), radius = h / 2, inset = h / 10;
		// The track color flips at the halfway point, so it changes during a drag before the state
		// is committed.
		paint.setColor(offset > 0.5f ? OPEN_COLOR : CLOSE_COLOR);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		// The knob center runs from radius to w minus radius: for a 104 by 60 view it goes from 30
		// to 74, with a knob radius of 30 minus 6 = 24.
		float knobX = radius + offset * (w - h);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, radius, radius - inset, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				dragging = false;
				// Keeps scrolling parents from taking over a horizontal drag of the knob.
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - downX;
				if (!dragging && Math.abs(dx) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					// Travel is the knob's pixel range; the floor of 1 avoids dividing by zero
					// when the view is square or taller than it is wide.
					float travel = Math.max(1, getWidth() - getHeight());
					// The drag is measured from the committed state: closed, with travel 44 and dx
					// 30, gives offset 0.68, which already draws the open color; clamping keeps
					// the knob inside the track.
					offset = Math.max(0, Math.min(1, (isOpen ? 1 : 0) + dx / travel));
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				// A drag commits the side the knob ended on; a press that never passed the slop is
				// a tap and toggles.
				changeState(dragging ? offset > 0.5f : !isOpen);
				return true;
			case MotionEvent.ACTION_CANCEL:
				setState(isOpen);
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void changeState(boolean open) {
		// Compared before setState overwrites isOpen, so releasing a drag on the side it started
		// from redraws but fires no callback.
		boolean changed = open != isOpen;
		setState(open);
		if (changed && listener != null) {
			listener.stateChange(open);
		}
	}
}
