/*
 * Hosts the stream-app launcher. On create, or on a new intent, it works out which app id to
 * start: from a cached JSON file, a meta value, shortcut extras, plain extras or the intent's data
 * URI. It then starts an installed app directly, asks the user about switching between test and
 * regular builds, or shows the app list while a bound download service fetches the app. The static
 * flag bHasAppList records whether the list UI is in use; when it is false the activity acts only
 * as a launcher and finishes once the app starts or a download is cancelled.
 * StreamAppServiceOperator links to the download service, whose results come back through
 * downloadApplicationSucessed, downloadApplicationFailed, applist_fresh and installedFresh, with
 * UI refreshes routed through a Handler keyed by message codes 100 and 101.
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.RInformation;
import io.dcloud.WebAppActivity;
import io.dcloud.appstream.layout.AppListPanel;
import io.dcloud.appstream.layout.ListTabBar;
import io.dcloud.appstream.layout.StreamAppListHeader;
import io.dcloud.appstream.layout.WelBaseLayout;
import io.dcloud.appstream.service.DaemonService;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.AppStatus;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle hooks come in _Super and _StreamApp pairs; the overridden hooks forward to the
 * _StreamApp variant, which holds this class's logic.
 */
public class StreamAppMainActivity extends DCloudBaseActivity implements IReflectAble {

    public static final String TAG = StreamAppMainActivity.class.getSimpleName();

    /**
     * Discovery list view. In the single-app start paths it is created bare, without adapter or
     * footer; only the list branch of launchAppOrShowList configures it.
     */
    public ListView mApplicationList;

    /**
     * Created once in handleLaunchIntent, then saved and disposed in onDestroy_StreamApp.
     */
    public StreamAppManager mStreamAppManager;

    /**
     * Root view built by createAppList. While it is null the list UI has not been built, and
     * several branches use that to choose launcher-only behaviour; it is reset to null on destroy.
     */
    public FrameLayout layout = null;

    public ArrayList<String> mDwIconUrl = null;

    /**
     * The download-failure dialog currently shown. It is checked so a second failure does not
     * stack another dialog, and cleared when the user cancels or retries.
     */
    public AlertDialog mErrorAlert = null;

    /**
     * Connection to the download service. Whichever start path first needs it creates and binds
     * it, registers it with this activity, and unregisters it on destroy or when it is replaced.
     */
    private StreamAppServiceOperator downloadConnection = null;
    private AppListAdapter appListAdapter = null;
    private StreamAppListHeader topBar = null;


    /**
     * Set in onCreate_StreamApp and cleared in onDestroy_StreamApp; the static closeSplashPage and
     * the refresh methods test it to see whether a live instance exists.
     */
    private static StreamAppMainActivity sInstance = null;

    private AppListPanel bottomBar;

    private ImageLoader imageLoader;

    /**
     * Static, so it outlives a single activity instance. False means launcher-only mode, where the
     * activity finishes after starting an app; onDestroy_StreamApp restores it to true.
     */
    public static boolean bHasAppList = true;

    public static boolean isMyListRuning = false;

    /**
     * First-run guide overlaid on the list. While it is non-null it suppresses the empty-list
     * progress popup and makes Back remove it instead of leaving.
     */
    WelBaseLayout welcomeSplash = null;

    /**
     * Service callbacks post UI work here. Message 100 attaches or refreshes the discovery
     * adapter, sets the footer and refreshes the panel; message 101 only refreshes the panel.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // The first refresh attaches the adapter; later ones only notify it that the
                    // data changed.
                    if (mApplicationList != null && mApplicationList.getAdapter() == null) {
                        mApplicationList.setAdapter(appListAdapter);
                    } else {
                        if (null != appListAdapter) {
                            appListAdapter.notifyDataSetChanged();
                        }
                    }
                    if (footerLayout != null) {
                        // When both page counters are known, the load-more footer stays visible
                        // while pages remain: current 2 and last 3 shows it, current 4 and last 3
                        // hides it.
                        if (-1 != mDiscoveryDataCurrentPage && -1 != mDiscoveryDataLastPage) {
                            if (mDiscoveryDataCurrentPage <= mDiscoveryDataLastPage) {
                                footerLayout.setVisibility(View.VISIBLE);
                            } else {
                                footerLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // Without page info, the footer shows only while the adapter count
                            // does not exceed getBoutiqueLength(): 5 rows against a length of 5
                            // keeps it visible, 6 hides it.
                            if (appListAdapter.getCount() <= mStreamAppManager.getBoutiqueLength()) {
                                footerLayout.setVisibility(View.VISIBLE);
                            } else {
                                footerLayout.setVisibility(View.GONE);
                            }
                        }

                    }

                    if (bottomBar != null) {
                        bottomBar.refresh();
                    }
                    break;
                case 101:
                    if (null != bottomBar) {
                        bottomBar.refresh();
                    }
                    break;
            }
        }
    };

    protected void onCreate_Super(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. Resources, base config, paths and the logger are set up before anything
     * reads them, sInstance is published, and the window format is set before the base onCreate.
     * Only then are the image loader, the app id and the intent handled.
     */
    protected void onCreate_StreamApp(Bundle savedInstanceState) {
        Log.i("Main_Tag", "onCreate_StreamApp");
        StreamAppUtil.printTimeLine("OnCreate");
        AndroidResources.initAndroidResources(that);
        BaseInfo.parseControl(null, null);// 解析 app
        // 里定制的信息
        Log.i("version", BaseInfo.sBaseVersion);
        DeviceInfo.initPath(that);
        Logger.initLogger(that);
        sInstance = this;
        Intent intent = that.getIntent();
        // The launcher is locked to portrait.
        that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{Context.class}, that);
        that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);

        initImageLoader();

        // Writes extras into the intent returned by that.getIntent(), the object already held in
        // intent, so it must run before handleLaunchIntent reads them.
        resolveLaunchAppId();
        handleLaunchIntent(intent);
    }

    /**
     * Looks for an app id handed over through a JSON file in external storage, falling back to the
     * Subentry_appid meta value. A file with a non-empty appid is consumed: it is deleted and its
     * id is put into the intent extras, with shortcut extras added when its shortCut flag is true.
     * Any exception is printed and ends the method, so later steps are skipped.
     */
    private void resolveLaunchAppId() {
        try {
            String metaValue = AndroidResources.getMetaValue("Subentry_appid");
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String appIdCacheFileName = rootPath + "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
            File oAppIdFile = new File(appIdCacheFileName);
            if (oAppIdFile.exists()) {
                FileInputStream oFs = new FileInputStream(oAppIdFile);
                // 获取文件长度
                int iLength = oFs.available();
                // The whole file is read with one read call into a buffer sized by available().
                byte[] buffer = new byte[iLength];
                oFs.read(buffer);
                String result = EncodingUtils.getString(buffer, "UTF-8");
                oFs.close();

                JSONObject oJsonObject = new JSONObject(result);
                // getString throws when the appid key is missing, which jumps to the catch and
                // also skips the Subentry check below.
                metaValue = oJsonObject.getString("appid");
                boolean bShortCut = oJsonObject.optBoolean("shortCut", false);
                if (!TextUtils.isEmpty(metaValue)) {
                    // The file is deleted only after a non-empty id has been read from it, so it
                    // hands its id over once.
                    oAppIdFile.delete();
                    that.getIntent().putExtra("appid", metaValue);
                    if (bShortCut) {
                        that.getIntent().putExtra("from_short_cut_start", true);
                        that.getIntent().putExtra("short_cut_appid", metaValue);
                    }
                }
            }

            // A launch through the Subentry component with a known id counts as a shortcut start,
            // whether the id came from the file or the meta value.
            if (!TextUtils.isEmpty(metaValue) && that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")) {
                that.getIntent().putExtra("from_short_cut_start", true);
                that.getIntent().putExtra("short_cut_appid", metaValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the app id and routes the start; it runs on create and for every new intent. A
     * shortcut start takes short_cut_appid and sets __start_from__ to 2; otherwise the appid extra
     * is used, then the data URI. A non-shortcut start with an id goes through checkStreamApp for
     * the test/regular check, while shortcut and id-less starts go straight to
     * launchAppOrShowList.
     */
    private void handleLaunchIntent(Intent intent) {
        boolean bIsShortCut = intent.getBooleanExtra("from_short_cut_start", false);
        String appid = intent.getStringExtra("appid");
        if (bIsShortCut) {
            appid = intent.getStringExtra("short_cut_appid");
            intent.putExtra("__start_from__", 2);
        }

        if (null == appid && null != intent.getData()) {
            appid = StreamAppUtil.getAppidFromScheme(intent);
        }


        if (mStreamAppManager == null) {
            // Created only on the first call, and later intents reuse it, so its third argument
            // (true when no id was found) reflects the first launch only.
            mStreamAppManager = new StreamAppManager(this, StringConst.STREAMAPP_KEY_ROOTPATH, TextUtils.isEmpty(appid));
        }

        if (!TextUtils.isEmpty(appid)) {
            // The launch is reported on a background thread before any routing.
            reportStartupStatistics(that, appid);
        }

        if (!bIsShortCut && !TextUtils.isEmpty(appid)) {
            // __am defaults to BaseInfo.checkTestOpenFile(). Passing bNoPopTest true lets
            // checkStreamApp continue into launchAppOrShowList when no dialog is needed.
            checkStreamApp(intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile()), appid, intent, true);
        } else if (bIsShortCut && !TextUtils.isEmpty(appid)) {
            // A shortcut start skips the test/regular prompt, but an id already known as a test
            // build keeps its __am=t mark.
            if (BaseInfo.checkAppIsTest(appid)) {
                BaseInfo.sAppIsTests.put(appid, "__am=t");
            }
            launchAppOrShowList(intent, appid, false);
        } else {
            launchAppOrShowList(intent, appid, false);
        }

    }


    private void initImageLoader() {
        ImageLoaderUtil.initImageLoader(that);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate_StreamApp calls the parent onCreate itself, once its setup is done.
        onCreate_StreamApp(savedInstanceState);
        // 启动守护流应用
        startDaemonService();
    }

    /**
     * Sends one HTTP GET to the collect/startup endpoint on a new thread, keeping the network call
     * off the UI thread; errors are only printed. The thread reads the activity's intent when it
     * runs, not when this method is called.
     */
    void reportStartupStatistics(final Context context, final String appid) {
        new Thread() {
            @Override
            public void run() {
                Intent intent = getIntent();
                String streamappFrom = DataInterface.getStreamappFrom(intent);

                String startupReportUrl = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=0&"
                        + DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(intent), streamappFrom);

                try {
                    NetTool.httpGet(startupReportUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Central router. An installed app id is started and the method returns, finishing the
     * activity when there is neither a splash nor a list. Otherwise it enters list mode, building
     * the list UI and binding the download service, or launcher-only mode, binding the service for
     * the single pending app and showing a splash or first webview while it downloads. bNoPopTest
     * only reaches the new connection as pendingInstalledRemove.
     */
    private void launchAppOrShowList(Intent intent, String appid, boolean bNoPopTest) {
        String toStartAppid = appid;
        boolean firstWebviewStart = intent.getBooleanExtra("__start_first_web__", false);
        String oPreInitUrl = intent.getStringExtra("__first_web_url__");
        if (!PdrUtil.isEmpty(appid)) {
            pointStreamApp(appid);
            // List mode is assumed only when the list UI already exists; a cold start with an id
            // has layout null, so bHasAppList becomes false.
            bHasAppList = null != layout;
            if (StreamAppUtil.checkAppisInstalledByID(appid)) {// 检测base目下是否存在应用目需要启动的流应用，不在SD卡查找
                boolean splashShown = startInstalledApp(appid, firstWebviewStart, oPreInitUrl);
                StreamAppUtil.printTimeLine("no applist StartApp By ID:" + appid);
                // startInstalledApp returns true only when it bound the service for a pending
                // update. Without that and without a list UI, nothing is left for this activity to
                // show, so it closes.
                if (!splashShown && null == layout) {
                    finish();
                } else {
                    // For __start_from__ 6 the task is moved to the back without a transition
                    // animation.
                    if (6 == intent.getIntExtra("__start_from__", -1)) {
                        moveTaskToBack(false);
                        overridePendingTransition(0, 0);
                    }
                }
                return;
            } else {
                InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", appid);
            }

            // In list mode an uninstalled id goes through the list start path, which shows a
            // splash and downloads it.
            if (bHasAppList) {
                startApplicationUnStoreup(appid);
                return;
            }
        }


        // Reached with an empty id, or with an uninstalled id in launcher-only mode.
        if (!bHasAppList) {
            if (null != layout) {
                // When the list UI exists, bHasAppList is raised only for this call, so the splash
                // opened inside startApplicationUnStoreup gets list mode; the flag is then put
                // back.
                bHasAppList = true;
                startApplicationUnStoreup(appid, intent);
                bHasAppList = false;
                return;
            } else {
                // A connection bound for an earlier single-app start is released before the new one.
                if (null != downloadConnection) {
                    downloadConnection.unregister();
                }
                downloadConnection = new StreamAppServiceOperator();


                // The id goes both to StreamAppManager.pendingAppId, which
                // downloadApplicationSucessed compares against, and onto the connection.
                if (null != appid) {
                    StreamAppManager.pendingAppId = appid;
                    downloadConnection.singleAppId = appid;
                    downloadConnection.pendingInstalledRemove = bNoPopTest;
                }

                Intent service = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                startService(service);
                // The service is started before binding, so it runs on its own terms; flag 0 binds
                // without creating the service.
                bindService(service, downloadConnection, 0);
                downloadConnection.register(this);
                // Created without adapter or footer; only the list branch below configures one.
                if (null == mApplicationList) {
                    mApplicationList = new ListView(that);
                }
            }
        } else {
            StreamAppUtil.printTimeLine("Show AppList");
            // The connection is bound once; later intents in list mode reuse it.
            if (downloadConnection == null) {
                downloadConnection = new StreamAppServiceOperator();

                // 开启和绑定服务
                Intent service = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                startService(service);
                bindService(service, downloadConnection, 0);
                downloadConnection.register(this);
            }


            if (mApplicationList == null) {
                // The adapter, list and footer are set up together on the first pass. The footer
                // starts hidden until handler message 100 decides its visibility.
                appListAdapter = new AppListAdapter(this, imageLoader, mStreamAppManager);
                mApplicationList = new ListView(that);
                mApplicationList.setBackgroundColor(Color.WHITE);
                mApplicationList.setDivider(null);
                mApplicationList.setFadingEdgeLength(0);// 取消显示 滑动至最顶端或最低端时顶部或底部的阴影
                mApplicationList.setCacheColorHint(Color.WHITE);
                mApplicationList.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mApplicationList.addFooterView(getFooterView());
                // footerLayout is set now because getFooterView has just created it.
                footerLayout.setVisibility(View.GONE);
            }
            if (null == layout) {
                createAppList();
            }
        }

        if (!bHasAppList) {
            if (firstWebviewStart) {
                mStreamAppManager.startFirstWebappNoSplash(toStartAppid, oPreInitUrl);
            } else {
                showSplashPage(toStartAppid);
            }
        }


        // In list mode with an empty app list and no welcome guide, a progress popup is posted
        // through mApplicationList with a 300 ms delay.
        if (bHasAppList && null == welcomeSplash && StreamAppManager.getInstance().getAllApplicationCount() == 0) {
            mApplicationList.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ProgressPopup.show(StreamAppMainActivity.this, mApplicationList);
                }
            }, 300);
        }
    }

    /**
     * Guards against requesting the next page twice; it is set when a page request starts and
     * reset on destroy.
     */
    boolean loadingMore = false;

    /**
     * Builds the list screen: a header, a tab bar, the discovery list and the installed panel
     * stacked vertically inside a FrameLayout, with the first-run guide overlaid once. The tab bar
     * switches between list and panel by visibility. The scroll listener requests the next page
     * when the list rests with its footer as the last row. mApplicationList, the footer and the
     * adapter must already exist.
     */
    public void createAppList() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout = new FrameLayout(that);
        layout.setLayoutParams(params);

        LinearLayout listColumn = new LinearLayout(that);
        listColumn.setOrientation(LinearLayout.VERTICAL);
        listColumn.setBackgroundColor(Color.WHITE);


        topBar = new StreamAppListHeader(this);
        FrameLayout headerView = topBar.createHeader();
        // Header height 44 and tab height 46 are scaled by getDeivceSuitablePixel.
        listColumn.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                StreamAppUtil.getDeivceSuitablePixel(that, 44)));

        ListTabBar tab = new ListTabBar(this);
        tab.setListener(new ListTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int tabId) {
                if (ListTabBar.TAB_LEFT == tabId) {
                    mApplicationList.setVisibility(View.GONE);
                    bottomBar.setRootVisibility(View.VISIBLE);
                } else {
                    mApplicationList.setVisibility(View.VISIBLE);
                    bottomBar.setRootVisibility(View.GONE);
                }
            }
        });
        // bottomBar is created before selectTab below, because the tab listener uses it.
        bottomBar = new AppListPanel(this, mStreamAppManager, imageLoader);
        listColumn.addView(tab.getRootView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                StreamAppUtil.getDeivceSuitablePixel(that, 46)));
        listColumn.addView(mApplicationList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listColumn.addView(bottomBar.getRootView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The left tab, which shows the panel and hides the list, is pre-selected when apps are
        // installed or SD-card apps were checked.
        if (0 != mStreamAppManager.getInstalledCount() || mStreamAppManager.isCheckSDStreamApp()) {
            tab.selectTab(ListTabBar.TAB_LEFT);
        }

        mApplicationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Position of the last visible row, footer included, kept up to date by onScroll.
            private int lastVisibleIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // lastVisibleIndex equals getCount() only when the footer, at position getCount(),
                // is the last visible row: 20 rows plus the footer, with first row 15 and 6 rows
                // visible, gives 20.
                if (null != appListAdapter && lastVisibleIndex == appListAdapter.getCount())
                {
                    if (SCROLL_STATE_IDLE == scrollState) {
                        // 滑到底部且底部加载栏可见时请求下一页
                        if (!loadingMore && (View.VISIBLE == footerLayout.getVisibility())) {
                            // loadingMore is set first, so further idle events at the bottom do
                            // not send the request again.
                            loadingMore = true;
                            downloadConnection.requestAppList(1);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        layout.addView(listColumn, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.WHITE);


        //添加启动引导
        SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
        // The guide is shown once: its flag is committed to the pdr preferences as soon as the
        // guide is added.
        boolean isWelcomeSplashShowed = sp.getBoolean("__welcome_splash_show", false);
        if (!isWelcomeSplashShowed) {
            welcomeSplash = new WelBaseLayout(that);
            layout.addView(welcomeSplash);
            sp.edit().putBoolean("__welcome_splash_show", true).commit();
        }


        setContentView(layout);
    }

    /**
     * Records timing points and a per-app start counter, but only when stream-app statistics are
     * on. For an app without a download_completed status it also starts the cache-page, activation
     * and completion timers, and always writes stream_app_start_times, starting from 1. For a
     * completed app the counter is bumped only when one is already stored.
     */
    public void pointStreamApp(String appid) {
        if (BaseInfo.useStreamAppStatistic(that)) {

            if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }

            int times = 1;
            if (!TestUtil.PointTime.hasStreamAppStatus(that, appid, "download_completed")) {
                if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
                    TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());

                if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
                    TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
                }
                TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());

                if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
                    TestUtil.PointTime.createPointTime("stream_app_completed", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());

                String data = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
                if (!TextUtils.isEmpty(data)) {
                    try {
                        // A stored "4" becomes 5; a non-numeric value is printed and the count
                        // written is 1.
                        times = times + Integer.parseInt(data);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", "" + times);
            } else {
                String data = TestUtil.PointTime.getData(that, appid, "stream_app_start_times");
                if (!TextUtils.isEmpty(data)) {
                    try {
                        times = times + Integer.parseInt(data);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    TestUtil.PointTime.saveData(that, appid, "stream_app_start_times", "" + times);
                }
            }
        }
    }

    /**
     * 启用安装好的应用
     *
     * @param appid
     */
    private boolean startInstalledApp(String appid, boolean firstWebviewStart, String oPreInitUrl) {
        // Starts an installed app, applying a pending smart update first. When the update package
        // is ready it is applied and the app is started. When it is not, the download service is
        // bound, or the half-finished copy is removed and downloaded again, before the splash or
        // the app is shown. Returns true only when this call had to bind the download service.
        boolean splashShown = false;
        AppInfo info = mStreamAppManager.getAppAllByAppid(appid);
        SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
        String needUpdate = sp.getString(appid + "_smart_update_need_update", null);
        if (!TextUtils.isEmpty(needUpdate)) {
            boolean bUpdateFileIsReady = sp.getBoolean(appid + "_smart_update_packge_success", false);
            // The update is applied only when both _smart_update_need_update and
            // _smart_update_packge_success are set for the app.
            if (bUpdateFileIsReady) {
                Logger.i("update", "存在需要更新状态标记 更新包下载完成");
                AppStreamUpdateManager.implementUpdate(appid);
                PlatformUtil.removeBundleData("pdr", appid + "_smart_update_packge_success");
                if (firstWebviewStart) {
                    mStreamAppManager.startFirstWebappNoSplash(appid, oPreInitUrl);
                } else {
                    mStreamAppManager.startStreamApp(appid, false);
                }
                if (null != info) {
                    info.startCount++;
                }
            } else {
                Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
                boolean needSplash = true;
                // With no connection yet, binding starts with the app pending and
                // pendingInstalledRemove true, and a splash follows unless the first webview is
                // started.
                if (downloadConnection == null) {

                    downloadConnection = new StreamAppServiceOperator();
                    if (null != appid) {
                        StreamAppManager.pendingAppId = appid;
                        downloadConnection.singleAppId = appid;
                        downloadConnection.pendingInstalledRemove = true;
                    }

                    // 开启和绑定服务
                    Intent service = new Intent(that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(service);
                    bindService(service, downloadConnection, 0);
                    downloadConnection.register(this);

                    if (mApplicationList == null) {
                        mApplicationList = new ListView(that);
                    }
                    splashShown = true;
                } else if (AppStreamUtils.checkAppStatus(appid) != 1) {// 获取应用的status
                    Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
                    // 存在更新包下载一半的问题
                    downloadConnection.removeAppTask(appid);
                    if (null != info) {
                        info.status = 2;
                    }
                    // 流应用没有安装完
                    String newAppid = mStreamAppManager.renameInstalledApplication(appid);
                    mStreamAppManager.removeInstalledApplication(newAppid);
                    downloadConnection.downloadApp(appid);
                } else {
                    // A connection exists and the status is 1, so the app starts directly without
                    // a splash.
                    needSplash = false;
                }
                if (firstWebviewStart) {
                    mStreamAppManager.startFirstWebappNoSplash(appid, oPreInitUrl);
                } else {
                    if (needSplash) {
                        showSplashPage(appid);
                    } else {
                        mStreamAppManager.startStreamApp(appid, false);
                    }
                }
            }
        } else {
            if (firstWebviewStart) {
                mStreamAppManager.startFirstWebappNoSplash(appid, oPreInitUrl);
            } else {
                mStreamAppManager.startStreamApp(appid, false);
            }
            if (null != info) {
                info.startCount++;
            }
        }
        // Cleared on every path, so the next launch sees the flag only if it is set again.
        PlatformUtil.removeBundleData("pdr", appid + "_smart_update_need_update");
        return splashShown;
    }

    /**
     * Does nothing while no connection exists.
     */
    public void removeDownloadAppTaskByID(String nAppid) {
        if (null != downloadConnection) {
            downloadConnection.removeAppTask(nAppid);
        }
    }

    /**
     * 处理appid的流应用，如果是测试流应用，并且没询问的情况下，需询问是否需要删除之前的文件
     *
     * @param nAppid
     * @param intent
     * @return 是否顺利处理完，如果是false则需要外部中断代码执行（表现为出现的对话框）
     */
    public boolean checkStreamApp(final boolean bAm, final String nAppid, final Intent intent,
                                  final boolean bNoPopTest) {
        // Checks an installed app's test state against bAm. On a mismatch a confirm dialog
        // appears: OK deletes the app and switches to the requested build, Cancel keeps the
        // installed one. An uninstalled test app whose warning was never answered gets
        // showTestDialog instead. Either dialog returns false and resumes the start from its
        // buttons. Otherwise the start continues in launchAppOrShowList when bNoPopTest is set and
        // an intent is given.
        boolean bHasInstalled = StreamAppUtil.checkAppisInstalledByID(nAppid);
        if (bHasInstalled) {
            AppInfo oAppInfo = mStreamAppManager.getAppAllByAppid(nAppid);
            final String appName = null != oAppInfo ? oAppInfo.name : "";
            final boolean installedIsTest = BaseInfo.checkAppIsTest(nAppid);
            // A mismatch means the installed test flag differs from bAm: an installed test build
            // opened with bAm false offers to switch to the regular build.
            if ((installedIsTest && !bAm) || (!installedIsTest && bAm)) {
                PlatformUtil.removeBundleData("pdr", "test_runing" + nAppid);

                AlertDialog.Builder oTestAlert = DialogUtil.initDialogTheme(that);
                oTestAlert.setMessage(installedIsTest ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK deletes the installed copy before recording the new test
                                // state, so the restart below finds the app uninstalled.
                                AppStreamUtils.deleteAppStream(sInstance, mStreamAppManager, nAppid, appName, true);
                                BaseInfo.sAppIsTests.remove(nAppid);
                                PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                                if (bAm) {
                                    BaseInfo.createAppTestFile(nAppid);
                                    BaseInfo.sAppIsTests.put(nAppid, "__am=t");
                                }
                                if (bNoPopTest && null != intent) {
                                    // This path passes true as bNoPopTest, unlike the Cancel path.
                                    launchAppOrShowList(intent, nAppid, true);
                                } else {
                                    startApplicationUnStoreup(nAppid, intent);
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel keeps the installed build and marks it as a test build again if
                        // it was one.
                        PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                        if (installedIsTest) {
                            BaseInfo.createAppTestFile(nAppid);
                            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
                        }
                        if (bNoPopTest && null != intent) {
                            launchAppOrShowList(intent, nAppid, false);
                        } else {
                            startApplicationUnStoreup(nAppid, intent);
                        }
                    }
                });
                Dialog dialog = oTestAlert.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return false;
            }
        }

        if (bAm) {// 测试流应用
            BaseInfo.createAppTestFile(nAppid);
            BaseInfo.sAppIsTests.put(nAppid, "__am=t");
            // The warning shows only for an uninstalled test app whose test_runing entry is empty;
            // any stored value skips it.
            if (TextUtils.isEmpty(PlatformUtil.getBundleData("pdr", "test_runing" + nAppid))
                    && !bHasInstalled) {
                showTestDialog(nAppid, intent, bNoPopTest);
                return false;
            }
        }

        // When the intent is null, as from startApplicationUnStoreup(String, boolean), nothing is
        // launched here and the caller continues itself.
        if (bNoPopTest && null != intent) {
            launchAppOrShowList(intent, nAppid, false);
        }

        return true;
    }

    /**
     * Warns that the build is an unreviewed test version and offers a trust checkbox. OK stores
     * popped, or __am=t when the box is ticked, then continues the start the same way
     * checkStreamApp would. Cancel closes the dialog and finishes the activity when an intent was
     * passed.
     */
    public void showTestDialog(final String nAppid, final Intent intent, final boolean bNoPopTest) {
        final AlertDialog alertDialog = DialogUtil.initDialogTheme(that)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        String msg = "当前应用为开发者测试版本，未经审核，可能存在安全隐患";
        final CheckBox promptBox = new CheckBox(that);
        promptBox.setText("信任此应用，不再提示");
        promptBox.setTextColor(Color.RED);
        alertDialog.setMessage(msg);
        // The checkbox is indented by a scaled 20 px.
        alertDialog.setView(promptBox, StreamAppUtil.getDeivceSuitablePixel(that, 20), 0, 0, 0);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "popped");
                        if (promptBox.isChecked()) {// 勾选，不再询问
                            PlatformUtil.setBundleData("pdr", "test_runing" + nAppid, "__am=t");
                        }
                        if (bNoPopTest && null != intent) {
                            launchAppOrShowList(intent, nAppid, false);
                        } else {
                            startApplicationUnStoreup(nAppid, intent);
                        }
                        alertDialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        alertDialog.cancel();
                        alertDialog.dismiss();
                        // Without an intent, as for a start from the list, the activity stays
                        // open.
                        if (null != intent) {
                            finish();
                        }
                        break;
                }
            }
        };
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(
                android.R.string.cancel), listener);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
                android.R.string.ok), listener);
        alertDialog.show();
    }

    /**
     * Entry for starts from the list. checkStreamApp gets a null intent, so it never launches
     * anything itself; a true result means no dialog was shown and the start goes on here.
     */
    public void startApplicationUnStoreup(String appid, boolean bAm) {
        if (checkStreamApp(bAm, appid, null, true)) {
            startApplicationUnStoreup(appid);
        }
    }

    /**
     * Starts an app chosen from the list; downloadConnection must already exist. An installed app
     * without a record is registered from the apps folder and started, and an unknown app gets a
     * splash and a download. A known but not installed app is set to status 2 and downloaded
     * again, and a known installed one is set to status 3 and started through startInstalledApp.
     */
    public void startApplicationUnStoreup(String appid) {
        reportStartupStatistics(that, appid);
        if (BaseInfo.checkAppIsTest(appid)) {
            BaseInfo.sAppIsTests.put(appid, "__am=t");
        }
        boolean bHasInstalled = StreamAppUtil.checkAppisInstalledByID(appid);
        // pendingAppId makes downloadApplicationSucessed launch this app as soon as its download
        // ends.
        StreamAppManager.pendingAppId = appid;
        AppInfo info = mStreamAppManager.getAppAllByAppid(appid);
        if (bHasInstalled && null == info) {// 防止打包工程
            // aPP的初始化启动在
            // base目录下，未做更新操作
            String appDir = DeviceInfo.sBaseFsRootPath + "apps/";
            mStreamAppManager.checkSDStreamapps(appDir);
            mStreamAppManager.startStreamApp(appid, false);
        } else if (null == info) {
            // 直接下载
            showSplashPage(appid);
            downloadConnection.downloadApp(appid);
        } else {
            info.lastStartTime = System.currentTimeMillis();
            pointStreamApp(appid);
            // 只考虑下载不完整问题
            if (!bHasInstalled) {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + appid);
                TestUtil.record(TestUtil.START_STREAM_APP,
                        "stream_act startApplicationUnStoreup " + appid);
                // 1,如果第一次下载没有下载完，还点击启动应用
                showSplashPage(appid);
                info.status = 2;
                downloadConnection.downloadApp(appid);
            } else {
                info.status = 3;
                // 2.进程没有被杀，下载完了点启动
                startInstalledApp(appid, false, null);
            }
        }
    }

    /**
     * 此方法不需要启动页管理未下载完，下载过程中启动应用
     *
     * @param appid
     * @param intent
     */
    public void startApplicationUnStoreup(String appid, Intent intent) {
        // Unlike the one-argument variant, it sends no startup report and can open the first
        // webview instead of a splash. It treats an app as installed only when its status is 3 and
        // its files exist; anything else is downloaded again.
        if (BaseInfo.checkAppIsTest(appid)) {
            BaseInfo.sAppIsTests.put(appid, "__am=t");
        }
        boolean firstWebviewStart = false;
        String oPreInitUrl = null;
        if (null != intent) {
            firstWebviewStart = intent.getBooleanExtra("__start_first_web__", false);
            oPreInitUrl = intent.getStringExtra("__first_web_url__");
        }
        StreamAppManager.pendingAppId = appid;
        boolean bInstalled = StreamAppUtil.checkAppisInstalledByID(appid);
        AppInfo info = mStreamAppManager.getAppAllByAppid(appid);

        // 流应用信息为null说明是未下载完成或者未下载的应用
        if (null == info) {
            if (firstWebviewStart) {
                mStreamAppManager.startFirstWebappNoSplash(appid, oPreInitUrl);
            } else {
                showSplashPage(appid);
            }
            downloadConnection.downloadApp(appid);
            return;
        } else {
            info.lastStartTime = System.currentTimeMillis();
            pointStreamApp(appid);
            // 只有状态为 3 且已安装时才按已安装应用启动，否则重新下载
            if (info.status == 3 && bInstalled) {
                startInstalledApp(appid, firstWebviewStart, oPreInitUrl);
            } else {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + appid);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup "
                        + appid);
                if (firstWebviewStart) {
                    mStreamAppManager.startFirstWebappNoSplash(appid, oPreInitUrl);
                } else {
                    showSplashPage(appid);
                }
                info.status = 2;
                downloadConnection.downloadApp(appid);
            }
        }
    }

    /**
     * Download-complete callback. In launcher-only mode the app is started at once and the
     * activity finishes. In list mode the save-and-start runs 200 ms later on the handler and
     * launches right away only when the app is the pending one; any other app is passed with
     * launch set to false.
     */
    public void downloadApplicationSucessed(final String appid) {
        Log.i("ylyl", "AppDownLoad Sucess " + (null == appid ? "null" : appid));
        StreamAppUtil.printTimeLine("AppDownLoad Sucess id:" + appid);
        if (!bHasAppList) {
            StreamAppUtil.printTimeLine("Start App no applist:" + appid);
            if (BaseInfo.isStreamApp(that)) {
                StreamAppManager.getInstance().saveAppInfoAndStart(appid, true, true);
            } else {
                mStreamAppManager.startStreamAppByID(appid, true, true);
            }
            finish();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean bLaunchRightNow = false;
                    StreamAppUtil.printTimeLine("Start App has applist:" + appid);
                    if (null != StreamAppManager.pendingAppId
                            && 0 == StreamAppManager.pendingAppId.compareTo(appid)) {
                        bLaunchRightNow = true;
                    }
                    StreamAppManager.getInstance().saveAppInfoAndStart(appid, bLaunchRightNow, true);
                    if (bLaunchRightNow) {
                        // For __start_from__ 6 the task is moved to the back after the pending app
                        // starts.
                        if (6 == getIntent().getIntExtra("__start_from__", -1)) {
                            moveTaskToBack(false);
                            overridePendingTransition(0, 0);
                        }
                    }
                }
            }, 200);
        }
        Log.v("StreamApp", "Start APP Byid:" + appid);
    }

    /**
     * Posts to the handler, so the dialog is built there. It reports the failure to the service,
     * then shows a retry dialog unless one is already up. Retry calls tryDownloadApp and resets
     * the connection's startTime. Cancel records statistics, closes the splash (which finishes the
     * activity in launcher-only mode) and drops the dialog.
     */
    public void downloadApplicationFailed(final String error, final String appid) {
        StreamAppUtil.printTimeLine("downloadApplicationFailed");
        handler.post(new Runnable() {

            @Override
            public void run() {
                // A dialog already on screen absorbs further failures, so repeated errors yield
                // one prompt.
                if (mErrorAlert != null && mErrorAlert.isShowing()) {
                    return;
                }
                try {
                    // commitPointData is sent with 4 before the dialog appears; a RemoteException
                    // is only printed.
                    downloadConnection.getDownloadService().commitPointData(appid, null, null, 4, "",
                            "");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mErrorAlert = WebAppActivity.showDownloadDialog(error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            tryDownloadApp();
                            downloadConnection.startTime = System.currentTimeMillis();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (BaseInfo.useStreamAppStatistic(sInstance.that)) {
                                if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                                    if (appid != null) {
                                        TestUtil.PointTime.getPointTime(TestUtil.STREAM_APP_POINT)
                                                .point();

                                        // The commit is sent only when checkCommitEnv allows it
                                        // for this app; any exception is swallowed.
                                        if (TestUtil.PointTime.checkCommitEnv(that, appid,
                                                TestUtil.STREAM_APP_POINT)) {
                                            try {
                                                downloadConnection.getDownloadService()
                                                        .commitPointData0(appid, 2, 1, "");
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                            }
                                        }
                                        AppStatus.setAppStatus(appid, 0);
                                    } else {
                                        Logger.e("downloadApplicationFailed appid 不能为null的");
                                    }
                                }
                            }
                            closeSplashPage(true);
                            mErrorAlert.dismiss();
                            mErrorAlert = null;
                        }
                    }
                });
            }
        });
    }

    protected void onNewIntent_Super(Intent intent) {

    }

    /**
     * setIntent makes later getIntent calls, as in reportStartupStatistics and
     * downloadApplicationSucessed, see the new intent before it is routed.
     */
    protected void onNewIntent_StreamApp(Intent intent) {
        StreamAppUtil.printTimeLine("onNewIntent-- ");
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    public void onNewIntentImpl(Intent intent) {
        onNewIntent_StreamApp(intent);
        // This class's routing runs before the base class handles the intent.
        super.onNewIntentImpl(intent);
    }

    /**
     * Asks the handler, via message 100, to refresh the list, footer and panel; it is ignored
     * while no instance is live.
     */
    public void applist_fresh() {
        if (handler != null && sInstance != null) {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Applies new sort indexes from a JSON array of objects with appid and sortindex to installed
     * apps, and passes each entry's record, null if not installed, to shortInstalldeData. It then
     * asks for a panel refresh. Entries without an appid are skipped; an exception stops the loop
     * and skips the refresh.
     */
    public void installedFresh(JSONArray newInstalledArr) {
        if (handler != null && sInstance != null && newInstalledArr != null) {
            try {

                for (int i = 0; i < newInstalledArr.length(); i++) {
                    JSONObject json = newInstalledArr.getJSONObject(i);
                    String appid = json.optString("appid");
                    if (!TextUtils.isEmpty(appid)) {
                        AppInfo appInfo = mStreamAppManager.getAppInstalledByAppid(appid);
                        if (null != appInfo) {
                            appInfo.sortIndex = json.optString("sortindex", "");
                        }
                        mStreamAppManager.shortInstalldeData(appid, appInfo);
                    }
                }
                handler.sendEmptyMessage(101);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Opens the splash with the current bHasAppList, which is why launchAppOrShowList raises that
     * flag around some calls.
     */
    private void showSplashPage(String appid) {
        mStreamAppManager.startStreamappSplash(appid, null, null, bHasAppList);
        StreamAppUtil.printTimeLine("showSplashPage By Appid" + appid);
    }

    /**
     * Finishes the live instance only in launcher-only mode; in list mode the list stays.
     */
    public static void closeSplashPage(boolean flag) {
        if (null != sInstance && !bHasAppList) {
            sInstance.finish();
        }
    }

    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back finishes a launcher-only activity. In list mode it first closes the welcome guide and
     * consumes the key; otherwise the base handling runs.
     */
    public boolean onKeyDown_StreamApp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!bHasAppList) {
                finish();
            } else {
                if (null != welcomeSplash) {
                    layout.removeView(welcomeSplash);
                    welcomeSplash = null;
                    return true;
                }
            }
        }
        return onKeyDown_Super(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return onKeyDown_StreamApp(keyCode, event);
    }

    protected void onDestroy_Super() {
        super.onDestroy();
    }

    /**
     * Releases the connection, saves and disposes the manager, and resets the static state
     * (bHasAppList true, sInstance null), so the next instance starts from the defaults.
     */
    protected void onDestroy_StreamApp() {
        super.onDestroy();
        if (downloadConnection != null) {
            downloadConnection.unregister();
        }
        if (mStreamAppManager != null) {
            mStreamAppManager.saveCurrentAppData();
            mStreamAppManager.dispose();
        }
        bHasAppList = true;
        sInstance = null;
        loadingMore = false;
        layout = null;
        ProgressPopup.dismiss();
    }

    @Override
    public void onDestroy() {
        // The image memory cache is cleared only in list mode, and the check comes before the
        // teardown below because that resets bHasAppList to true.
        if (bHasAppList && null != imageLoader) {
            imageLoader.clearMemoryCache();
        }
        onDestroy_StreamApp();
        // Dropping the drawable callbacks breaks the background drawables' references back to
        // their views.
        if (null != footerLayout && !PdrUtil.isEmpty(footerLayout.getBackground())) {
            footerLayout.getBackground().setCallback(null);
        }
        if (null != mApplicationList && !PdrUtil.isEmpty(mApplicationList.getBackground())) {
            mApplicationList.getBackground().setCallback(null);
        }
        if (null != layout && !PdrUtil.isEmpty(layout.getBackground())) {
            layout.getBackground().setCallback(null);
        }
        // pendingAppId is static, so it is cleared to keep a later instance from launching an old
        // id when a download finishes.
        StreamAppManager.pendingAppId = null;
    }

    /**
     * Retries the download of StreamAppManager.pendingAppId; downloadConnection must exist. It
     * first dismisses any error dialog, and with statistics on it marks the retry point and
     * restarts or creates the STREAM_APP_POINT timer.
     */
    public void tryDownloadApp() {
        if (null != mErrorAlert) {// 释放错误弹出框
            mErrorAlert.dismiss();
            mErrorAlert = null;
        }

        if (BaseInfo.useStreamAppStatistic(that)) {
            if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }

            if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
        }
        downloadConnection.downloadApp(StreamAppManager.pendingAppId);
    }

    /**
     * Returns null while no connection exists.
     */
    public String getIconUrl(String nAppid) {
        String iconUrl = null;
        if (null != downloadConnection) {
            iconUrl = downloadConnection.getIconImageUrl(nAppid);
        }
        return iconUrl;
    }

    /**
     * 启动守护流应用服务
     */
    private void startDaemonService() {

        // The daemon service is started only when BaseInfo.isStreamApp is true.
        if (BaseInfo.isStreamApp(that)) {

            Intent service = new Intent(that, DaemonService.class);
            startService(service);
        }
    }

    /**
     * Load-more footer, created once by getFooterView; its visibility decides whether the scroll
     * listener may ask for another page.
     */
    private LinearLayout footerLayout;
    /**
     * Page counters for the discovery list. -1 means unknown, which makes the handler fall back to
     * the boutique-length rule for the footer.
     */
    public int mDiscoveryDataCurrentPage = -1;
    public int mDiscoveryDataLastPage = -1;

    /**
     * Builds a centred row with a spinner and a loading label on the first call, then wraps the
     * footer in a new LinearLayout and returns that wrapper for addFooterView.
     */
    public View getFooterView() {
        if (null == footerLayout) {
            footerLayout = new LinearLayout(that);
            footerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            footerLayout.setBackgroundColor(Color.WHITE);
            // The padding and the 50x50 spinner size are raw pixels, not scaled.
            footerLayout.setPadding(0, 25, 0, 50);
            footerLayout.setGravity(Gravity.CENTER);

            Drawable progressDrawable = this.getResources().getDrawable(RInformation.DRAWBLE_PROGRESSBAR_BLACK_DCLOUD);
            ProgressBar pb = new ProgressBar(that);
            pb.setIndeterminateDrawable(progressDrawable);
            pb.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
            footerLayout.addView(pb);

            TextView textView = new TextView(that);
            textView.setPadding(50, 0, 0, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextColor(Color.BLACK);

            textView.setText("正在加载....");

            footerLayout.addView(textView);
        }

        LinearLayout parentLayout = new LinearLayout(that);
        parentLayout.addView(footerLayout);

        return parentLayout;
    }

    @Override
    public void onResume() {
        // Completes a deferred shortcut. If record_run_short_cut names an installed app, its icon
        // is loaded synchronously, a desktop shortcut is created, and the record is removed so
        // this happens once; a panel refresh is then requested.
        super.onResume();

        //加载创建快捷方式的信息缓存
        SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
        String data = sp.getString("record_run_short_cut", "");

        if (!TextUtils.isEmpty(data)) {
            AppInfo oAppInfo = mStreamAppManager.getAppInstalledByAppid(data);
            if (null != oAppInfo) {
                String imgUrl = sInstance.getIconUrl(data);
                Bitmap icon = imageLoader.loadImageSync(imgUrl);
                // The shortcut targets this activity's class unless the helper check passes, in
                // which case it targets StreamAppListFakeActivity.
                String ReceiverName = sInstance.that.getClass().getName();
                if (BaseInfo.isForQihooHelper(sInstance.that)) {
                    ReceiverName = "io.dcloud.appstream.StreamAppListFakeActivity";
                }
                ShortCutUtil.createShortcutToDeskTop(sInstance.that, data, oAppInfo.name, icon, ReceiverName, null, false);
                sp.edit().remove("record_run_short_cut").commit();
                ShortCutUtil.runShortCutToast(sInstance.that);
            }
        }


        if (handler != null && sInstance != null) {
            handler.sendEmptyMessage(101);
        }
    }
}
