/*
 * Gives file-system helpers for streamed app resources: completion flags, external storage checks,
 * recursive deletion, and paths for app roots, manifests, splash and icon images. A directory
 * counts as complete when the flag file named by FLAG_RESOURCES_COMPLETE_FLAG exists in it.
 * putDirResourceCompleteFile writes that flag and the checkDirResourceComplete overloads read it.
 * The two-argument overload can also finish an install by first unzipping a leftover rest archive
 * into the app's www directory. The icon helpers look up entries in the ImageLoader singleton's
 * caches, keyed by the icon URL.
 */
package io.dcloud.streamdownload.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;

public class StorageUtils implements IReflectAble{

//说明：此类通过反射调用，不参与混淆

	public static String FILE_ROOT = DeviceInfo.sBaseFsRootPath!=null?DeviceInfo.sBaseFsRootPath.substring(0,DeviceInfo.sBaseFsRootPath.length()-1):"";
	/**
	 * Recomputes FILE_ROOT from DeviceInfo.sBaseFsRootPath, dropping its last character. This is
	 * needed because the static initializer runs only once, at class load, when the root path may
	 * still be null and leave FILE_ROOT empty.
	 */
	public static void initFILE_ROOT(){
		FILE_ROOT = DeviceInfo.sBaseFsRootPath!=null?DeviceInfo.sBaseFsRootPath.substring(0,DeviceInfo.sBaseFsRootPath.length()-1):"";
	}
	public final static String FLAG_RESOURCES_COMPLETE_FLAG="flag_complete.flag";
	public static boolean checkFileExist(String fullPath){
		if(new File(fullPath).exists()){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * The flag is looked up directly under fullPath. For example, "/a/app" checks
	 * "/a/app/flag_complete.flag".
	 */
	public static boolean checkDirResourceComplete(String fullPath){
		String flagpath = fullPath+"/"+FLAG_RESOURCES_COMPLETE_FLAG;
		if(new File(flagpath).exists()){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * When the flag is missing, the rest archive is unzipped, AppStreamUtils.createCompletedFile
	 * is called, and the flag under path is checked again. The result is therefore true only if
	 * path is where that call writes the flag. The finally block deletes the archive whether or
	 * not unzipping succeeded, so a failed unzip is not tried again on later calls.
	 */
	public static boolean checkDirResourceComplete(String path,String appid){
		String flagpath = path+"/"+FLAG_RESOURCES_COMPLETE_FLAG;
		File f = new File(flagpath);
		if(f.exists()){
			return true;
		}else{
			File rest = new File(BaseInfo.sBaseFsAppsPath+"/"+appid+"/wap2app__rest.zip");
			try {
				if(rest.exists()){
					ZipUtils.upZipFile(rest, BaseInfo.sBaseFsAppsPath+"/"+appid+"/www");
					//标注完成
					AppStreamUtils.createCompletedFile(appid);
					return f.exists();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				rest.delete();
			}
			return false;
		}
	}
	
	public static void putDirResourceCompleteFile(String path){
		String filepath = path+"/"+FLAG_RESOURCES_COMPLETE_FLAG;
		File f = new File(filepath);
		// createNewFile does nothing when the flag already exists, and errors are only printed, so
		// callers cannot tell whether the flag was written.
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 判断是否存在外置sd卡并且有操作权限
     */
    public static boolean isSdCardWrittenable() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    /**
     * Returns free bytes on external storage, or 0 when it is not mounted or StatFs throws. Both
     * factors are cast to long before multiplying, so the product cannot overflow int.
     */
    public static long getAvailableStorage() {

        String storageDirectory = Environment.getExternalStorageDirectory().toString();

        if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(storageDirectory);
            return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (RuntimeException ex) {
        }
        return 0;
    }
    
	public static boolean checkAvailableStorage() {
	       // 10 * 1024 * 1024 is 10,485,760 bytes. Anything less, including the 0 returned for
	       // unmounted storage, reports false.
	       if (getAvailableStorage() < 10 * 1024 * 1024){
	    	   return  false; 
	       }
	        return true;
    }
	   public static boolean isSDCardPresent() {
	        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	    }
	   
   /**
    * Deletes depth first, children before their directory, because File.delete fails on a
    * non-empty directory. Because ok is combined with &=, one failure makes the result false while
    * the remaining entries are still deleted. A path that does not exist returns false.
    */
   public static boolean delete( File file) {
	      boolean ok = true;
        if (!file.exists()) {
            Log.e(null, "File does not exist.");
            return false;
        }

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File temp : files) {
                ok &= delete(temp);
            }
            ok &= file.delete();
        }

        // After a directory has been removed, isFile() is false, so this branch only handles
        // regular files.
        if (file.isFile()) {
            ok &= file.delete();
        }
	    if (!ok) {
            Log.e(null, "Delete failed;");
        }
		return ok;
    }
	
	/*对外接口 获取splash文件全路径*/
	public static String getAppSplashByAppid(String appid){

		return getAppSplashPath(appid);
	}
	/**
	 * Returns null instead of a path when no PNG for appid exists under the splash folder of
	 * STREAMAPP_KEY_ROOTPATH, so callers must check for null.
	 */
	private static String getAppSplashPath(String appid){
		String splashfullpath= StringConst.STREAMAPP_KEY_ROOTPATH+"splash/"+appid+".png";
		File f = new File(splashfullpath);
		if(f.exists()){
			return splashfullpath;
		}else{
			return null;
		}
	}
	public static String getAppIconPath(Context context,String appid){
		// The icon URL includes the screen width in pixels, so the cache key depends on the
		// device. getAppIconUri builds the same URL, and removeIconFile depends on the two
		// matching.
		String icon = DataInterface.getIconImageUrl(appid, context.getResources().getDisplayMetrics().widthPixels+"");
        File cache = ImageLoader.getInstance().getDiscCache().get(icon);
        return cache.getPath();
	}
	public static String getAppIconUri(Activity activity,String appid){
		return  DataInterface.getIconImageUrl(appid, activity.getResources().getDisplayMetrics().widthPixels+"");
	}
	public static String getAppManifestPath(String appid){
		return BaseInfo.sBaseFsAppsPath+appid+"/"+BaseInfo.APP_WWW_FS_DIR+BaseInfo.sConfigXML;
	}
	public static String getAppRootDirectory(String appid){
		return BaseInfo.sBaseFsAppsPath+appid+"/";
	}
	/**
	 * Evicts the icon from both the memory cache and the disc cache, using the same width-based
	 * URL key that getAppIconPath reads.
	 */
	public static void removeIconFile(Activity activity,String appid){
		String icon = getAppIconUri(activity, appid);
        File cache = ImageLoader.getInstance().getDiscCache().get(icon);
        ImageLoader.getInstance().getMemoryCache().remove(icon);
        if(cache.exists()){
        	cache.delete();
        }
	}
}
