/*
 * Keeps two views of stream-app data: every known app, held in appInfoMap with sortedAppIds giving
 * insertion order, and the apps put on the list, held in listedAppInfoMap with appIdList giving
 * display order. Index lookups go through the matching id list and then its map, so each list and
 * its map must change together. The listed collections are created by the first typed add, so
 * listed getters return null or zero until then.
 */
package io.dcloud.appstream;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import io.dcloud.common.util.BaseInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class AppInfoStore {
	private ArrayList<String> appIdList;// 点击过的流应用id列表
	private HashMap<String, AppInfo> appInfoMap;// 所有应用map
	private HashMap<String, AppInfo> listedAppInfoMap;// 加入过列表的应用map
	private int currentIndex = 0;
	private ArrayList<String> sortedAppIds;// appInfoMap中的appId列表，按加入顺序
	

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public AppInfoStore() {
		appInfoMap = new HashMap<String, AppInfo>();
	}

	@SuppressLint("DefaultLocale")
	public void addAppInfo(String appid, AppInfo info) {
		putAppInfo(appid, info);
	}

	/**
	 * The index must lie within appIdList, since ArrayList.get throws otherwise; null comes back
	 * only before anything has been listed.
	 */
	public String getAppIdAt(int index) {
		if (appIdList != null) {
			return appIdList.get(index);
		}
		return null;
	}

	/**
	 * 按类型（read/install）添加到列表中
	 */
	public void addAppInfoWithType(String appid, AppInfo info, String type) {
		if (appIdList == null)
			appIdList = new ArrayList<String>();
		if (listedAppInfoMap == null)
			listedAppInfoMap = new HashMap<String, AppInfo>();

		// Dropping an existing id first keeps appIdList free of duplicates, so re-adding moves the
		// app instead of listing it twice; e.g. [a, b] with b re-added as install becomes [b, a].
		if (appIdList.contains(appid)) {
			appIdList.remove(appid);
		}
		
		addToListedApps(appid, info, type);
	}

	public void trimAppIds() {
		if (appIdList == null || appIdList.size() <= 1) {
			return;
		}
		
	}

	/**
	 * Does nothing until a typed add has created both listed collections; when the id is also
	 * among all apps, its listedState is reset to 0 while the entry stays in appInfoMap.
	 */
	public void removeAppInfo(String appid) {
		if (appIdList != null && listedAppInfoMap != null) {
			appIdList.remove(appid);
			listedAppInfoMap.remove(appid);
			if (sortedAppIds != null && sortedAppIds.contains(appid)){
				appInfoMap.get(appid).listedState = 0;
			}
		}
	}

	/**
	 * The position comes from sortedAppIds, the order of addAppInfo calls, not from the listed
	 * order.
	 */
	public AppInfo getAppInfoByIndex(int index) {
		if (appInfoMap != null) {
			String id = getSortedAppId(index);
			if (id != null) {
				return appInfoMap.get(id);
			}
		}
		return null;
	}

	public AppInfo getListedAppInfo(int index) {
		if (listedAppInfoMap != null) {
			String id = appIdList.get(index);
			if (id != null)
				return listedAppInfoMap.get(id);
		}
		return null;
	}
	
	public AppInfo getAppInfoById(String appid) {
		if (appInfoMap != null) {
			return appInfoMap.get(appid);
		}
		return null;
	}
	
	public AppInfo getListedAppInfoById(String appid) {
		if (listedAppInfoMap != null) {
			return listedAppInfoMap.get(appid);
		}
		return null;
	}
	

	/**
	 * Clears only the all-apps collections; listed ids and infos are kept.
	 */
	public void clearAppInfos() {
		if (appInfoMap != null) {
			if (sortedAppIds!=null){
				sortedAppIds.clear();
			}
			if (appInfoMap != null)
				appInfoMap.clear();
		}
	}

	public int getAppInfoCount() {
		if (appInfoMap != null)
			return appInfoMap.size();
		return 0;
	}

	public int getListedAppCount() {
		if (listedAppInfoMap != null)
			return listedAppInfoMap.size();
		return 0;
	}

	/**
	 * Throws when sortedAppIds has not been created yet or the index is out of range, so callers
	 * bound it with getAppInfoCount.
	 */
	public String getSortedAppId(int index) {
		return sortedAppIds.get(index);
	}

	private void addToListedApps(String appid, AppInfo info, String type) {
		if (appIdList == null)
			appIdList = new ArrayList<String>();

		putListed(appIdList, appid, info, type);
	}
	
	
	
	private void putAppInfo(String appid, AppInfo info) {
		if (sortedAppIds == null) {
			sortedAppIds = new ArrayList<String>();
		}
		if (appInfoMap == null) {
			appInfoMap = new HashMap<String, AppInfo>();
		}
		putInto(sortedAppIds, appid, info);

	}

	/**
	 * Relies on HashMap.put returning the previous mapping: null means the id is new and is
	 * appended to the order list.
	 */
	private void putInto(ArrayList<String> sortedAppIds, String appid, AppInfo info) {
		// An id added again keeps its place and takes the new info.
		if (null == appInfoMap.put(appid, info)) {
			sortedAppIds.add(appid);
		}
	}

	private void putListed(ArrayList<String> listedAppIds, String appid, AppInfo info, String type) {

		listedAppInfoMap.put(appid, info);

		if (BaseInfo.checkAppIsTest(appid)) {
			BaseInfo.sAppIsTests.put(appid, "__am=t");
		}
		// install puts the id at the front and read at the end; any other type stores the info
		// without listing the id, so getListedAppCount can exceed appIdList's size.
		if ("install".equals(type)) {
			listedAppIds.add(0, appid);
		} else if ("read".equals(type)) {
			listedAppIds.add(appid);
		}

	}

	/**
	 * Ignores ids that are not already listed; e.g. [a, b, c] with c becomes [c, a, b].
	 */
	public void moveAppIdToFront(String appId) {
		if (null != appIdList && !TextUtils.isEmpty(appId) && appIdList.contains(appId)) {
			appIdList.remove(appId);
			appIdList.add(0, appId);
		}
	}

	/**
	 * 获取已经加入列表的流应用信息集合
	 */
	public ArrayList<AppInfo> getListedAppInfos() {
		// Builds a new list in appIdList order by looking each id up in listedAppInfoMap; returns
		// null before the first typed add.
		if (null != appIdList && null != listedAppInfoMap) {
			ArrayList<AppInfo> appInfoList = new ArrayList<AppInfo>(appIdList.size());
			for (String appId : appIdList) {
				appInfoList.add(listedAppInfoMap.get(appId));
			}
			return appInfoList;
		}
		return null;
	}
}
