/*
 * Named PointTime series live in a static map, so separate parts of a launch can stamp times into
 * the same series, and a static error list is drained into a query string. Per-app values and
 * status flags go to the "streamapp_statistics" preferences under keys built from the appid.
 * savePointData joins the two: it turns the launch series into a query part and stores it until
 * delPointData removes it.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.streamdownload.utils.StreamAppStatistics;

/**
 * Start-time points of stream-app launches, and the statistics kept per app until they reach
 * the server.
 */
public class TestUtil {
	/**
	 * Name of the series that records stream-app launch points; savePointData reads it.
	 */
	public static final String STREAM_APP_POINT = "stream_app_point";
	public static final String START_STREAM_APP = "start_stream_app";
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	/**
	 * Logs at debug level with name as the tag; nothing is stored.
	 */
	public static void record(String name, String msg) {
		Log.d(name, msg);
	}

	/** An error met while an app was fetched: code and stage. */
	public static class DCErrorInfo {
		final int code;
		final int type;

		public DCErrorInfo(int code, int type) {
			this.code = code;
			this.type = type;
		}
	}

	/** A named series of time points, counted from its start. */
	public static class PointTime {
		/**
		 * All static access to the map and the error list is synchronized on the PointTime class.
		 */
		private static final HashMap<String, PointTime> sPoints = new HashMap<String, PointTime>();
		private static final ArrayList<DCErrorInfo> sErrors = new ArrayList<DCErrorInfo>();

		private long startTime;
		private final long[] points;
		/**
		 * One past the last slot written; getPointsString reports only the slots below it.
		 */
		private int index;

		private PointTime(int count) {
			points = new long[count];
			startTime = System.currentTimeMillis();
		}

		public static synchronized void createPointTime(String name, int count) {
			// A new series under an existing name replaces the old one and starts timing now.
			sPoints.put(name, new PointTime(count));
		}

		public static synchronized PointTime getPointTime(String name) {
			return sPoints.get(name);
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPoints.containsKey(name);
		}

		/** Starts the series again from now. */
		public static synchronized void updatePointTime(String name) {
			PointTime pt = sPoints.get(name);
			if (pt != null) {
				pt.startTime = System.currentTimeMillis();
				pt.index = 0;
			}
		}

		public static synchronized void destroyPointTime(String name) {
			sPoints.remove(name);
		}

		/** Records now as the next point. */
		public void point() {
			point(index, System.currentTimeMillis());
		}

		public void point(int i) {
			point(i, System.currentTimeMillis());
		}

		/**
		 * An index outside the array is ignored. Writing slot i sets index to i+1 even when lower
		 * slots were skipped, and writing a lower slot later pulls index back down.
		 */
		public synchronized void point(int i, long time) {
			if (i >= 0 && i < points.length) {
				points[i] = time;
				index = i + 1;
			}
		}

		public long getStartTime() {
			return startTime;
		}

		public int getIndex() {
			return index;
		}

		/** The recorded points as milliseconds after the start, comma-separated. */
		public synchronized String getPointsString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < index; i++) {
				// Slots never written print 0. Example: start 1000 and slots 1200, unset, 1500
				// give "200,0,500".
				sb.append(i > 0 ? "," : "").append(points[i] == 0 ? 0 : points[i] - startTime);
			}
			return sb.toString();
		}

		public static synchronized void addErrorInfo(DCErrorInfo info) {
			sErrors.add(info);
		}

		/** The errors met since the last call, as a query part ("" when none). */
		public static synchronized String getErrorInfoString() {
			if (sErrors.isEmpty()) {
				return "";
			}
			StringBuilder sb = new StringBuilder("&err=");
			for (int i = 0; i < sErrors.size(); i++) {
				sb.append(i > 0 ? "," : "").append(sErrors.get(i).code).append('-').append(sErrors.get(i).type);
			}
			// Clearing means each error is reported once; a second call with no new errors returns
			// "".
			sErrors.clear();
			return sb.toString();
		}

		private static SharedPreferences store(Context context) {
			return context.getSharedPreferences("streamapp_statistics", Context.MODE_PRIVATE);
		}

		public static String getData(Context context, String appid, String key) {
			// Keys are appid, underscore, key: appid "A" and key "point_data" make "A_point_data".
			return store(context).getString(appid + "_" + key, null);
		}

		public static void saveData(Context context, String appid, String key, String value) {
			store(context).edit().putString(appid + "_" + key, value).commit();
		}

		public static void delData(Context context, String appid, String key) {
			store(context).edit().remove(appid + "_" + key).commit();
		}

		public static boolean hasStreamAppStatus(Context context, String appid, String status) {
			return store(context).getBoolean(appid + "_status_" + status, false);
		}

		public static void saveStreamAppStatus(Context context, String appid, String status) {
			store(context).edit().putBoolean(appid + "_status_" + status, true).commit();
		}

		/** Keeps the launch points of a report that did not reach the server. */
		public static void savePointData(Context context, String appid, int data, String errors) {
			PointTime pt = getPointTime(STREAM_APP_POINT);
			// Without the series only the count and errors are kept. Example: points "200,500"
			// from start 1000 and data 3 give "&t=200%2C500&d=1000&c=3", with the comma encoded by
			// encodeURL.
			String points = pt == null ? "" : "&t=" + PdrUtil.encodeURL(pt.getPointsString()) + "&d=" + pt.getStartTime();
			// errors is appended as given, so it is expected in the "&err=..." form that
			// getErrorInfoString returns.
			saveData(context, appid, "point_data", points + "&c=" + data + (TextUtils.isEmpty(errors) ? "" : errors));
		}

		public static void delPointData(Context context, String appid) {
			delData(context, appid, "point_data");
		}

		/** A report of the series can be made: statistics are on and the series runs. */
		public static boolean checkCommitEnv(Context context, String appid, String name) {
			// An empty appid, statistics switched off, or no series under name each stop a report.
			return !TextUtils.isEmpty(appid) && BaseInfo.useStreamAppStatistic(context) && hasPointTime(name);
		}

		public static String getBaseVer(Context context) {
			return BaseInfo.sBaseVersion;
		}

		/** The runtime's activity handler is its activity. */
		public static void commitActivate(IActivityHandler handler, String appid, String ver) {
			// The handler must be a Context, or the cast throws ClassCastException.
			StreamAppStatistics.commitActivate((Context) handler, appid, ver);
		}
	}
}
