/*
 * Exposes the stream-app operations that a web page calls, each taking the calling webview and its
 * JSON arguments. open and setRestoreState turn JSON options into Intent extras; open hands its
 * Intent to the app manager and starts the activity itself only when the manager declines. remove
 * and preload manage installed apps on disk, and preload falls back to a silent download service.
 * The freetraffic methods build the modules named in the app's meta-data on every call and
 * delegate to the first one. onStart stores this instance in a static field so that getMgr can
 * reach its feature manager.
 */
package io.dcloud.appstream.js;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.constant.IntentConst;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamAppFeatureImpl extends StandardFeature{
    private static StreamAppFeatureImpl impl;
    public void open(IWebview pWebview,JSONArray array){
        // Nothing is opened while BaseInfo.isBase reports true for the webview's context.
        if(BaseInfo.isBase(pWebview.getContext())){
            return;
        }
        // Only the first argument is read; every extra set below comes from its fields.
        JSONObject json=array.optJSONObject(0);
        final String appid=json.optString("appid");
        String appName=json.optString("title");
        String icon=json.optString("icon");
        // A relative icon path is resolved against the calling page's full URL.
        icon=pWebview.obtainApp().convert2AbsFullPath(pWebview.obtainFullUrl(), icon);
        String extras=json.optString("extras");
        String launcher=json.optString("launcher");
        // Without an appmode key this falls back to "test" only when BaseInfo.checkTestOpenFile is
        // true; the value becomes the boolean __am extra further down.
        String appMode=json.optString("appmode",(BaseInfo.checkTestOpenFile()?"test":""));
        String splash=json.optString("splash");
        JSONObject styles = json.optJSONObject("styles");
/// 开始打开
        Intent mIntent=new Intent();
        mIntent.putExtra("__start_from__", 1);

        // The Intent targets whichever activity is running in this package.
        mIntent.setClassName(pWebview.getContext().getPackageName(), BaseInfo.getRunningActivity(pWebview.getContext()));


        mIntent.putExtra("appid", appid);
        if(!TextUtils.isEmpty(icon)){
            mIntent.putExtra("app_icon", icon);
        }
        if(!TextUtils.isEmpty(appName)){
            mIntent.putExtra("__name__", appName);
        }
        if(!TextUtils.isEmpty(extras)){
            mIntent.putExtra("__extras__", extras);
        }
        // Only "auto" and "default" pass through; anything else, such as "none" or an empty
        // string, is replaced by "auto".
        if (null != splash && !"".equals(splash.trim()) && ("auto".equals(splash) || "default".equals(splash))){
            mIntent.putExtra("__splash_mode__", splash);
        }else {
            mIntent.putExtra("__splash_mode__", "auto"); // 默认为auto模式
        }
        // An empty launcher becomes "stream"; any other launcher is URL-encoded, and the same
        // encoded value is used for "from" instead of the caller's app id.
        mIntent.putExtra("__launcher__", TextUtils.isEmpty(launcher)?"stream":URLEncoder.encode(launcher));
        mIntent.putExtra("__am","test".equalsIgnoreCase(appMode));
        mIntent.putExtra("from", TextUtils.isEmpty(launcher)?pWebview.obtainApp().obtainAppId():URLEncoder.encode(launcher));
        mIntent.putExtra("__from_stream_open_flag__", pWebview.obtainApp().obtainAppId());
        if(styles != null){
            mIntent.putExtra("__launch_path__", styles.optString("launch_path"));
            mIntent.putExtra("__from_stream_open_style__", styles.toString());
        }

        // The listener removes itself the first time an "app_open" message arrives.
        FeatureMessageDispatcher.registerListener(new FeatureMessageDispatcher.StrongMessageListener("app_open") {
            @Override
            public void onReceiver(Object msg) {
                FeatureMessageDispatcher.unregisterListener(this);
            }
        });
        // Event 20 gives the app manager the activity, the Intent and the id. The activity is
        // started here, with no transition animation, only when that call returns false.
        if (!(boolean) mFeatureMgr.processEvent(IMgr.MgrType.AppMgr, 20, new Object[]{pWebview.getActivity(), mIntent, appid})) {
            pWebview.getContext().startActivity(mIntent);
            pWebview.getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * 设置当前应用恢复时使用的打开参数
     */
    public void setRestoreState(IWebview pWebview, JSONArray array) {
        JSONObject json=array.optJSONObject(0);
        JSONObject styles = json.optJSONObject("styles");
        // The current app's stored Intent is changed in place, so the next restore uses these
        // values.
        Intent mIntent = pWebview.obtainApp().obtainWebAppIntent();

        // Both style extras are cleared first, so a call without styles also drops the ones set
        // earlier.
        mIntent.removeExtra("__launch_path__");
        mIntent.removeExtra("__from_stream_open_style__");

        if(styles != null){
            if(styles.has("launch_path")){
                mIntent.putExtra("__launch_path__", styles.optString("launch_path"));
            }
            mIntent.putExtra("__from_stream_open_style__", styles.toString());
        }

        // Extras are replaced only when the key is present; IntentConst.removeArgs first clears
        // the earlier arguments for this app id.
        if(json.has("extras")) {
            IntentConst.removeArgs(mIntent, pWebview.obtainApp().obtainAppId());
            mIntent.putExtra("__extras__", json.optString("extras"));
        }

        JSONObject splashscreen = json.optJSONObject("splashscreen");
        if(splashscreen != null){
            if(splashscreen.has("autoclose")) {
                mIntent.putExtra("__from_stream_open_autoclose__", splashscreen.optBoolean("autoclose"));
            }
            if(splashscreen.has("timeout")) {
                mIntent.putExtra("__from_stream_open_timeout__", splashscreen.optInt("timeout"));
            }
        }

        // The splash mode is removed and then set again only when the call supplies one.
        mIntent.removeExtra("__splash_mode__");
        if (json.has("splash")){
            mIntent.putExtra("__splash_mode__",json.optString("splash"));
        }
    }

    /**
     * 删除已安装的流应用
     */
    public void remove(IWebview pWebview, JSONArray jsonArray){
        try {
            // A missing first argument throws JSONException, which is printed and otherwise
            // ignored.
            String appid = jsonArray.getString(0);
            StreamAppManager.getInstance().deleteInstalledAppID(appid );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void preload(IWebview pWebview, JSONArray jsonArray) {
        try {

            String appid = jsonArray.getString(0);
            if(appid == null || "".equals(appid.trim())){
                return;
            }
            if(appid.equals(pWebview.obtainApp().obtainAppId())){// 当前应用不预加载
                return;
            }
            // An id such as "../x" resolves outside an apps folder and is rejected. The id must
            // stay inside both the current root and the older external-storage root.
            if(!isInsideFolder(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/", appid)
                    || !isInsideFolder(Environment.getExternalStorageDirectory() + "/Android/data/io.dcloud.streamapp/apps/", appid)){
                return;
            }

            String wwwPath = StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + appid + "/www/";
            File pf = new File(wwwPath);
            // A non-empty manifest.json in the new location means the app is present, so nothing
            // is downloaded.
            if(pf.exists()) {
                File manifestFile = new File(wwwPath + "/manifest.json");//如果流应用正确
                if(manifestFile.exists() && manifestFile.length() > 0){
                    return;
                }
            }else {
                // When the new folder is missing, an app left in the older external-storage folder
                // is moved into the new root and its splash image is copied. If the move fails or
                // the manifest is still missing, the code falls through to the download.
                String path_old = Environment.getExternalStorageDirectory() + "/Android/data/io.dcloud.streamapp/apps/";
                pf = new File(path_old + appid);
                if(pf.exists()){
                    if(pf.renameTo(new File(StringConst.STREAMAPP_KEY_ROOTPATH + "apps/" + appid))){
                        DHFile.copyFile(Environment.getExternalStorageDirectory() + "/Android/data/io.dcloud.streamapp/splash/" + appid + ".png", StringConst.STREAMAPP_KEY_ROOTPATH + "splash/" + appid + ".png", false, true);
                        File manifestFile = new File(wwwPath + "/manifest.json");//如果流应用正确
                        if(manifestFile.exists() && manifestFile.length() > 0){
                            return;
                        }
                    }
                }
            }

            // The download service runs in "silent" mode for this app id.
            Intent mIntent = new Intent(pWebview.getActivity(), DCloudAdapterUtil.getDownloadServiceClass());
            mIntent.putExtra("mode", "silent");//预加载流应用
            mIntent.putExtra("appid", appid);
            pWebview.getActivity().startService(mIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths are canonicalized before they are compared, and the trailing separator excludes
     * near matches. With base "/a/apps", the name "../apps2/x" gives "/a/apps2/x" and the empty
     * name gives "/a/apps"; neither starts with "/a/apps/", so both return false.
     */
    private static boolean isInsideFolder(String base, String name) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String path = new File(base, name).getCanonicalPath();
        return path.startsWith(basePath + File.separator);
    }

    public void freetrafficRequest(IWebview pWebview, JSONArray jsonArray){
        // Fresh module instances are built on each call and only the first is used; with no
        // modules configured, nothing happens.
        ArrayList<BaseTrafficFree> ms = loadModules();
        if(ms != null && ms.size() > 0){
            ms.get(0).freetrafficRequest(pWebview, jsonArray);
        }
    }

    public void freetrafficBind(IWebview pWebview, JSONArray jsonArray){
        ArrayList<BaseTrafficFree> ms = loadModules();
        if(ms != null && ms.size() > 0){
            ms.get(0).freetrafficBind(pWebview, jsonArray);
            // Bind and info also store the module they used in TrafficFreeHolder.
            TrafficFreeHolder.getInstance().setTrafficFree(ms.get(0));
        }
    }

    public void freetrafficRelease(IWebview pWebview, JSONArray jsonArray){
        ArrayList<BaseTrafficFree> ms = loadModules();
        if(ms != null && ms.size() > 0){
            ms.get(0).freetrafficRelease(pWebview, jsonArray);
        }
    }

    public void freetrafficInfo(IWebview pWebview, JSONArray jsonArray){
        ArrayList<BaseTrafficFree> ms = loadModules();
        if(ms != null && ms.size() > 0){
            ms.get(0).freetrafficInfo(pWebview, jsonArray);
            TrafficFreeHolder.getInstance().setTrafficFree(ms.get(0));
        }
    }

    public boolean freetrafficIsValid(IWebview pWebview, JSONArray jsonArray){
        ArrayList<BaseTrafficFree> ms = loadModules();
        if(ms != null && ms.size() > 0){
            return ms.get(0).freetrafficIsValid(pWebview, jsonArray);
        }
        // With no module configured, the traffic-free state counts as valid.
        return true;
    }

    /**
     * 激活App
     */
    public void activate(IWebview pWebview, JSONArray jsonArray) {
        // Records an activation for the current app id, with its version name URL-encoded.
        TestUtil.PointTime.commitActivate(DCloudAdapterUtil.getIActivityHandler(pWebview.getActivity()), pWebview.obtainApp().obtainAppId(), PdrUtil.encodeURL(pWebview.obtainApp().obtainAppVersionName()));
    }

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs){
        super.onStart(pContext,pSavedInstanceState,pRuntimeArgs);
        // The static reference must be set here; until onStart runs, getMgr returns null.
        setInstance(this);
        ArrayList<BaseTrafficFree> ms = loadModules();
        if(ms != null && ms.size() > 0){
            ms.get(0).checkTrafficFreeInterface();
        }
    }

    /**
     * The free-traffic modules that the app's setting (meta-data StreamApp_TrafficFree, class
     * names separated by commas) names; a class that can't be made is skipped.
     */
    ArrayList<BaseTrafficFree> loadModules() {
        ArrayList<BaseTrafficFree> modules = new ArrayList<BaseTrafficFree>();
        String names = AndroidResources.getMetaValue("StreamApp_TrafficFree");
        if (TextUtils.isEmpty(names)) {
            return modules;
        }
        for (String name : names.split(",")) {
            try {
                // Each class needs a public no-argument constructor. Failures, including a class
                // that is not a BaseTrafficFree or an empty name from "a,,b", are printed and
                // skipped.
                modules.add((BaseTrafficFree) Class.forName(name.trim()).newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The list is returned empty, not null, when nothing is configured or loaded.
        return modules;
    }

    private static void setInstance(StreamAppFeatureImpl instance) {
        StreamAppFeatureImpl.impl = instance;
    }

    public static AbsMgr getMgr(){
        return impl != null ? impl.mFeatureMgr:null;
    }
}
