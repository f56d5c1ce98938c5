/*
 * Drives one web app's incremental update through AppStreamUpdateManager. checkUpdate sends the
 * app id, URL-encoded version name and launcher data; the reply comes back in onCheckUpdate, which
 * stores the raw reply in the "pdr" bundle and, in stream-app mode with complete local resources,
 * calls update. update records the mode and starts downloading the package plus optional splash
 * and template; onUpdateFileDownload then applies it according to that mode through finishUpdate,
 * which refreshes the shortcut icon, reloads or re-applies the manifest, and clears the stored
 * keys. update must therefore run before onUpdateFileDownload, because both use updateMode.
 */
package io.dcloud.appstream;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.ISmartUpdate;
import io.dcloud.common.DHInterface.ViewHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;

public class WebAppSmartUpdater implements IReflectAble,ISmartUpdate,AppStreamUpdateManager.OnCheckUpdateListener,AppStreamUpdateManager.OnUpdateFileDownloadListener
{
	public WebAppSmartUpdater(IApp app)
	{
		this.app=app;
	}
	@Override
	public void checkUpdate() {
		String from = DataInterface.getStreamappFrom(app.obtainWebAppIntent());
		AppStreamUpdateManager.requestCheckUpdate(app.getActivity(),app.obtainAppId(), PdrUtil.encodeURL(app.obtainAppVersionName()), BaseInfo.getLauncherData(app.obtainAppId()), this,from);
	}

	@Override
	public void update(ISmartUpdate.SmartUpdateCallbackParams cbp) {
			// fromURL and localPaths are parallel arrays: entry i is downloaded to path i.
			String[] fromURL=new String[1];
		String[] localPaths = new String[1];
		String appid = app.obtainAppId();
		updateMode=cbp.mode;
		fromURL[0]=cbp.url;
		// Type 0 saves the package as update.wgt, any other type as update.wgtu, both in the app's
		// own directory.
		if(cbp.type == 0){
			localPaths[0] = AppidUtils.getAppFilePathByAppid(appid) + "/" + "update.wgt";
		}else{
			localPaths[0] = AppidUtils.getAppFilePathByAppid(appid) + "/" + "update.wgtu";
		}
		
		if(!TextUtils.isEmpty(cbp.splash_url)){
			// With a splash URL the list grows to two entries, and the splash image goes to the
			// splash folder under the stream-app root as <appid>.png.
			fromURL=new String[]{cbp.url,cbp.splash_url};
			localPaths=new String[]{localPaths[0],StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+appid+".png"};
		}
		if(!TextUtils.isEmpty(cbp.wap2app_url)){
			// An empty package URL here means only the template is new, so the saved need-update
			// reply is removed.
			if(TextUtils.isEmpty(fromURL[0])){
				PlatformUtil.removeBundleData("pdr",appid+"_smart_update_need_update");
			}
			// Index 1 always holds splash_url, whatever its value, so the template zip stays the
			// third entry.
			fromURL=new String[]{cbp.url,cbp.splash_url,cbp.wap2app_url};
			localPaths=new String[]{localPaths[0],StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+appid+".png",BaseInfo.sBaseWap2AppTemplatePath+"/wap2app__template.zip"};
		}
		if(!TextUtils.isEmpty(cbp.icon_url)){
			// Stored now so that finishUpdate, which may run after a restart prompt, can still
			// find the new icon URL.
			PlatformUtil.getOrCreateBundle("pdr").edit().putString(app.obtainAppId()+"_smart_update_need_update_icon", cbp.icon_url).commit();
		}
		AppStreamUpdateManager.downloadUpdateFile(app.getActivity(),appid,
				fromURL, localPaths, cbp.oldVersion,cbp.updateVersion,cbp.type, this);
	}

	@Override
	public void reload() {
		Logger.d("AppMgr","WebAppSmartUpdater reload mApp" +app);
		app.applySmartUpdate();
	}

	IApp app=null;
	
	/**
	 * Set by update; 0 falls into the default branch of onUpdateFileDownload, which asks the user.
	 */
	private int updateMode=0;

	@Override
	public void onCheckUpdate(String cb, String from) {
		// An empty reply stops here and stores nothing.
		if(TextUtils.isEmpty(cb)){
			return;
		}
		ISmartUpdate.SmartUpdateCallbackParams cbp = new ISmartUpdate.SmartUpdateCallbackParams(cb);
		Logger.d("AppMgr","onCheckUpdate "+cb);
			if(cbp.needUpdate){
				// The raw reply is kept under <appid>_smart_update_need_update; finishUpdate and
				// update remove it later.
				PlatformUtil.setBundleData(PlatformUtil.getOrCreateBundle("pdr"),app.obtainAppId()+"_smart_update_need_update", cb);
				// Outside stream-app mode, or with incomplete resources, the reply is only stored
				// and no download starts.
				if(DCloudAdapterUtil.getIActivityHandler(app.getActivity()).isStreamAppMode()){
					if(StorageUtils.checkDirResourceComplete(AppidUtils.getAppFilePathByAppid(app.obtainAppId()), app.obtainAppId())){
						update(cbp);
					}				
				}
			}
	}
	@Override
	public void onUpdateFileDownload() {
		if(AppStreamUpdateManager.needImplementUpdate(app.obtainAppId())){
			try {
				// Set before the mode switch, so mode 1 still leaves the success flag behind;
				// finishUpdate clears it.
				PlatformUtil.getOrCreateBundle("pdr").edit().putBoolean(app.obtainAppId()+"_smart_update_packge_success", true).commit();
				
				switch (updateMode) {
				// Mode 1 applies nothing now, mode 2 shows the splash and reloads, mode 3 applies
				// without reloading.
				case 1:
					break;
				case 2:
					finishUpdate(true);
					break;
				case 3:
					finishUpdate(false);
					break;
				default:
					// ask the user whether to restart the running app
					int screenWidth = app.getInt(1);
					// The dialog width is half the screen width getInt(1); for example, 720 gives
					// 360.
					int w = screenWidth/2;
					final Dialog dialog = ViewHelper.createDefaultDialog(app.getActivity(),0,w);
					View.OnClickListener clickListener = new View.OnClickListener() {
						public void onClick(View v) {
							int id = v.getId();
							dialog.dismiss();
							// Only button 1 applies the update; button 2 just closes the dialog.
							if(id==RInformation.ID_DCLOUD_DIALOG_BTN1){
								finishUpdate(true);
							}else if(id==RInformation.ID_DCLOUD_DIALOG_BTN2){
							}
						}
					};				
					Bitmap bitmap=null;
					Intent intent = app.obtainWebAppIntent();
					if(intent!=null){
						String strWebAppIcon = intent.getStringExtra("app_icon");
						if(strWebAppIcon!=null){
							bitmap = BitmapFactory.decodeFile(strWebAppIcon);
						}
					}
					// The prompt is shown only when the app status is 3; in any other status
					// nothing is applied.
					if(app.obtainAppStatus()==3){
						ViewHelper.showDefaultDialog(dialog, clickListener,bitmap,  app.obtainAppName(),"应用已更新，是否立即重启？", "重启","忽略",6000);
					}
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

	}
	private void finishUpdate(boolean isFinish){
		// The splash is shown before implementUpdate so it covers the app while files change.
		if(isFinish){
			app.showSplash();
		}
		AppStreamUpdateManager.implementUpdate(app.obtainAppId());
		SharedPreferences preferences = PlatformUtil.getOrCreateBundle("pdr");
		// Only apps recorded as having a desktop shortcut get their icon refreshed.
		if(preferences.getBoolean(app.obtainAppId()+"_created_shortcut", false)){
			Intent intent = app.obtainWebAppIntent();
			if(intent!=null){
				String preUrl  =preferences.getString(app.obtainAppId()+"_smart_update_need_update_icon", null);
				if(!TextUtils.isEmpty(preUrl)){
					// The load is asynchronous; preUrl has already been read, so removing the keys
					// at the end of this method does not affect it.
					ImageLoader.getInstance().loadImage(preUrl, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}
						@Override
						public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
							if(StringConst.canChangeHost(imageUri)){
								String newUrl = StringConst.changeHost(imageUri);
								// Retries with the changed host and the same listener, so a
								// failure can retry again as long as canChangeHost accepts the
								// URL.
								ImageLoader.getInstance().loadImage(newUrl, this);
							}
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,final Bitmap loadedImage) {
							File file = ImageLoader.getInstance().getDiscCache().get(StorageUtils.getAppIconUri(app.getActivity(), app.obtainAppId()));
							// The old cached icon file is deleted and the new image's cache file
							// renamed to that path, so the app's icon URI now maps to the new
							// image.
							file.delete();
							File newFile = ImageLoader.getInstance().getDiscCache().get(imageUri);
							newFile.renameTo(file);
							String shortcutClassName = intent.getStringExtra("short_cut_class_name");
							ShortCutUtil.updateShortcutFromDeskTop(app.getActivity(), app.obtainAppId(), app.obtainAppName(), loadedImage, shortcutClassName);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});

				}
			}
		}
		// A full finish reloads the app; otherwise only the manifest is re-applied.
		if(isFinish){
			reload();
		}else{
			app.applyMani();
		}
		// All three update keys are cleared in every path, so a finished update is not applied
		// again.
		PlatformUtil.removeBundleData("pdr",app.obtainAppId()+"_smart_update_need_update_icon");
		PlatformUtil.removeBundleData("pdr",app.obtainAppId()+"_smart_update_need_update");
		PlatformUtil.removeBundleData("pdr",app.obtainAppId()+"_smart_update_packge_success");
	}
}
