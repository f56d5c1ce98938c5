/*
 * Keeps a small JSON state file of update versions and runs an in-app update through the system
 * DownloadManager. A server response string goes to sendUpdateMessage (or handleUpdateInfo), and
 * the static updateHandler parses it later on its looper. A version the user already cancelled or
 * installed is skipped when isRvt is 0; otherwise a dialog is shown. Accepting it enqueues the APK
 * download, registers the static instance as receiver and saves the version and task id. onReceive
 * or a later checkAndUpdate then finds the finished file and launches the installer only when the
 * archive's signatures match the running app's. The handler reaches all state through the static
 * instance, so an updater must be constructed before any message is handled.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamApp_Updataer extends BroadcastReceiver {

	/**
	 * Replaced by every constructor call, so the handler and its dialogs act on the most recently
	 * created updater.
	 */
	public static StreamApp_Updataer instance =null;
	
	 public     Activity activity=null;
	 /**
	  * Id of the download this receiver waits for; onReceive ignores completions with any other
	  * id.
	  */
	 public     long downloadId=0;
	 /**
	  * Version whose installer was last launched; it is persisted so that version is not offered
	  * again when isRvt is 0.
	  */
	 public     String lastInstallVer=null;
	 /**
	  * Version the user dismissed in the update dialog; the handler skips it when isRvt is 0.
	  */
	 public String  lastCancelVer=null;
	 /**
	  * Version of the latest started download; with curDownTaskId it lets checkAndUpdate finish
	  * the install on a later run.
	  */
	 public String curUpdVer=null;
	 public long        curDownTaskId=0;
	 public String infoFileName="StreamappUpdata.info";
	 public String rootPath=null;
	 public String infoFilePath=null;
	 /**
	  * Keys in the state file. A key missing from the file loads as "" through optString, or as 0
	  * through optLong, not as null.
	  */
	 public static String KEY_LAST_CANCEL_VER="lastCancleVer";
	 public static String KEY_CUR_UPD_VER="CurUPDVer";
	 public static String KEY_CUR_DOWN_TASK_ID="CurDownTaskID";

	 public static String KEY_LAST_INSTALL_VER="LastInstallVer";
	 
	 /**
	  * Replaces the static instance and reads the saved state at once, so the fields match the
	  * file from construction on.
	  */
	 public StreamApp_Updataer(Activity activity)
	 {
		this.activity = activity;
		instance =this;
		this.rootPath=StringConst.STREAMAPP_KEY_ROOTPATH;
		this.infoFilePath=rootPath+infoFileName;
		loadInfo();
	 }
	 
	 /**
	  * Returns true only when an installer was launched. It stops early when no version is
	  * pending, the running versionName equals it, or it was already installed; otherwise it looks
	  * up the finished download of curDownTaskId.
	  */
	 public boolean checkAndUpdate()
	 {
		 if(curUpdVer==null || StreamAppUtil.getPackageVersionCode(activity).compareTo(curUpdVer)==0)
		 {
			 return false;
		 }
		 else if(lastInstallVer!=null && lastInstallVer.compareTo(curUpdVer)==0)
		 {
			 return false;
		 }
		 else 
		 {
			 String apkfile = getDownloadedFilePath(curDownTaskId);
			 if(apkfile!=null && installApk(apkfile,activity))
			 {
			    lastInstallVer=curUpdVer;
				saveInfo();
				return true;
			 }
		 }
        return false;
	 }
	 
	 public void setDownloadId(long downid){
		 this.downloadId = downid;
	 }
	 
	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ((null != action) && action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
		{
			long completeDownloadId =intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Completions with any other id are ignored, and the receiver stays registered.
			if (completeDownloadId == downloadId) 
			{
				String apkfile = getDownloadedFilePath(completeDownloadId);
				if ( null != apkfile && installApk(apkfile,activity))
				{
					// Recording the installed version makes both checkAndUpdate and the handler
					// skip it afterwards.
					lastInstallVer=curUpdVer;
					saveInfo();
				}
				// The download is over, whether it succeeded or not, so the receiver unregisters.
				activity.unregisterReceiver(StreamApp_Updataer.this);
			}
		}
	}
	 
	private void loadInfo()
	{
		try 
		{
			File file = new File(infoFilePath);
			if(file.exists())
			{
			    InputStream input = new FileInputStream(file);
			    if (null != input)
				{
				    // The whole file is read with one read sized by available(), decoded as UTF-8
				    // and passed through stringToUnicode before JSON parsing.
				    int length = input.available();
				    byte [] buffer = new byte[length];
				    input.read(buffer);
				    String res = EncodingUtils.getString(buffer, "UTF-8");	
				    if ( res != null )
				    {
						 String decodeConfig = StreamAppUtil.stringToUnicode(res);  
						 if ( null != decodeConfig )
						 {
							 JSONObject jsob=null;
							 try 
							 {
								jsob = new JSONObject(decodeConfig);
							 } 
						 	 catch (JSONException e) 
						 	 {
						 		e.printStackTrace();
						 	 }

							 // If parsing fails, every field keeps the value it had before.
							 if(jsob!=null)
							 {
							   lastCancelVer=jsob.optString(KEY_LAST_CANCEL_VER);
							   curUpdVer=jsob.optString(KEY_CUR_UPD_VER);
							   curDownTaskId=jsob.optLong(KEY_CUR_DOWN_TASK_ID);
							   lastInstallVer=jsob.optString(KEY_LAST_INSTALL_VER);
							 }
						 }
				    }
				    input.close();
				 }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 /**
	  * JSONObject.put with a null value removes the key, so null fields are written as absent and
	  * reload as "".
	  */
	 private JSONObject buildInfoJson(){
		 JSONObject jsob=new JSONObject();
		 if(jsob!=null)
		 {
		 	 try {
		 		jsob.put(KEY_LAST_CANCEL_VER, lastCancelVer);
		 		jsob.put(KEY_CUR_UPD_VER, curUpdVer);
		 		jsob.put(KEY_CUR_DOWN_TASK_ID, curDownTaskId);
		 		jsob.put(KEY_LAST_INSTALL_VER, lastInstallVer);
		 	 } catch (JSONException e) {
		 		e.printStackTrace();
		 	 }
		 }
		 return jsob;
	 }

	 
	 /**
	  * Creates the root folder and the file if needed, then overwrites the file with the JSON text
	  * in the default charset; errors are only printed.
	  */
	 final void saveInfo()
	 {
		 JSONObject  jsob=buildInfoJson();
		 if(jsob!=null)
		 {
			 String config_content=jsob.toString();
			 FileOutputStream fos;
			    try 
		        {
				    File file = new File(infoFilePath);
				    if(!file.exists()){
				    	File  dirFile = new File(this.rootPath);
				    	if(!dirFile.exists()){
				    		dirFile.mkdirs();
				    	}
				    	file.createNewFile();
				    }
			        fos = new FileOutputStream(file); 
			        if(fos!=null) 
				    {
				         byte[] bytesres = config_content.getBytes();
				         fos.write(bytesres);
				         fos.close();
				    } 
		
		        } catch (FileNotFoundException e) {
			
			    e.printStackTrace();
		        } catch (IOException e) {
			    e.printStackTrace();
		        }
		 }
	 }
	 
	 @SuppressLint("InlinedApi")
	private String getDownloadedFilePath(long downId)
	 {
		 String filename =null;
		 DownloadManager downloadManager = ( DownloadManager)this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		 DownloadManager.Query query = new DownloadManager.Query();
		 // Filtered by id and by successful status, the cursor holds at most one row. The path
		 // comes from the "local_filename" column, and the result is null when no row matches.
		 query.setFilterById(new long[]{downId});
		 // A download still running or failed has no file to install.
		 query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		 Cursor c = downloadManager.query(query);
		 int    colsize = c.getColumnCount();
		 while(c.moveToNext())
		 {
			 for ( int i = 0;i < colsize;i++ ){
				 String name = c.getColumnName(i);
				 if ( name.equals("local_filename") ){
					 filename = c.getString(i);
				 }
			 }
		 }
		 c.close();
		 return filename;
	 }
    
	 /**
	  * Arrays.equals compares the two signature arrays element by element, so count and order must
	  * match; a failed lookup or an empty list gives false.
	  */
	 private boolean hasSameSignature(String filepath,Context context){
		 try {
			 PackageManager pm = context.getPackageManager();
			 PackageInfo archive = pm.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
			 PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			 if (archive == null || own == null) {
				 return false;
			 }
			 Signature[] archiveSigs = archive.signatures;
			 if (archiveSigs == null || archiveSigs.length == 0) {
				 // When the first archive lookup yields no signatures, a second lookup with the
				 // same flag is tried.
				 PackageInfo withSigs = pm.getPackageArchiveInfo(filepath, PackageManager.GET_SIGNATURES);
				 archiveSigs = withSigs == null ? null : withSigs.signatures;
			 }
			 return archiveSigs != null && archiveSigs.length > 0
					 && own.signatures != null && Arrays.equals(archiveSigs, own.signatures);
		 } catch (Exception e) {
			 e.printStackTrace();
			 return false;
		 }
	 }
    
	 private boolean installApk(String filepath,Context context){
		    // On a signature mismatch nothing is launched, and false tells the caller so.
		    if (!hasSameSignature(filepath, context)) {
		    	return false;
		    }
		    // The installer starts as a new task with a file URI and the APK MIME type; true means
		    // it was launched, not that the install finished.
		    Intent  intent = new Intent(Intent.ACTION_VIEW);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		String type = "application/vnd.android.package-archive";
    		Uri data = Uri.fromFile(new File(filepath));
    		intent.setDataAndType(data, type);
    		context.startActivity(intent);
    		return true;
	 }
	
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that first
	 * loads this class.
	 */
	static Handler updateHandler = new Handler()
	{
		// Drops every character of s that appears in strRm, e.g. removeChars("a\\/b", "\\") gives
		// "a/b".
		final String removeChars(String s, String strRm) 
		{
			char[] chs = s.toCharArray();
			HashMap charsToRemove = new HashMap();
			for (int i = 0; i < strRm.length(); i++) 
			{
				charsToRemove.put(strRm.charAt(i) + "", "");
			}
			int realLen = 0;
			for (int i = 0; i < chs.length; i++) 
			{
				if (charsToRemove.get(chs[i] + "") == null)
					chs[realLen++] = chs[i];
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < realLen; i++) 
			{
				sb.append(chs[i]);
			}
			return sb.toString();
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				// Message 1 carries the response JSON in obj and the isRvt flag in arg2.
				case 1:
					JSONObject jsob=null;
					String responsMsg=(String)msg.obj;
					int isRvt=msg.arg2;
					try 
					{
						jsob = new JSONObject(responsMsg);
					} 
				 	 catch (JSONException e) 
				 	 {
				 		e.printStackTrace();
					// A parse failure leaves the switch, and super.handleMessage still runs.
					break;
				 	 }
					 if(jsob!=null)
					 {
						int  updateFlag=jsob.optInt("status");
						if(updateFlag==1)
						{
							final String url= jsob.optString("url");
							String tip= jsob.optString("desc");
							final String version=jsob.optString("version");
			                // When isRvt is 0, a version equal to the last cancelled or installed
			                // one returns silently; a nonzero isRvt shows the dialog anyway. These
			                // returns also skip super.handleMessage.
			                if(StreamApp_Updataer.instance.lastCancelVer!=null && isRvt==0 && version.compareTo(StreamApp_Updataer.instance.lastCancelVer)==0)
			                {
			                	return;
			                }
			                else if(null != StreamApp_Updataer.instance.lastInstallVer  && isRvt==0 && StreamApp_Updataer.instance.lastInstallVer.compareTo(version)==0)
			                {
			                	return;
			                }
			                final AlertDialog dialog = DialogUtil.initDialogTheme(StreamApp_Updataer.instance.activity).create();
			          	    if(dialog!=null) 
			          	    {
			          	    	dialog.setTitle("更新");
			          	    	dialog.setMessage(tip);
			          	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, "下载安装", new DialogInterface.OnClickListener() 
			          	    	{
			          			 @SuppressLint("InlinedApi")
								 @Override
				          		 public void onClick(DialogInterface dialog, int id)
				          		 {
				          				dialog.dismiss();
				          				// Above API level 9 the APK goes through DownloadManager;
				          				// older devices open the URL in a viewer after backslashes
				          				// are removed from it.
				          				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD)
				          				{
					          				DownloadManager downloadManager= (DownloadManager)StreamApp_Updataer.instance.activity.getSystemService(Context.DOWNLOAD_SERVICE);
					          				Uri uri = Uri.parse(url);
					          				DownloadManager.Request request = new DownloadManager.Request(uri);
					          				String   appname=StreamAppUtil.getAppName(StreamApp_Updataer.instance.activity);
					          				request.setTitle(appname+" "+version);
					          				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);  
					          				request.setVisibleInDownloadsUi(true);
					          				//设置下载过程中是否可以漫游
					          				request.setAllowedOverRoaming(false);
					          				//设置下载apk的类型
					          				String type = "application/vnd.android.package-archive";
					          				request.setMimeType(type);
					          				// The saved file name is the text after the last "/"
					          				// of the URL, placed in the public Downloads folder.
					          				int index = url.lastIndexOf("/");
					          				String name = url.substring(index+1);
					          				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
					          				long did =downloadManager.enqueue(request);
					          				IntentFilter filter = new IntentFilter();
					          				filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					                        // The same static instance is registered on every
					                        // accept; onReceive unregisters it after the matching
					                        // download completes.
					                        StreamApp_Updataer.instance.activity.registerReceiver( StreamApp_Updataer.instance, filter);
					          				// Version and task id are saved before the download
					          				// ends, so a later checkAndUpdate can still find the
					          				// file.
					          				StreamApp_Updataer.instance.curUpdVer=version;
					                        StreamApp_Updataer.instance.curDownTaskId=did;
					          				StreamApp_Updataer.instance.saveInfo();
					          				// onReceive compares completions against this id.
					          				StreamApp_Updataer.instance.setDownloadId(did);
				          				}
				          				else
				          				{
				          					String cleanUrl=removeChars(url, "\\");
						    				Intent  intent = new Intent(Intent.ACTION_VIEW);
						    				intent.setData(Uri.parse(cleanUrl));
											StreamApp_Updataer.instance.activity.startActivity(intent);
				          				}		
				          		 }
					          });
			          	    	dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "取消", new DialogInterface.OnClickListener() {
			          	    		@Override
			          	    		public void onClick(DialogInterface dialog, int which) {
			          	    			dialog.dismiss();
			          	    			// Stored and saved so that this version is not offered
			          	    			// again while isRvt is 0.
			          	    			StreamApp_Updataer.instance.lastCancelVer=version;
			          	    			StreamApp_Updataer.instance.saveInfo();
			          	    		}
					          });
			          	  dialog.show();
		          	    }
			          }
			          else if(updateFlag==0 && msg.arg2==1)
			          {
				          Toast.makeText(StreamApp_Updataer.instance.activity.getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();	
			          }
				   }			
			}
			super.handleMessage(msg);
		}
	};
	 
	/**
	 * Passes isRvt 0, so versions already cancelled or installed are not offered again.
	 */
	public void handleUpdateInfo(String updMsg,Activity act)
	{
		sendUpdateMessage(updMsg,act,0);
	}
	
	 /**
	  * The message is only queued. activity is set after posting, so when the caller is on the
	  * handler's thread the dialog already uses act.
	  */
	 public void sendUpdateMessage(String updMsg,Activity act,int isRvt)
	 {
		 Message msg =updateHandler.obtainMessage(1);
		 msg.obj=updMsg;
		 msg.arg2=isRvt;
		 updateHandler.sendMessage(msg);
		 this.activity=act;
	 } 
}
