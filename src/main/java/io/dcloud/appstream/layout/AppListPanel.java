/*
 * Builds the swipeable list of installed stream apps. The constructor inflates the layout, creates
 * the adapter and fills it from the manager's installed list, and refresh() later reloads that
 * list at most once per 200 ms window. The inner adapter rebuilds its rows only when the sequence
 * of app IDs changes. It binds each row's title, summary and icon, and wires four row actions: add
 * a desktop shortcut, share, delete after confirmation, and launch. Launching also moves the row
 * to the top both in the adapter and in the manager, and every action first closes any swiped-open
 * row.
 */
package io.dcloud.appstream.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.RInformation;
import io.dcloud.appstream.AppInfo;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.share.AppStreamOperator;
import io.dcloud.appstream.swipelistview.SwipeListView;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.util.ArrayList;

/**
 * 流应用的应用列表
 * */
public class AppListPanel {

	final private String removeAction = "remove-app_action";
	
	private StreamAppMainActivity activity;
	private StreamAppManager appManager;
	private AppStreamOperator operator;

	private ImageLoader imageLoader;
	

	private LinearLayout rootView;
	private SwipeListView swipeListView;
	private AppListAdapter adapter;
	private SharedPreferences prefs;

	/**
	 * The operator and the preferences bundle are created before initViews because the row click
	 * handlers built later read them; the view tree is built here, so getRootView is usable as
	 * soon as construction finishes.
	 */
	public AppListPanel(StreamAppMainActivity activity, StreamAppManager appManager, ImageLoader imageLoader) {
		this.activity = activity;
		this.appManager = appManager;
		this.imageLoader = imageLoader;
		this.operator = new AppStreamOperator(this.appManager);
		
		this.prefs = PlatformUtil.getOrCreateBundle("pdr");
				
		initViews();
	}

	public LinearLayout getRootView() {
		return rootView;
	}

	/**
	 * Changes only the outer layout; the list and adapter keep their data while hidden.
	 */
	public void setRootVisibility(int visibility) {
		if (null != rootView) {
			rootView.setVisibility(visibility);
		}
	}


	private long lastRefreshTime = 0;   // 上次刷新时间，用于限制刷新频率

	/**
	 * 刷新列表
	 * */
	public void refresh() {
		// A call within 200 ms of the last accepted one is dropped, not deferred, and the
		// timestamp moves only on accepted calls. Example: calls at t=1000 and t=1150 ms differ by
		// 150, which is not over 200, so the second does nothing; a call at t=1201 passes.
		if (System.currentTimeMillis() - this.lastRefreshTime > 200) {
			this.lastRefreshTime = System.currentTimeMillis();
			
			if (null != adapter) {
				// Clears any swiped-open row state before the data may change, so no row stays
				// open across the update.
				swipeListView.resetOpenedItems();
				this.adapter.setItems(StreamAppManager.getInstance().getInstalledAppList());
			}
			
		}
	}

	private void initViews() {
		
		// Inflated with a null parent, so the layout's root parameters are not applied here; the
		// caller attaches rootView through getRootView.
		this.rootView = (LinearLayout) ((LayoutInflater) activity.that
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						RInformation.STREAMAPP_SWIPE_LAYOUT, null);

		this.swipeListView = (SwipeListView) this.rootView
				.findViewById(RInformation.STREAMAPP_SWIPE_LIST_ID);

		
		adapter = new AppListAdapter();
		// items starts empty, so any non-empty installed list differs in size and triggers the
		// first notifyDataSetChanged.
		adapter.setItems(StreamAppManager.getInstance().getInstalledAppList());
		swipeListView.setAdapter(adapter);

	}

	/**
	 * Holds its own list of the installed apps in items; the launch handler reorders this list
	 * directly instead of waiting for a refresh.
	 */
	class AppListAdapter extends BaseAdapter {

		private ArrayList<AppInfo> items = new ArrayList<AppInfo>();

		/**
		 * Replaces items only when the app ID sequence differs; the same size with the same ID at
		 * each index counts as unchanged, so edits to names or summaries alone are not redrawn.
		 * Example: [a,b] to [b,a] mismatches at index 0 and updates, while [a,b] to [a,b] does
		 * nothing. A null newItems is ignored and leaves the list as it is.
		 */
		public void setItems(ArrayList<AppInfo> newItems) {
			boolean isNeedUpdate = false;
			if (null == items) {
				items = new ArrayList<AppInfo>();
			}
			if (null != newItems) {
				if (items.size() == newItems.size()) {
					
					for (int i = 0; i < items.size(); i++) {
						// Each current item's appId must be non-null for this comparison.
						if (!items.get(i).appId.equals(newItems.get(i).appId)) {
							isNeedUpdate = true;
							break;
						}
					}
				} else {
					isNeedUpdate = true;
				}
			}
			if (isNeedUpdate) {
				if (0 < items.size()) {
					items.clear();
				}
				// addAll copies the references into the adapter's own list, so later structural
				// changes to the source list do not reach the adapter.
				items.addAll(newItems);				
				this.notifyDataSetChanged();
			}

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).hashCode();
		}

		// 图片加载监听器，用于失败时切换图片地址
		ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Retries a failed icon load once on another host when StringConst allows it for
				// this URI; the retry passes no listener, so a second failure is not retried.
				if(StringConst.canChangeHost(imageUri) && (view instanceof ImageView)) {
					String newImageUri = StringConst.changeHost(imageUri);
					AppListPanel.this.imageLoader.displayImage(newImageUri, (ImageView) view, ImageLoaderUtil.getIconDisplayOptions(view.getContext()));
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// Inflates the row and looks up its children only for a new row; recycled rows reuse
			// the holder stored in the tag. For that reason every field below is reset on each
			// call, so a recycled row does not show an earlier app's data.
			if (convertView == null) {

				convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						RInformation.STREAMAPP_SWIPE_ITEM, null);

				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_ICON);
				holder.titleView = (TextView) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_TITLE);
				holder.summaryView = (TextView) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SUMMARY);
				holder.sizeView = (TextView) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SIZE);
				holder.repairButton = (Button) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REPAIR);
				holder.shareButton = (Button) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_SHARE);
				holder.removeButton = (Button) convertView
						.findViewById(RInformation.STREAMAPP_SWIPE_ITME_REMOVE);
				holder.clickArea = convertView.findViewById(RInformation.STREAMAPP_SWIPE_ITME_CLICK);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final AppInfo appInfo = items.get(position);

			final String appId = appInfo.appId;
			// The app ID is stored on the click area so the launch handler reads it from the view.
			holder.clickArea.setTag(appId);

			holder.titleView.setText(appInfo.name);
			holder.summaryView.setText(appInfo.summary);
			// Blanked on every bind so a recycled row never keeps an old size.
			holder.sizeView.setText("");


			final String iconUrl = activity.getIconUrl(appId);
			// The listener adds the host fallback on load failure.
			imageLoader.displayImage(iconUrl, holder.iconView, ImageLoaderUtil.getIconDisplayOptions(activity.that), imageLoadingListener);

			// 添加到桌面
			holder.repairButton
					.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									swipeListView.closeOpenedItems();  // 关闭收缩区域

									// Skips creation when a shortcut with this app's name already
									// exists; otherwise the icon is loaded synchronously before
									// the shortcut is built.
									if (!ShortCutUtil.hasShortcut(activity.that, appInfo.name)) {
										Bitmap bitmap = imageLoader.loadImageSync(iconUrl);
										String className = activity.that.getClass().getName();
										// When this BaseInfo check holds, the shortcut targets a
										// fixed activity class instead of the current one.
										if (BaseInfo.isForQihooHelper(activity.that)) {
											className = "io.dcloud.appstream.StreamAppListFakeActivity";
										}
										// On phones flagged by MobilePhoneModel, the first request
										// shows a settings dialog instead of creating the shortcut
										// directly. The flag is then cleared with commit, so later
										// taps take the direct path. It defaults to true when
										// absent.
										if (MobilePhoneModel.isSpecialPhone(activity.that) && prefs.getBoolean("repaid_first_short_cut", true)) {
											ShortCutUtil.showSettingsDialog(activity.that, appInfo.appId, appInfo.name, className, bitmap);
											prefs.edit().putBoolean("repaid_first_short_cut", false).commit();											
										} else {
											boolean noRepeat = true;
											// noRepeat is passed as true, and the toast appears
											// only when creation reports success.
											if (ShortCutUtil.createShortcutToDeskTop(activity.that, appInfo.appId, appInfo.name, bitmap, className, null, noRepeat)) {
												ShortCutUtil.runShortCutToast(activity.that);
											}
										}
										
									} else {
										Toast.makeText(activity.that.getApplicationContext(), "快捷方式已创建", Toast.LENGTH_SHORT).show();
									}

								}

							});

			// 分享
			holder.shareButton
					.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									swipeListView.closeOpenedItems();  // 关闭收缩区域

									operator.shareApp(activity.that, appId, appInfo.name);
								}

							});

			// 删除应用
			holder.removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					swipeListView.closeOpenedItems();  // 关闭收缩区域

					// Deletion runs only on the positive button, after which the activity is asked
					// to refresh the list; the neutral button just closes the dialog.
					DialogUtil.initDialogTheme(activity.that).setMessage("确定要删除“" + appInfo.name + "”应用吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppStreamUtils.deleteAppStream(activity, appManager, appId, appInfo.name, false);
									activity.applist_fresh();
								}
							}).setNeutralButton("取消", null).show();


				}

			});

			holder.clickArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					StreamAppMainActivity.isMyListRuning = true;
					
					swipeListView.closeOpenedItems();  // 关闭收缩区域
					
					// 把应用条目移动到最上方
					AppInfo installedAppInfo = items.remove(position);
					if (null != installedAppInfo) {
						items.add(0, installedAppInfo);
						notifyDataSetChanged();  //数据有修改，刷新列表
					}
					appManager.moveInstalledApp2ListTop((String) v.getTag());

					// Launches using the ID read from the click area's tag.
					activity.startApplicationUnStoreup((String) v.getTag());

				}
			});

			return convertView;
		}

		/**
		 * Caches one row's child views so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			TextView titleView;
			TextView summaryView;
			TextView sizeView;
			Button repairButton;
			Button shareButton;
			Button removeButton;
			View clickArea;
			ImageView iconView;
		}

	}

}
