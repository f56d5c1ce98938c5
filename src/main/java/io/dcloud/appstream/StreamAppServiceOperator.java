/*
 * Connects the stream-app screen to the download service and turns the service's broadcast results
 * into app actions. register must run first: it stores the activity and registers a receiver that
 * dispatches each result by its flag extra. onServiceConnected then either downloads a single app
 * directly when no app list is present, or requests the app list and the update file. Calls on the
 * service only queue work; each outcome returns through the receiver, whose handlers read the
 * file, report success or failure to the activity, or retry. startTime marks the first app-task
 * request and bounds retries to a 5000 ms window.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import io.dcloud.appstream.state.CurrentApp;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.IDownloadService;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 流应用服务操作类
 */
public class StreamAppServiceOperator implements ServiceConnection {

	private static final String TAG = StreamAppServiceOperator.class
			.getSimpleName();

	/**
	 * The app downloaded directly when no app list is present; read in onServiceConnected.
	 */
	public String singleAppId = null;
	/**
	 * Consumed once in the offline branch of onServiceConnected and cleared there.
	 */
	public boolean pendingInstalledRemove = false; // 待删除的安装应用
	private String listFilePath = null;
	private String updateFilePath = null;
	private BroadcastReceiver receiver;
	private StreamAppMainActivity mainActivity = null;
	private IDownloadService downloadService = null;
	/**
	 * Counts app-list retries; this class never resets it, so at most ten retries happen over the
	 * object's life.
	 */
	private int retryCount = 0;
	private StreamApp_Updataer updater = null;
	/**
	 * The type of the last requestAppList call, reused by the retry and by the page step.
	 */
	private int listType;

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		Logger.d("downloadmanager", "ServiceOperator onServiceConnected msSingleAppID="
				+ singleAppId);

		// downloadService stays null until this point, so service calls made before the connection
		// have no proxy to use.
		downloadService = IDownloadService.Stub.asInterface(service);

		try {
			if (!StreamAppMainActivity.bHasAppList) {
				// 离线支持
				if (pendingInstalledRemove) {
					// The queued task is dropped first, then the installed copy is removed under
					// the id returned by the rename, all before the direct download below.
					removeAppTask(singleAppId);
					String renamedAppId = mainActivity.mStreamAppManager
							.renameInstalledApplication(singleAppId);
					mainActivity.mStreamAppManager
							.removeInstalledApplication(renamedAppId);
					pendingInstalledRemove = false;
				}

				// 离线支持，直接下载
				downloadApp(singleAppId);
				return;
			}

			// Type 0 requests the boutique list, written to boutiqueApp.json.
			requestAppList(0);// 获取列表数据

			String appversion = null;
			try {
				appversion = mainActivity.that.getPackageManager()
						.getPackageInfo(mainActivity.that.getPackageName(),
								0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String url = DataInterface.getCheckUpdateUrl(
					mainActivity.that.getPackageName(), appversion,
					TelephonyUtil.getIMEI(mainActivity.that));
			// The path is set once per operator, and a file left by an earlier run is deleted then
			// so a stale copy is not parsed.
			if (null == updateFilePath) {

				updateFilePath = StringConst.STREAMAPP_KEY_ROOTPATH
						+ "updata.json";
				File oldFile = new File(updateFilePath);
				if (oldFile.exists()) {
					oldFile.delete();
				}
			}
			if (updater == null) {
				updater = new StreamApp_Updataer(mainActivity.that);
			}
			// The update file is downloaded only when checkAndUpdate returns false; its result
			// comes back under the BaseUpdata flag.
			if (!updater.checkAndUpdate()) {
				downloadService.addSimpleFileTask(url,
						1, updateFilePath,
						"BaseUpdata"); // 下载提升列表文件
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	public int page = 1;// 流应用列表数据当前页面
	public int pageSize = 100;

	/**
	 * The storage path check runs at most once per install: a pdr preference remembers it, and
	 * when the storage root has been switched it scans the apps folder under the base root. Then
	 * the previous list file is deleted and a new download is queued under the appList flag, which
	 * onAppListDownloaded picks up.
	 */
	public void requestAppList(int type) {
		listType = type;
		SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
		// 有的设备初始化的时候是SD卡，然后切换到内置空间，导致流应用之前存储的apps文件都不存在了
		boolean isChecked = sp.getBoolean("check_path_streamapp", false);
		if (DeviceInfo.isSwitchDirectory && !isChecked) {
			String appFilePath = DeviceInfo.sBaseFsRootPath + "apps/";
			StreamAppManager.getInstance().checkSDStreamapps(appFilePath);
			sp.edit().putBoolean("check_path_streamapp", true).commit();
		}
		// Type 0 uses boutiqueApp.json and any other type applist.json; loadAppListFile maps the
		// name back to the same type.
		String listFileName = "boutiqueApp.json";
		if (type != 0) {
			listFileName = "applist.json";
		}
		listFilePath = StringConst.STREAMAPP_KEY_ROOTPATH + listFileName;

		File oldFile = new File(listFilePath);
		if (oldFile.exists()) {
			oldFile.delete();
		}
		try {
			String updateUrl = buildAppListUrl(type, page, pageSize,
					mainActivity.that);

			downloadService.addSimpleFileTask(updateUrl,
					0, listFilePath,
					"appList"); // 下载提升列表文件
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public IDownloadService getDownloadService() {
		return downloadService;
	}

	/**
	 * Requires register to have run, since it uses the stored activity and receiver; it also
	 * unbinds this connection.
	 */
	public void unregister() {
		Log.d("download_manager", "download StreamApp_ServiceOperator unregServiceOperator");
		Log.d("zzzzzz", "unregServiceOperator ac = " + mainActivity.hashCode());
		mainActivity.that.unregisterReceiver(receiver);// 取消广播监听
		mainActivity.that.unbindService(this);// 取消服务绑定
	}

	public void register(StreamAppMainActivity activity) {
		mainActivity = activity;// 记录管理器对应的activity
		IntentFilter intentFilter = new IntentFilter(activity.that
				.getPackageName() + AppStreamUtils.CONTRACT_BROADCAST_ACTION);
		// Every result from the service arrives here; the status is read only for the log line,
		// and each handler reads it again.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String flag = intent.getStringExtra("flag");
				int status = intent.getIntExtra("status",
						AppStreamUtils.CONTRACT_STATUS_FAIL);
				StreamAppUtil.printTimeLine("OnReceive Flag :" + flag
						+ ";status=" + status);

				// Results for the app files themselves share one handler; flags not matched below
				// are ignored.
				if (flag.compareTo("wap2app_index") == 0
						|| flag.compareTo("appstream") == 0
						|| flag.compareTo("StreamAppWgt") == 0) {
					onAppStreamDownloaded(intent);
				} else if (flag.compareTo("BaseUpdata") == 0) {
					onBaseUpdataDownloaded(intent);
				} else if (flag.compareTo("appList") == 0) {
					onAppListDownloaded(intent);
				}
				else if (flag.compareTo("appstreamjson") == 0) {
					onAppStreamJsonDownloaded(intent);
				} else if (flag.compareTo("icon") == 0) {
					onIconDownloaded(intent);
				} else if (flag.compareTo("StreamAppUpdata") == 0) {
					onWgtDownloaded(intent);
				}
			}
		};
		this.mainActivity.that
				.registerReceiver(receiver, intentFilter);
	}

	public void removeAppTask(String appID) {
		try {
			if (downloadService != null) {
				downloadService.removeAppTask(appID);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * -1 means no app task is being timed; the 5000 ms retry windows compare the current time
	 * against startTime.
	 */
	public final long NO_TIME = -1L;
	public long startTime = NO_TIME;

	/**
	 * With an app list, a known app whose size check returns 1 and that is not a wap2app id gets
	 * only a wgt update task, and an unknown but installed app is opened, or has its pages
	 * refreshed when it is the current app, with nothing scheduled. In every other case, and when
	 * addWgtTask fails, a full app task is scheduled.
	 */
	public void downloadApp(String appid) {

		AppStatus.setAppStatus(appid, 2);

		StreamAppUtil
				.printTimeLine("Down load App: " + appid);
		// 检查更新

		boolean canUp = false;
		if (StreamAppMainActivity.bHasAppList) {
			// 在获取到applist的情况下，判断是否资源包更新，资源包更新应用更新资源包，全网更新应用更新资源包
			AppInfo info = mainActivity.mStreamAppManager
					.getAppInfoByAppid(appid);
			if (info != null) {
				int updataType = NetworkUtils.shouldRetry(mainActivity, info.size);
				if (updataType == 1 && !BaseInfo.isWap2AppAppid(appid)) {
					canUp = addWgtTask(appid);
				}
			}
			else{
				
				//判断是否安装，已安装则直接打开
				if (StreamAppUtil.checkAppisInstalledByID(appid)){
					if(CurrentApp.getInstance().matchesAppId(appid)){
						try {
							downloadService.downloadPages(appid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}else{
						mainActivity.mStreamAppManager
								.startStreamAppByID(appid, false, false);
						StreamAppUtil
								.printTimeLine("no applist StartApp By ID:"
										+ appid);
					}
					return;
				}
			}
		}

		try {
			if (!canUp && downloadService != null) {
				Logger.d("download_manager", "start stream.json " + appid);
				if (BaseInfo
						.useStreamAppStatistic(mainActivity)) {
					TestUtil.PointTime pt = TestUtil.PointTime
							.getPointTime(TestUtil.STREAM_APP_POINT);
					if (pt != null) {
						pt.point(0);
					}
				}

				// Only the first request since the last reset sets the clock, so later requests
				// keep the original start of the window.
				if (startTime == NO_TIME) {
					startTime = System.currentTimeMillis();
				}
				
				Logger.d("startDownloadAppTaskByID "+appid);
				
				Intent intent = mainActivity.getIntent();
				String source = DataInterface.getStreamappFrom(intent);
	
				downloadService.scheduleAppTask(appid, BaseInfo.getLaunchType(intent),source);
				
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false only when the service call throws, which makes downloadApp fall back to a full
	 * app task.
	 */
	public boolean addWgtTask(String appid) {
		try {
			Intent intent = mainActivity.that.getIntent();
			String source = DataInterface.getStreamappFrom(intent);
			
			String wgtUrl = DataInterface.getWGTUrl(mainActivity.that,appid,
					BaseInfo.getLaunchType(intent),source);
			
			downloadService.addWgtFileTask(appid, wgtUrl,
					0,
					"StreamAppUpdata");
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}

	}

	private void onIconDownloaded(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status != AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			// 下载失败
			Log.v("StreamApp", "ICONDownLoad Failed");
		}

	}
	
	/**
	 * Success starts the app; failures are reported only for the pending app with type 4 and are
	 * never retried.
	 */
	private void onWgtDownloaded(Intent intent) {
		int status = intent.getIntExtra("status", AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		String nAppid = intent.getStringExtra("appid");
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			StreamAppUtil.printTimeLine("Start App BY id:" + nAppid);
			mainActivity.downloadApplicationSucessed(nAppid);
		} else {
				Log.v("StreamApp", "Failed File URL"
						+ intent.getStringExtra("url"));
				if (StreamAppManager.pendingAppId != null
						&& StreamAppManager.pendingAppId.compareTo(nAppid) == 0
						&& 4 == type) {
					Logger.d("StreamApp",
							"ProcessWgtTask Failed File URL"
									+ intent.getStringExtra("url"));
					// 下载失败
					AppInfo ai = StreamAppManager.getInstance()
							.getAppInfoByAppid(nAppid);
					if (ai != null) {
						mainActivity.downloadApplicationFailed(ai.name, nAppid);
					} else {
						mainActivity.downloadApplicationFailed(null, nAppid);
					}
				}		
		}
	}
	
	private void onAppStreamDownloaded(Intent intent) {

		int status = intent.getIntExtra("status",
				AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		String nAppid = intent.getStringExtra("appid");
		// Only types 8, 4 and 5 count as success; a success with any other type goes to the else
		// branch, where it only resets startTime.
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS
				&& (type == 8
						|| type == 4 || type == 5)) {
			StreamAppUtil.printTimeLine("Start App BY id:" + nAppid);

			InvokeExecutorHelper.QihooInnerStatisticUtil.invoke("doEvent", new Class<?>[] {String.class, String.class},
					nAppid, "event_add_shortcut");
			
			Logger.d("download_manager","download MAIN_PAGE nAppid="+nAppid);
			mainActivity.downloadApplicationSucessed(nAppid);
		} else {
			Logger.d("StreamApp",
					"Failed File URL"
							+ intent.getStringExtra("url"));
			if (StreamAppManager.pendingAppId != null
					&& StreamAppManager.pendingAppId.compareTo(nAppid) == 0
					&& (type == 8
							|| type == 4 || type == 5)) {
				// Retries while the app has no installed status and less than 5000 ms have passed;
				// with startTime still NO_TIME the difference is the current time plus one, so the
				// failure is reported at once.
				if (!TestUtil.PointTime.hasStreamAppStatus(mainActivity.that, StreamAppManager.pendingAppId, "installed")
					&& (System.currentTimeMillis() - startTime < 5000)
				) {
					Logger.d("ProcessAppStreamJsonTask ProcessAppStreamTask "
							+ (System.currentTimeMillis() - startTime));
					mainActivity.tryDownloadApp();
				} else {
					Logger.d("StreamApp",
							"ProcessAppStreamTask Failed File URL"
									+ intent.getStringExtra("url"));
					// 下载失败
					AppInfo ai = StreamAppManager.getInstance()
							.getAppInfoByAppid(nAppid);
					if (ai != null) {
						mainActivity.downloadApplicationFailed(ai.name, nAppid);
					} else {
						mainActivity.downloadApplicationFailed(null, nAppid);
					}
				}
			}else{
				// Failures for other apps or types clear the timer, so the next request opens a
				// fresh window.
				startTime = NO_TIME;
			}
		}
	}

	/**
	 * Only type 2 results are handled; success clears the timer, and failures for apps other than
	 * the pending one are ignored without touching it.
	 */
	private void onAppStreamJsonDownloaded(Intent intent) {

		int status = intent.getIntExtra("status",
				AppStreamUtils.CONTRACT_STATUS_FAIL);
		int type = intent.getIntExtra("type", -1);
		if (type == 2) {
			String nAppid = intent.getStringExtra("appid");
			
			if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
				startTime = NO_TIME;
			} else {
				int code = intent.getIntExtra("code", -1);
				if (StreamAppManager.pendingAppId != null
						&& StreamAppManager.pendingAppId.compareTo(nAppid) == 0) {
					// Same retry window as the app-file handler, except that codes 0 and 5 always
					// report the failure instead of retrying.
					if (!TestUtil.PointTime.hasStreamAppStatus(mainActivity.that, StreamAppManager.pendingAppId, "installed")
							&& (System.currentTimeMillis() - startTime < 5000
							&& code != 0
							&& code != 5)) {
						Logger.d("ProcessAppStreamJsonTask tryDownloadApp "
								+ (System.currentTimeMillis() - startTime));
						mainActivity.tryDownloadApp();
					} else {
						Logger.d("StreamApp",
								"ProcessAppStreamJsonTask Failed File URL"
										+ intent.getStringExtra("url"));
						// 下载失败
						AppInfo ai = StreamAppManager.getInstance()
								.getAppInfoByAppid(nAppid);
						if (ai != null) {
							mainActivity.downloadApplicationFailed(ai.name, nAppid);
						} else {
							mainActivity.downloadApplicationFailed(null, nAppid);
						}
					}
				}
			}
		}
	}

	private void onBaseUpdataDownloaded(Intent intent) {
		int status = intent.getIntExtra("status",
				AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			parseUpdataFile(intent.getStringExtra("filepath"));
		}
	}

	private void onAppListDownloaded(Intent intent) {
		int status = intent.getIntExtra("status",
				AppStreamUtils.CONTRACT_STATUS_FAIL);
		if (status == AppStreamUtils.CONTRACT_STATUS_SUCCESS) {
			// Only the paged list (type 1) advances the page, so the next request fetches the page
			// after the one just loaded.
			if (1 == listType) {
				page++;
			}
			loadAppListFile(intent.getStringExtra("filepath"));
		} else {
			try {
				// Retries reuse the same path and page; once ten have been made, no further
				// request is queued.
				if (retryCount < 10) {
					String updateUrl = buildAppListUrl(listType, page, pageSize,
							mainActivity);
					downloadService.addSimpleFileTask(updateUrl,
							0, listFilePath,
							"appList");
					retryCount++;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public String getIconImageUrl(String appid) {

		return DataInterface.getIconImageUrl(appid,
				StreamAppUtil.getDeviceScreenWidth(mainActivity.that));
	}

	/**
	 * Reads the file into a buffer sized by available(), deletes it and passes the UTF-8 text to
	 * the updater; a missing file returns early and nothing is passed when no updater exists.
	 */
	private void parseUpdataFile(String filepath) {
		File f = new File(filepath);
		if (!f.exists()) {
			return;
		}
		byte[] bytes = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			bytes = new byte[fis.available()];
			fis.read(bytes);
			fis.close();
			f.delete();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null == bytes) {
			return;
		}

		try {
			String content = new String(bytes, "UTF-8");
			if (updater != null) {
				updater.handleUpdateInfo(content, mainActivity.that);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file the same way as parseUpdataFile; the file name selects the list kind, 0 for
	 * boutiqueApp.json and 1 otherwise, which the manager receives along with the JSON text.
	 */
	private void loadAppListFile(String filepath) {
		File f = new File(filepath);
		// 添加列表的区别（最新\推荐）
		int type = 1;
		if (f.getName().equals("boutiqueApp.json")) {
			type = 0;
		}
		byte[] bytes = null;
		try {
			FileInputStream fis = new FileInputStream(f);
			bytes = new byte[fis.available()];
			fis.read(bytes);
			fis.close();
			f.delete();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null == bytes) {
			return;
		}

		try {
			String jsonStr = new String(bytes, "UTF-8");
			/*
			 * 解析json
			 */
			StreamAppManager.getInstance().UpdataLoaclAppListByJson(jsonStr,
					type);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only type 1 adds paging; e.g. type 1, page 2, pageSize 100 ends in "?type=1&vb=<version
	 * code>&p=a&page=2&pageSize=100", while type 0 stops after "&p=a".
	 */
	public static String buildAppListUrl(int type, int page, int pageSize,
			Activity that) {
		return 1 == type ? StringConst.STREAMAPP_KEY_BASESERVICEURL()
				+ "v2/apps/list?type="
				+ type
				+ "&vb="
				+ StreamAppUtil.getPackageVersionCode(that)
				+ "&p=a"
				+ "&page="
				+ page
				+ "&pageSize=" + pageSize : StringConst
				.STREAMAPP_KEY_BASESERVICEURL()
				+ "v2/apps/list?type="
				+ type
				+ "&vb="
				+ StreamAppUtil.getPackageVersionCode(that) + "&p=a";
	}
}
