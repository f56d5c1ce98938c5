/*
 * Binds stream-app rows for a list view from the StreamAppManager singleton, which supplies the
 * row count and, per position, the app id and its AppInfo. Rows are recycled through a ViewHolder
 * kept in the row's tag. Each bind fills the title, summary and formatted size, and starts an
 * asynchronous icon load whose failure handler retries once on a changed host. Tapping a row's
 * left part starts the app through the activity.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.RInformation;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.ImageLoaderUtil;

public class AppListAdapter extends BaseAdapter {

	StreamAppMainActivity activity;
	ImageLoader imageLoader;
	StreamAppManager appManager;

	public AppListAdapter(StreamAppMainActivity activity, ImageLoader imageLoader, StreamAppManager appManager) {
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.appManager = appManager;
	}

	@Override
	public int getCount() {
		// The count comes from the manager singleton, not the appManager field; a non-zero count
		// means data has arrived, so the loading popup is closed here.
		int count = StreamAppManager.getInstance().getAllApplicationCount();
		if (count != 0) {
			ProgressPopup.dismiss();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	int selectedIndex = 0;

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder = null;

		String appId = StreamAppManager.getInstance().getAppIDByIndex(position);
		if (appId == null) {
			return null;
		}
		AppInfo appInfo = StreamAppManager.getInstance().getAppInfoByAppid(appId);
		if (appInfo == null) {
			return null;
		}

		// New rows inflate the item layout and cache their child views in a holder stored as the
		// row's tag; recycled rows reuse that holder instead of searching for the views again.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity.that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(RInformation.STREAMAPP_LAYOUT_LISTITEM, null);

			view.setBackgroundColor(Color.WHITE);

			holder = new ViewHolder();

			holder.iconView = (ImageView) view.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPICON);
			holder.summaryView = (TextView) view.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPSUMMARY);
			holder.titleView = (TextView) view.findViewById(RInformation.STREAMAPP_LIST_ITEM_APPTITLE);
			holder.leftPartView = (RelativeLayout) view.findViewById(RInformation.STREAMAPP_LIST_ITEM_LEFTPART);
			holder.sizeView = (TextView) view.findViewById(RInformation.STREAMAPP_LIST_ITEM_SIZE);
			view.setTag(holder);
		} else {

			holder = (ViewHolder) view.getTag();
		}

		holder.appId = appId;

		String url = activity.getIconUrl(appId);

		LinearLayout div = (LinearLayout) view.findViewById(RInformation.STREAMAPP_LIST_ITEM_DIVIDER);
		// The first row's divider is white, matching the row background; every other row gets the
		// gray separator line.
		if (position == 0) {
			if (div != null) {
				div.setBackgroundColor(Color.WHITE);
			}
		} else {

			if (div != null) {
				div.setBackgroundColor(Color.parseColor("#e4e4e4"));
			}
		}

		view.setId(position);

		holder.hasUpdate = appInfo.hasUpdate;
		holder.titleView.setText(appInfo.name);
		holder.summaryView.setText(appInfo.summary);
		imageLoader.displayImage(url, holder.iconView, ImageLoaderUtil.getIconDisplayOptions(activity.that), loadingListener);
		holder.position = position;

		// appInfo.size is multiplied by 1024 before formatting, so it is counted in units of 1024
		// bytes; e.g. 2048 becomes 2097152 bytes and shows as 2.0 MB.
		holder.sizeView.setText(formatSize(appInfo.size * 1024L));
		// A new listener is set on every bind, replacing the one left from the row's previous
		// position.
		holder.leftPartView.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				if (v.getTag() instanceof ViewHolder) {
					final ViewHolder holder = (ViewHolder) v.getTag();

					activity.startApplicationUnStoreup(holder.appId, false);
				}
			}
		});

		return view;

	}

	ImageLoadingListener loadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// The retry passes no listener, so a failure on the changed host is not retried again.
			if (StringConst.canChangeHost(imageUri) && view instanceof ImageView) {
				imageUri = StringConst.changeHost(imageUri);
				imageLoader.displayImage(imageUri, (ImageView) view, ImageLoaderUtil.getIconDisplayOptions(view.getContext()));
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	/**
	 * Holds the row's child views plus the bound appId and position, so code that gets the holder
	 * from a tag can tell which app a row shows.
	 */
	static class ViewHolder {

		int position;
		String appId;
		ImageView iconView;
		TextView titleView;
		TextView summaryView;
		RelativeLayout leftPartView;
		TextView sizeView;
		boolean hasUpdate;
	}

	/**
	 * 格式化文件大小 <br/>
	 * 数值大于100时不保留小数，否则保留一位小数
	 */
	public static String formatSize(long size) {
		// Picks the largest unit the size reaches; within MB and KB, values above 100 drop the
		// decimal, so 157286400 bytes is 150.0 MB and prints as 150 MB, while exactly 100 MB
		// prints as 100.0 MB. GB always keeps one decimal and plain bytes print as an integer.
		long KB = 1024;
		long MB = 1024 * KB;
		long GB = 1024 * MB;
		if (size >= GB) {
			return String.format("%.1f GB", (float) size / GB);
		} else if (size >= MB) {
			float f = (float) size / MB;

			if (f > 100) {
				return String.format("%.0f MB", f);
			} else {
				return String.format("%.1f MB", f);
			}
		} else if (size >= KB) {
			float f = (float) size / KB;
			if (f > 100) {
				return String.format("%.0f KB", f);
			} else {
				return String.format("%.1f KB", f);
			}
		} else {
			return String.format("%d B", size);
		}
	}
}
