/*
 * An alert dialog with a title, a message, an OK button and an optional cancel button. It is set
 * up either by the with* chain or by setDialog/setButton/setTitle/setText, and always before show.
 * onCreateView fills the views, falling back to default strings for null texts, and decides
 * whether the cancel button is shown. onStart plays the entry animation. A button click dismisses
 * the dialog first and then calls that button's listener, if it has one.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.effects.BaseEffects;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.ActivityString;

public class DialogNormal extends DialogFragment implements ActivityString, OnClickListener {
	// Attribute	
	private View view;
	private TextView title;	
	private String titleText=ApplicationNiupp.getInstance().getString(R.string.alert);
	private TextView text;
	private String textString;
	
	private TextView positiveButton;
	private String positiveButtonText=ApplicationNiupp.getInstance().getString(R.string.ok);
	private OnClickListener positiveListener;
	
	private TextView negetiveButton;
	private String negetiveButtonText=ApplicationNiupp.getInstance().getString(R.string.cancle);
	private OnClickListener negetiveListener;
	
	private Effectstype type = Effectstype.Fadein;
	/**
	 * Defaults to false, so the dialog cannot be cancelled by back or by an outside touch unless
	 * withCancelable(true) is called.
	 */
	private boolean mCancelable;
	private int mDuration = -1;
	private int buttonWidth;
	
	/**
	 * Fallback strings, read from the application's resources when the dialog is constructed.
	 */
	private final String DefaultTitle=ApplicationNiupp.getInstance().getString(R.string.alert);
	private final String DefaultPositive=ApplicationNiupp.getInstance().getString(R.string.ok);
	private final String DefaultNegetive=ApplicationNiupp.getInstance().getString(R.string.cancle);
	
	// Constructors
	public DialogNormal(){
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fragment_dialog);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dialog_layout, null);
		title = (TextView)view.findViewById(R.id.dialog_title);
		text = (TextView)view.findViewById(R.id.dialog_text);
		positiveButton = (TextView)view.findViewById(R.id.positive_btn);
		negetiveButton = (TextView)view.findViewById(R.id.negetive_btn);

		// Set its title
		if(this.titleText==null){
			this.titleText=DefaultTitle;
		}
		title.setText(this.titleText);	
		text.setText(this.textString);
		// negetiveButtonText starts non-null and setButton never stores null, so the cancel button
		// hides only after withCancleButtonText(null) with no cancel listener.
		if(negetiveListener !=null||negetiveButtonText !=null)//带有取消按钮
		{
			negetiveButton.setVisibility(View.VISIBLE);
		}
		else
		{
			negetiveButton.setVisibility(View.GONE);
		}
		
		// A null text falls back to the default label. An empty string set through the with*
		// methods is shown as is.
		positiveButton.setText(this.positiveButtonText==null?DefaultPositive:positiveButtonText);
		negetiveButton.setText(this.negetiveButtonText==null?DefaultNegetive:negetiveButtonText);

		positiveButton.setOnClickListener(this);
		negetiveButton.setOnClickListener(this);

   		setCancelable(mCancelable);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		startAnimator();
	}


	@Override
	public void onResume(){
		super.onResume();
		if(negetiveButton.getVisibility()==View.GONE){
		}
	}
	
	
	/**
	 * When no Dialog exists, turning off showsDialog before super makes the base class skip
	 * attaching the view to a dialog.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getDialog() == null) {
			setShowsDialog(false);
		}
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public void onClick(View v) {
		// Unlike DialogFloating, dismiss comes before the listener here. Clicks from other ids are
		// ignored.
		switch (v.getId()) {
		case R.id.negetive_btn:
			dismiss();
			if (negetiveListener!=null) {
				negetiveListener.onClick(v);
			}
			break;
		case R.id.positive_btn:
			dismiss();
			if (positiveListener!=null) {
				positiveListener.onClick(v);
			}
			break;
		default:
			break;
		}
	}

	public DialogNormal withCancelable(boolean cancleable){
		this.mCancelable=cancleable;
		return this;
	}
	
	public DialogNormal withTitle(String title){
		this.titleText=title;
		return this;
	}

	public DialogNormal withMessage(String message){
		this.textString=message;
		return this;
	}

	public DialogNormal withCancleButtonText(String text){
		this.negetiveButtonText=text;
		return this;
	}

	public DialogNormal withCancleButtonListener(OnClickListener listener){
		this.negetiveListener=listener;
		return this;
	}

	public DialogNormal withOkButtonText(String text){
		this.positiveButtonText=text;
		return this;
	}	

	public DialogNormal withOkButtonListener(OnClickListener listener){
		this.positiveListener=listener;
		return this;
	}

	public DialogNormal withAnimator(Effectstype type){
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

	public void show(Activity activity){
		super.show(activity.getFragmentManager(), null);
	}
 
	public void setTitle(String title){
		// A null or empty title becomes the literal "提示" rather than DefaultTitle.
		this.titleText = (title==null||title.isEmpty())?"提示":title;
	}
   
	/**
	 * 
	 * @param positiveText
	 * @param negetiveText
	 * @param positiveListener
	 * @param negetiveListener
	 */
	public void setButton(String positiveText, String negetiveText, OnClickListener positiveListener, OnClickListener negetiveListener)
	{
		// Null or empty texts become the defaults. A null listener means the button only
		// dismisses.
		this.positiveButtonText=(positiveText==null||positiveText.isEmpty())?DefaultPositive:positiveText;
		this.positiveListener = positiveListener;
		this.negetiveButtonText=(negetiveText==null||negetiveText.isEmpty())?DefaultNegetive:negetiveText;
		this.negetiveListener = negetiveListener;
	}
	
	public void setText(String text)
	{
		this.textString=text;
	}
	
	/**
	 * Sets title, buttons and message in turn, using the same fallbacks as the individual setters.
	 */
	public void setDialog(String title, String text, 
			String positiveText, String negetiveText, 
			OnClickListener positiveListener, OnClickListener negetiveListener)
	{
		setTitle(title);
		setButton(positiveText, negetiveText, positiveListener, negetiveListener);
		setText(text);
	}
	

	/**
	 * Takes a fresh animator from type and applies abs(mDuration) only when mDuration is not −1.
	 * It then runs the animator on the root view.
	 */
	private void startAnimator() {
		BaseEffects animator = type.getAnimator();
		if (mDuration != -1) {
			animator.setDuration(Math.abs(mDuration));
		}
		animator.start(view);
	}
	
}
