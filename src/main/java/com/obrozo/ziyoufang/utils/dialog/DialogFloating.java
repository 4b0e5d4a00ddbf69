/*
 * A small frameless popup with two text buttons, drawn just above a screen point given by
 * withPosition. The with* setters store position, texts, listeners and animation type, and must
 * run before show, because the fields are read only later. onCreateView inflates the layout, sets
 * the texts and computes the pixel size. onStart then places and sizes the window from mX/mY and
 * plays the entry animation on the inflated view. A click on either button runs that button's
 * optional listener and then dismisses.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.effects.BaseEffects;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.display.DisplayUtils;

public class DialogFloating extends DialogFragment implements ActivityString,OnClickListener {
	// Attribute	
	private View view;
	
	private TextView button1;
	private String button1Text=ApplicationNiupp.getInstance().getString(R.string.report);
	private OnClickListener button1Listener;
	
	private TextView button2;
	private String button2Text=ApplicationNiupp.getInstance().getString(R.string.collect);
	private OnClickListener button2Listener;

	private int mX = 0;
	private int mY = 0;
	/**
	 * Fixed pixel amount subtracted from mX in onStart, so the window's left edge sits 86 px left
	 * of the given point.
	 */
	private int widthOffset=86;//底端点的x坐标与(mX mY)的偏移
	/**
	 * Replaced in onStart by 1.75 × height. For example, if height came out as 80 px, heightOffset
	 * is 140 and the window top sits at mY − 140.
	 */
	private float heightOffset=70;//在onStart中按height重新计算
	private int width;
	private int height;
	private int mDuration = -1;	
	private Effectstype type = Effectstype.Slideright;

	private boolean mCancelable = true;
	
	// Constructors
	public DialogFloating(){
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.floating_dialog);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_floating, null);
		button1 = (TextView)view.findViewById(R.id.button1);
		button2 = (TextView)view.findViewById(R.id.button2);

		// Set button texts
		button1.setText(this.button1Text);
		button2.setText(this.button2Text);

		button1.setOnClickListener(this);
		button2.setOnClickListener(this);

   		setCancelable(mCancelable);
		
		// Computed here because onStart runs after onCreateView and reads width and height when it
		// sizes the window.
		width=DisplayUtils.dipTopx(getActivity(), 121);
		height=DisplayUtils.dipTopx(getActivity(), 40);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// change the dialog location
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		
		// 底端点位于(mX,mY)的中央上方
		heightOffset=1.75f*height;
		
		// With TOP|LEFT gravity, lp.x and lp.y act as offsets from the top-left corner, so the
		// values below place the window directly.
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = mX-widthOffset;// x位置
		lp.y = (int)(mY-heightOffset);// y位置

		lp.width = width;
		lp.height = height;

		getDialog().getWindow().setAttributes(lp);
		// Any touch outside the popup closes it, even when mCancelable is false.
		getDialog().setCanceledOnTouchOutside(true);// 点击其他地方隐藏dialog
		
		startAnimator();
	}
	
	@Override
	public void onResume(){
		super.onResume();		
	}
	
	/**
	 * The point is read only in onStart, so it must be set before show.
	 */
	public DialogFloating withPosition(int x,int y){
		mX=x;
		mY=y;
		return this;
	}
	
	public DialogFloating withCancelable(boolean cancleable){
		this.mCancelable=cancleable;
		return this;
	}
	
	public DialogFloating withButton2Text(String text){
		this.button2Text=text;
		return this;
	}
	
	public DialogFloating withButton2Listener(OnClickListener listener){
		this.button2Listener=listener;
		return this;
	}

	public DialogFloating withButton1Text(String text){
		this.button1Text=text;
		return this;
	}
	
	public DialogFloating withButton1Listener(OnClickListener listener){
		this.button1Listener=listener;
		return this;
	}
	
	/**
	 * A null type selects Fadein, while the field's initial value is Slideright.
	 */
	public DialogFloating withAnimator(Effectstype type){
		if(type==null)
		{
			this.type = Effectstype.Fadein;
		}
		else
		{
			this.type = type;
		}
		
		return this;
	}
	
	/**
	 * Adds the fragment to the activity's FragmentManager with a null tag.
	 */
	public void show(Activity activity){
		super.show(activity.getFragmentManager(), null);
	}
	
	/**
	 * 默认点击事件，关闭dialog<br>
	 * Default click event, dismisses the dialog
	 */
	private final OnClickListener defaultListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	@Override
	public void onClick(View v) {
		// The button's listener runs before dismiss, and a listener is optional. Clicks from views
		// with other ids are ignored.
		switch (v.getId()) {
		case R.id.button1:
			if (button1Listener!=null) {
				button1Listener.onClick(v);
			}
			dismiss();
			break;
		case R.id.button2:
			if (button2Listener!=null) {
				button2Listener.onClick(v);
			}
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Takes a fresh animator from the chosen type and applies abs(mDuration) only when mDuration
	 * is not −1. It then runs the animator on the root view from onCreateView.
	 */
	private void startAnimator() {
		BaseEffects animator = type.getAnimator();
		if (mDuration != -1) {
			animator.setDuration(Math.abs(mDuration));
		}
		animator.start(view);
	}
	
}
