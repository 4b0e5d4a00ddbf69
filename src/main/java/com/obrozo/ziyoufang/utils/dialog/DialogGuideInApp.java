/*
 * A full-screen overlay that walks the user through a series of guide views one click at a time.
 * onCreateView inflates the caller's layout and treats the children of the container as the steps,
 * in order. onResume reveals step 0, and each click on the root or on a step shows the next step
 * with its start animation, optionally giving the previous step its end animation. The dialog is
 * dismissed once the clicks reach the number of start animations, or on the first click when none
 * were given. withLayout and withViewContainer must be set before show.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.other.Settings;

public class DialogGuideInApp extends DialogFragment implements ActivityString, OnClickListener{

	private View view;	
	private int mLayout;
	private int mViewContainer;
	private View[] guideViews;
	private Activity parentActivity;
	/**
	 * The number of clicks so far, which is also the index of the step being revealed. Step 0 is
	 * shown by onResume before any click.
	 */
	private int clickCount=0;
	
	private int mAnimChildView[];
	private int mStartAnimations[];
	private int mEndAnimations[];
	
	public DialogGuideInApp(){
		setStyle(DialogFragment.STYLE_NO_FRAME,R.style.fragment_dialog);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentActivity=getActivity();
		view=inflater.inflate(mLayout,null);
		ViewGroup guideGroup = (ViewGroup) view.findViewById(mViewContainer); 

		int guideViewsCount=guideGroup.getChildCount();	
		guideViews=new View[guideViewsCount];

		for (int i = 0; i < guideViewsCount; i++) {			
			guideViews[i]=guideGroup.getChildAt(i);
			// Steps are hidden and made clickable only when start animations exist. Without them,
			// every child stays visible and the first click on the root dismisses.
			if(mStartAnimations != null && mStartAnimations.length!=0){
				guideViews[i].setVisibility(View.INVISIBLE);
				guideViews[i].setOnClickListener(this);
			}
		}

		view.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {//每次点击显示下一个引导视图，全部显示后关闭
		clickCount++;
		// Example with 3 start animations and 3 children: clicks 1 and 2 reveal children 1 and 2.
		// Click 3 makes clickCount 3, which is not below 3, so the dialog dismisses.
		if(mStartAnimations != null && mStartAnimations.length>0 && clickCount<mStartAnimations.length){
			int startNum=mStartAnimations.length;
			// A mismatch between child and start-animation counts is detected only here, on a
			// click that reaches this branch, and not when the view is built.
			if(startNum!=guideViews.length){
				throw new IllegalNumberException(guideViews.length,startNum,"START");
			}
			
			//前一个view播放消失动画
			if(mEndAnimations != null && mEndAnimations.length>0) {
				// The end array is indexed by clickCount − 1, so it needs an entry for each step
				// that gets replaced. The previous step receives its end animation, but its
				// visibility is not changed.
				guideViews[clickCount].setVisibility(View.VISIBLE);	
				guideViews[clickCount-1].setAnimation(
						AnimationUtils.loadAnimation(parentActivity, mEndAnimations[clickCount-1]));
				guideViews[clickCount].setAnimation(
						AnimationUtils.loadAnimation(parentActivity, mStartAnimations[clickCount]));
			}
			else
			{
				guideViews[clickCount].setVisibility(View.VISIBLE);	
				guideViews[clickCount].setAnimation(
						AnimationUtils.loadAnimation(parentActivity, mStartAnimations[clickCount]));
			}
		}else{
			dismiss();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if( getDialog() != null )
		{
			WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
    		lp.gravity = Gravity.TOP | Gravity.LEFT;
    		// The window is sized to the full screen size reported by Settings.
    		Point p = Settings.getScreenSize();
    		lp.width  = p.x;
    		lp.height = p.y;
    		
    		getDialog().getWindow().setAttributes( lp );
    		// Touches outside do not close the overlay, so it closes only through the click
    		// sequence.
    		getDialog().setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();		
		if(mStartAnimations != null && mStartAnimations.length!=0){
			guideViews[0].setVisibility(View.VISIBLE);
			guideViews[0].setAnimation(
					AnimationUtils.loadAnimation(parentActivity, mStartAnimations[0]));
		}
	}

	public DialogGuideInApp withAnimChildrenView(int[] childrenView){		
		this.mAnimChildView=childrenView;
		return this;
	}

	public DialogGuideInApp withLayout(int layout){
		this.mLayout=layout;
		return this;
	}

	public DialogGuideInApp withViewContainer(int id){
		this.mViewContainer=id;
		return this;
	}

	public DialogGuideInApp withStartAnimations(int[] startAnimations){
		this.mStartAnimations=startAnimations;
		return this;
	}
	
	public DialogGuideInApp withEndAnimations(int[] endAnimations){
		this.mEndAnimations=endAnimations;
		return this;
	}

	/**
	 * Thrown from onClick when the number of children and the number of animations differ. The
	 * two-number constructor puts both counts and the animation kind into the message.
	 */
	class IllegalNumberException extends IllegalStateException{

		public IllegalNumberException() {
			this("The number of child views must be the same as the number of animations.");
		}

		public IllegalNumberException(int childViewCount,int animationCount,String Type){
			this("The number of child views must be the same as the number of "+Type+"animations. Child views count:"
					+childViewCount+" "+Type+" animationscount: "+animationCount);
		}
		
		public IllegalNumberException(String error) {
			super(error);
		}
	}	
}
