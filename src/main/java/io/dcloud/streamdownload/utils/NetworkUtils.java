/*
 * Sorts the active connection into small integer codes, then uses those codes to decide whether a
 * slow operation should be retried. getNetworkType reads the active NetworkInfo from
 * ConnectivityManager. shouldRetry turns that code into a time level and compares the elapsed time
 * against it. isNetworkConnected stands apart: it scans every network, not only the active one.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class NetworkUtils {
	
	/**
	 * Returns 0 when there is no active network and 1 for connected Wi-Fi. Codes 2, 3 and 4 cover
	 * groups of mobile subtypes, and 6 covers everything else, including Wi-Fi that is not yet
	 * connected.
	 */
	public static int getNetworkType(Context context){
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        if(info == null) {
        	return  0;
        }
        int type = info.getType();
        int subType = info.getSubtype();
        // A connection that fails this test falls through to the subtype checks whatever its type,
        // so the result then depends only on getSubtype().
        if (type == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
			return 1;
		} else if (subType == TelephonyManager.NETWORK_TYPE_CDMA
				|| subType == TelephonyManager.NETWORK_TYPE_EDGE
				|| subType == TelephonyManager.NETWORK_TYPE_GPRS) {
			return 2;
		} else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_B
				|| subType == TelephonyManager.NETWORK_TYPE_HSDPA
				|| subType == TelephonyManager.NETWORK_TYPE_UMTS) {
			return 3;
		} else if (subType == TelephonyManager.NETWORK_TYPE_LTE
						|| subType == TelephonyManager.NETWORK_TYPE_IDEN
						|| subType == TelephonyManager.NETWORK_TYPE_HSUPA
						|| subType == TelephonyManager.NETWORK_TYPE_HSPA
						|| subType == TelephonyManager.NETWORK_TYPE_HSPAP) { // NETWORK_TYPE_HSPAP api 13
			return 4;
		}else{
			return 6;
		}
        
	}
	
	private static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");   
	   
	/**
	 * Returns true as soon as any network reports CONNECTED or CONNECTING, so a link that is still
	 * being set up already counts.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null){
			return false;
		} 
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
		if (networkInfos != null) {
			for (int i = 0; i < networkInfos.length; i++) {
				NetworkInfo.State state = networkInfos[i].getState();
				if ( NetworkInfo.State.CONNECTED==state|| NetworkInfo.State.CONNECTING == state){
					return true;
				}
			}
		}
		return false;
	}
	

    public static int shouldRetry(Context context,long spendTime){
		int networkType = getNetworkType(context);
		// Level stays 1 for codes 0 and 6, so the result turns to 0 once spendTime reaches 5.
		int level = 1;
		switch (networkType){
			case 1:
				level = 200;
				break;
			case 2:
				level = 20;
				break;
			case 3:
				level = 100;
				break;
			case 4:
				level = 300;
				break;
		}
   		// The result is 0 once spendTime reaches five times the level of the network type, else
   		// 1. For example, on type 2 (level 20), 99/20 gives 4, so the result is 1.
   		if((int) (spendTime/level) >= 5){
   			return 0;
   		}else{
   			return 1;
   		}
    }
	
}
