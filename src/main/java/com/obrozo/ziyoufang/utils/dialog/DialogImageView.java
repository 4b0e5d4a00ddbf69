/*
 * A centred dialog that shows one image, taken from a Drawable, a Bitmap or a URL, checked in that
 * order. It fills the child-view, fullscreen and layout-params hooks it overrides from
 * DialogCenter. The constructor derives static size bounds from the screen size. withBitmap and
 * withSize clamp against those bounds. For a URL, createChildView inflates a layout with a loading
 * indicator and starts NIUHttpRequest.get. The listener then decodes the stream, and setBitmap is
 * posted to the UI thread to hide the indicator and show the bitmap. onDestroy recycles bitmaps
 * when recycle is true, clears the state and stops the request.
 */
package com.obrozo.ziyoufang.utils.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.dialog.DialogChoose.OnButtonClickListener;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;
import com.obrozo.ziyoufang.utils.file.FileUtils;
import com.obrozo.ziyoufang.utils.file.FileUtils.FileSaveListener;
import com.obrozo.ziyoufang.utils.net.ErrorInfo;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest;
import com.obrozo.ziyoufang.utils.net.NIUHttpRequest.GetDataListener;
import com.obrozo.ziyoufang.utils.other.Settings;
import com.obrozo.ziyoufang.view.LoadingView;
import com.obrozo.ziyoufang.view.image.MatrixImageView;

import java.io.InputStream;

public class DialogImageView extends DialogCenter implements ActivityString {
	/**
	 * Static and reassigned by every constructor call, so all instances share the bounds from the
	 * most recent construction.
	 */
	private static int[] MaxSize;
	private static final float MaxScale=0.8f;
	private static int[] MaxDrawableSize;
	private static int[] MinSize;
	private static final float MinScale=0.4f;

	private Drawable mDrawable;
	private Bitmap mBitmap;
	private int[] mSize;
	private ImageView mImageView;
	private boolean recycle = true;
	private boolean scaleable = false;	//加载图片为可缩放的模式
	private OnLongClickListener onLongClickListener;
	private String mUrl;
	private boolean mFullsreen = false;	//全屏幕的样式显示
	
/* Load image (Start) */
	private Runnable runnable;
	
	private final GetDataListener getDataListener = new GetDataListener() {
		
		@Override
		public void requestSuccess(long contentLength, InputStream in) {
			
			// Decoded on the thread that calls requestSuccess. The result is stored in mBitmap so
			// that onDestroy can recycle it.
			mBitmap = BitmapFactory.decodeStream(in);

			// The view changes in setBitmap run on the UI thread.
			getActivity().runOnUiThread( setBitmap );
		}

		@Override
		public void requestFail(ErrorInfo errorInfo) {
			ActivityUITool.makeToast(getActivity(), errorInfo.getErrorInfo());	//Get image fail, 获取Image信息失败
			
		}
	};
	
	private final Runnable setBitmap = new Runnable() {
	
		@Override
		public void run() {
			// Finds the loading indicator and image view inside the container returned by the URL
			// branch of createChildView.
			getChildView().findViewById(R.id.loading).setVisibility(View.GONE);
	    	ImageView iv = (ImageView) getChildView().findViewById(R.id.image);
	    	iv.setImageBitmap(mBitmap);
		}
	};
/* Load image(End) */  
	  
	public DialogImageView (){
		Point p = Settings.getScreenSize();

		// Example on a 1080x1920 screen: MaxSize is 864x1536, MinSize is 432x768 and
		// MaxDrawableSize is 1080x1920.
		MaxSize = new int[] { (int) (p.x * MaxScale), (int) (p.y * MaxScale) };
		MinSize = new int[] { (int) (p.x * MinScale), (int) (p.y * MinScale) };
		MaxDrawableSize = new int[]{ p.x, p.y };
	}

	
	@Override
	protected View createChildView() {
		// A drawable always gets a MatrixImageView. A bitmap gets one only when scaleable is true
		// and otherwise gets a plain ImageView.
		if (mDrawable != null) {
		    mImageView = new MatrixImageView(getActivity(), null);
			mImageView.setImageDrawable(mDrawable);
		} else if (mBitmap != null) {
			if (scaleable) {
				this.mImageView = new MatrixImageView(getActivity(), null);				
			} else {
				this.mImageView = new ImageView(getActivity());
			}
			mImageView.setImageBitmap(mBitmap);
		} else if (mUrl != null){
			//Load image 加载image
			ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_image, null);
			
			// The container is square, using MaxSize[0] for both sides, for example 864x864.
			ViewGroup.LayoutParams layoutParams = new LayoutParams(MaxSize[0], MaxSize[0]);
			v.setLayoutParams(layoutParams);
			mImageView = (ImageView) v.findViewById(R.id.image);
			LoadingView loadingImageView = (LoadingView) v.findViewById(R.id.loading);
			loadingImageView.setVisibility(View.VISIBLE);
			// The handle is kept so onDestroy can stop the request.
			runnable = NIUHttpRequest.get(mUrl, getDataListener);
			
			if (onLongClickListener != null) {
				mImageView.setOnLongClickListener(onLongClickListener);
			}
			// Returns the container rather than the image view, but the long-click listener is
			// still attached to the inner image.
			return v;
		}
		
		// For the drawable and bitmap cases, the long-click listener goes straight onto the image
		// view that is returned.
		if (onLongClickListener != null) {
			mImageView.setOnLongClickListener(onLongClickListener);
		}
		
		return mImageView;
	}

	public DialogImageView withDrawable(Drawable drawable){
		mDrawable = drawable;
		return this;
	}

	/**
	 * Writes the clamped values back into the caller's array, and clamps each side on its own
	 * without keeping the aspect ratio. With a 864x1536 max, 1000x2000 becomes 864x1536.
	 */
	public DialogImageView withSize(int[] size){
		mSize = size;
		if (mSize[0] > MaxSize[0]) {
			mSize[0] = MaxSize[0];
		}
		if (mSize[1] > MaxSize[1]) {
			mSize[1] = MaxSize[1];
		}
		return this;
	}
	
	public DialogImageView withScaleable(boolean scaleable) {
		this.scaleable = scaleable;
		return this;
	}
	
	public DialogImageView withFullScreen(boolean fullScreen) {
		this.mFullsreen = fullScreen;
		return this;
	}
	
	/**
	 * Scales to fit MaxSize, keeping the aspect ratio. With Max 864x1536, 2000x1000 becomes
	 * 864x432 and 500x3000 becomes 256x1536. A new bitmap is always made (a copy when no scaling is
	 * needed), and the original stays with the caller.
	 */
	public DialogImageView withBitmap(Bitmap bitmap){
		//控制图片大小
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float aspectRatio = width / (float) height;
		int tmpWidth = width;
		int tmpHeight = height;
		if (width > MaxSize[0]) {
			tmpWidth = MaxSize[0];
			tmpHeight = (int) (tmpWidth / aspectRatio);
				
		} 
		// The height clamp applies only if the height is still too large after the width step. The
		// check on the original height keeps an image that started within the limit from being
		// clamped here.
		if (tmpHeight > MaxSize[1] && height > MaxSize[1]) {
			tmpHeight = MaxSize[1];
			tmpWidth = (int) (tmpHeight * aspectRatio);
		}
		mBitmap = Bitmap.createScaledBitmap(bitmap, tmpWidth, tmpHeight, false);
		// createScaledBitmap can hand back the same object when the size is unchanged. The copy
		// makes sure that the recycle in onDestroy never touches the caller's bitmap.
		if (mBitmap == bitmap) {
			mBitmap = bitmap.copy(bitmap.getConfig(), false);
		}

		return this;
	}
	
	public DialogImageView withUrl(String url) {
		mUrl = url;
		return this;
	}
	/**
	 * Read only in onDestroy, and it decides whether mBitmap and a drawable's bitmap are recycled.
	 */
	public void setRecycleImageWhenStop(boolean recycle){
		this.recycle = recycle;
	}
	
	/**
	 * 为该dialog上的图片添加长按事件<br>
	 * Add long click event for image in see image
	 * @param l
	 */
	public void setImageLongClickListener(OnLongClickListener l) {
		onLongClickListener = l;
	}
	
	/**
	 * 为该dialog上的图片添加长按保存事件<br>
	 * Add long click event to save image to external storage
	 * @param filePath 文件保存的地址<br>Target file storage path
	 */
	public void setImageLongClickSave(String filePath) {
		// Must be called before the child view is created, since createChildView attaches the
		// listener only at that point.
		setImageLongClickListener(new LongClickListener(filePath));
	}

	
	
	
	@Override
	protected boolean fullscreen() {
		return mFullsreen;
	}

	/**
	 * Fullscreen takes priority over mSize. When neither is set, null is returned and the child
	 * keeps its own layout.
	 */
	@Override
	protected ViewGroup.LayoutParams getChildLayoutParams() {
		ViewGroup.LayoutParams layoutParams;
		if (mFullsreen)
		{
			layoutParams = new LayoutParams(MaxDrawableSize[0], MaxDrawableSize[1]);
		}
		else if ( mSize != null )
		{
			layoutParams = new LayoutParams(mSize[0], mSize[1]);
		}
		else
		{
			layoutParams = null;
		}
		return layoutParams;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// recycle defaults to true. A drawable's bitmap is recycled too, so callers must not reuse
		// it after the dialog is destroyed.
		if(recycle && mBitmap != null){
			mBitmap.recycle();		
			mBitmap = null;
		}
		if(recycle && mDrawable != null && mDrawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable)mDrawable).getBitmap();
			if(b != null) {
				b.recycle();
			}
		}
		// After onDestroy the URL and size are gone, so showing again does not reload them.
		mUrl = null;
		mSize = null;
		mImageView = null;
		// Stops the request started for a URL in createChildView.
		NIUHttpRequest.stop(runnable);
		runnable = null;
	}

	/**
	 * On a long press, asks for confirmation with a DialogChoose. Button one saves the pressed
	 * view's drawing cache to filePath and shows a toast with the result. Button two and cancel do
	 * nothing.
	 */
	private class LongClickListener implements OnLongClickListener {
		
		private String filePath;
		public LongClickListener(String filePath) {
			this.filePath = filePath;
		}
		
		@Override
		public boolean onLongClick(final View v) {
			//Save image to local storage
			DialogChoose dialog = new DialogChoose(getActivity(), getString(R.string.save_image_local));
			dialog.setOnButtonClickListener(new OnButtonClickListener() {
				
				@Override
				public void onButtonTwoClick() {
				}
				
				@Override
				public void onButtonOneClick() {
					// The drawing cache has to be enabled so that getDrawingCache returns the
					// view's rendered image for saving.
					v.setDrawingCacheEnabled(true);
					FileUtils.getInstance().saveImage(v.getDrawingCache(), 
							filePath,
							new FileSaveListener() {
							
							@Override
							public void saveSuccess(String filePath) {
								ActivityUITool.makeToast(getActivity(), 
										getString(R.string.save_success) + " " + filePath);	//Save success 保存成功
							}
							
							@Override
							public void saveProgress(int progress) {
							}
							
							@Override
							public void saveFail(String errorInfo) {
								ActivityUITool.makeToast(getActivity(), errorInfo);
								
								
							}
						});

				}
				
				@Override
				public void cancel() {
				}
			});
			dialog.show();
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}
}
