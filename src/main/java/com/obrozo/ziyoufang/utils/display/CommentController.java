/*
 * Connects a comment input bar (edit text, send button, emoji toggle) inside a given view to a
 * post request for one item id. The constructors end in init, which finds the views, attaches the
 * listeners and adds a hidden FragmentEmoji to the container. A send starts from the send button
 * or from the keyboard's send or Enter action. enterFlag allows only one request in flight at a
 * time and is cleared in both request callbacks. setAtUser and clearAtUser set an optional reply
 * target, which adds commentAt to the request and changes the hint. release hides the keyboard and
 * drops references, and the success callback checks for that.
 */
package com.obrozo.ziyoufang.utils.display;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.fragments.comment.FragmentEmoji;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.beans.CommentBean;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.util.HashMap;

import org.json.JSONObject;

public class CommentController implements ActivityString,View.OnClickListener {
	private View mCommentView;
	private Activity mActivity;
	private EditText mCommentEditText;
	private Button mSendButton;
	private ImageView mFaceButton;
	private long mNppId;
	private InputMethodManager imm;
	private FragmentEmoji  fragment ;
	private FragmentManager fm;
	private FragmentTransaction ft;
	private SendCommentListener sendCommentListener;
	/**
	 * The default container is used unless a constructor passes an id other than -1.
	 */
	private int mContainerId = R.id.emoji_fragment;
	/**
	 * Parsed with Long.parseLong, so it must be numeric or null.
	 */
	private String atUserId = null;
	private String atUserNick = null;
	/**
	 * True from the start of sendComment until a callback resets it; while it is true, further
	 * send attempts are ignored.
	 */
	private boolean enterFlag = false;
	public interface SendCommentListener{
		void onSendSuccess(CommentBean commentBean);
		void onSendFail(Object object);
	}
	public CommentController(Activity activity,View buttomView,long nppid){
		// The value -1 keeps the default emoji container.
		this(activity,buttomView,-1,nppid);		
	}
	
	/**
	 * The int item id is widened to long when it is passed on.
	 */
	public CommentController(Activity activity,View parentView,int buttomLayoutId,int emojiContainerId,int nppid){
		this(activity,parentView.findViewById(buttomLayoutId), emojiContainerId, nppid);	
	}
	public CommentController(Activity activity,View buttomView,int emojiContainerId,long nppid){
		mActivity = activity;		
		mCommentView = buttomView;
		mNppId = nppid;
		if(emojiContainerId != -1){
			mContainerId = emojiContainerId;
		}
		init();
	}
	
	public void setSendCommentListener(SendCommentListener l){
		this.sendCommentListener = l;
	}
	
	public void setAtUser(String at,String atNick){
		atUserId = at;
		atUserNick = atNick;
		long id = 0;
		if(atUserId!=null){
			// A non-numeric id throws NumberFormatException here, after both fields have already
			// been assigned.
			id = Long.parseLong(atUserId);
		}
		// The hint, focus and keyboard change only when the id is positive and a nick is given.
		// The fields are stored in every case, so the id and nick still send commentAt when both
		// are non-null.
		if(id>0 && atNick!=null){
			mCommentEditText.setHint(mActivity.getString(R.string.reply) + atNick+":");
			mCommentEditText.requestFocus();
			imm.showSoftInput(mCommentEditText, InputMethodManager.SHOW_FORCED);		
		}
		
	}
	
	public void clearAtUser(){
		atUserId = null;
		atUserNick = null;
		mCommentEditText.setHint("");
	}
	
	public void release(){
		// The keyboard is hidden before imm is cleared, because hiding it needs imm.
		imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
		imm = null;
		fragment = null;
		fm = null;
		ft = null;
		mActivity = null;
	}
	@Override
	public void onClick(View v) {
		// ControlLimit keeps one throttle shared by every caller, so a click within 500 ms of the
		// last accepted control is ignored.
		if(!ControlLimit.controlTooFast()){			
			switch(v.getId()){
			case R.id.comment_send_button:{
    			if(!enterFlag){
    				enterFlag = true;
    				sendComment(mNppId,mCommentEditText.getText().toString());
    			}
			}
			break;
			case R.id.comment_face_button:{
				// Each press toggles the emoji panel and hides the keyboard either way. The edit
				// text is handed to the fragment only once.
				ft = fm.beginTransaction();
				if(!fragment.hasSetEditText()){
					fragment.setEditTextHolder(mCommentEditText);
				}
				if(fragment.isHidden()){
					imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
					ft.show(fragment);
				}else{
					imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
					ft.hide(fragment);
				}
				ft.commit();
				ft = null;				
			}
			break;
			}
		}
	}
	private void init(){
		mCommentEditText = (EditText)mCommentView.findViewById(R.id.comment_edit);
		mFaceButton = (ImageView)mCommentView.findViewById(R.id.comment_face_button);
		mSendButton = (Button)mCommentView.findViewById(R.id.comment_send_button);
		imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		fm = mActivity.getFragmentManager();
		mCommentEditText.setOnEditorActionListener(editorActionListener);
		mCommentEditText.setOnTouchListener(onEditTouchListerner);
		mCommentEditText.addTextChangedListener(textWatcher);
		mCommentEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// deleting on an empty input first swallows the last character's delete, then drops the reply target
				if(atUserNick != null && 
						mCommentEditText.getText().length() <= 0){
					if(keyCode == KeyEvent.KEYCODE_DEL){
						if(beforeTextChangeLength > 0){
							beforeTextChangeLength = 0;
						}else{
							clearAtUser();
						}
						
					}					
				}
				// Returning false lets the key still reach the EditText.
				return false;
			}
		});
		mFaceButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
    	mSendButton.setEnabled(false);
    	if(fragment == null){
    		fragment = new FragmentEmoji();
    	}
    	// The fragment is added and hidden in one transaction, so the panel starts hidden.
    	ft = fm.beginTransaction();
    	ft.add(mContainerId, fragment);
		ft.hide(fragment);
		ft.commit();
		ft = null;

	}
	
	private View.OnTouchListener onEditTouchListerner = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.requestFocus();
			// The emoji panel is hidden only when showSoftInput reports the keyboard was shown.
			// Returning false lets the EditText still handle the touch.
			boolean keyboardShown = imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			if(keyboardShown){
				
				if(!fragment.isHidden()){
					ft = fm.beginTransaction();
	    	    	ft.hide(fragment);
	    	    	ft.commit();				
	    	    	ft = null;
				}
			}
			return false;
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			// The event is consumed only when the text is non-empty and the action is send or the
			// Enter key. While a send is in flight it is consumed without sending again. In every
			// other case false is returned so default handling continues.
			boolean retVal = true;
			String txt = mCommentEditText.getText().toString();  
			if(txt != null && !txt.isEmpty()){
	              if(actionId == EditorInfo.IME_ACTION_SEND || (event != null
	                      && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	            	//发送键
	            	if(!enterFlag){
	            		enterFlag = true;
	            		sendComment(mNppId,txt);
	            	}
	            }else{
	            	retVal = false;
	            }
	              
			}else{
				retVal = false;
			}
			return retVal;
		}
	};
	private int beforeTextChangeLength;
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Stores the text length before each edit; the delete-key listener reads it.
			beforeTextChangeLength = s.length();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			 // The send button is enabled only while the field holds text.
			 if(s.length() <= 0){
		            mSendButton.setEnabled(false);
		        }else{
		            mSendButton.setEnabled(true);
		        }
			
		}
	};

	private void sendComment(long nppid,final String txt){
		HashMap<String, String> param = new HashMap<String, String>();
        // nppId is sent as a decimal string; commentAt is added only when both the reply id and
        // the nick are set.
        param.put("nppId", ""+nppid);
        param.put("content", txt);
        if(atUserId!=null && atUserNick!=null){
        	param.put("commentAt", atUserId);
        }
        NIUHttpRequest.post("http://api.comments.example/api/comment", param, new NIUHttpRequest.RequestListener() {
            
            @Override
            public void requestSuccess(Object json) {
                // release() may have run while the request was out; the comment is sent, and the
                // released bar is left alone.
                final Activity activity = mActivity;
                final InputMethodManager inputMethodManager = imm;
                if(activity == null || inputMethodManager == null){
                    return;
                }
                if(json instanceof JSONObject){
                	JSONObject jo =(JSONObject)json;
                	// The bean is built from the response, then the current user, the sent text,
                	// the current time and the reply target are set on it. The reply target is
                	// read as it stands when the response arrives, and a commentAt parse failure
                	// is ignored.
                	final CommentBean commentBean = new CommentBean(jo);
                	commentBean.setUserBean(Settings.getUserInfo());
                	commentBean.setContent(txt);
                	commentBean.setAtNickname(atUserNick);
                	commentBean.setCreateTime(System.currentTimeMillis());
                	if(atUserId!=null){
                		try {
							commentBean.setCommentAt(Long.parseLong(atUserId));
						} catch (Exception e) {
						}
                	}
                	// The text and reply target are cleared on the UI thread. The keyboard hide
                	// and the listener call below run on whatever thread delivers this callback.
                	activity.runOnUiThread(new Runnable() {
                		
                		@Override
                		public void run() {
                			mCommentEditText.setText(null);
                			clearAtUser();
                		}
                	});
            		inputMethodManager.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
                	if(sendCommentListener!=null){
                		sendCommentListener.onSendSuccess(commentBean);
                	}

                	
                }else{
                	if(sendCommentListener!=null){
                		// A response that is not a JSONObject is reported as a failure with the
                		// wrong_data string.
                		sendCommentListener.onSendFail(activity.getString(R.string.wrong_data));
                	}
                }
                enterFlag = false;
                
            }
            
            @Override
            public void requestFail(ErrorInfo errorInfo) {
                // The flag is reset before the listener is called, so a retry is allowed even when
                // no listener is set.
                enterFlag = false;
            	if(sendCommentListener!=null){
            		sendCommentListener.onSendFail(errorInfo.getErrorInfo());
            	}
            }
        });
	}

}
