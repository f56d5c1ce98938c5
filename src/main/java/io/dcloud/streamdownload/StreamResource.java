/*
 * One file of a streamed app: its remote url, a local path built from path and appid, and a status
 * of 0, 1 or 2 that AppStreamInfo.refreshState reads. getLevel takes the priority from the owning
 * app, so setApp must be called before it.
 */
package io.dcloud.streamdownload;

import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * 应用流化下载资源，流化下载的文件称为一个资源，资源记录资源的状态
 */
public class StreamResource {
	/** 资源远程地址 */
	private String url;
	/** 资源本地保存位置 */
	private String filePath;
	/** 资源所属的应用实例 */
	private AppStreamInfo app;
	// 资源未下载
	public static final int STATUS_UNLOAD = 0;
	// 资源已经下载
	public static final int STATUS_DOWNLOAD = 1;
	// 资源下载失败
	public static final int STATUS_ERROR = 2;
	private int status = STATUS_UNLOAD;
	
	private String appid;
	
	public String getFilePath() {
		return filePath;
	}

	public StreamResource(String url, String path, String appid) {
		this.url = url;
		this.filePath = AppidUtils.getFilePath(path, appid);
		this.appid = appid;
	}

	/**
	 * 获取资源流化优先级，即所属应用的优先级
	 *
	 * @return int
	 */
	public int getLevel() {
		return app.getLevel();
	}

	public AppStreamInfo getApp() {
		return app;
	}

	/**
	 * 设置资源所属的应用实例
	 *
	 * @param app AppStreamInfo
	 */
	public void setApp(AppStreamInfo app) {
		this.app = app;
	}

	public String getUrl() {
		return url;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void refreshStatus() {
		// validate the existence
		if (StorageUtils.checkFileExist(filePath)) {
			setStatus(STATUS_DOWNLOAD);
		}
	}

	/**
	 * Any value other than STATUS_ERROR, STATUS_UNLOAD included, sets STATUS_DOWNLOAD. Returns
	 * true only if the status changed.
	 */
	public boolean updateStatus(int status) {
		int oldStatus = this.status;
		if (status == STATUS_ERROR) {
			this.status = STATUS_ERROR;
		} else {
			this.status = STATUS_DOWNLOAD;
		}
		if (this.status != oldStatus) {
			return true;
		} else {
			return false;
		}
	}
}
