/*
 * Holds one process-wide app id; matchesAppId compares it ignoring case, and is false for empty
 * input or when no id was set.
 */
package io.dcloud.appstream.state;

import android.text.TextUtils;

public class CurrentApp {
    String appId;
    private CurrentApp(){
    }

    private static class Holder{
        public final static CurrentApp INSTANCE = new CurrentApp();
    }

    public static CurrentApp getInstance(){
        return Holder.INSTANCE;
    }

    public void setAppId(String appId){
        this.appId = appId;
    }

    public boolean matchesAppId(String otherId){
        if (TextUtils.isEmpty(otherId)){
            return false;
        }
        return otherId.equalsIgnoreCase(appId);
    }
}
