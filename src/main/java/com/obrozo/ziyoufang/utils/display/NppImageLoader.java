/*
 * Lazily builds and returns the shared ImageLoader. It caches in memory and on disk, scales
 * EXACTLY, uses two threads, and has a FIFO memory cache sized at a tenth of the maximum heap; for
 * example, a 256 MB heap gives about 25.6 MB. The volatile field and double-checked locking build
 * it once across threads. destroy tears the loader down and clears the field, so the next
 * getInstance builds it again.
 */
package com.obrozo.ziyoufang.utils.display;

import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.obrozo.ziyoufang.niupp.ApplicationNiupp;
import com.obrozo.ziyoufang.utils.ActivityString;

/**
 * 只产生一个示例 
 * 避免重复load，致使缓存失效
 */
public class NppImageLoader implements ActivityString {

	private static volatile ImageLoader mImageLoader = null;

	public static ImageLoader getInstance() {
		if(mImageLoader==null) {
			synchronized (NppImageLoader.class) {
				if(mImageLoader==null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.build();
					ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ApplicationNiupp.getInstance())
					.defaultDisplayImageOptions(options)
					.threadPoolSize(2)
					.memoryCacheSizePercentage(10)
					.memoryCache(new FIFOLimitedMemoryCache((int)(Runtime.getRuntime().maxMemory()/10)))       
					.build();
					// The library's own singleton is reused and initialized here with this
					// configuration.
					mImageLoader=ImageLoader.getInstance();
					mImageLoader.init(config);
				}
			}
		}
		try {
			// This call is a probe: getMemoryCache throws IllegalStateException when the library
			// singleton is not initialized, and the catch block then initializes it again with the
			// same settings.
			mImageLoader.getMemoryCache();
		} catch (IllegalStateException e) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ApplicationNiupp.getInstance())
			.defaultDisplayImageOptions(options)
			.threadPoolSize(2)
			.memoryCacheSizePercentage(10)
			.memoryCache(new FIFOLimitedMemoryCache((int)(Runtime.getRuntime().maxMemory()/10)))       
			.build();
			mImageLoader.init(config);
		}
		return mImageLoader;
	}
	
	public static void destroy(){
		if(mImageLoader != null){
			try {
				// Any exception from the library's destroy is swallowed, and the field is cleared
				// anyway.
				mImageLoader.destroy();
			} catch (Exception e) {
			}
		}
		mImageLoader=null;
	}

}
