/*
 * Tracks one streamed app's download: its resource list, dependency keys, progress, priority and a
 * state code that refreshState works out from the resources' statuses. getDependencies turns the
 * stored keys into app objects by searching the app list of the attached manager.
 * loadIndexResources and unpackPagesZip read the manager's appid to find the zip file and the www
 * folder to extract into, so setManager must be called before either one.
 */
package io.dcloud.streamdownload;

import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

/** 流化应用信息，包含应用的下载资源和所依赖的其他应用 */

public class AppStreamInfo{
	/** 应用名称 */
	private String name;
	/** 应用版本号 */
	private String version;
	/** 是否就绪，默认为false */
	private boolean ready = false;
	/** 应用地址 */
	private String url;
	/** 应用本地文件路径 */
	private String filePath;
	private String checksum;
	/** 应用下载资源信息列表 */
	private List<StreamResource> resources = new ArrayList<StreamResource>();
	/** 应用所依赖的其他模块 */
	private List<String> dependencyIds = new ArrayList<String>();
	/** 应用下载进度 */
	private int progress = 0;
	/** 应用下载状态,默认为0，未下载，1-完成，2-失败*/
	private int state = 0;
	/** 流化优先级，默认为1*/
	private int level = 1;

	public String getAppid() {
		return appid;
	}

	public String getFilePath() {
		return filePath;
	}

	/** 应用唯一识别KEY */
	private String key = "";
	/** 应用流化管理器 */
	private AppStreamManager manager;
	//应用流化文件的appid
	private String appid;
	
	public String getKey(){
		return key;
	}
	public void setKey(String key){
		this.key = key;
	}
	
	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
	/**
	 * 获取流化下载进度
	 * @return 下载进度  progress
	 */
	public int getProgress(){
		return progress;
	}
	/**
	 * 设置流化下载进度
	 * @param progress 下载进度
	 */
	public void setProgress(int progress){
		this.progress = progress;
	}
    /**
     * 获取流化下载状态
     * @return 下载状态  int
     */
	public int getState() {
		return state;
	}
    /**
     * 设置流化下载状态
     * @param state 下载状态
     */
	public void setState(int state) {
		this.state = state;
	}
 
	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}
	public AppStreamManager getManager() {
		return manager;
	}

	public void setManager(AppStreamManager manager) {
		this.manager = manager;
	}

	public String getName() {
		return name;
	}

	/**
	 * filePath comes from AppidUtils using both path and appid. Version, url, checksum and manager
	 * stay null until their setters are called.
	 */
	public AppStreamInfo(String name, String path, String appid) {
		this.name = name;
		this.filePath = AppidUtils.getFilePath(path, appid);
		this.appid = appid;
	}

	/** 添加应用所依赖的其他应用信息 */
	public void addDependency(String Id) {
		dependencyIds.add(Id);
	}

	/** 添加应用资源信息 */
	public void addResource(StreamResource resource) {
		resources.add(resource);
	}

	/** 获取该应用的资源申请列表 */
	public List<StreamResource> getResources() {
		return resources;
	}

	/** 获取应用所依赖的应用 */
	public List<AppStreamInfo> getDependencies() {
		// An app is added once for each dependency id that equals its key, in the order of
		// dependencyIds. An id with no matching app is skipped. With no manager the result is an
		// empty list, not null.
		List<AppStreamInfo> depts = new ArrayList<AppStreamInfo>();
		if (manager == null) {
			return depts;
		}
		List<AppStreamInfo> allApps = manager.getAppInfos();
		for (String depId : dependencyIds) {
			for (AppStreamInfo app : allApps) {
				if (app.getKey().equals(depId)) {
					depts.add(app);
				}
			}
		}
		return depts;
	}
   /**
    * 刷新状态
    * @param refreshResources boolean
    * @return boolean
    */
	public boolean refreshState(boolean refreshResources) {
		// Passing true first re-checks each resource on disk, which can only raise a resource to
		// STATUS_DOWNLOAD.
		if (refreshResources) {
			for (StreamResource resource : resources) {
				resource.refreshStatus();
			}
		}
		int oldState = state;
		boolean hasError = false;
		boolean allDownloaded = true;
		// The first errored resource ends the scan. An unloaded resource only clears allDownloaded
		// and the scan goes on, so a later error is still found.
		for (StreamResource resource : resources) {
			if (resource.getStatus() == StreamResource.STATUS_ERROR) {
				allDownloaded = false;
				hasError = true;
				break;
			}
			if (resource.getStatus() == StreamResource.STATUS_UNLOAD) {
				allDownloaded = false;
				continue;
			}
		}
		// State only ever moves to 2 or 1. For statuses [1,0] it stays as it was, for [1,1] it
		// becomes 1, and for [0,2] it becomes 2. An empty resource list leaves allDownloaded true,
		// so the state becomes 1.
		if (hasError) {
			state = 2;
		} else if (allDownloaded) {
			state = 1;
		}
		// True only when this call changed the state, so callers can react to changes and not to
		// every refresh.
		if (state != oldState) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	  /**
     * 获取checksum
     * @return checksum
     */
	public String getChecksum() {
		return checksum;
	}
 
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * Extracts the index zip into the app's www folder, then returns the resources that are still
	 * not on disk after a refresh. These have status 0 or 2, so they are the ones left to
	 * download.
	 */
	public List<StreamResource> loadIndexResources(){
		List<StreamResource> list = new ArrayList<StreamResource>();
		String indexZipFilePath = AppStreamUtils.getIndexZipFilePath(manager.getAppid());
		File file = new File(indexZipFilePath);
		try {
			ZipUtils.unzip(file, AppidUtils.getWWWFilePathByAppid(manager.getAppid())+"/");
		} catch (ZipException e) {
			// Unzip failures are only recorded and printed, with 15 for a ZipException and 10 for
			// an IOException. The resource check below still runs.
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(15, 2));
			e.printStackTrace();
		} catch (IOException e) {
			TestUtil.PointTime.addErrorInfo(new TestUtil.DCErrorInfo(10, 2));
			e.printStackTrace();
		}finally{
			// The zip is deleted whether or not extraction succeeded.
			file.delete();
		}
		for (StreamResource resource : resources) {
			resource.refreshStatus();
			if(resource.getStatus()!=StreamResource.STATUS_DOWNLOAD){
				list.add(resource);
			}
		}
		return list;
	}
	
	/**
	 * Unlike loadIndexResources, this leaves the zip in place, records no error info and does not
	 * touch resource statuses.
	 */
	public void unpackPagesZip(){
		String pagesZipFilePath = AppStreamUtils.getPagesZipFilePath(manager.getAppid());
		File file = new File(pagesZipFilePath);
		try {
			ZipUtils.unzip(file, AppidUtils.getWWWFilePathByAppid(manager.getAppid())+"/");
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
