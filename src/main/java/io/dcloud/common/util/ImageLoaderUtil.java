/*
 * initImageLoader sets up the singleton ImageLoader once per process, with three threads and disk
 * caching on by default. getIconDisplayOptions builds the icon options on first use and reuses
 * them afterwards. Icons show the dcloud_app_icon drawable while loading, for an empty uri and on
 * failure.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.dcloud.RInformation;

/** The app-wide image loader (memory and disc cache) and the display options of app icons. */
public class ImageLoaderUtil {
	private static DisplayImageOptions sIconOptions;

	public static void initImageLoader(Context context) {
		// The singleton may be set up only once, so this check lets any entry point call the
		// method again without re-initialising it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.threadPoolSize(3).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).build())
					.build());
		}
	}

	public static DisplayImageOptions getIconDisplayOptions(Context context) {
		if (sIconOptions == null) {
			int placeholder = RInformation.getInt("drawable", "dcloud_app_icon");
			sIconOptions = new DisplayImageOptions.Builder().showImageOnLoading(placeholder)
					.showImageForEmptyUri(placeholder).showImageOnFail(placeholder).cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return sIconOptions;
	}
}
