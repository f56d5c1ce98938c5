package io.dcloud.streamdownload;

import java.util.ArrayList;
import java.util.List;

public class AppStreamManager {
	private String appid;
	private final List<AppStreamInfo> appInfos = new ArrayList<AppStreamInfo>();

	public String getAppid() {
		return appid;
	}

	public List<AppStreamInfo> getAppInfos() {
		return appInfos;
	}
}
