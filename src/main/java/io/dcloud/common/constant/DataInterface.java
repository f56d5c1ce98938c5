/*
 * Builds every request url as the server base plus a path and query. The base is read afresh from
 * StringConst on each call, so a changed setting applies at once. getUrlBaseData makes the shared
 * query of the wgt and stream requests from the device, the runtime version and the launch
 * details. Most values pass through PdrUtil.encodeURL, but key, width, version, type and model are
 * appended as given.
 */
package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TelephonyUtil;

/**
 * The urls of the stream-app server, all under StringConst.STREAMAPP_KEY_BASESERVICEURL().
 */
public class DataInterface {

	/**
	 * Paths are appended with no separator, so the base must end in "/" for a url such as base +
	 * "v2/apps/detail" to be well formed.
	 */
	private static String base() {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL();
	}

	/** Where the launch came from: the intent's "from" extra, or "". */
	public static String getStreamappFrom(Intent intent) {
		// A null intent and a missing extra both give the empty string.
		String from = intent == null ? null : intent.getStringExtra("from");
		return from == null ? "" : from;
	}

	/** The query every request about an app carries, with the app's test marker ("__am=t") when it has one. */
	public static String getUrlBaseData(Context context, String appid, String launchType, String from) {
		// An entry for the app is appended as its own query pair without encoding: for an app
		// mapped to "__am=t" the query ends in &__am=t. An app with no entry adds nothing.
		String marker = BaseInfo.sAppIsTests.get(appid);
		// os is the numeric SDK level, so it goes in as a plain number.
		return "appid=" + PdrUtil.encodeURL(appid) + "&imei=" + PdrUtil.encodeURL(TelephonyUtil.getIMEI(context))
				+ "&vb=" + PdrUtil.encodeURL(BaseInfo.sBaseVersion) + "&os=" + Build.VERSION.SDK_INT
				+ "&lt=" + PdrUtil.encodeURL(launchType) + "&from=" + PdrUtil.encodeURL(from) + (marker == null ? "" : "&" + marker);
	}

	public static String getDatailUrl(String appid) {
		return base() + "v2/apps/detail?appid=" + PdrUtil.encodeURL(appid);
	}

	/** The apps-info request: the md5 key of the channel, the ids, and the fields wanted. */
	public static String getDatailsUrl(String key, ArrayList<String> appids, String[] needs) {
		// Both lists are joined with commas before encoding; for example, ids a and b and needs
		// icon and name become "a,b" and "icon,name".
		StringBuilder ids = new StringBuilder();
		for (String id : appids) {
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		StringBuilder fields = new StringBuilder();
		for (String need : needs) {
			fields.append(fields.length() > 0 ? "," : "").append(need);
		}
		// The channel is BaseInfo.sChannel as filled by parseControl; key is appended unencoded.
		return base() + "v2/apps/info?channel=" + PdrUtil.encodeURL(BaseInfo.sChannel) + "&key=" + key
				+ "&appids=" + PdrUtil.encodeURL(ids.toString()) + "&needs=" + PdrUtil.encodeURL(fields.toString());
	}

	public static String getIconImageUrl(String appid, String width) {
		return base() + "v2/apps/icon?appid=" + PdrUtil.encodeURL(appid) + "&width=" + width;
	}

	/** The whole package of an app. */
	public static String getWGTUrl(Context context, String appid, String launchType, String from) {
		return base() + "v2/apps/wgt?" + getUrlBaseData(context, appid, launchType, from);
	}

	/** The stream descriptor of an app: its parts and where to fetch them. */
	public static String getStreamUrl(Context context, String appid, String launchType, String from) {
		return base() + "v2/apps/stream?" + getUrlBaseData(context, appid, launchType, from);
	}

	public static String getCheckUpdateUrl(String packageName, String version, String imei) {
		return base() + "v2/update/check?pkg=" + PdrUtil.encodeURL(packageName) + "&ver="
				+ PdrUtil.encodeURL(version) + "&imei=" + PdrUtil.encodeURL(imei);
	}

	/** The smart update check of an app at the given (encoded) version. */
	public static String getSmartUpdateUrl(String appid, String version, String launcher, String from) {
		// version goes in as given, so the caller must pass it already encoded.
		return base() + "v2/apps/update?appid=" + PdrUtil.encodeURL(appid) + "&version=" + version
				+ "&launcher=" + PdrUtil.encodeURL(launcher) + "&from=" + PdrUtil.encodeURL(from);
	}

	/** The rest package of a wap2app app (what its www lacks). */
	public static String getWap2AppRestUrl(String appid) {
		return base() + "v2/apps/rest?appid=" + PdrUtil.encodeURL(appid);
	}

	public static String getStatisticsUrl(String appid, String imei, int type, String baseVersion, String model) {
		// type and model are appended without encoding.
		return base() + "collect/stream?appid=" + PdrUtil.encodeURL(appid) + "&imei=" + PdrUtil.encodeURL(imei)
				+ "&type=" + type + "&vb=" + PdrUtil.encodeURL(baseVersion) + "&md=" + model;
	}
}
