/*
 * Launches stream apps by building intents for StreamAppMainActivity, either from explicit
 * parameters or from a scheme URL or incoming intent. It also lists installed apps by reading each
 * app's manifest, removes an app's files, splash, cached icon and shortcut, and fetches app
 * details from a server on a thread pool before parsing the JSON into StreamAppInfo objects. The
 * constructor has to run first, because it sets up the resources, control data and paths that the
 * other methods read through DeviceInfo.sBaseFsRootPath. Manifests are read through readManifest,
 * which hands the stream to readDecryptedString; that method tries to decrypt the bytes and falls
 * back to the raw text.
 */
package io.dcloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.StreamAppUtil;
import io.dcloud.bean.StreamAppInfo;
import io.dcloud.callinterface.OnGetAppInfoListener;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.UEH;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.JSONUtil;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.ShortcutCreateUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.encryption.Decryptor;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StreamAppService {

	public static final String TAG = StreamAppService.class.getSimpleName();
	/**
	 * Used to start activities, read display metrics, send the removal broadcast and supply
	 * decryption.
	 */
	private Context context;
	public StreamAppService(Context context) {
		this.context=context;
		AndroidResources.initAndroidResources(context);
		BaseInfo.parseControl(null,null);
    	DeviceInfo.initPath(context);
        // The uncaught-exception handler is registered on the application context rather than on
        // the context passed in.
        UEH.catchUncaughtException(context.getApplicationContext());
	}
	
	/**
	 * 设置创建快捷方式时启动的activity和参数(sdk版使用)
	 * @param shortCutActivityName 完整的activity类名
	 * @param params  传递给activity的参数
	 */
	public void setShortcutParams(final String shortCutActivityName,final HashMap<String, String> params){
		// These values go into static fields of ShortCutUtil, so every instance shares them, and
		// they are ignored outside SDK builds.
		if(BaseInfo.isStreamSDK()){
			ShortCutUtil.activityNameSDK=shortCutActivityName;
			ShortCutUtil.extraProSDK=params;
		}
	}
	
	/**
	 * 跳转到指定appid的程序
	 * @param appid 程序的appid
	 */
	public void startStreamApp(String appid,String from,HashMap<String, String> extra) {
		// An empty appid returns without starting anything.
		if(PdrUtil.isEmpty(appid)) {
			return;
		}
		Intent intent=new Intent();
		if(!PdrUtil.isEmpty(from)) {
			// The six known sources go as the __start_from__ number the rest of the code reads
			// (BaseInfo.getLaunchType). Any other non-empty value is forwarded as the "from" extra.
			switch(from) {
				case "scheme":
					intent.putExtra("__start_from__", 6);
					break;
				case "push":
					intent.putExtra("__start_from__", 3);
					break;
				case "stream":
					intent.putExtra("__start_from__", 1);
					break;
				case "shortcut":
					intent.putExtra("__start_from__", 2);
					break;
				case "barcode":
					intent.putExtra("__start_from__", 4);
					break;
				case "myapp":
					intent.putExtra("__start_from__", 5);
					break;
				default:
					intent.putExtra("from", from);
					break;
			}
		}
		// Recognised keys are renamed to internal extra names and removed from the caller's map,
		// which is therefore modified. For example {"appname":"Demo","k":"v"} becomes
		// __name__="Demo" plus k="v", and the map is left holding only k.
		if(!PdrUtil.isEmpty(extra)) {
			if(!PdrUtil.isEmpty(extra.get("appname"))) {
				intent.putExtra("__name__", extra.get("appname"));
				extra.remove("appname");
			}
			if(!PdrUtil.isEmpty(extra.get("appicon"))) {
				intent.putExtra("app_icon", extra.get("appicon"));
				extra.remove("appicon");
			}
			if(!PdrUtil.isEmpty(extra.get("launch_path"))) {
				intent.putExtra("__launch_path__", extra.get("launch_path"));
				extra.remove("launch_path");
			}
			if(!PdrUtil.isEmpty(extra.get("actionbar"))) {
				intent.putExtra("__actionbar__", extra.get("actionbar"));
				extra.remove("actionbar");
			}
			if(!PdrUtil.isEmpty(extra.get("create_shortcut"))) {
				intent.putExtra("create_shortcut", extra.get("create_shortcut"));
				extra.remove("create_shortcut");
			}
			if(!extra.isEmpty()) {
				for (Map.Entry<String, String> me : extra.entrySet()) {
					// An empty value is passed as a null extra, and an entry with an empty key is
					// dropped.
					String  value= null;
					if(!PdrUtil.isEmpty(me.getValue())) {
						value=me.getValue();
						
					}
					if(!PdrUtil.isEmpty(me.getKey())) {
						intent.putExtra(me.getKey(), value);
					}
				}
			}
		}
		intent.setClass(context, StreamAppMainActivity.class);
		// The appid is put after the copied extras, so it replaces any "appid" entry that came
		// from the extra map.
		intent.putExtra("appid", appid);
		context.startActivity(intent);
	}
	/**
	 * 处理流应用的启动intent
	 * @param intent 启动app的intent，
	 *                   key:"appid" 标记程序；
	 *                   key:appname 可选，设置流应用的显示名；
	 *                   key:appicon 可选，设置流应用的显示图标；
	 *                   key:launcher 可选，启动来源；
	 *                   key:launch_path 可选，启动路径；
	 *                   key:actionbar 可选；
	 *                   key:url 可选，从中解析appid；
	 *                   intent带有data时从scheme链接中获取appid;
	 *@return 返回appid,如果没有则返回null.
	 */
	public String handleStartIntent(Intent intent) {
		String appid = null;
		if(intent!=null) {
			// An intent that carries data is treated as a scheme link: the appid comes from the
			// link and the intent is forwarded unchanged except for its target class.
			if(null != intent.getData()) {
				appid = StreamAppUtil.getAppidFromScheme(intent,true);
				intent.setClass(context, StreamAppMainActivity.class);
				context.startActivity(intent);
				return appid;
			}else {
				// If an appid is found in the "url" extra, the launch is marked as a barcode start
				// with __start_from__ 4.
				appid = parseAppidFromUrl(intent);
				boolean isShortcut = intent.getBooleanExtra("from_short_cut_start",false);
				if(null != appid) {
					intent.putExtra("appid", appid);
					intent.putExtra("from_barcode", true);
					intent.putExtra("__start_from__", 4);
				}
				if(intent.hasExtra("appname")) {
					intent.putExtra("__name__", intent.getStringExtra("appname"));
					intent.removeExtra("appname");
				}
				if(intent.hasExtra("appicon")) {
					intent.putExtra("app_icon", intent.getStringExtra("appicon"));
					intent.removeExtra("appicon");
				}
				if(intent.hasExtra("launcher")) {
					intent.putExtra("from", intent.getStringExtra("launcher"));
					intent.removeExtra("launcher");
				}
				if(intent.hasExtra("launch_path")) {
					intent.putExtra("__launch_path__", intent.getStringExtra("launch_path"));
					intent.removeExtra("launch_path");
				}
				if(intent.hasExtra("actionbar")) {
					// Here actionbar is read as a boolean extra, whereas startStreamApp forwards
					// the value as a string.
					intent.putExtra("__actionbar__", intent.getBooleanExtra("actionbar",false));
					intent.removeExtra("actionbar");
				}
				//来自桌面快捷方式或带有appid时启动应用
				if((intent.hasExtra("short_cut_appid") && isShortcut)|| intent.hasExtra("appid")){
					intent.setClass(context,StreamAppMainActivity.class);
					context.startActivity(intent);
					// An appid parsed from the url takes precedence over the intent's own appid
					// extra.
					return PdrUtil.isEmpty(appid)?intent.getStringExtra("appid"):appid;
				}
			}
		}
		return null;
	}
	/**
	 * 从url参数中提取appid
	 * @param intent
	 * @return appid
	 */
	private String parseAppidFromUrl(Intent intent) {
		String url = intent.getStringExtra("url");
		if(url==null) {
			return null;
		}
		int index = url.indexOf("//");
		int length = "//".length();
		String result = url.substring(index+length);
		int appIdIndex = -1;
		int splitIndex = result.indexOf("/");
		if(splitIndex > 0) {
			appIdIndex = splitIndex + 1;
		}
		String path = null;
		String appid = null;
		if(appIdIndex > 0) {
			// The path keeps its leading "/", and StreamAppUtil.getAppidFromString extracts the
			// appid from it.
			path = result.substring(splitIndex);
			try{
				appid = StreamAppUtil.getAppidFromString(path);
				// appid之后的部分，去掉开头的"/"和"?"
				String _filterUrl = path.substring(path.indexOf(appid) + appid.length());
				if(_filterUrl.startsWith("/")) {
					_filterUrl = _filterUrl.substring(1);
				}
				if(_filterUrl.startsWith("?")) {
					_filterUrl = _filterUrl.substring(1);
				}
				// The three StreamAppUtil filters receive the intent together with the remaining
				// query text. Whatever is left becomes the intent's data. This happens after
				// handleStartIntent's getData check, so it does not redirect into the scheme
				// branch.
				_filterUrl = StreamAppUtil.remove__am(intent,_filterUrl);
				_filterUrl = StreamAppUtil.remove_sc(intent, _filterUrl);
				_filterUrl = StreamAppUtil.remove__adurl(intent, _filterUrl);
				if(!TextUtils.isEmpty(_filterUrl)) {
					intent.setData(Uri.parse(_filterUrl));
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(!TextUtils.isEmpty(appid)) {
			// The url extra is removed only when an appid was found.
			intent.removeExtra("url");
		}
		return appid;
	}
	
	/**
	 * 根据指定的url(app流应用的schemeurl)启动指定流应用
	 * @param url  流应用的schemeurl
	 * @return  appid
	 */
	public String startFromUrl(final String url) {
		String appid=null;
		// Only URLs containing "__streamapp" are handled; any other URL returns null without
		// launching.
		if(url.contains("__streamapp")) {
			Intent intent=new Intent();
			intent.putExtra("url",url);
			appid = handleStartIntent(intent);
		}
		return appid;
	}
	/**
	 * 删除指定id的程序
	 * @param appid app的id
	 */
	public void removeAppById(String appid){
		try{
			String name = getAppName(appid);
			// Only apps whose manifest id matches appid have a name, so unknown ids are ignored.
			// A failure during removal is printed.
			if(PdrUtil.isEmpty(name)){
				return;
			}
			removeApp(context,appid,name);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void removeApp(Context context,String id, String name) {
		
		// Files are deleted on a new thread. The folder is first renamed with a "delete" suffix,
		// so the original path is vacated before DHFile.delete works through the renamed tree.
		final String appFilePath = AppidUtils.getAppFilePathByAppid(id);
		if(!TextUtils.isEmpty(appFilePath)) {
			new Thread() {
				@Override
				public void run() {
					try {
						File appFile = new File(appFilePath);
						if(appFile.exists()) {
							File toDeleteFile = new File(appFilePath+"delete");
							appFile.renameTo(toDeleteFile);
							//删除文件夹
							DHFile.delete(toDeleteFile.getPath());
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		//删除splash
		StreamAppManager.removeAppSplash(id);
		//删除icon
		String iconUrl = DataInterface.getIconImageUrl(id,context.getResources().getDisplayMetrics().widthPixels + "");
		ImageLoaderUtil.initImageLoader(context);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The entry is removed from both the disc cache and the memory cache of the image loader.
		File file = imageLoader.getDiscCache().get(iconUrl);
		imageLoader.getMemoryCache().remove(iconUrl);
		if(file.exists()){
			file.delete();
		}
		//删除桌面快捷方式
		ShortCutUtil.removeShortcutFromDeskTop(context,id,name,"io.dcloud.appstream.StreamAppMainActivity",null);
		
		// The manual-removal toast appears when shortcuts can be created but the launcher cannot
		// delete them, or when shortcuts are not disabled and cannot be created.
		if(ShortcutCreateUtil.canCreateShortcut(context) && !ShortcutCreateUtil.isDeleteLaucher(context)){
			Toast.makeText(context, "请手动删除桌面“"+name+"”快捷方式", Toast.LENGTH_SHORT).show();
		}else if(!ShortcutCreateUtil.isDisableShort(context) && !ShortcutCreateUtil.canCreateShortcut(context)) {
			Toast.makeText(context, "请手动删除桌面“"+name+"”快捷方式", Toast.LENGTH_SHORT).show();
		}
		//移除后发送广播
		Intent it = new Intent("remove-app_action");
		it.putExtra("appid", id);
		context.sendBroadcast(it);
		AppidUtils.clearData(id);
		BaseInfo.sAppIsTests.remove(id);
	}
	/**
	 * 获取当前已安装流应用列表
	 * @return
	 */
	public ArrayList<StreamAppInfo> listLocalApps() {

		String dirPath = DeviceInfo.sBaseFsRootPath + "apps/";
		File dir = new File(dirPath);
		// A missing apps directory makes listFiles return null, and the method then returns an
		// empty list.
		File[] files = dir.listFiles();
		ArrayList<StreamAppInfo> list = new ArrayList();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File child = files[i];
				// Only subdirectories are scanned, and the wap2app__template folder is skipped.
				if (!child.isDirectory() || child.getName().equals("wap2app__template")) {
					continue;
				}
				loadLocalAppInfo(child, list);
			}
		}

		return list;
	}

	private void loadLocalAppInfo(File appRoot, ArrayList<StreamAppInfo> list) {
		// An app is listed only if www/manifest.json exists and has a non-empty id. A manifest
		// with malformed JSON is printed and skipped.
		String manifestPath = appRoot.getPath() + "/www/manifest.json";
		File mfile = new File(manifestPath);
		if (mfile.exists()) {
			String mstr = readManifest(manifestPath);
			try {
				JSONObject json = new JSONObject(mstr);
				String id = json.optString("id");
				if (!TextUtils.isEmpty(id)) {
					String name = json.optString("name");
					String descs = json.optString("description");
					StreamAppInfo appInfo = new StreamAppInfo();
					appInfo.appId = id;
					appInfo.appName = name;
					appInfo.appSummary = descs;

					// The icon is not read from the manifest; it is the server icon URL for this
					// id at the current screen width.
					appInfo.appIcon = DataInterface.getIconImageUrl(id, context.getResources().getDisplayMetrics().widthPixels + "");
					list.add(appInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public String getAppName(String appid) {
		String name=null;
		// The name is returned only when the manifest's id equals the requested appid, so a
		// mismatched or absent manifest yields null.
		String path = DeviceInfo.sBaseFsRootPath + "apps/" + appid + "/www/manifest.json";
		File mfile = new File(path);
		if (mfile.exists()) {
			String mstr = readManifest(path);
			// The whole manifest text is logged at error level.
			Logger.e(TAG, "getAppnameFromManifest json==" + mstr);
			try {
				JSONObject json = new JSONObject(mstr);
				String id = json.optString("id");
				if (PdrUtil.isEquals(id, appid)) {
					name = json.optString("name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return name;

	}
	private String readManifest(String manifest) {
		String result = null;
		try {
			File file = new File(manifest);
			if (!file.exists()) {
				// A missing manifest yields null, and any read failure is printed and also yields
				// null.
				return null;
			}
			FileInputStream fis = new FileInputStream(manifest);
			result = readDecryptedString(fis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 解密文件，无法解密时按原文返回
	 * @param instream
	 * @return
	 */
	String readDecryptedString(InputStream instream) {
		String text = null;
		try {
			if (instream != null) {
				// The stream is wrapped in UnicodeInputStream with the platform default charset
				// before the bytes are read.
				UnicodeInputStream uis = new UnicodeInputStream(instream, Charset.defaultCharset().name());
				byte[] data = IOUtil.getBytes(uis);
				// When decrypt returns null, the bytes are treated as plain text and decoded with
				// the default charset. An IOException is logged and the method returns null.
				String decrypted = Decryptor.decrypt(context, data);
				if (decrypted != null) {
					text = decrypted;
				} else {
					text = new String(data);
				}
			}
		} catch (IOException e) {
			Logger.e("processEncryption error=" + e.getMessage());
		}
		return text;
	}
	/**
	 * 从server请求获取app信息并创建快捷方式功能，并且不需要开启应用
	 * @param id 指定appid
	 */
	public void createShortcutFromServer(final String id) {
		
		// This runs on the shared ThreadPool, so the network request and the blocking icon load in
		// createShortcut stay off the caller's thread.
		Runnable r=new Runnable(){
			
			@Override
			public void run() {
				String name=null;
				String url = DataInterface.getDatailUrl(id);
				byte[] result = NetTool.httpGet(url);
				// An empty response ends the task silently without creating a shortcut.
				if (PdrUtil.isEmpty(result)) {
					return;
				}
				// The detail URL is requested a second time to obtain the body.
				String s = new String(NetTool.httpGet(url));
				JSONObject json = JSONUtil.createJSONObject(s);
				// The name is taken only when "ret" is 0. Otherwise createShortcut still runs,
				// with a null name.
				if (null != json && 0 == json.optInt("ret")) {
					name = json.optString("name");
				}
				createShortcut(id,name);
			}
};
		ThreadPool.self().addThreadTask(r);
	}
	
	


	private void createShortcut(String appid,final String appname) {
		//添加桌面快捷方式
		String url = DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels + "");
		ImageLoaderUtil.initImageLoader(context);
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		// loadImageSync blocks until the icon is fetched. No shortcut is created if no bitmap
		// comes back.
		Bitmap bm = imageLoader.loadImageSync(url);
		if(!PdrUtil.isEmpty(bm)){
			//添加快捷方式至桌面，使其可以不启动服务直接创建快捷方式至桌面
			ShortCutUtil.createShortcutToDeskTop(context, appid, appname, bm, "io.dcloud.appstream.StreamAppMainActivity", null, true);
		}
	}
	
	
	public void onAppEvent(String appid) {
		
	}
	
	
	/**
	 * @param appid
	 * @return 是否有splash
	 */
	boolean hasSplash(String appid) {
		// The splash is looked for as a png named after the appid under the splash folder of
		// STREAMAPP_KEY_ROOTPATH.
		String path = StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png";
		File file = new File(path);
		if(file.exists()) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * 异步获取指定应用的信息
	 * @param channelKey channel密钥
	 * @param appids 多个应用的id
	 * @param needs 需要返回的信息字段
	 * @param listener fetchAppsInfo方法结果的监听器
	 */
	public void fetchAppsInfo(final String channelKey, final ArrayList<String> appids, final String[] needs, final OnGetAppInfoListener listener) {
		
		Runnable r=new Runnable(){
			@Override
			public void run() {
				// The channel key is not sent directly: the MD5 of
				// "channelId=<channel>&channelKey=<key>" goes into the details URL instead.
				String md5KeyStamp="channelId="+BaseInfo.sChannel+"&channelKey="+channelKey;
				String url = DataInterface.getDatailsUrl(Md5Utils.md5(md5KeyStamp), appids, needs);
				Logger.e(TAG, "getAppsInfo  url="+url);
				// An empty response reports code -1. The listener is called back on the pool
				// thread, not the caller's thread.
				if (PdrUtil.isEmpty(NetTool.httpGet(url))) {
					listener.onFailure(-1, "服务器返回结果异常");
					return;
				}
				// The details URL is requested again here to read the body that gets parsed.
				String s = new String(NetTool.httpGet(url));
				JSONObject json = JSONUtil.createJSONObject(s);
				if (!PdrUtil.isEmpty(json)) {
					// A non-empty "desc" is treated as an error, and its text is passed on with
					// the "ret" code. Otherwise the parsed list is delivered, and that list is
					// null when the response has no "apps".
					if(!PdrUtil.isEmpty(JSONUtil.getString(json,"desc"))){
						//返回错误码
						listener.onFailure(JSONUtil.getInt(json, "ret"),JSONUtil.getString(json,"desc"));
					}else{
						listener.onResult(StreamAppService.this.parseAppList(json));
					}
				} else {
					listener.onFailure(-1, "服务器返回结果异常");
				}
			}
};
		ThreadPool.self().addThreadTask(r);

	}
	/**
	 * 异步获取指定应用的信息
	 * @param channelKey channel密钥
	 * @param id 应用的id
	 * @param needs 需要返回的信息字段
	 * @param listener fetchAppInfo方法结果的监听器
	 */
	public void fetchAppInfo(String channelKey, String id, String[] needs, OnGetAppInfoListener listener) {
		// A single id is wrapped in a one-element list and goes through the same batch request.
		ArrayList<String> appids=new ArrayList<String>();
		appids.add(id);
		fetchAppsInfo(channelKey,appids,needs,listener);
	}
	
	public ArrayList<StreamAppInfo> parseAppList(JSONObject appList) {
		JSONArray apps = JSONUtil.getJSONArray(appList, "apps");
		// A missing or empty "apps" array returns null rather than an empty list.
		if(!PdrUtil.isEmpty(apps)){
			ArrayList<StreamAppInfo> aiList=new ArrayList<StreamAppInfo>();
			for(int i=0;i<apps.length();i++){
				// Each array element is read as a string and re-parsed by parseAppInfo.
				String json=JSONUtil.getString(apps, i);
				StreamAppInfo info=parseAppInfo(json);
				aiList.add(info);
			}
			return aiList;
		}else{
			return null;
		}
	}
	public StreamAppInfo parseAppInfo(String json) {
		StreamAppInfo info=new StreamAppInfo();
		// Server keys map onto StreamAppInfo fields; for example, "appid" fills appId and
		// "summary" fills appSummary.
		JSONObject appinfo=JSONUtil.createJSONObject(json);
		info.appId=JSONUtil.getString(appinfo, "appid");
		info.appName=JSONUtil.getString(appinfo,"appname");
		info.appIcon=JSONUtil.getString(appinfo, "icon");
		info.appSize=JSONUtil.getInt(appinfo,"size");
		info.online=JSONUtil.getInt(appinfo,"online");
		info.score=JSONUtil.getInt(appinfo,"score");
		info.download=JSONUtil.getInt(appinfo,"download");
		info.appVersion=JSONUtil.getString(appinfo,"version");
		info.created_date=JSONUtil.getString(appinfo,"created_date");
		info.last_update_time=JSONUtil.getString(appinfo,"last_update_time");
		info.category=JSONUtil.getString(appinfo,"category");
		info.tags=JSONUtil.getString(appinfo,"tags");
		info.appSummary=JSONUtil.getString(appinfo, "summary");
		info.description=JSONUtil.getString(appinfo,"description");
		info.company=JSONUtil.getString(appinfo,"company");
		info.email=JSONUtil.getString(appinfo,"email");
		return info;
	}
}
