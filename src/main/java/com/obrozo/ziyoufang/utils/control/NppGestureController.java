/*
 * Turns raw touch events into direction callbacks for fling gestures. onTouch hands each event to
 * a GestureDetector that uses this object as its listener, and the detector calls back onFling.
 * onFling checks the horizontal axis first, then the vertical one, and runs a deprecated direction
 * hook plus fling(FlingType) for each axis whose distance and speed pass uptoGrade. Subclasses
 * tune this by overriding the threshold getters and the canFling, canHorizontalFling,
 * canVerticalFling and sameTime switches.
 */
package com.obrozo.ziyoufang.utils.control;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class NppGestureController implements GestureDetector.OnGestureListener,
		View.OnTouchListener {
	
	private GestureDetector mGestureDetector;
	
	public NppGestureController(Activity activity) {
		mGestureDetector = new GestureDetector(activity, this);
		mGestureDetector.setIsLongpressEnabled(true);
	}

	/**
	 * Returning true here makes onTouch claim ACTION_DOWN, so the view keeps sending the later
	 * move and up events that onFling depends on.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Vertical is tested only if no horizontal fling fired or sameTime() allows both, so with the
	 * defaults a diagonal swipe can fire two types. Equal start and end on an axis fires nothing
	 * for that axis. Example: (500,800) to (100,700) with vX=-900, vY=-200 gives ToLeft only,
	 * because the vertical pair (100, 200) fails every gate.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		float oldX = e1.getX(), newX = e2.getX();
		float oldY = e1.getY(), newY = e2.getY();
		if (canFling()) {
			boolean horizontalFling = false;
			if(canHorizontalFling() && uptoGrade(Math.abs(oldX - newX), Math.abs(vX))){
				horizontalFling = true;
				if (oldX > newX) {
					rightToLeft();
					fling(FlingType.ToLeft);
				}else if(oldX < newX){
					leftToRight();
					fling(FlingType.ToRight);
				}
			}
			if((!horizontalFling || sameTime())){
				if(canVerticalFling() && uptoGrade(Math.abs(oldY - newY), Math.abs(vY))){
					if (oldY > newY){
						bottomToTop();
						fling(FlingType.ToTop);
					}
					else if(oldY < newY){
						topToBottom();
						fling(FlingType.ToBottom);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Three alternative gates: a long distance at modest speed, a high speed over a short
	 * distance, or a middle pair. With the defaults these are (600 px, 100), (100 px, 600) and
	 * (200 px, 300), with speeds in px/s.
	 */
	private boolean uptoGrade(float distance, float velocity){
		return (distance >= getFlingMaxDistance() && velocity >= getFlingMinSpeed()) || (velocity >= getFlingMaxSpeed() && distance >= getFlingMinDistance()) || (distance >= getFlingMixDistance() && velocity >= getFlingMixSpeed());
	}

	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
	
	protected float getFlingMaxDistance(){
		return 600;
	}
	
	protected float getFlingMaxSpeed(){
		return 600;
	}
	
	protected float getFlingMinDistance(){
		return 100;
	}
	
	protected float getFlingMinSpeed(){
		return 100;
	}
	
	protected float getFlingMixDistance(){
		return 200;
	}

	protected float getFlingMixSpeed(){
		return 300;
	}
	
	protected boolean canFling(){
		return true;
	}
	
	/**
	 * 可以支持水平Fling
	 */
	protected boolean canHorizontalFling(){
		return true;
	}
	
	/**
	 * 允许水平/垂直同时Fling
	 */
	protected boolean sameTime(){
		return true;
	}
	
	/**
	 * 可以支持垂直Fling
	 */
	protected boolean canVerticalFling(){
		return true;
	}

	public static enum FlingType{
		ToLeft,ToRight,ToTop,ToBottom,
	}
	
	/**
	 * Empty hook, called right after the matching deprecated hook, so overriding either one
	 * receives the fling.
	 */
	protected void fling(FlingType type){
		
	}

	@Deprecated
	protected void rightToLeft() {
		
	}
	
	@Deprecated
	protected void leftToRight() {
		
	}
	
	@Deprecated
	protected void bottomToTop() {
		
	}
	
	@Deprecated
	protected void topToBottom() {
		
	}
}
