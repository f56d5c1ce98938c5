/*
 * Reports stream-app events to a statistics server with HTTP GET requests on background threads.
 * Each commit method builds a URL with DataInterface.getStatisticsUrl, appends timing, network,
 * status or extra query text, and sends it with NetTool.httpGetThrows. Shared state lives in
 * TestUtil.PointTime: timing points are read before a send, and stored data is deleted on success
 * or saved on failure so it can be sent later. Connect and socket timeouts pass the built URL to
 * commitSpareActivate, which sends it once more to a backup host.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.NetworkTypeUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.common.util.TestUtil;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class StreamAppStatistics {

    /**
     * Does nothing when AppStatus reports 0 for appid. Otherwise the work runs on a new thread, so
     * the method returns at once and never reports the outcome. Nothing is sent unless statistics
     * are enabled and either extra is non-empty or a stream-app timing point exists.
     */
    public static void commitStatistics(final Context context, final String appid, final int type,final int data,final String extra) {
		int status = AppStatus.getAppStatus(appid);
		if (status == 0) {
            return ;
        }
    	new Thread() {
    		@Override
    		public void run() {
    			if(BaseInfo.useStreamAppStatistic(context)){
    				if(!TextUtils.isEmpty(extra) || TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)){
                        String fullurl = null;
                        try {
                            TestUtil.PointTime time = TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT);
                            TestUtil.PointTime retryTime = TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY);
                            String points = "";
                            if( time!=null ){
                                points = time.getPointsString();
                            }
                            // Build.MODEL is URL-encoded with UTF-8, which is the only source of
                            // the UnsupportedEncodingException caught below.
                            fullurl = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), type, TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
                            String commitData = null;
                            // Timing fields are appended only when points exist and type is not 3.
                            // Otherwise commitData stays null.
                            if(!TextUtils.isEmpty(points) && type !=3){
                                // Sets t to the encoded points, d to the point's start time, r to
                                // the retry point's index (0 when there is none), c to data, net
                                // to the network type code and de to the current time in
                                // milliseconds. time is non-null here, because points is only
                                // non-empty when time was found.
                                commitData = String.format("&t=%s&d=%s&r=%d&c=%d&net=%d&de=%s", PdrUtil.encodeURL(points),time.getStartTime(),retryTime!=null?retryTime.getIndex():0,data,NetworkTypeUtil.getNetworkType(context),System.currentTimeMillis());
                                fullurl += commitData;
                            }
                            // Type 1 stores the "installed" status before the request is sent, so
                            // it is recorded even when the send fails.
                            if (type == 1) {
                                TestUtil.PointTime.saveStreamAppStatus(context, appid, "installed");
                            }
                            fullurl += extra;
                            // Cached error info is added both to the URL and to commitData, so a
                            // failed type-1 commit saves it for a later resend.
                            String cacheMsg = TestUtil.PointTime.getErrorInfoString();
                            if (!TextUtils.isEmpty(cacheMsg)) {
                                fullurl += cacheMsg;
                                commitData = (commitData == null ? "" : commitData) + cacheMsg;
                            }
                            Logger.i("download_manager", "commit " + fullurl);
                            byte []result = null;
                            // A host-connect failure only leaves result null, so it takes the
                            // save-for-later path below. Timeouts propagate to the outer catches
                            // instead.
                            try {
                                result = NetTool.httpGetThrows(fullurl);
                            }catch (HttpHostConnectException e){
                                e.printStackTrace();
                            }
                            // On success the stored data and both timing points are cleared. On
                            // failure, type 1 saves commitData under "in_app_commit_data", and
                            // other types save point data. Type 4 saves it without the cached
                            // error info.
                            if (result != null) {
                                Logger.d("commit");
                                if (type == 1) {
                                    TestUtil.PointTime.delData(context, appid, "in_app_commit_data");
                                } else {
                                    TestUtil.PointTime.delPointData(context, appid);
                                }
                                TestUtil.PointTime.destroyPointTime(TestUtil.STREAM_APP_POINT);
                                TestUtil.PointTime.destroyPointTime(TestUtil.START_STREAM_APP_RETRY);
                            } else {
                                if (type == 1) {
                                    TestUtil.PointTime.saveData(context, appid, "in_app_commit_data", commitData);
                                } else {
                                    if(type == 4){
                                        cacheMsg = null;
                                    }
                                    TestUtil.PointTime.savePointData(context,appid,data,cacheMsg);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            commitSpareActivate(context,fullurl);
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            commitSpareActivate(context,fullurl);
                        }catch (Exception e){
                            e.printStackTrace();
                            Logger.i(e.getMessage());
                        }
    				}
    			}
    		}
    		
    	}.start();
	}


    /**
     * Uses the same AppStatus gate as commitStatistics, but checks whether statistics are enabled
     * on the caller's thread before starting the worker. The URL is the base plus status, extra
     * and cached error info, each appended only when non-empty.
     */
    public static void commitStatusStatistics(final Context context, final String appid,final String statusKey,final String secondKey, final int type,final String status,final String extra) {
        int stats = AppStatus.getAppStatus(appid);
        if (stats == 0) {
            return ;
        }
        if(BaseInfo.useStreamAppStatistic(context)){
            new Thread() {
                String fullurl = null;
                @Override
                public void run() {
                        try {
                            fullurl = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context), type,TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
                            if (!TextUtils.isEmpty(status)) {
                                fullurl += status;
                            }
                            if (!TextUtils.isEmpty(extra)) {
                                fullurl += extra;
                            }
                            String cacheMsg = TestUtil.PointTime.getErrorInfoString();
                            if (!TextUtils.isEmpty(cacheMsg)) {
                                fullurl += cacheMsg;
                            }
                            // Type 5 stores statusKey as the app's status before sending.
                            if (type == 5) {
                                TestUtil.PointTime.saveStreamAppStatus(context, appid, statusKey);
                            }
                            Logger.i("download_manager", "commit " + fullurl);
                            byte []result = NetTool.httpGetThrows(fullurl);
                            // On success, clears the stored data and timing point for statusKey,
                            // and the data for secondKey when one is given. On failure, saves
                            // extra plus any cached error info under statusKey.
                            if (result != null) {
                                TestUtil.PointTime.delData(context, appid, statusKey );
                                TestUtil.PointTime.destroyPointTime(statusKey);
                                if(secondKey!=null){
                                    TestUtil.PointTime.delData(context,appid,secondKey);
                                }
                            } else {
                                TestUtil.PointTime.saveData(context, appid, statusKey , extra+(TextUtils.isEmpty(cacheMsg)?"":cacheMsg));
                            }
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            commitSpareActivate(context,fullurl);
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            commitSpareActivate(context,fullurl);
                        }catch (Exception e){
                            e.printStackTrace();
                            Logger.i(e.getMessage());
                        }

                }

            }.start();
        }
    }

	/**
	 * Sends the activation event as type 8. d is the start time of the
	 * "stream_app_start_times_activate" point when that point exists, and de, net and the encoded
	 * ver are always added. A null result is retried once directly. The finally block clears the
	 * activation point and its stored data whether the send succeeded, failed or threw, so an
	 * activation is never saved for a later resend.
	 */
	public static void commitActivate(final Context context, final String appid, final String ver) {
		if(BaseInfo.useStreamAppStatistic(context)){
			new Thread() {
				String fullurl = null;
				@Override
				public void run() {
					try {
                        TestUtil.PointTime time = TestUtil.PointTime.getPointTime("stream_app_start_times_activate");
						fullurl = DataInterface.getStatisticsUrl(appid, TelephonyUtil.getIMEI(context),8,TestUtil.PointTime.getBaseVer(context), URLEncoder.encode(Build.MODEL, "utf-8"));
                        if(time!=null){
                            fullurl+="&d="+time.getStartTime();
                        }
                        fullurl+="&de="+System.currentTimeMillis()+"&net="+NetworkTypeUtil.getNetworkType(context)+"&v="+ PdrUtil.encodeURL(ver);
						Logger.i("download_manager", "commitActivate " + fullurl);
						byte []result = NetTool.httpGetThrows(fullurl);
						if (result == null) {
							Logger.i("download_manager", "commitActivate失败重试一次 " + fullurl);
							result = NetTool.httpGetThrows(fullurl);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						e.printStackTrace();
						commitSpareActivate(context,fullurl);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						commitSpareActivate(context,fullurl);
					}catch (Exception e){
						e.printStackTrace();
						Logger.i(e.getMessage());
					}finally {
						TestUtil.PointTime.delData(context,appid,"stream_app_start_times_activate");
						TestUtil.PointTime.destroyPointTime("stream_app_start_times_activate");
					}
				}

			}.start();
		}
	}

	/**
	 * Returns at once for a null or empty url. Otherwise, on a new thread, it replaces the base
	 * service URL plus "collect/startup" with the backup host and sends the result once; a url
	 * without that prefix is sent unchanged. The response is ignored and errors are only printed,
	 * so nothing retries after this.
	 */
	public static void commitSpareActivate(final Context context,final String url) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        new Thread() {

            @Override
            public void run() {
                try {
                    String spareusl = url.replace(StringConst.STREAMAPP_KEY_BASESERVICEURL()+"collect/startup", "http://backup-collect.example");
					Logger.i("download_manager", "spareCommitActivate " + spareusl);
                    NetTool.httpGetThrows(spareusl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }
}
