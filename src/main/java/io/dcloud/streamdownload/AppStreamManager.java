/*
 * Each stage is a DownloadTask queued on the shared DownloadManager with this object as listener,
 * and onDownloadFinished tells the stages apart by file path: descriptor, index zip, or resource.
 * The parsed descriptor lives in appInfos, which holds at most one entry that later stages read as
 * element 0. Every stage reports through DownloadService.broadcast, and once cancel is called all
 * further callbacks are ignored.
 */
package io.dcloud.streamdownload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StreamAppStatistics;

/**
 * Streams one app: its descriptor (type 2), then its index part, after which the app can start
 * (type 4), then its other parts; when all are there the app is complete (type 8).
 */
public class AppStreamManager implements DownloadListener {
	private final DownloadService service;
	private final String appid;
	private final boolean silent;
	private final List<AppStreamInfo> appInfos = new ArrayList<AppStreamInfo>();
	/**
	 * Set by DownloadService when a newer stream of the same app replaces this one or the app is
	 * removed.
	 */
	private boolean cancelled = false;

	AppStreamManager(DownloadService service, String appid, boolean silent) {
		this.service = service;
		this.appid = appid;
		this.silent = silent;
	}

	public String getAppid() {
		return appid;
	}

	public List<AppStreamInfo> getAppInfos() {
		return appInfos;
	}

	void cancel() {
		cancelled = true;
	}

	private String descriptorPath() {
		return AppidUtils.getAppFilePathByAppid(appid) + "/appstream.json";
	}

	/** Fetches the descriptor from url, then the app. */
	void start(String url) {
		// Removing the old copy keeps a stale descriptor from being found already there and read
		// in place of a fresh one.
		new File(descriptorPath()).delete();
		// Priority 10 puts the descriptor ahead of the index zip (9) in DownloadManager's queue.
		DownloadManager.getInstance().addTask(new DownloadTask(service, url, descriptorPath(), 10, appid, false, this));
	}

	/** Fetches the parts still missing, by the descriptor kept on disk. */
	void downloadMissing() {
		AppStreamInfo info = readDescriptor();
		if (info != null) {
			List<StreamResource> missing = new ArrayList<StreamResource>();
			for (StreamResource resource : info.getResources()) {
				resource.refreshStatus();
				if (resource.getStatus() != StreamResource.STATUS_DOWNLOAD) {
					missing.add(resource);
				}
			}
			fetchResources(missing);
		}
	}

	private AppStreamInfo readDescriptor() {
		try {
			// "index" and each resource's "url" and "path" are required; a missing one, or
			// unreadable JSON, throws and yields null.
			JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(descriptorPath()).toPath()), "UTF-8"));
			AppStreamInfo info = new AppStreamInfo(json.optString("name"), AppidUtils.getAppFilePathByAppid(appid), appid);
			info.setManager(this);
			info.setKey(appid);
			info.setVersion(json.optString("version"));
			info.setUrl(json.getString("index"));
			JSONArray resources = json.optJSONArray("resources");
			for (int i = 0; resources != null && i < resources.length(); i++) {
				StreamResource resource = new StreamResource(resources.getJSONObject(i).getString("url"),
						resources.getJSONObject(i).getString("path"), appid);
				resource.setApp(info);
				info.addResource(resource);
			}
			// Only the latest descriptor is kept, which the get(0) calls rely on.
			appInfos.clear();
			appInfos.add(info);
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public synchronized void onDownloadFinished(String url, String filePath, String appId, int result, int code) {
		if (cancelled) {
			return;
		}
		if (filePath.equals(descriptorPath())) {
			AppStreamInfo info = result == 1 ? readDescriptor() : null;
			if (info == null) {
				// Example: a downloaded but unparsable descriptor (result 1) or one the server
				// lacks (result 3) reports code 5, while a failed download (result 2) passes on
				// the task's own code.
				service.broadcast("appstreamjson", 2, 2, appid, filePath, url, result == 1 || result == 3 ? 5 : code, silent);
				return;
			}
			service.broadcast("appstreamjson", 1, 2, appid, filePath, url, code, silent);
			String index = AppStreamUtils.getIndexZipFilePath(appid);
			// As with the descriptor, an old index zip is removed so that a fresh one is fetched.
			new File(index).delete();
			DownloadManager.getInstance().addTask(new DownloadTask(service, info.getUrl(), index, 9, appid, false, this));
		} else if (filePath.equals(AppStreamUtils.getIndexZipFilePath(appid))) {
			List<StreamResource> rest = result == 1 ? appInfos.get(0).loadIndexResources() : null;
			// The index stage fails when the resource list can't be loaded or the unpacked index
			// lacks the config file.
			if (rest == null || !new File(AppidUtils.getWWWFilePathByAppid(appid) + "/" + BaseInfo.sConfigXML).exists()) {
				service.broadcast(flag(), 2, 4, appid, filePath, url, code, silent);
				return;
			}
			// Type 4 success means the app can start; the remaining parts then load in the
			// background.
			service.broadcast(flag(), 1, 4, appid, filePath, url, code, silent);
			fetchResources(rest);
		} else {
			AppStreamInfo info = appInfos.get(0);
			for (StreamResource resource : info.getResources()) {
				if (resource.getFilePath().equals(filePath)) {
					resource.updateStatus(result == 1 ? StreamResource.STATUS_DOWNLOAD : StreamResource.STATUS_ERROR);
				}
			}
			if (info.refreshState(false)) {
				onAppState(info);
			}
		}
	}

	private void fetchResources(List<StreamResource> resources) {
		AppStreamInfo info = appInfos.get(0);
		// An index with no other parts completes the app at once through refreshState(true).
		if (resources.isEmpty()) {
			info.refreshState(true);
			onAppState(info);
			return;
		}
		for (StreamResource resource : resources) {
			DownloadManager.getInstance().addTask(new DownloadTask(service, resource.getUrl(), resource.getFilePath(),
					resource.getLevel(), appid, true, this));
		}
	}

	/** A wap2app app's stream is its index; the runtime fetches its rest package. */
	private String flag() {
		return BaseInfo.isWap2AppAppid(appid) ? "wap2app_index" : "appstream";
	}

	/** All parts there: the app is complete (a wap2app app once its rest package is in); a failed part fails it. */
	private void onAppState(AppStreamInfo info) {
		// State 1 is complete and 2 is failed; any other state sends nothing.
		if (info.getState() == 1) {
			if (!BaseInfo.isWap2AppAppid(appid)) {
				AppStreamUtils.createCompletedFile(appid);
			}
			service.broadcast("appstream", 1, 8, appid, AppidUtils.getAppFilePathByAppid(appid), info.getUrl(), 0, silent);
			// Statistics are committed only on completion, not on failure.
			StreamAppStatistics.commitStatistics(service, appid, 1, 0, "");
		} else if (info.getState() == 2) {
			service.broadcast("appstream", 2, 8, appid, AppidUtils.getAppFilePathByAppid(appid), info.getUrl(), 0, silent);
		}
	}
}
