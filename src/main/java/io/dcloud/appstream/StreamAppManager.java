/*
 * Keeps one in-memory AppInfoStore of the catalogue list and the installed stream apps, and
 * mirrors it to JSON files under rootPath. Page 0 of the catalogue and the installed map go to
 * boutiqueAppList.info, and later pages go raw to appList.info. Server pages pass through
 * UpdataLoaclAppListByJson, which copies local install state onto each item before loadAppList
 * fills the store and the result is saved. Launches build an Intent from the hosting activity's
 * intent through createLaunchIntent and start the web app activity. After each load, the apps
 * directory is scanned on a pool thread, and apps found there but not yet installed are added and
 * their details requested from the server.
 */
package io.dcloud.appstream;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.appstream.state.CurrentApp;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 管理本地streamapp数据的类
 * 
 */

public class StreamAppManager{
	/**
	 * Hosting activity. Its that field is the Context for intents and broadcasts, and its
	 * applist_fresh, loadingMore and page fields are updated from here.
	 */
	private StreamAppMainActivity activity;

	/**
	 * Set by the constructor, so the most recently created manager wins; null until one is built.
	 */
	private static StreamAppManager instance;
	public static StreamAppManager getInstance() {
		return instance;
	}

	/**
	 * File names are appended directly, so the path must end with a separator, e.g. "/data/x/" +
	 * "appList.info".
	 */
	private	String	rootPath;//根路径
	/**
	 * Holds the raw JSON of the latest page other than 0; each such page overwrites it, and
	 * getStreamappListObject reads it back for non-zero pages.
	 */
	private String appListPath= "";//applist.info的路径
	/**
	 * Holds page 0 of the list plus the installed map; read at startup by loadLocalAppList and
	 * written by saveAppList and saveBoutiqueApp.
	 */
	private String boutiqueAppListPath = "";//boutiqueAppList.info的路径
	/**
	 * Stays null until loadAppList runs with bHasAppList set or scanAppDir creates it; every
	 * getter then falls back to 0 or null.
	 */
	private AppInfoStore appList=null;//app管理器
	private ArrayList<String> appIdList = null;
	/**
	 * Cleared by startStreamApp after each launch.
	 */
	public static String pendingAppId = null;
	/**
	 * The installed section is an object keyed by app id, while the list section is an array of
	 * items that carry their own appid.
	 */
	private String installedKey = "Installeds";//jsonkey名字 已安装
	private String listKey = "list";//列表名字
	
	/**
	 * With isWrite false nothing is read, so the store stays null until a server page or directory
	 * scan creates it.
	 */
	StreamAppManager(StreamAppMainActivity actApp, String root_path,boolean isWrite) {
		rootPath = root_path;
		activity = actApp;
		appListPath = rootPath+"appList.info";
		boutiqueAppListPath = rootPath+"boutiqueAppList.info";
		if(isWrite)
		{
			// Also calls activity.applist_fresh, so the activity must already be able to refresh
			// when this runs.
			loadLocalAppList();//加载本地数据
		}
		instance = this;
	}

	//获取流应用数量
	public int getAllApplicationCount() {
		if (appList != null) {
			return appList.getAppInfoCount();
		}
		return 0;
	}
    
	//获取app信息
	public AppInfo getAppInfoByAppid(String app_id) {
		if (appList != null) {
			return appList.getAppInfoById(app_id);
		}
		return null;

	}
	//获取app的安装信息
	public AppInfo getAppInstalledByAppid(String app_id) {
		if (appList != null) {
			return appList.getListedAppInfoById(app_id);
		}
		return null;
	}
	
	public ArrayList<AppInfo> getInstalledAppList() {
		if (null != appList) {
			return appList.getListedAppInfos();
		}
		return null;
	}
	//获取应用所有信息
	public AppInfo getAppAllByAppid(String app_id) {
		// The installed record wins over the catalogue record, since it carries local state such
		// as install time and run count.
		AppInfo info  = getAppInstalledByAppid(app_id);
		if(info == null){
			info = getAppInfoByAppid(app_id);
		}
		return info;
	}

	//根据index获取appid
	public String getAppIDByIndex(int index) {
		if (appList != null) {
			return appList.getSortedAppId(index);
		}
		return null;
	}
    
	//获取已安装数量
	public int getInstalledCount() {
		if (appList != null) {
			return appList.getListedAppCount();
		}
		return 0;
	}

	//根据index获取已安装应用的
	public String getInstalledAppID(int index) {
		if (appList != null) {
			return appList.getAppIdAt(index);
		}
		return null;
	}

	//获取精品列表长度
	public int getBoutiqueLength() {
		if(appList!= null){
			// This is the number of entries page 0 stored, set in loadAppList, not the total after
			// later pages.
			return appList.getCurrentIndex();
		}
		return 0;
	}
    
	//缩短队列
	public void shortInstalledList() {
		if(appList != null){
			appList.trimAppIds();
		}
	}
    
	//删除应用
	public void deleteInstalledAppID(String app_id) {
		if(appList !=null){
			appList.removeAppInfo(app_id);
		}
		// Runs even when the store is null; writeAppList then returns false and writes nothing.
		saveAppList(boutiqueAppListPath);
	}
    
	/**
	 * Returns null when the id is neither installed nor in the catalogue.
	 */
	public String getAppNameByAppid(String app_id) {
    	AppInfo info  = getAppAllByAppid(app_id);
		if(info != null ){
			return info.name;
		}
		return null;
	}
	
	public static String getAppSplashByAppid(String app_id){
		return findSplashPath(app_id);
	}

	/**
	 * Returns null when no splash/<id>.png exists, and callers pass that null on as the splash
	 * extra.
	 */
	private static String findSplashPath(String app_id) {
		String path = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+app_id+ ".png";
		if(new File(path).exists()){
			return path;
		}else{
			return null;
		}
	}
	
	public void saveCurrentAppData(){
		saveAppList(boutiqueAppListPath);
	}

	public void dispose() {

	}

	//保存splash图片
	public static void SaveAppSplashFiles(String app_id,String path){
		// Moves the file at path into splash/<id>.png. An existing target is deleted first, and
		// the directory is only created when there was no target, since an existing target implies
		// it exists.
		String dir = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/";
		String newfile = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/" + app_id + ".png";
		File	targetFile =new File(newfile);
		if( targetFile.exists())
		{
			targetFile.delete();
		}else{
			File	dir_local = new File(dir);
			if( !dir_local.exists())
			{
				dir_local.mkdirs();
			}
		}
		// If the source is missing, the old splash is already gone and nothing replaces it; if the
		// copy throws, the source is kept.
		if(new File(path).exists()){
			try {
				DHFile.copyFile(path,newfile);
				DHFile.deleteFile(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//删除splash图片
	public static void removeAppSplash(String app_id){
		String filename = StringConst.STREAMAPP_KEY_ROOTPATH+"splash/" + app_id + ".png";
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}


	// 保存应用信息到精品列表，并且启动运行
	public boolean saveAppInfoAndStart(final String app_id, boolean bStart,final boolean justDownload) {
		AppInfo info = getAppInfoByAppid(app_id);
		if(info == null){
			new Thread(new Runnable() {
				public void run() {
					try {
						String url = DataInterface.getDatailUrl(app_id);
						byte[] text = NetTool.httpGetThrows(url);
						String jsonInfo = StreamAppUtil.stringToUnicode(new String(text));
						// A failed fetch or parse lands in the catch below, so the app is launched
						// but never recorded.
						AppInfo info = parseAppInfo(app_id,jsonInfo);
						if (info.installState != 3) {
							info.installState = 3;
			        		info.installTime = System.currentTimeMillis();
							info.localVersion = info.version;
						}
						// Without a store, the record is merged into the file's installed section
						// by saveBoutiqueApp instead.
						if(appList!=null){
							appList.addAppInfoWithType(app_id, info, "install");
							saveAppList(boutiqueAppListPath);
						}else {
							saveBoutiqueApp(info);
						}
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				}
			}).start();
			if( bStart ){
				startStreamAppByID(app_id, true, true);
			}
			return true;
		}
		else{
			if(bStart){
				startStreamApp(app_id, justDownload);
				if (info != null) {
					// The run count bump is only written to disk if the install step below saves.
					info.runTimes++;
				}
			}
			// 3 is the value every install path here sets, also used by scanAppDir for apps found
			// on storage.
			if (info.installState != 3) {
				info.installState = 3;
				info.installTime = System.currentTimeMillis();
				info.localVersion = info.version;
				if(appList==null){
					saveBoutiqueApp(info);
				}else{
					appList.addAppInfoWithType(app_id, info, "install");
					saveAppList(boutiqueAppListPath);
					// Push registration happens on its own thread so the caller is not blocked; it
					// only runs when the store exists.
					new Thread(new Runnable() {
						public void run() {
							boolean	ret = (Boolean)InvokeExecutorHelper.QHPushHelper.invoke("registerApp", app_id, false);
						}
					}).start();
				}
			}
			return true;
		}
	}
    

	/**
	 * Produces {list:[...], Installeds:{id:{...}}}. List items carry both appid and id, installed
	 * entries only id, because loadAppsFromJson takes the id from the key. A null localVersion is
	 * written as "0".
	 */
	private JSONObject buildAppListObject() {
		JSONObject json = new JSONObject();
		if (appList != null) {
			try {
				// Only the first page is saved here: getCurrentIndex holds the number of entries
				// page 0 stored. If page 0 had 20 items and later pages added 40, count is 20. It
				// falls back to every entry only when no page 0 has been loaded.
				int count = (appList.getCurrentIndex()>0?appList.getCurrentIndex():appList.getAppInfoCount());
				JSONArray array = new JSONArray();
				AppInfo info;
				for (int i = 0; i < count; i++) {
					info = appList.getAppInfoByIndex(i);
					JSONObject app_item = new JSONObject();
					app_item.put("appid", info.appId);
					app_item.put("id", info.appId);
					app_item.put("name", info.name);
					app_item.put("summary", info.summary);
					app_item.put("version", info.version);
					app_item.put("url", info.url);
					app_item.put("InstallState", info.installState);
					app_item.put("installdata", info.installTime);
					app_item.put("runtimes", info.runTimes);
					app_item.put("StoreUp", info.storeUp);
					app_item.put("LastRunDate", info.lastRunDate);
					app_item.put("sortindex", info.sortIndex);
					app_item.put("size", info.size);
					app_item.put("iconv", info.iconVersion);
					if(info.localVersion != null){
						app_item.put("localVersion", info.localVersion);
					}else{
						app_item.put("localVersion", "0");
					}
					array.put(app_item);
				}
				json.put(listKey, array);
				
				// The installed section is written in full regardless of the page count above.
				int installed_count = appList.getListedAppCount();
				JSONObject installed = new JSONObject();
				for (int i = 0; i < installed_count; i++) {
					// 已安装列表
					AppInfo installed_info = appList.getListedAppInfo(i);
					JSONObject temp = new JSONObject();
					installed.put(installed_info.appId, temp);
					temp.put("id", installed_info.appId);
					temp.put("name", installed_info.name);
					temp.put("summary", installed_info.summary);
					temp.put("version", installed_info.version);
					temp.put("url", installed_info.url);
					temp.put("InstallState", installed_info.installState);
					temp.put("installdata", installed_info.installTime);
					temp.put("runtimes", installed_info.runTimes);
					temp.put("StoreUp", installed_info.storeUp);
					temp.put("LastRunDate", installed_info.lastRunDate);
					temp.put("sortindex", installed_info.sortIndex);
					temp.put("size", installed_info.size);
					temp.put("iconv", installed_info.iconVersion);
					if(installed_info.localVersion != null){
						temp.put("localVersion", installed_info.localVersion);
					}else{
						temp.put("localVersion", "0");
					}
				}
				json.put(installedKey, installed);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	//获取一个appListObj
	public JSONObject getStreamappListObject(int page) {
		JSONObject appListObj = new JSONObject();
		// With no store or a non-zero page, the lookup comes from appList.info, i.e. the previous
		// non-zero page, and only its list array is read; its installed part is ignored.
		if(appList==null||page != 0){//读取json文件
			String old_AppListJson = readFileText(appListPath);
			try {
				if(!TextUtils.isEmpty(old_AppListJson)){
					JSONObject json = new JSONObject(old_AppListJson);
					JSONArray listArray = json.getJSONArray(listKey);
					for(int i = 0; i<listArray.length(); i++){
						JSONObject listAppItem = listArray.getJSONObject(i);
						// An item without appid is keyed under the empty string, since optString
						// returns "" for a missing key.
						appListObj.put(listAppItem.optString("appid"), listAppItem);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				// Here every stored entry is used, not just the page 0 count that
				// buildAppListObject limits itself to.
				int count = appList.getAppInfoCount();
				for (int i = 0; i < count; i++) {
					AppInfo info = appList.getAppInfoByIndex(i);
					JSONObject app_item = new JSONObject();
					app_item.put("appid", info.appId);
					app_item.put("id", info.appId);
					app_item.put("name", info.name);
					app_item.put("summary", info.summary);
					app_item.put("version", info.version);
					app_item.put("url", info.url);
					app_item.put("InstallState", info.installState);
					app_item.put("installdata", info.installTime);
					app_item.put("runtimes", info.runTimes);
					app_item.put("StoreUp", info.storeUp);
					app_item.put("LastRunDate", info.lastRunDate);
					app_item.put("sortindex", info.sortIndex);
					app_item.put("size", info.size);
					app_item.put("iconv", info.iconVersion);
					if(info.localVersion != null){
						app_item.put("localVersion", info.localVersion);
					}else{
						app_item.put("localVersion", "0");
					}
					appListObj.put(info.appId, app_item);
				}
				
				int installed_count = appList.getListedAppCount();
				JSONObject installed = new JSONObject();
				for (int i = 0; i < installed_count; i++) {
					// 已安装列表
					AppInfo installed_info = appList.getListedAppInfo(i);
					JSONObject temp = new JSONObject();
					installed.put(installed_info.appId, temp);
					temp.put("id", installed_info.appId);
					temp.put("name", installed_info.name);
					temp.put("summary", installed_info.summary);
					temp.put("version", installed_info.version);
					temp.put("url", installed_info.url);
					temp.put("InstallState", installed_info.installState);
					temp.put("installdata", installed_info.installTime);
					temp.put("runtimes", installed_info.runTimes);
					temp.put("StoreUp", installed_info.storeUp);
					temp.put("LastRunDate", installed_info.lastRunDate);
					temp.put("sortindex", installed_info.sortIndex);
					temp.put("size", installed_info.size);
					temp.put("iconv", installed_info.iconVersion);
					if(installed_info.localVersion != null){
						temp.put("localVersion", installed_info .localVersion);
					}else{
						temp.put("localVersion", "0");
					}
					// An installed record replaces the catalogue record with the same id, so
					// lookups see the installed state.
					appListObj.put(installed_info.appId, temp);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return appListObj;
	}
	

	//带splash启动流应用
	public boolean startStreamappSplash(String app_id, String app_name, String app_extern, boolean clean) {
		startSplashApp(app_id, app_name, app_extern, clean);
		return true;
	}
	
	//通过app_id启动流应用
	public boolean startStreamAppByID(final String app_id,boolean reg_push,final boolean justDownload) {
		//是否注册推送
		if(reg_push){
			StreamAppUtil.printTimeLine("Reg QH Push Th Start:"+app_id);
			new Thread(new Runnable() {
				public void run() {
					StreamAppUtil.printTimeLine("Reg QH Push:"+app_id);
					boolean	ret = (Boolean)InvokeExecutorHelper.QHPushHelper.invoke("registerApp", app_id, false);
					StreamAppUtil.printTimeLine("Reg QH Push Statue:"+ret);
				}
			}).start();
		}

		launchApp(app_id, justDownload);
		return true;
	}

	public boolean startStreamApp(String app_id, final boolean justDownload) {
		launchApp(app_id,justDownload);
		pendingAppId = null;
		return true;
	}
    
	/**
	 * The app directory apps/<id> is renamed by appending a yyyy-MM-dd-HH.mm.ss timestamp with no
	 * separator. Returns the new path, or null when the rename fails, e.g. when the directory does
	 * not exist.
	 */
	public String renameInstalledApplication(String app_id) {
		String ret_path=null;
		DHFile.delete(rootPath+"splash/"+app_id+".png");
		Date date = new Date(System.currentTimeMillis());

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
		String local_time = df.format(date);
		String appPath = rootPath+"apps/"+app_id;
		String newAppPath = rootPath+"apps/"+app_id+local_time;
		File oldAppDir = new File(appPath);
		if(oldAppDir!=null )
		{
			if(oldAppDir.renameTo(new File(newAppPath)))
			ret_path=newAppPath;
		}
		return ret_path;
	}

	//删除app本地文件
	public boolean removeInstalledApplication(final String file) {
		if(!TextUtils.isEmpty(file)){
			new Thread(){
				public void run() {
					try {
						File f = new File(file);
				        if(f.exists()){
				        	File f_Delete = new File(file+"delete");
				        	// Renaming first frees the original path before the slower recursive
				        	// delete starts.
				        	f.renameTo(f_Delete);
				        	DHFile.delete(f_Delete.getPath());
				        }
			        } catch (Exception e) {
			        	e.printStackTrace();
			        }
				}
			}.start();
			
		}
		return true;
	}

	/**
	 * Copying the hosting activity's intent carries its extras over, so an app_icon already
	 * present is kept and only filled in when absent.
	 */
	private Intent createLaunchIntent(String cls_name,String appid,String pic_path) {
		Intent	intent = new Intent(activity.that.getIntent());
		intent.setClassName(activity.that, cls_name);
		if (intent.getData()==null) {
			// The data URI is only set when the copied intent has none, so an incoming URI is
			// kept.
			intent.setData(Uri.parse("http://update.appstream.example/apps/"+appid));
		}
		intent.putExtra("appid",appid);
		// Side effect: each intent built here records appid as the current app, before anything is
		// started.
		CurrentApp.getInstance().setAppId(appid);
		String app_name = getAppNameByAppid(appid);
		if(!TextUtils.isEmpty(app_name)){
			intent.putExtra("__name__", app_name);
		}
		// setFlags replaces any flags copied from the hosting intent with NEW_TASK alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("app_splash_path", pic_path);
		//没有图标路径时使用默认图标路径
		if(!intent.hasExtra("app_icon")){
			intent.putExtra("app_icon", StorageUtils.getAppIconPath(activity.that, appid));
		}
		return intent;
	}

	/**
	 * Broadcasts the launcher's uninstall-shortcut action with the shortcut name and a target
	 * intent. The target is the hosting activity when bHasAppList is set, otherwise the list
	 * activity named below. Returns true without knowing whether the launcher acted.
	 */
	public boolean removeShortcutFromDeskTop(String app_id,String shortcut_name) {
		Intent  sc_intent = new  Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		sc_intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut_name);
		sc_intent.putExtra("duplicate", false);
		Intent s_intent = new Intent();
		if(StreamAppMainActivity.bHasAppList){
			s_intent.setClassName(activity.that, activity.that.getClass().getName());
		}else{
			s_intent.setClassName("io.dcloud.appstream", "io.dcloud.appstream.StreamAppListFakeActivity");
		}
		s_intent.putExtra("appid", app_id);
		s_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		s_intent.setData(Uri.parse("http://update.appstream.example/apps/"+app_id));
		sc_intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, s_intent);
		activity.that.sendBroadcast(sc_intent);
		return true;
	}

	/**
	 * Does nothing unless bHasAppList is set. Installed, list and paging keys are handled by name,
	 * and any other key is read as a record object whose key is the app id.
	 */
	private void loadAppList(JSONObject json,int pageNumber) {
		if(!StreamAppMainActivity.bHasAppList){
			return;
		}
		if(appList==null)
			appList = new AppInfoStore();
		// Page 0 replaces the store's entries, and later pages append to them. setCurrentIndex
		// below records how many entries page 0 stored, once its items are parsed.
		if(appList.getAppInfoCount()>0 && pageNumber == 0){
			appList.clearAppInfos();
		}
		Iterator iterator = json.keys();
		// 遍历app列表信息
		while(iterator.hasNext()){
			String key = (String) iterator.next();
			// getInt("InstallState") and getLong("size") throw when a field is missing. The catch
			// below is silent and drops that key. A list item without them takes 0 instead.
			try {
				// JSONObject key order is not defined, so the installed section and the list array
				// may load in either order.
				if (key.equals(installedKey)) {
					//已安装
					loadAppsFromJson(json.getJSONObject(installedKey));
				} else if (key.equals(listKey)) {
					//app列表信息
					JSONArray listObj = json.optJSONArray(listKey);
					if(listObj!=null && listObj.length()>0){
						for(int i = 0; i<listObj.length(); i++){
							JSONObject itemob = listObj.getJSONObject(i);
							AppInfo info = new AppInfo();
							info.appId = itemob.optString("appid");
			        		info.name = itemob.optString("name");
			        		info.summary = itemob.optString("summary");
			        		info.version = itemob.optString("version");
			        		info.url = itemob.optString("url");
			        		info.installState = itemob.optInt("InstallState");
			        		info.storeUp = itemob.optBoolean("StoreUp");
			        		info.installTime = itemob.optLong("installdata");
			        		info.runTimes = itemob.optLong("runtimes");
			        		info.lastRunDate = itemob.optString("LastRunDate");
			        		info.sortIndex = itemob.optString("sortindex");
			        		info.localVersion = itemob.optString("localVersion");
			        		info.size = itemob.optLong("size");
			        		info.iconVersion = itemob.optInt("iconv", 0);
			        		appList.addAppInfo(info.appId, info);
						}
					}
					if (pageNumber == 0) {
						// Runs once per page 0 that has a list key, even when the array is empty.
						appList.setCurrentIndex(appList.getAppInfoCount());
					}
				} else if(key.equals("current_page")||key.equals("last_page")){
					//分页信息,跳过
				} else {
					// A value that is not an object, such as a plain field at top level, throws
					// here and is dropped by the catch.
					JSONObject obj = json.getJSONObject(key);
					if (obj != null) {
						AppInfo info = new AppInfo();
						info.appId = key;
						info.name = obj.optString("name");
		        		info.summary = obj.optString("summary");
		        		info.version = obj.optString("version");
		        		info.url = obj.optString("url");
		        		info.installState = obj.getInt("InstallState");
		        		info.storeUp = obj.optBoolean("StoreUp");
		        		info.installTime = obj.optLong("installdata");
		        		info.runTimes = obj.optLong("runtimes");
		        		info.lastRunDate = obj.optString("LastRunDate");
		        		info.sortIndex = obj.optString("sortindex");
		        		info.localVersion = obj.optString("localVersion");
		        		info.size = obj.getLong("size");
		        		info.iconVersion = obj.optInt("iconv", 0);
		        		appList.addAppInfo(key, info);
					}
				}
			} catch (Exception e) {
				
			}
		}
		// Runs on every load; the scan is queued on the thread pool and returns before it
		// completes.
		checkSDStreamapps(DeviceInfo.sBaseFsRootPath + "apps/");
	}

	//解析流应用已安装数据并加载到内存
	private void loadAppsFromJson(JSONObject json) {
		Iterator iterator = json.keys();
		
		while(iterator.hasNext()){
			String key = (String) iterator.next();
			try {
				JSONObject obj = json.getJSONObject(key);
				if (obj != null) {
					AppInfo info = new AppInfo();
					info.appId = key;
					info.name = obj.optString("name");
	        		info.summary = obj.optString("summary");
	        		info.version = obj.optString("version");
	        		info.url = obj.optString("url");
	        		info.installState = obj.getInt("InstallState");
	        		info.storeUp = obj.optBoolean("StoreUp");
	        		info.installTime = obj.optLong("installdata");
	        		info.runTimes = obj.optLong("runtimes");
	        		info.lastRunDate = obj.optString("LastRunDate");
	        		info.sortIndex = obj.optString("sortindex");
	        		info.localVersion = obj.optString("localVersion");
	        		info.size = obj.getLong("size");
	        		info.iconVersion = obj.optInt("iconv", 0);
	        		appList.addAppInfoWithType(key, info, "read");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//解析每个应用的信息
	private AppInfo parseAppInfo(String app_id,String jsonInfo) {
		AppInfo info = null;
		try {
			JSONObject json = new JSONObject(jsonInfo);
			info = new AppInfo();
			info.appId = app_id;
			info.name = json.optString("name");
        	info.summary = json.optString("summary");
        	info.version = json.optString("version");
        	info.storeUp = json.optBoolean("StoreUp");
        	info.installTime = json.optLong("installdata");
        	info.runTimes = json.optLong("runtimes");
        	info.lastRunDate = json.optString("LastRunDate");
        	info.sortIndex = json.optString("sortindex");
        	info.localVersion = json.optString("localVersion");
        	info.size = json.optLong("size");
        	info.iconVersion = json.optInt("iconv", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	//更新本地应用列表
	public void UpdataLoaclAppListByJson(String jsonInfo,int pageNumber) {
		if(!StreamAppMainActivity.bHasAppList){
			return;
		}
		try {
			JSONArray listObj = null;
			jsonInfo = StreamAppUtil.stringToUnicode(jsonInfo);
			JSONObject json = new JSONObject(jsonInfo);
			if(json != null){
				if (json.has("current_page")) {
					// loadingMore is only cleared when the page carries current_page.
					activity.loadingMore = false;
					activity.mDiscoveryDataCurrentPage = json.getInt("current_page");
				}
				if (json.has("last_page")) {
					activity.mDiscoveryDataLastPage = json.getInt("last_page");
				}
				Iterator iterator = json.keys();
				JSONObject appListObj;
				// Without a store every item is treated as new and gets the defaults.
				if (appList == null) {
					appListObj = new JSONObject();
				} else {
					appListObj = getStreamappListObject(pageNumber);
				}
				JSONObject localItem = null;
				// 遍历app列表信息
				while(iterator.hasNext()){
					String key = (String) iterator.next();
					if(key.equals(listKey)){
						//app列表信息
						listObj = json.getJSONArray(listKey);
						for(int i = 0; i<listObj.length(); i++){
							JSONObject itemob = listObj.getJSONObject(i);
							String idString = itemob.optString("appid");
							localItem = appListObj.optJSONObject(idString);
							if(localItem==null){
								itemob.put("id", idString);
								itemob.put("InstallState", 0);
								itemob.put("StoreUp", false);
								// The string "null" later reads back as 0 through optLong in
								// loadAppList.
								itemob.put("installdata", "null");
								itemob.put("runtimes", 0);
								itemob.put("LastRunDate", "null");
								itemob.put("localVersion", "0");
							}else{
								itemob.put("id", idString);
								itemob.put("InstallState", localItem.optInt("InstallState",0));
								itemob.put("StoreUp", localItem.optBoolean("StoreUp",false));
								itemob.put("installdata", localItem.optString("installdata","null"));
								itemob.put("runtimes", localItem.optInt("runtimes",0));
								itemob.put("LastRunDate", localItem.optString("LastRunDate","null"));
								itemob.put("localVersion", localItem.optString("localVersion","0"));
								// E.g. a local iconv of 1 and a server iconv of 2 removes the
								// stored icon file for that id.
								if(localItem.optInt("iconv", 0) < itemob.optInt("iconv", 0)){
									StorageUtils.removeIconFile(activity, idString);
								}
							}
						}
					}
				}
			}
			loadAppList(json,pageNumber);
			// Page 0 is saved by rebuilding from the store, while other pages overwrite
			// appList.info with this page's JSON as is.
			if (pageNumber == 0) {
				saveAppList(boutiqueAppListPath);
			} else {
				writeAppList(appListPath,json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed page ends the loading-more state too, so scrolling can ask again.
			activity.loadingMore = false;
		}
	}

	String getWebAppClassName(String app_id) {
		// Every launch targets the same activity class regardless of id.
		return "io.dcloud.WebAppActivity";
	}
	
	//启动splash应用
	private void startSplashApp(String app_id,String app_name, String app_extern,boolean clean) {

		Intent intent = createLaunchIntent(getWebAppClassName(app_id),app_id,getAppSplashByAppid(app_id));//设置splash界面路径

    	if(!TextUtils.isEmpty(app_name)){
    		intent.putExtra("app_name", app_name);
    		intent.putExtra("__name__",app_name);
    	}
		if (app_extern != null) {
			intent.putExtra("app_extern", app_extern);
		}

		// The shortcut class is the hosting activity, or the fake list activity when
		// BaseInfo.isForQihooHelper is true.
		String cls = activity.that.getClass().getName();
		if(BaseInfo.isForQihooHelper(activity.that)){
			cls = "io.dcloud.appstream.StreamAppListFakeActivity";
		}
		intent.putExtra("short_cut_class_name", cls);

		intent.putExtra("has_stream_splash", true);
		intent.putExtra("is_stream_app", true);
		activity.that.startActivity(intent);
		// Passing 0 for both animations starts the activity without a transition.
		activity.that.overridePendingTransition(0, 0);
	}

	//启动首页web应用
	public void startFirstWebappNoSplash(String app_id, String web_url) {
		Intent intent = createLaunchIntent(getWebAppClassName(app_id),app_id,getAppSplashByAppid(app_id));

		String cls = activity.that.getClass().getName();
		if(BaseInfo.isForQihooHelper(activity.that)){
			cls = "io.dcloud.appstream.StreamAppListFakeActivity";
		}
		intent.putExtra("short_cut_class_name", cls);
		intent.putExtra("__start_first_web__", true);
		intent.putExtra("__first_web_url__", web_url);
		intent.putExtra("is_stream_app", true);
		activity.that.startActivity(intent);
		activity.that.overridePendingTransition(0, 0);
	}

	//启动app
	private void launchApp(String app_id,boolean justDownload) {
		Intent intent = createLaunchIntent(getWebAppClassName(app_id),app_id,getAppSplashByAppid(app_id));
		String app_name = getAppNameByAppid(app_id);
		if(!TextUtils.isEmpty(app_name)){
			intent.putExtra("__name__", app_name);
		}
		String cls = activity.that.getClass().getName();
		if(BaseInfo.isForQihooHelper(activity.that)){
			cls = "io.dcloud.appstream.StreamAppListFakeActivity";
		}
		intent.putExtra("short_cut_class_name", cls);
		intent.putExtra("just_download",justDownload);
		intent.putExtra("has_stream_splash",false);
		intent.putExtra("is_stream_app",true);
		// This flag is consumed, so only the next launch after it was set carries __start_from__.
		if(StreamAppMainActivity.isMyListRuning){
			intent.putExtra("__start_from__",5);
			StreamAppMainActivity.isMyListRuning = false;
		}
		activity.that.startActivity(intent);
		activity.that.overridePendingTransition(0, 0);
	}

	public void moveInstalledApp2ListTop(String app_id) {
		if(null != appList){
			appList.moveAppIdToFront(app_id);
		}
	}

	//加载本地文件已安装应用
	private void loadLocalAppList() {
		String jsonInfo = StreamAppUtil.stringToUnicode(readFileText(boutiqueAppListPath));
		if (jsonInfo!=null) {
			try {
				JSONObject json = new JSONObject(jsonInfo);
				loadAppList(json, 0);
				activity.applist_fresh();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean saveAppList(String save_path) {
		// A null object makes writeAppList rebuild the content from the store.
		return writeAppList(save_path, null);
	}

	//写入applist.info
	private boolean writeAppList(String save_path,JSONObject listObj) {
		// Returns false with no store, even when a ready object is passed in.
		if(appList==null){
			return false;
		}
		if(listObj ==null){
			listObj = buildAppListObject();
		}
		// The root directory and file are created on first write. Write errors are printed and the
		// method still refreshes and returns true.
		if (listObj!=null) {
			String applistStr = listObj.toString();
			try {
				File applistFile = new File(save_path);
				if (!applistFile.exists()) {
					File rootFile = new File(rootPath);
					if(!rootFile.exists()){
						rootFile.mkdirs();
					}
					applistFile.createNewFile();//创建文件
				}
				FileOutputStream fos=new FileOutputStream(applistFile);
				if(fos!=null){
					fos.write(applistStr.getBytes());//写入本地
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Callers on background threads, such as the fetch in saveAppInfoAndStart, reach this
			// refresh too.
			activity.applist_fresh();
			return true;
		}
		return false;
	}
	
	//保存精品到本地
	private boolean saveBoutiqueApp(AppInfo info){
		try {
			File appListFile = new File(boutiqueAppListPath);
			if (!appListFile.exists()) {
				File rootFile = new File(rootPath);
				if(!rootFile.exists()){
					rootFile.mkdirs();
				}
				appListFile.createNewFile();//创建文件
			}
			// 先读取原有内容,再打开输出流(打开输出流会清空文件)
			String oldText = readFileText(boutiqueAppListPath);
			FileOutputStream fos=new FileOutputStream(appListFile);
			JSONObject saveJson = new JSONObject();
			if(TextUtils.isEmpty(oldText)){
				JSONObject app = new JSONObject();
				app.put(info.appId, buildAppJson(info));
				saveJson.put(installedKey, app);
			}else{
				saveJson = new JSONObject(oldText);
				JSONObject installedObj = saveJson.optJSONObject(installedKey);
				if(installedObj == null){
					installedObj = new JSONObject();
					saveJson.put(installedKey, installedObj);
				}
				installedObj.put(info.appId, buildAppJson(info));
			}
			if(fos!=null){
				fos.write(saveJson.toString().getBytes());//写入本地
				fos.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same shape as the installed entries written by buildAppListObject, so loadAppsFromJson can
	 * read them back.
	 */
	private JSONObject buildAppJson(AppInfo info) throws Exception {
		JSONObject temp = new JSONObject();
		temp.put("id", info.appId);
		temp.put("name", info.name);
		temp.put("summary", info.summary);
		temp.put("version", info.version);
		temp.put("url", info.url);
		temp.put("InstallState", info.installState);
		temp.put("installdata", info.installTime);
		temp.put("runtimes", info.runTimes);
		temp.put("StoreUp", info.storeUp);
		temp.put("LastRunDate", info.lastRunDate);
		temp.put("sortindex", info.sortIndex);
		temp.put("size", info.size);
		temp.put("iconv", info.iconVersion);
		if(info.localVersion != null){
			temp.put("localVersion", info.localVersion);
		}else{
			temp.put("localVersion", "0");
		}
		return temp;	
	}

	//读取文件
	private String readFileText(String file_name) {
		try {
			if (!new File(file_name).exists()) {
				return null;
			}
			FileInputStream fin = new FileInputStream(file_name);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			String res = BaseInfo.handleEncryption(activity, buffer);
			if (res==null) {
				res = EncodingUtils.getString(buffer, "UTF-8");
			}
			fin.close();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//启动app
	public void startApplicationUnStoreup(String appid,Intent intentCreateIcon,boolean createIcon) {
		if(activity != null){
			boolean checkPassed = activity.checkStreamApp(createIcon,appid, null,false);
			if(intentCreateIcon.hasExtra("__sc")){
				activity.getIntent().putExtra("__sc", intentCreateIcon.getStringExtra("__sc"));
			}
			if(checkPassed){
				activity.startApplicationUnStoreup(appid);
			}else{
				activity.reportStartupStatistics(activity.that, appid);
			}
		}
	}
	
	//检测apps目录下是否有流应用
	public boolean isCheckSDStreamApp() {
		File appsFile = null;
		if (DeviceInfo.isSwitchDirectory) {
			appsFile = new File(DeviceInfo.sBaseFsRootPath + "apps/");
		}else{
			return false;
		}
		File[] files = appsFile.listFiles();
		if (files == null) {
			return false;
		}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String manifestFile = null;
			if (f.isDirectory() && !f.getName().equals("wap2app__template")) {
				manifestFile = f.getPath() + "/www/manifest.json";
				if (new File(manifestFile).exists()) {
					return true;
				}
			}
		}
		return false;
	}
  	
	//检测SD卡上是否有未安装的应用
  	public void checkSDStreamapps(final String appsDirsStr){
  		ThreadPool.self().addThreadTask(new Runnable() {
			public void run() {
				File appsDir = new File(appsDirsStr);
				File[] fs = appsDir.listFiles();
				JSONArray appIdArray = new JSONArray();
				if( fs != null ){
					File file = null;
					for( int i = 0; i < fs.length; i++ )
					{
						file = fs[i];
						if( file.isDirectory() && !file.getName().equals("wap2app__template")){
							scanAppDir(file, appIdArray);
						}
					}
				}
				if(appIdArray.length() >0){
					try {
						byte[] data;
						HashMap<String, String> head = new HashMap<String, String>();
						head.put("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
						data = NetTool.httpPost(StringConst.STREAMAPP_KEY_BASESERVICEURL()+ "v2/apps/detail", "appids="+appIdArray.toString(), head);
						JSONObject json = new JSONObject(new String(data,"utf-8"));
						if (json.has(listKey)) {
							JSONArray listObj = json.getJSONArray(listKey);
							activity.installedFresh(listObj);
						}
					} catch (Exception e1) {
					}
				}
			}
		});
  	}
  	
  	//检测SD卡已安装应用
  	private void scanAppDir(File file,JSONArray appIds){
  		// Only a manifest with a non-empty id that is not already installed is added, with the
  		// "read" tag and the same installState 3 as installs, and its id is collected for the
  		// detail request.
  		String manifestFile = file.getPath() + "/www/manifest.json";
  		if (new File(manifestFile).exists()) {
  			String json = readFileText(manifestFile);
  			JSONObject manifest = null;
  			try {
  				manifest = new JSONObject(json);
  				String app_id = manifest.optString("id");
  				if(!TextUtils.isEmpty(app_id) && getAppInstalledByAppid(app_id)==null){
  					String app_name = manifest.optString("name");
  					String summary = manifest.optString("description");
  					AppInfo info = new AppInfo();
  					info.appId = app_id;
  					info.name = app_name;
  					info.summary = summary;
  					info.installState = 3;
  					info.installTime = System.currentTimeMillis();
  					info.iconVersion = 0;
  					if(appList == null){
  						appList = new AppInfoStore();
  					}
  					appList.addAppInfoWithType(app_id, info, "read");
  					appIds.put(app_id);
  				}
  			} catch (JSONException e) {
  				e.printStackTrace();
  			}
  		}
  	}

	/**
	 * Adds or updates the record in memory only; it reaches disk with the next save.
	 */
	public void shortInstalldeData(String appID, AppInfo info) {
		if(appList !=null){
			appList.addAppInfoWithType(appID, info, "read");
		}
	}
}
