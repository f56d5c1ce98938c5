/*
 * Static helpers for a launcher of downloadable web apps. They read images and text from the APK
 * assets, report screen and package details, and pull an app id out of incoming intents. Both
 * intent parsers cut the id from the text after the "s/" marker. They then pass the leftover query
 * through remove__am, remove_sc and remove__adurl in that order, and each of these strips the flag
 * it recognizes and records it as intent extras. The caller gets the id back, and the intent's
 * data is rewritten to what remains.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.dcloud.common.adapter.io.UnicodeInputStream;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.apache.http.util.EncodingUtils;

/**
 * 流应用工具类
 */
public class StreamAppUtil {
    
	/**
	 * Host suffixes accepted by getAppidString; the match uses endsWith, so any host ending in one
	 * of them qualifies.
	 */
	private static final String MOBILE3W_COM = "mobile3w.com";
	private static final String M3W_CN = "m3w.cn";
	private static final String DCLOUD_NET_CN = "dcloud.net.cn";
	private static final String DCLOUD_IO = "dcloud.io";
	/**
	 * Marker that comes before the app id; every parser here searches for its first occurrence
	 * only.
	 */
	private static final String PRE_APPID = "s/";

	/**
	 * Returns null when the asset cannot be opened or decoded.
	 */
	public static Bitmap getAssetsImage(String name, Context context){
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			AssetManager assetManager = context.getAssets();
			is = assetManager.open(name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Scales a size by the display density and truncates the result, e.g. 48 at density 2.0 gives
	 * 96, and 10 at density 1.33 gives 13.
	 */
	public static int getDeivceSuitablePixel(Activity activity,int defaultPixel)
	{
		DisplayMetrics  dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		return (int) (dm.density * defaultPixel);
	}
	
    /**
     * An app counts as installed only when its www folder exists under the stream-app root and
     * holds a non-empty manifest.json; any exception reads as not installed.
     */
    static boolean checkAppisInstalledByID(String sAppid)
    {
	    boolean bAvail = false;
	    try{
			String strRootpath =StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" +sAppid + "/www/";
			File curFile = new File(strRootpath);
			if(curFile.exists())
			{
				File mainfestFile = new File(strRootpath+"/manifest.json");
				if(mainfestFile.exists() && mainfestFile.length()>0)
				{
				    bAvail = true;
				}
			}

	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return bAvail;
    }
	
    /**
     * Returns the pixel width as a decimal string; getDeviceScreenHeight does the same for the
     * height.
     */
    public static String getDeviceScreenWidth(Activity mActivity){
    	DisplayMetrics  dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		String width=dm.widthPixels+"";
		return width;
    }
	
    public static String getDeviceScreenHeight(Activity mActivity){
    	DisplayMetrics  dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels+"";
    }
	
	public static String getAssetsHtmlString(String filename, Context context){
		String htmlstring = null;
		InputStream is = null;
		try {
			AssetManager assetManager = context.getAssets();
			is = assetManager.open(filename);
			// The buffer is sized by available() and filled by a single read, then decoded as
			// UTF-8; any IOException makes the method return null.
			int lenght = is.available();
			byte[]  buffer = new byte[lenght];
			is.read(buffer);
			is.close();
			htmlstring = EncodingUtils.getString(buffer,"UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return htmlstring;
	}
	
	public static void printTimeLine(String s){
		String log_tag="StreamApp_TimerLine";
		// Whole seconds since the epoch, so entries within the same second carry the same stamp.
		Long seconds = System.currentTimeMillis()/1000;
		Logger.d(log_tag, s + " TMSTP: " + seconds.toString());
	}
	
    public static String getAppName(Activity activity){
		 PackageManager packageManager = activity.getPackageManager();

		// 通过Activity的相关属性，获取应用程序的功能、特性等信息
		 ApplicationInfo applicationInfo = activity.getApplicationInfo();

		 // 获取应用程序名称
		 String applicationName =
		     applicationInfo.loadLabel(packageManager).toString();	 
		 return applicationName;
    }
    
    /**
     * Returns versionName, not a version code, and null if the lookup throws; checkAndUpdate
     * compares this string with stored version strings.
     */
    public static String getPackageVersionCode(Activity activity){
       String ver=null;
       try {
		   ver= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
	    } 
        catch (Exception e) 
		{
	      e.printStackTrace();
	    }  
       return ver;
    }
    
    public static String getPackageName(Activity aty)
    {
    	return aty.getPackageName();
    }
	
	/**
	 * Passes the string's UTF-8 bytes through UnicodeInputStream and IOUtil.getBytes, then decodes
	 * them with the platform default charset; null gives null, and a read failure gives an empty
	 * string.
	 */
	public static String stringToUnicode(String str) {
		if (str == null) {
			return null;
		}
		String strContent = "";

		InputStream is = null;
		try {
			is = new ByteArrayInputStream(str.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			if (null != is) {
				UnicodeInputStream uis = new UnicodeInputStream(is,
						Charset.defaultCharset().name());
				byte[] byteContent = IOUtil.getBytes(uis);
				strContent = new String(byteContent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e("parseConfig error=" + e.getMessage());
		}
		return strContent;
	}
	
	/**
	 * Takes the host between "//" and the next "/", and only when the host ends with a known
	 * suffix parses the rest. For the rest "/s/abc/?__am=t&k=1" the id is "abc", the remainder
	 * "/?__am=t&k=1" loses its "/" and "?", and remove__am leaves "&k=1" as the new intent data.
	 */
	public static String getAppidString(Intent intent)
	{
		
		String  strAppid=null;
		String strData=intent.getStringExtra("url");
		if(strData == null)
			return null;
		// If the URL has no "//", indexOf gives -1 and the substring starts at index 1.
		String strsub = strData.substring(strData.indexOf("//") + "//".length());
		int slashIndex ;
		// With no slash, or a slash at index 0, nothing is parsed and the id stays null.
		if((slashIndex = strsub.indexOf("/")) > 0) {
			strsub = strsub.substring(0, slashIndex);
			// This text starts at the slash that ends the host, so it holds the path and the
			// query.
			String strAfterIo = strData.substring(strData.indexOf("//") + "//".length() + slashIndex);
			if ((strsub.endsWith(DCLOUD_IO) || strsub.endsWith(DCLOUD_NET_CN)
				|| strsub.endsWith(M3W_CN) || strsub.endsWith(MOBILE3W_COM))) {
				try {
    				strAppid = StreamAppUtil.getAppidFromString(strAfterIo);
                    // When the text has no "s/" the id is null, so length() throws; the catch
                    // below leaves the intent untouched.
                    strAfterIo = strAfterIo.substring(strAfterIo.indexOf(strAppid) + strAppid.length());
    				if (strAfterIo.startsWith("/")) {
                        strAfterIo = strAfterIo.substring("/".length());
                    }
    				if(strAfterIo.startsWith("?")) {
    				    strAfterIo = strAfterIo.substring("?".length());
    				} 	
    				// Each strip works on the previous one's output; the flags match anywhere in
    				// the text, not only as whole parameters.
    				strAfterIo = remove__am(intent, strAfterIo);
    				strAfterIo = remove_sc(intent, strAfterIo);
    				strAfterIo = remove__adurl(intent, strAfterIo);
    				if(!TextUtils.isEmpty(strAfterIo)) {
    	        		Uri uri = Uri.parse(strAfterIo);
    	        		intent.setData(uri);
    	        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The "url" extra is removed only when an id was found, so an intent that does not match
		// keeps it.
		if(!TextUtils.isEmpty(strAppid)){
			intent.removeExtra("url");
		}
		return strAppid;
	}
	
	/**
	 * Takes the text after the first "s/", up to "?" when "?" is past index 0, then up to the
	 * first "/". For example, "/s/abc/def?x=1" gives "abc". Without "s/" there is no appid: null.
	 */
	public static String getAppidFromString(String strAfterIo){
		int queryIndex = strAfterIo.indexOf("?");
        int prefixIndex = strAfterIo.indexOf(PRE_APPID);
		if (prefixIndex < 0) {
			return null;
		}
		String strAppid = queryIndex > 0 ? strAfterIo.substring(
				prefixIndex + PRE_APPID.length(), queryIndex) : strAfterIo
						.substring(prefixIndex + PRE_APPID.length());
		int slashIndex = strAppid.indexOf("/");
		if (slashIndex > 0) {
			strAppid = strAppid.substring(0, slashIndex);
		}
		return strAppid;
	}
	
	/**
	 * Only the first "__am=t" is removed and the "&" separators around it stay, so
	 * "a=1&__am=t&b=2" becomes "a=1&&b=2"; the boolean extra "__am" is set.
	 */
	public static String remove__am(Intent intent,String strAfterIo){
		String key = "__am=t";
		try{
			if(strAfterIo.contains(key)) {
				int start = strAfterIo.indexOf(key);
				strAfterIo = strAfterIo.substring(0,start) + strAfterIo.substring(start+key.length());
				intent.putExtra("__am", true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return strAfterIo;
	}
	
	/**
	 * Tries "__sc=none", then "force", then "auto"; only the first value found is stripped, once,
	 * and stored in "__sc".
	 */
	public static String remove_sc(Intent intent,String strAfterIo){
		try{
			String key = "__sc=none";
			if(strAfterIo.contains(key)) {
				int start = strAfterIo.indexOf(key);
				strAfterIo = strAfterIo.substring(0,start) + strAfterIo.substring(start+key.length());
				intent.putExtra("__sc", "none");
			} else {
				key = "__sc=force";
				if(strAfterIo.contains(key)) {
					int start = strAfterIo.indexOf(key);
					strAfterIo = strAfterIo.substring(0,start) + strAfterIo.substring(start+key.length());
					intent.putExtra("__sc", "force");
				} else {
					key = "__sc=auto";
					if(strAfterIo.contains(key)) {
						int start = strAfterIo.indexOf(key);
						strAfterIo = strAfterIo.substring(0,start) + strAfterIo.substring(start+key.length());
						intent.putExtra("__sc", "auto");
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return strAfterIo;
	}
	
	public static String remove__adurl(Intent intent,String strAfterIo){
		String key = "__adurl=";
		if(strAfterIo.contains(key)) {
			int start = strAfterIo.indexOf(key)+key.length();
			int end = strAfterIo.indexOf("&", start);
			try {
				String adurl = strAfterIo.substring(start, end == -1 ? strAfterIo.length() : end); 
				intent.putExtra("__first_web_url__", URLDecoder.decode(adurl,"UTF-8"));
				intent.putExtra("__start_first_web__", true);
				String spp = key + adurl + (end == -1 ? "" : "&");
				// replace drops every occurrence of that exact text, together with its trailing
				// "&" when there was one.
				strAfterIo = strAfterIo.replace(spp, "");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strAfterIo;
	}
	
	/**
	 * 检测从Scheme进入时，传递的参数
	 * @param intent
	 * @return appid
	 */
	public static String getAppidFromScheme(Intent intent) {
		String strDataString = intent.getDataString();
		// A null data string makes this call throw; the method expects the intent to carry data.
		int queryIndex = strDataString.indexOf("?");
        int prefixIndex = strDataString.indexOf(PRE_APPID);
		String appid = null;
		if(prefixIndex >= 0) {
			int split;
			String rparams;
			// With a "?", the id comes from getAppidFromString over the text from "s/" through
			// "?", and the query is kept separately. Without one, the id is everything after "s/",
			// cut at the first "/" past index 0.
			if(queryIndex > 0) {
				rparams = strDataString.substring(queryIndex+1);
				appid = StreamAppUtil.getAppidFromString(strDataString.substring(prefixIndex,queryIndex+1));
			} else {
				rparams = "";
				appid = strDataString.substring(prefixIndex + PRE_APPID.length());
				split = appid.indexOf("/");
				if (split > 0) {
					appid = appid.substring(0, split);
				}
			}
			
			rparams = StreamAppUtil.remove__am(intent, rparams);
			rparams = StreamAppUtil.remove_sc(intent, rparams);
			rparams = StreamAppUtil.remove__adurl(intent, rparams);
			strDataString = strDataString.substring(0,prefixIndex) + rparams;
			intent.setData(Uri.parse(strDataString));
			// Set only when "s/" was found, together with the rewritten data.
			intent.putExtra("__start_from__", 6);
		}
		return appid;
	}
	
	/**
	 * 检测从Scheme进入时，传递的参数
	 * @param intent
	 * @return appid
	 */
	public static String getAppidFromScheme(Intent intent, boolean hasCallback) {
		// Parses the data exactly as the one-argument overload does.
		String strDataString = intent.getDataString();
		int queryIndex = strDataString.indexOf("?");
        int prefixIndex = strDataString.indexOf(PRE_APPID);
		String appid = null;
		if(prefixIndex >= 0) {
			int split;
			String rparams;
			if(queryIndex > 0) {
				rparams = strDataString.substring(queryIndex+1);
				appid = StreamAppUtil.getAppidFromString(strDataString.substring(prefixIndex,queryIndex+1));
			} else {
				rparams = "";
				appid = strDataString.substring(prefixIndex + PRE_APPID.length());
				split = appid.indexOf("/");
				if (split > 0) {
					appid = appid.substring(0, split);
				}
			}
			// With hasCallback true the id is still returned, but the intent keeps its data and
			// flags and gets no "__start_from__".
			if (!hasCallback) {
				rparams = StreamAppUtil.remove__am(intent, rparams);
				rparams = StreamAppUtil.remove_sc(intent, rparams);
				rparams = StreamAppUtil.remove__adurl(intent, rparams);
				strDataString = strDataString.substring(0,prefixIndex) + rparams;
				intent.setData(Uri.parse(strDataString));
				intent.putExtra("__start_from__", 6);
			}
		}
		return appid;
	}
}
