package com.calretro.busquerysystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.BusLocationInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.GetWillingtonBusData;
import com.calretro.busquery.prepareData.Gr;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorBusStop;
import com.calretro.busquerysystem.gps.GPSTracker;
import com.calretro.busquerysystem.image.HorizontalListView;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.recentinfo.RecentShowPredictLastDepart;
import com.calretro.busquerysystem.recentinfo.RecentShowScheduleHint;
import com.calretro.busquerysystemtrain.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

// 路線站牌畫面

public class RouteStopActivity extends FragmentActivity {
    /**
     * The two horizontal strips: listview0 holds the direction "0" stops and listview1 the
     * direction "1" stops. They are looked up only in the horizontal layout and stay null in the
     * vertical one, where lv is used instead.
     */
    HorizontalListView listview0;
    HorizontalListView listview1;
    TextView tvRouteStopHorizontalGo;
    TextView tvRouteStopHorizontalBack;
    TextView tvRouteStopDirection;
    TextView tvRouteStopSchedule;
    TextView tvRouteStopHorizontalFreqBack;
    LinearLayout llRouteStopSchedule;
    ListView lv;
    /**
     * Shared by DownLoadBusRouteMapTask, DownLoadBusScheduleTask and DownloadBusLocationInfo: each
     * stores a new dialog here in onPreExecute and dismisses whatever this field holds in
     * onPostExecute.
     */
    ProgressDialog barProgressDialog;
    Button btnRouteStopToDestination;
    Button btnRouteStopToDeparture;
    ImageView imgOpenStopScheduleHint;
    HorizontalScrollView mScrollEvent;
    public Activity mActivity;
    public Context mContext;
    /**
     * All stops of the route in both directions, in the order Util.getRouteStopById returns them.
     * Each StopInfo.goBack string, "0" or "1", tells which direction the stop belongs to, and most
     * methods here split or count the list by that field.
     */
    public ArrayList<StopInfo> stopInfoList;
    public String mRouteId;
    public String mRouteName;
    public RouteInfo mRouteInfo;
    /**
     * Reference position from the Intent extras, 0 when they are absent. It is the
     * current-position marker in the map screens and the origin for nearest-stop searches;
     * showRouteStopHorizontal replaces both values with a GPS fix when either one is 0.
     */
    public double lag;
    public double log;
    /**
     * Location ids of stops near lag/log from Util.getNearestStopLocation, or just
     * mNearStopLocationId when one was given; it is handed to every adapter on each draw.
     */
    public ArrayList<String> stopLocationId;

    /**
     * Countdown shown in the update label. refreshTimer is the seconds left before the next full
     * refresh, and refreshTimerCount alternates 0 and 1 on each half-second tick so that the
     * countdown drops once per second.
     */
    int refreshTimerCount = 0;
    int refreshTimer;
    /**
     * Started by setupRefreshTimer and stopped together by cancelTimer: timer1 runs the full
     * refresh, timer2 the half-second label tick, timer3 the vehicle positions and timer4 the
     * estimated departures.
     */
    Timer timer1 = null;
    Timer timer2 = null;
    Timer timer3 = null;
    Timer timer4 = null;
    /**
     * True until the first refresh after the route's downloads finish. refresh shows the route
     * event banner while it is true, refreshMsgHandler clears it after forcing that refresh, and
     * onResume sets it again.
     */
    public boolean bFirstTime = true;
    /**
     * Direction being shown, 0 or 1. showRouteStop overrides it when the stop list has stops for
     * only one direction.
     */
    int mGoBack = 0;
    StopInfo mClickedStopInfo;
    AdaptorBusStop adapterNotHorizontal = null;

    /**
     * Vehicles per stop: maps a stop id to a set of vehicle strings, in the form the adapters
     * expect. ProcessBusNearStopTask and timerDownloadCarPos replace it as a whole, and
     * processBusNearStop sets it to null before the first draw.
     */
    HashMap<String, HashSet<String>> mBusNearStopInfo = new HashMap<String, HashSet<String>>();
    /**
     * One record per direction, built by ProcessBusFrequencyTask: the key is "0" or "1", the value
     * a string of underscore-separated fields that showBusFrequency splits. It is null until the
     * first download ends, and a non-null value makes later runs of that task skip the download.
     */
    HashMap<String, String> mBusFrequency = null;
    HashMap<String, String> mHasCarInfo = null;
    /**
     * The "t" text of the frequency response followed by "@@" and the decoded "l" link, or the
     * word null when there is no link; empty when no record has "t".
     */
    String mHkSchedule = null;
    /**
     * Fare segments parsed from RouteInfo.bufferInfo by extractFareBufferInfo; stays null when the
     * route has no buffer info.
     */
    ArrayList<RouteFareBuffer> mRouteFareBuffer = null;
    boolean stopScheduleHintShowed = false;
    /**
     * Stop to select on the first draw. The vertical path clears it after selecting, while
     * mStopIdSrc keeps the value that came from the Intent.
     */
    private String mStopId = null;
    private String mStopIdSrc = null;
    private boolean onCreateFlag = false;
    /**
     * Whether showBusFrequency has already pushed the schedule maps into the adapters. The
     * direction buttons reset it, so the next draw pushes the maps into the new adapter.
     */
    public boolean bScheduleSet = false;


    /**
     * Request codes for the overlay-permission screens. onActivityResult checks the permission
     * again and then turns on the arrival notification or the vehicle notification in the active
     * adapter.
     */
    public static final int REQUEST_CODE_ARRIVALNOTIFICATION = 101;
    public static final int REQUEST_CODE_CARNOTIFICATION = 102;

    /**
     * JSON text of the estimated-departure answer, which may carry "msgtw"/"msgen" notices. It
     * stays null until ProcessBusEstimateDepartTimeTask or timer4 stores a result.
     */
    public String mStrEstimatedDepart = null;
    /**
     * Schedule maps keyed by direction. Every showBusFrequency call rebuilds them from
     * mBusFrequency, and they reach the adapters through setAllSchedule.
     */
    public HashMap<String, ArrayList<String>> allSchedule = null;
    public HashMap<String, String> hasArrivalTime = null;

    public HashMap<String, String> hasStopSchedule = null;
    public HashMap<String, String> hasRouteSchedule = null;
    /**
     * Inflated once by initializeGoogleMap and returned to later callers while bMapInitialized is
     * true.
     */
    public View clickStopDialogView = null;
    boolean bMapInitialized = false;
    boolean bHasBusSchedule = false;
    /**
     * Stop location id from a "LocationIcon" extra read in onNewIntent. When it is set,
     * showRouteStop uses it as the only nearby stop instead of running the position search.
     */
    public String mNearStopLocationId = null;
    /**
     * Set after the first null result from Gr.getBusNearStop. From then on getBusNearStopInfo
     * returns an empty map for that branch without calling it again.
     */
    public boolean mBadNearStopInfo = false;

    /**
     * Horizontal two-strip layout when true, single vertical list when false. It is fixed in
     * onCreate and read by nearly every drawing method.
     */
    public boolean bShowHorizontal = true;

    /**
     * Adapters of listview0 and listview1. showRouteStopHorizontal creates them on a non-refresh
     * draw and refreshes reuse them.
     */
    AdaptorBusStop adaptor0 = null;
    AdaptorBusStop adaptor1 = null;
    String mLanguage;
    /**
     * Schedule dialog from showBusSchedule; clickBack dismisses whichever dialog was shown last.
     */
    Dialog dialog;
    View dialogView;

    /**
     * Switches to direction 0 and clears bScheduleSet. showRouteStop with refreshFlag false then
     * builds a fresh adapter, which gets the schedule maps again from showBusFrequency.
     */
    View.OnClickListener clickToDestination = new View.OnClickListener() {
        public void onClick(View arg0) {
            mGoBack = 0;
            bScheduleSet = false;
            showRouteStop(mGoBack, false);

        }
    };

    /**
     * Same as clickToDestination, for direction 1.
     */
    View.OnClickListener clickToDeparture = new View.OnClickListener() {
        public void onClick(View arg0) {
            mGoBack = 1;
            bScheduleSet = false;
            showRouteStop(mGoBack, false);

        }
    };

    /**
     * Item click for every stop list. It first picks the adapter that owns the clicked list, so
     * the action applies to that direction's data.
     */
    AdapterView.OnItemClickListener lvclickStop = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            AdaptorBusStop adapter;
            if (bShowHorizontal) {
                HorizontalListView listView = (HorizontalListView) adapterView;
                if (listView == listview0)
                    adapter = adaptor0;
                else
                    adapter = adaptor1;
            } else
                adapter = adapterNotHorizontal;
            StopInfo stopInfo = (StopInfo) adapterView.getItemAtPosition(position);
            // For these route families a tap starts a per-stop status download in the adapter,
            // using the ViewHolder the adapter stored as the row's tag. Other families go on to
            // the timetable branch or to the adapter's clickStop.
            if (adapter != null && stopInfo != null && (Pd.isNYCGroupCity(stopInfo.routeId)
                    || stopInfo.routeId.startsWith("bru") || stopInfo.routeId.startsWith("cta")
                    || stopInfo.routeId.startsWith("bar") || stopInfo.routeId.startsWith("ire")
                    || stopInfo.routeId.startsWith("wil") || stopInfo.routeId.startsWith("lot"))) {
                AdaptorBusStop.ViewHolder holder = (AdaptorBusStop.ViewHolder) view.getTag();
                adapter.enableDownloadNYCBusStatus(holder);
            } else if (stopInfo != null && stopInfo.routeId.startsWith("smr")) {
                // 新加坡捷運以站牌查詢時刻表
                String url = showSingaporeMRTSchedule(stopInfo);
                // The timetable address goes into the task's route-name slot with direction "0";
                // an empty address still runs the task.
                new DownLoadBusScheduleTask(stopInfo.routeId, url, "0").execute();
            } else
                clickStop(adapter, view, stopInfo);
        }
    };

    View.OnClickListener clickBack = new View.OnClickListener() {
        public void onClick(View v) {
            dialog.dismiss();
        }
    };

    /**
     * Keeps navigation inside the dialog's WebView: each link is loaded into the same view, and
     * returning true means the app has handled the URL.
     */
    WebViewClient wvClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    /**
     * Opens the schedule for one stop of the active adapter. For "tmr", "tam" and "kmr" routes it
     * starts at the stop nearest the GPS fix, otherwise at the first stop, and any failure is
     * ignored.
     */
    View.OnClickListener clickViewSchedule = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                AdaptorBusStop adapter = chooseAdaptor();
                if (adapter != null) {
                    int nearestStopIndex = 0;
                    if (mRouteId.startsWith("tmr") || mRouteId.startsWith("tam") || mRouteId.startsWith("kmr")) {
                        try {
                            nearestStopIndex = findNearestStop(adapter.getStopInfoList());
                        } catch (Exception e) {
                        }
                    }
                    StopInfo si = (StopInfo) adapter.getItem(nearestStopIndex);
                    if (si != null) {
                        // Gives the adapter the latest schedule maps before viewSchedule, because
                        // the adapter may have been built after the last push.
                        if (allSchedule != null && hasArrivalTime != null)
                            adapter.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo);
                        adapter.viewSchedule(si);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that the onResume which follows this onCreate skips its reload.
        onCreateFlag = true;

        // Horizontal mode comes from the saved preference but is turned off when RecentFontSize
        // does not support this route id at the current font index; an exception keeps the
        // preference.
        bShowHorizontal = RecentFontSize.getHorizontalFlag();
        Intent intent = getIntent();
        mRouteId = intent.getStringExtra("RouteID");
        int fontIndex = RecentFontSize.getFontIndex();
        boolean isSupportedHorizontalRouteId = true;
        try {
            if (mRouteId != null) {
                isSupportedHorizontalRouteId = RecentFontSize.isSupportedRouteId(fontIndex, mRouteId);
            }
            if (bShowHorizontal && !isSupportedHorizontalRouteId)
                bShowHorizontal = false;
        } catch (Exception e) {
        }

        // The layout must be set before any findViewById below, since each layout has its own set
        // of views.
        if (bShowHorizontal)
            setContentView(R.layout.activity_routestop_horizontal);
        else
            setContentView(R.layout.activity_route_stop);

        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        mActivity = this;

        // The direction text, the schedule row and the second frequency line start hidden;
        // showDirectionText and showBusFrequency make them visible once there is data.
        if (bShowHorizontal) {
            listview0 = (HorizontalListView) findViewById(R.id.lvRouteStopHorizontal0);
            listview1 = (HorizontalListView) findViewById(R.id.lvRouteStopHorizontal1);
            tvRouteStopHorizontalGo = (TextView) findViewById(R.id.tvRouteStopHorizontalGo);
            tvRouteStopHorizontalBack = (TextView) findViewById(R.id.tvRouteStopHorizontalBack);
            tvRouteStopDirection = (TextView) findViewById(R.id.tvRouteStopDirection);
            tvRouteStopDirection.setVisibility(View.GONE);
            llRouteStopSchedule = (LinearLayout) findViewById(R.id.layoutRouteStopSchedule);
            llRouteStopSchedule.setVisibility(View.GONE);
            tvRouteStopSchedule = (TextView) findViewById(R.id.tvRouteStopSchedule);
            tvRouteStopHorizontalFreqBack = (TextView) findViewById(R.id.tvRouteStopHorizontalFreqBack);
            tvRouteStopHorizontalFreqBack.setVisibility(View.GONE);

        } else {
            // Vertical layout: the two direction buttons change mGoBack and redraw the list.
            imgOpenStopScheduleHint = (ImageView) findViewById(R.id.imgOpenStopScheduleHint);
            btnRouteStopToDestination = (Button) findViewById(R.id.btnRouteStopToDestination);
            btnRouteStopToDestination.setOnClickListener(clickToDestination);
            btnRouteStopToDeparture = (Button) findViewById(R.id.btnRouteStopToDeparture);
            btnRouteStopToDeparture.setOnClickListener(clickToDeparture);
            tvRouteStopDirection = (TextView) findViewById(R.id.tvRouteStopDirection);
            tvRouteStopDirection.setVisibility(View.GONE);
            llRouteStopSchedule = (LinearLayout) findViewById(R.id.layoutRouteStopSchedule);
            llRouteStopSchedule.setVisibility(View.GONE);
            tvRouteStopSchedule = (TextView) findViewById(R.id.tvRouteStopSchedule);
            lv = (ListView) findViewById(R.id.lvRouteStopDetaiInfo);
        }
        // Applies a "BusLocation" launch Intent the same way a later Intent would be applied,
        // which may replace the mRouteId read above.
        onNewIntent(intent);

        // Read after onNewIntent. mStopIdSrc keeps the value after the first vertical draw clears
        // mStopId.
        mStopId = intent.getStringExtra("StopID");
        mStopIdSrc = mStopId;

        // Missing extras give 0, which showRouteStopHorizontal treats as no position and replaces
        // with a GPS fix.
        lag = intent.getDoubleExtra("Lagitude", 0);
        log = intent.getDoubleExtra("Logitude", 0);
        mGoBack = intent.getIntExtra("GoBack", 0);
        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null)
            mLanguage = "Zh_tw";
        // Reloads the route database when it is empty, before Util.getRouteStopById reads from it;
        // a reload also replaces mLanguage with the stored language.
        checkDBStatusAndLoad();
        // Without a route id the list is empty, and the later steps that need an id are skipped.
        if (mRouteId == null)
            stopInfoList = new ArrayList<StopInfo>();
        else
            stopInfoList = Util.getRouteStopById(mRouteId);
        mRouteName = "";
        // The route name comes from the first stop and stays empty for an empty list;
        // DownLoadBusRouteMapTask and showBusSchedule read it.
        if (stopInfoList != null && stopInfoList.size() > 0)
            mRouteName = stopInfoList.get(0).routeName();
        bFirstTime = true;

        // Queues estimate downloads for this route's stops, except for the route families excluded
        // here; onPause and onResume repeat this same prefix test.
        if (Config.downloadEstimateTime != null && mRouteId != null
                && !mRouteId.startsWith("bru")
                && !mRouteId.startsWith("smr")
                && !Pd.isNYCGroupCity(mRouteId)
                && !mRouteId.startsWith("cta")
                && !mRouteId.startsWith("bar")
                && !mRouteId.startsWith("wil")
                && !mRouteId.startsWith("ire")
                && !mRouteId.startsWith("lot")
                ) {
            Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
        }
        // Sets StopInfo.nameEng to "0" for the families listed in resetStopInfoArrivalTime before
        // the first draw.
        if (mRouteId != null)
            resetStopInfoArrivalTime();

        // The ad is loaded from a timer thread 50 ms later, and the load itself runs on the UI
        // thread.
        setupTimerShowADS();

        // Both tasks run in the background and may finish in any order; each result triggers its
        // own partial update.
        new ProcessBusFrequencyTask().execute();
        new ProcessBusEstimateDepartTimeTask().execute();
        // Draws the list for the first time and starts the refresh timers; with no route id
        // neither happens.
        if (mRouteId != null)
            processBusNearStop(mRouteId);

        // The hint line is chosen by route family: one text for "smr", one for GTFS-supported
        // cities and a default otherwise. Each is built from translated pieces joined by runs of
        // spaces.
        TextView tv2 = (TextView) findViewById(R.id.tvRouteStopHint);

        if (mRouteId != null && mRouteId.startsWith("smr"))
            tv2.setText(Translation.translation("\u9ede\u9078\u7ad9\u540d\u770b\u8a73\u7d30\u767c\u8eca\u6642\u523b\u8868") + nSpace(5) + Translation.translation("\u9577\u6309\u7ad9\u540d\u53ef\u52a0\u5165\u5e38\u7528\u7ad9\u724c"));
        else if (mRouteId != null && DownloadEstimateTime.isSupportedGTFSCity(mRouteId)) {
            tv2.setText(Translation.translation(mLanguage,
                    "\u9ede\u9078\u9810\u4f30\u5230\u7ad9\u6642\u9593\u53ef\u67e5\u8a62\u5168\u90e8\u6642\u523b\u8868" + nSpace(4) +
                            "\u9ede\u9078\u7ad9\u540d\u53ef\u770b\u516c\u8eca\u7ad9\u9644\u8fd1\u6709\u54ea\u4e9b\u5546\u5e97" + nSpace(4) +
                            "\u9577\u6309\u7ad9\u540d\u53ef\u52a0\u5165\u5e38\u7528\u7ad9\u724c",
                    "Click on estimate time to display all stop schedule. Click on stop name for nearby POI search. Long click on stop name to add a favorite stop."));
        } else
            tv2.setText(Translation
                    .translation(
                            mLanguage,
                            "\u9ede\u9078\u7ad9\u540d\u53ef\u770b\u516c\u8eca\u7ad9\u9644\u8fd1\u7684\u8cc7\u8a0a(\u516c\u8eca\u8f49\u4e58/\u81ea\u884c\u8eca\u79df\u501f/\u5546\u5e97\u7f8e\u98df/...)",
                            "Click stop name to explore nearby information(bus transfer/attractions/...)") + nSpace(5) + Translation.translation("\u9577\u6309\u7ad9\u540d\u53ef\u52a0\u5165\u5e38\u7528\u7ad9\u724c"));

        // Shows the hint row and scrolls its text, with a duration that showAnimation ties to the
        // text length.
        HorizontalScrollView svRouteStopHint = (HorizontalScrollView) findViewById(R.id.svRouteStopHint);
        svRouteStopHint.setVisibility(View.VISIBLE);
        showAnimation(tv2);
        // In the vertical layout the event banner stays hidden until refresh finds an event for
        // the route.
        if (!bShowHorizontal) {
            mScrollEvent = (HorizontalScrollView) findViewById(R.id.svRouteStopEvent);
            mScrollEvent.setVisibility(View.GONE);
        }
        // A route color from the database replaces the theme color set at the top of onCreate.
        if (mRouteId != null) {
            RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
            if (ri != null && ri.color != null && !ri.color.isEmpty())
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(ri.color)));
        }
        // Logs the route opening with the first city id, the serial number and the start position;
        // any failure is ignored.
        try {
            if (Config.cityId != null && Config.cityId.size() > 0 && mRouteId != null) {
                RouteInfo ri = ReadBusInfoDB.getRouteInfo(mRouteId);
                if (ri != null)
                    Cc.writeRouteLog(0, Config.cityId.get(0), Config.mSerialNo, mRouteId, ri.name, lag, log);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only an Intent carrying a "BusLocation" extra changes state, by replacing the route id and
     * the near-stop location id. Nothing here redraws the list, and an exception leaves the fields
     * as they were.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            Bundle b = intent.getExtras();
            if (b != null && b.containsKey("BusLocation")) {
                mRouteId = b.getString("RouteID");
                mNearStopLocationId = b.getString("LocationIcon");
            }

        } catch (Exception e) {

        }

    }

    /**
     * Overlay permission check when a settings screen returns. Below API 23 it is always allowed,
     * from API 23 Settings.canDrawOverlays decides, and from API 26 a false answer is checked
     * again with the canDrawOverlays probe, which adds and removes a test view.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            boolean allow = false;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    allow = true;
                }
            } else {
                allow = true;
            }
            if (!allow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (canDrawOverlays(this)) {
                    allow = true;
                }
            }
            // Both request codes act on the active adapter from chooseAdaptor; without permission
            // they only show a toast.
            AdaptorBusStop adapter = chooseAdaptor();
            if (requestCode == REQUEST_CODE_ARRIVALNOTIFICATION) {
                if (!allow) {
                    ToastCompat.makeText(this, Translation.translation(mLanguage,
                            "未開啟允許顯示在其它APP上層將無法使用本功能", "Permission is not allowed."),
                            0).show();
                } else {
                    if (adapter != null)
                        adapter.setArrivalTimeNotificationInside();
                }
            } else if (requestCode == REQUEST_CODE_CARNOTIFICATION) {
                if (!allow) {
                    ToastCompat.makeText(this, Translation.translation(mLanguage,
                            "未開啟允許顯示在其它APP上層將無法使用本功能", "Permission is not allowed."),
                            0).show();
                } else {
                    if (adapter != null)
                        adapter.getOnOffNotification();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates the stop menu layout once, using the English variant when mLanguage contains "en",
     * and returns the cached view on later calls. If inflation throws, bMapInitialized stays false
     * so the next call tries again, and this call returns the old value, which is null at first.
     */
    public View initializeGoogleMap() {
        try {
            if (bMapInitialized)
                return clickStopDialogView;
            LayoutInflater inflater = getLayoutInflater();
            if (mLanguage.toLowerCase().contains("en"))
                clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenuen, null);
            else
                clickStopDialogView = inflater.inflate(R.layout.adaptor_routestopmenu, null);
            bMapInitialized = true;
        } catch (Exception e) {

        }
        return clickStopDialogView;
    }

    /**
     * Takes one fix from a new GPSTracker, using the simulated position when MainActivity asks for
     * it, and stops tracking afterward. Returns (0,0) when no fix is available or anything throws.
     */
    public LatLng getCurrentLocation() {
        double lag = 0;
        double log = 0;
        try {
            GPSTracker gps = new GPSTracker(this, null); // 自行取得目前位置
            if (MainActivity.mUseSimulatedMyLocation)
                gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
            if (gps != null) {
                if (gps.canGetLocation()) {
                    lag = gps.getLatitude();
                    log = gps.getLongitude();
                }
            }
            gps.stopUsingGPS();
        } catch (Exception e) {
        }

        return new LatLng(lag, log);
    }


    /**
     * Returns n spaces; 0 or a negative n gives an empty string.
     */
    public String nSpace(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(" ");
        return sb.toString();
    }


    public void showAnimation(TextView tv) {
        try {
            tv.setSingleLine(true);
            String event = tv.getText().toString();
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.longlefttoright);
            // Scroll time is 10 s plus 200 ms per character past the fifteenth: a 40-character
            // hint gives 10000 + 25 × 200 = 15000 ms, and 15 characters or fewer give 10000 ms.
            int len = event.length() - 15;
            if (len < 0)
                len = 0;
            // 文字越長, 捲動時間越長
            int duration = 10000 + len * 200;
            animation.setDuration(duration);
            tv.startAnimation(animation);
        } catch (Exception e) {

        }

    }


    /**
     * The menu resource is picked by the first city id in Config.cityId, so that list must hold at
     * least one entry. The schedule and fare items are then shown or hidden per route below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (Config.cityId.get(0).equals("hkb"))
            inflater.inflate(R.menu.routestopmenuhkb, menu);
        else if (Config.cityId.get(0).equals("lon") || Pd.isNYCGroupCity(Config.cityId.get(0)))
            inflater.inflate(R.menu.routestopmenulondon, menu);
        else if (Config.cityId.get(0).equals("ptl"))
            inflater.inflate(R.menu.routestopmenuptl, menu);
        else if (Config.cityId.get(0).equals("sin"))
            inflater.inflate(R.menu.routestopmenusin, menu);
        else if (Config.cityId.get(0).equals("ire"))
            inflater.inflate(R.menu.routestopmenuire, menu);
        else if (Config.cityId.get(0).equals("wil"))
            inflater.inflate(R.menu.routestopmenuwil, menu);
        else if (Config.cityId.get(0).equals("bar") || DownloadEstimateTime.isSupportedGTFSCity(Config.cityId.get(0)))
            inflater.inflate(R.menu.routestopmenugfts, menu);
        else
            inflater.inflate(R.menu.routestopmenu, menu);

        try {
            // bHasBusSchedule starts true when the chosen menu has a schedule item at all.
            MenuItem menuItem = menu.findItem(R.id.routestopmenu_schedule);
            if (menuItem != null) {
                bHasBusSchedule = true;
            }
        } catch (Exception e) {
        }


        // Route families with a schedule source keep the item visible through the empty statement.
        // This list must match the prefixes handled in showRouteSchedule, or the item would be
        // shown for a route it cannot serve, or hidden for one it can.
        if (mRouteId != null && (mRouteId.startsWith("kmr") || mRouteId.startsWith("tam")
                || mRouteId.startsWith("tpe") || mRouteId.startsWith("ntp") || mRouteId.startsWith("kee")
                || mRouteId.startsWith("int") || mRouteId.startsWith("tao") || mRouteId.startsWith("tan")
                || mRouteId.startsWith("tch") || mRouteId.startsWith("hsc") || mRouteId.startsWith("hsn")
                || mRouteId.startsWith("mia") || mRouteId.startsWith("chc") || mRouteId.startsWith("nan")
                || mRouteId.startsWith("cyi") || mRouteId.startsWith("yun") || mRouteId.startsWith("cyc")
                || mRouteId.startsWith("pin") || mRouteId.startsWith("hua") || mRouteId.startsWith("tai")
                || mRouteId.startsWith("yil") || mRouteId.startsWith("ksn") || mRouteId.startsWith("lon") 
                || mRouteId.startsWith("kin") || mRouteId.startsWith("len")))
            ;
        else {
            MenuItem menuItem = menu.findItem(R.id.routestopmenu_schedule);
            if (menuItem != null) {
                menuItem.setVisible(false);
                bHasBusSchedule = false;
            }
        }

        try {
            // The fare item is shown only for intercity-fare routes and "hkb" routes. When it is
            // shown it replaces the route map item and gets a translated title and an icon for the
            // language.
            MenuItem menuItem = menu.findItem(R.id.routestopmenu_busfare);
            if (menuItem != null) {
                MenuItem mi2 = menu.findItem(R.id.routestopmenu_routemap);
                if (!Config.isIntercityFareCity(mRouteId) && !mRouteId.startsWith("hkb"))
                    menuItem.setVisible(false);
                else {
                    if (mi2 != null)
                        mi2.setVisible(false);

                    menuItem.setTitle(Translation.translation(mLanguage, "票價", "Fare"));
                    if (mLanguage.toLowerCase().contains("en"))
                        menuItem.setIcon(mContext.getResources().getDrawable(R.drawable.fareen128));
                    else
                        menuItem.setIcon(mContext.getResources().getDrawable(R.drawable.fare128));

                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses estimate downloads while the screen is hidden and empties the queue for families
        // that used it; onResume queues the stops again.
        if (Config.downloadEstimateTime != null) {
            Config.downloadEstimateTime.pauseDownload();
            try {
                if (Config.downloadEstimateTime != null
                        && !mRouteId.startsWith("bru")
                        && !mRouteId.startsWith("smr")
                        && !Pd.isNYCGroupCity(mRouteId)
                        && !mRouteId.startsWith("cta")
                        && !mRouteId.startsWith("bar")
                        && !mRouteId.startsWith("wil")
                        && !mRouteId.startsWith("ire")
                        && !mRouteId.startsWith("lot")
                        ) {
                    Config.downloadEstimateTime.clearDownloadQueue();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Config.downloadEstimateTime != null)
            Config.downloadEstimateTime.resumeDownload(mRouteId);

        // The first onResume after onCreate only resumes downloads, because onCreate already
        // queued the stops and started the tasks. Later ones queue again, set bFirstTime so the
        // route event shows again, and fetch vehicles and estimated departures anew.
        if (onCreateFlag)
            onCreateFlag = false;
        else {
            try {
                bFirstTime = true;
                if (Config.downloadEstimateTime != null && !mRouteId.startsWith("bru") &&
                        !mRouteId.startsWith("smr") &&
                        !Pd.isNYCGroupCity(mRouteId) &&
                        !mRouteId.startsWith("cta") &&
                        !mRouteId.startsWith("bar") &&
                        !mRouteId.startsWith("wil") &&
                        !mRouteId.startsWith("ire") &&
                        !mRouteId.startsWith("lot")
                        ) {
                    Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
                }
                new ProcessBusNearStopTask(mRouteId).execute();
                new ProcessBusEstimateDepartTimeTask().execute();
            } catch (Exception e) {
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Timers are cancelled before finish so their threads stop posting to this
                // activity's handlers.
                cancelTimer();
                finish();
                break;
            case R.id.routestopmenu_schedule:
                showRouteSchedule();
                break;
            case R.id.routestopmenu_map:
                // Vehicle positions are fetched first, and the map opens in clickMap when the task
                // ends.
                new DownloadBusLocationInfo(mRouteId).execute();
                break;
            case R.id.routestopmenu_busfare:
                // Fare for the first stop of the active adapter: "tch" routes open a separate
                // screen, and the others show the adapter's fare dialog.
                try {
                    AdaptorBusStop adapter = chooseAdaptor();
                    if (adapter != null) {
                        StopInfo si = (StopInfo) adapter.getItem(0);
                        if (si != null) {
                            if (si.routeId.startsWith("tch")) {
                                Intent intent = new Intent(mContext, MRTMapActivity.class);
                                intent.putExtra("RouteID", si.routeId);
                                intent.putExtra("Title", Translation.translation(mLanguage, "公車票價", "Bus Fare"));
                                intent.putExtra("Language", mLanguage);
                                mContext.startActivity(intent);
                            } else
                                adapter.showMRTFareInfo(si, "");
                        }
                    }
                } catch (Exception e) {
                }

                break;
            case R.id.routestopmenu_routemap:
                new DownLoadBusRouteMapTask(mRouteId).execute();
                break;
        }
        return true;
    }

    /**
     * Meaningful only after onCreateOptionsMenu has run; before that it is false.
     */
    public boolean hasBusSchedule() {
        return bHasBusSchedule;
    }

    /**
     * Route timetable: two families open a web page in the browser, the families listed below
     * download it with the current direction as "0" or "1", and other routes get nothing.
     */
    public void showRouteSchedule() {
        try {
            // 顯示路線班表
            if (mRouteId != null && mRouteId.startsWith("kmr")) {
                String url = "http://www.krtc.com.tw/train_info/train_timetable.aspx";
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else if (mRouteId != null && mRouteId.startsWith("tam")) {
                String url = "https://www.tymetro.com.tw/cht/index.php?code=list&flag=detail&ids=56&article_id=510";
                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } else if (mRouteId != null
                    && (mRouteId.startsWith("tpe") || mRouteId.startsWith("ntp")
                            || mRouteId.startsWith("kee") || mRouteId.startsWith("int") || mRouteId.startsWith("tao")
                            || mRouteId.startsWith("tan") || mRouteId.startsWith("tch") || mRouteId.startsWith("hsc")
                            || mRouteId.startsWith("hsn") || mRouteId.startsWith("mia") || mRouteId.startsWith("chc")
                            || mRouteId.startsWith("nan") || mRouteId.startsWith("cyi") || mRouteId.startsWith("yun")
                            || mRouteId.startsWith("cyc") || mRouteId.startsWith("pin") || mRouteId.startsWith("hua")
                            || mRouteId.startsWith("tai") || mRouteId.startsWith("yil") || mRouteId.startsWith("ksn")
                            || mRouteId.startsWith("lon") || mRouteId.startsWith("kin") || mRouteId.startsWith("len"))) {
                new DownLoadBusScheduleTask(mRouteId, mRouteName, mGoBack + "").execute();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Looks up a route map address in the background, trying Gr.downloadRouteMapUrl first and then
     * BusRouteMap.getUrl with the activity's route name. It opens the address in the browser, or
     * shows a toast when both give nothing.
     */
    private class DownLoadBusRouteMapTask extends AsyncTask<Void, Void, String> {
        String mRouteId;

        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            // A transparent window with a custom progress layout replaces the default dialog look.
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        public DownLoadBusRouteMapTask(String routeId) {
            mRouteId = routeId;
        }

        @Override
        protected String doInBackground(Void... NoUse) {
            String urlOfImage = Gr.downloadRouteMapUrl(mRouteId);
            if (urlOfImage == null || urlOfImage.isEmpty())
                urlOfImage = BusRouteMap.getUrl(mRouteId, mRouteName);
            return urlOfImage;
        }

        @Override
        protected void onPostExecute(String url) {
            if (barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
            if (url != null && !url.isEmpty()) {
                try {
                    Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (Exception e) {

                }

            } else
                ToastCompat.makeText(mContext, Translation.translation("查無路線圖"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads a timetable string for one route and direction. Its fields shadow the activity's
     * mRouteId and mRouteName, while showBusSchedule later titles the dialog with the activity's
     * mRouteName.
     */
    private class DownLoadBusScheduleTask extends AsyncTask<Void, Void, String> {
        String mRouteId;
        String mRouteName;
        String mDirection;

        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        public DownLoadBusScheduleTask(String routeId, String routeName, String direction) {
            mRouteId = routeId;
            mRouteName = routeName;
            mDirection = direction;
        }

        @Override
        protected String doInBackground(Void... NoUse) {
            String schedule = "";
            try {
                // For "kin" routes the name argument becomes a direction label: the translated
                // direction word plus the route's destination for direction "0", or its departure
                // otherwise. For "tch" it becomes the marker "urlonly". Any exception leaves
                // schedule empty, which onPostExecute reports with a toast.
                if (mRouteId.startsWith("kin")) {
                    RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
                    if (mDirection.equals("0"))
                        mRouteName = rInfo.destination;
                    else
                        mRouteName = rInfo.departure;
                    mRouteName = Translation.translation("往") + " " + mRouteName;
                }
                if (mRouteId.startsWith("tch"))
                    mRouteName = "urlonly";
                schedule = DownloadEstimateTime.getBusSchedule(mRouteId, mRouteName, mDirection);
            } catch (Exception e) {

            }
            return schedule;

        }

        @Override
        protected void onPostExecute(String schedule) {
            try {
                if (barProgressDialog != null && barProgressDialog.isShowing())
                    barProgressDialog.dismiss();
                // Only a non-empty result reaches showBusSchedule.
                if (!schedule.isEmpty())
                    showBusSchedule(mRouteId, schedule);
                else
                    ToastCompat.makeText(mContext, Translation.translation("查無排班表"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }

        }
    }

    /**
     * Fetches vehicle positions for the route and hands them to clickMap. A null result becomes an
     * empty list, so the map can still open with stops only.
     */
    private class DownloadBusLocationInfo extends AsyncTask<Void, Void, ArrayList<BusLocationInfo>> {
        String mRouteId;

        public DownloadBusLocationInfo(String routeId) {
            mRouteId = routeId;
        }

        protected void onPreExecute() {
            barProgressDialog = ProgressDialog.show(RouteStopActivity.this, null, null, true);
            barProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            barProgressDialog.setContentView(R.layout.progress_bar);

        }

        @Override
        protected ArrayList<BusLocationInfo> doInBackground(Void... NoUse) {
            ArrayList<BusLocationInfo> busLocationInfoList = Gr.getBusLocation(mRouteId);
            if (busLocationInfoList == null)
                busLocationInfoList = new ArrayList<BusLocationInfo>();
            return busLocationInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<BusLocationInfo> busLocationInfoList) {
            if (barProgressDialog != null && barProgressDialog.isShowing())
                barProgressDialog.dismiss();
            RouteStopActivity.this.clickMap(busLocationInfoList);

        }
    }

    /**
     * Opens the map for the current direction. Stops and vehicles are filtered by mGoBack, slot 0
     * of the parallel arrays is the current position from lag/log, and the stops follow, numbered
     * from 1: with three stops the arrays hold 4 entries, and the first stop's name reads "[1] "
     * plus its name.
     */
    public void clickMap(ArrayList<BusLocationInfo> busLocationInfoList) {
        ArrayList<StopInfo> stopInfoListFilter = new ArrayList<StopInfo>();
        ArrayList<BusLocationInfo> busLocationInfoListFilter = new ArrayList<BusLocationInfo>();
        // goBack is parsed as an int here, so every stop's goBack must be numeric or the whole
        // call throws.
        for (StopInfo stopInfo : stopInfoList)
            if (Integer.parseInt(stopInfo.goBack) == mGoBack)
                stopInfoListFilter.add(stopInfo);
        for (BusLocationInfo bl : busLocationInfoList)
            if (bl.direction == mGoBack)
                busLocationInfoListFilter.add(bl);

        String name[] = new String[stopInfoListFilter.size() + 1];
        double lati[] = new double[stopInfoListFilter.size() + 1];
        double logi[] = new double[stopInfoListFilter.size() + 1];
        // 目前位置 + route stop
        name[0] = Translation.translation("目前位置");
        lati[0] = lag;
        logi[0] = log;

        for (int i = 0; i < stopInfoListFilter.size(); i++) {
            name[i + 1] = "[" + (i + 1) + "] " + stopInfoListFilter.get(i).name();
            lati[i + 1] = stopInfoListFilter.get(i).lat();
            logi[i + 1] = stopInfoListFilter.get(i).log();
        }

        // The nearest-stop distance decides the camera focus below; with no stops it stays at
        // 999999999.
        double distance = minDistanceFromHere(lag, log, stopInfoListFilter);

        Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
        String temp = "";
        String rId = "";
        String routeName = "";
        RouteInfo rInfo;
        String busdirection = "";
        // The title is the route name, an optional direction label and a translated suffix; the
        // direction part is dropped when RouteInfo gives no name for this direction.
        if (stopInfoListFilter.size() > 0) {
            rId = stopInfoListFilter.get(0).routeId;
            routeName = stopInfoListFilter.get(0).routeName();
            rInfo = ReadBusInfoDB.getRouteInfo(rId);
            if (rInfo != null) {
                if (mGoBack == 0)
                    temp = rInfo.destination;
                else
                    temp = rInfo.departure;
            }
            if (!temp.isEmpty())
                busdirection = " " + Translation.translation("往") + " " + temp + " ";

            if (rInfo != null)
                intent.putExtra("Title", routeName + busdirection + Translation.translation("公車站牌位置"));
            else
                intent.putExtra("Title", routeName + Translation.translation("公車站牌位置"));
        } else
            intent.putExtra("Title", Translation.translation("公車站牌位置"));
        intent.putExtra("StopName", name);
        intent.putExtra("Lagitude", lati);
        intent.putExtra("Logitude", logi);
        intent.putExtra("Language", mLanguage);
        // Under 500 the focus extras are the whole arrays, so the map can show the user and all
        // stops. Otherwise they are the first stop's single coordinates, and with no stops no
        // focus is sent.
        if (distance < 500) {
            intent.putExtra("FocusLagitude", lati);
            intent.putExtra("FocusLogitude", logi);
        } else if (stopInfoListFilter.size() > 0) {
            intent.putExtra("FocusLagitude", stopInfoListFilter.get(0).lat());
            intent.putExtra("FocusLogitude", stopInfoListFilter.get(0).log());
        }

        intent.putExtra("DetailMarker", false);
        intent.putExtra("BusLocation", busLocationInfoListFilter);
        mContext.startActivity(intent);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops all refresh timers so that none keeps firing after the activity is gone.
        cancelTimer();
    }

    /**
     * Draws or refreshes the stop list for a direction and sets the action bar title. refreshFlag
     * false builds new adapters, true only gives the existing ones new data. Any exception ends in
     * a toast saying stop data is temporarily unavailable.
     */
    public void showRouteStop(int goBackIn, boolean refreshFlag) {
        try {
            String destinationName;

            String title = "";
            if (stopInfoList.size() > 0) {
                int nDir0 = 0;
                int nDir1 = 0;
                // Counts the stops of each direction; if one direction has none, mGoBack is forced
                // to the other. With 12 "0" stops and no "1" stops, mGoBack becomes 0 even when 1
                // was asked for.
                for (int i = 0; i < stopInfoList.size(); i++) {
                    if (stopInfoList.get(i).goBack.equals("0"))
                        nDir0++;
                    if (stopInfoList.get(i).goBack.equals("1"))
                        nDir1++;
                }
                if (nDir0 == 0)// 如果DB中, 沒有判斷為去程資料的話, Default為返程
                    mGoBack = 1;
                if (nDir1 == 0)// 如果DB中, 沒有判斷為返程資料的話, Default為去程
                    mGoBack = 0;

                title = stopInfoList.get(0).routeName();

                String rId = stopInfoList.get(0).routeId;
                // For "ptl" only the text before the first space of the route name is kept.
                if (rId.startsWith("ptl")) {
                    title = title.split(" ")[0];
                }

                destinationName = "";
                RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);

                // A long name from the database takes the place of the direction suffix.
                if (rInfo != null && rInfo.longName != null) {
                    title += " " + rInfo.longName;
                } else {
                    // For "lon" routes the direction-0 terminus is the stop at index nDir0-1 and
                    // the direction-1 terminus is the last stop, which requires all direction-0
                    // stops to come first in the list.
                    if (rId.startsWith("lon")) {
                        if (mGoBack == 0 && nDir0 > 0)
                            destinationName = stopInfoList.get(nDir0 - 1).name();
                        if (mGoBack == 1 && nDir1 > 0)
                            destinationName = stopInfoList.get(stopInfoList.size() - 1).name();
                    } else if (rInfo != null) {
                        if (mGoBack == 0)
                            destinationName = rInfo.destination;
                        else
                            destinationName = rInfo.departure;
                    }
                    // Text from "##" on is removed; for "smr" routes that part of the destination
                    // or departure holds the direction code that showSingaporeMRTSchedule uses.
                    if (mRouteId.startsWith("smr"))
                        destinationName = destinationName.replaceAll("##.*", "");

                    String destination = " " + Translation.translation("往") + " " + destinationName;
                    // The suffix is added only when destinationName is non-empty, that is, when
                    // destination differs from the bare prefix.
                    if (!destination.equals(" " + Translation.translation("往") + " "))
                        title += destination;
                }
                // These families replace whatever title was built above with a fixed form. "ttc"
                // needs a RouteInfo, and without one the exception ends in the toast.
                if (mRouteId.startsWith("lot")) {
                    title = stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("los")) {
                    title = "Lametro - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("lat")) {
                    title = "Lametro Rail - " + stopInfoList.get(0).routeName();
                }

                if (mRouteId.startsWith("sfm")) {
                    title = "SF Muni - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("sep")) {
                    title = "SEPTA - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("act")) {
                    title = "AC Transit - " + stopInfoList.get(0).routeName();
                }
                if (mRouteId.startsWith("ttc")) {
                    title = rInfo.longName;
                }
            }
            // Horizontal mode shows only the route name, since both directions are on screen; an
            // empty list makes get(0) throw and ends in the toast.
            if (bShowHorizontal)
                title = stopInfoList.get(0).routeName();

            getActionBar().setTitle(title);

            // 找出目前位置附近的站牌位置
            stopLocationId = Util.getNearestStopLocation(lag, log, Util.NearestThreshold);
            // Nearby stops are searched again on every draw, and a location id set by onNewIntent
            // replaces the search result.
            if (mNearStopLocationId != null) {
                stopLocationId = new ArrayList<String>();
                stopLocationId.add(mNearStopLocationId);
            }
            // For inputs 0 or 1 these two checks make goBackIn equal to mGoBack, so a direction
            // forced above wins over the caller's choice.
            if (goBackIn == 0 && mGoBack == 1)
                goBackIn = 1;
            else if (goBackIn == 1 && mGoBack == 0)
                goBackIn = 0;
            String goBack = goBackIn + "";
            if (bShowHorizontal) {
                showRouteStopHorizontal(refreshFlag);
            } else {
                if (!refreshFlag) {
                    // New adapter for the current direction with the latest vehicles, fare
                    // segments and departure info; setting it makes the list start again from the
                    // top.
                    AdaptorBusStop adapter = new AdaptorBusStop(this, this, this, stopInfoList, stopLocationId,
                            goBack, mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
                    adapterNotHorizontal = adapter;
                    lv.setAdapter(adapter);
                    int index = RecentFontSize.getFontIndex();
                    // Linked-line families and the extra and middle font styles are drawn without
                    // divider lines.
                    if (RouteStopActivity.bUsedLinkedLineArrival(mRouteId)
                            || RecentFontSize.isExtraStyle(index) || RecentFontSize.isMiddleType(index)) {
                        lv.setDivider(null);
                        lv.setDividerHeight(0);
                    }

                    // A long press on a stop opens the favorites context menu built in
                    // onCreateContextMenu.
                    registerForContextMenu(lv);
                    showRouteDestinationDeparture(stopInfoList);
                    // Scrolls once to the stop passed in the Intent and clears mStopId so that
                    // later redraws do not jump back; an id that is not in this direction selects
                    // nothing.
                    if (mStopId != null) {
                        try {
                            int selectedStop = -1;
                            ArrayList<StopInfo> stInfoList = adapter.getStopInfoList();
                            for (int i = 0; i < stInfoList.size(); i++) {
                                if (stInfoList.get(i).stopId.equals(mStopId)) {
                                    selectedStop = i;
                                    break;
                                }
                            }
                            if (selectedStop != -1)
                                lv.setSelection(selectedStop);
                            mStopId = null;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Refresh path: the same adapter gets new data, so the list keeps its scroll
                    // position.
                    if (adapterNotHorizontal != null) {
                        adapterNotHorizontal.setData(stopInfoList, stopLocationId, goBack, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
                        adapterNotHorizontal.notifyDataSetChanged();
                    }
                }
                lv.setOnItemClickListener(lvclickStop);
                // Order matters: showDirectionText writes the route's direction line first, and
                // showBusFrequency may then overwrite it with the first and last bus times.
                showDirectionText();

                showBusFrequency();
                refineStartTime();

            }
        } catch (Exception e) {
            try {
                ToastCompat.makeText(mContext,
                        Translation.translation(mLanguage, "暫時查無公車站牌資訊,請待會兒再試一次",
                                "Bus stop information are temporary unavailable, please try again later!"),
                        1).show();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Shows the direction line only when the route has a real long name, neither empty nor "-";
     * the destination is used for direction 0 and the departure otherwise.
     */
    public void showDirectionText() {
        if (mRouteId != null) {
            RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(mRouteId);
            if (rInfo != null && rInfo.longName != null
                    && !rInfo.longName.isEmpty() && !rInfo.longName.equals("-")) {
                tvRouteStopDirection.setVisibility(View.VISIBLE);
                if (mGoBack == 0)
                    tvRouteStopDirection.setText(Translation.translation("往") + " " + rInfo.destination);
                else
                    tvRouteStopDirection.setText(Translation.translation("往") + " " + rInfo.departure);
            }
        }
    }

    /**
     * Labels the two direction buttons of the vertical layout. "lot" and LOS-group routes hide
     * both buttons, and a direction with no stops or no name gets an INVISIBLE button, which keeps
     * its place in the row.
     */
    public void showRouteDestinationDeparture(ArrayList<StopInfo> stopInfoList) {
        if (mRouteId.startsWith("lot") ||
                Pd.isLOSGroupCity(mRouteId)
        ) {
            btnRouteStopToDestination.setVisibility(View.GONE);
            btnRouteStopToDeparture.setVisibility(View.GONE);
            return;
        }
        FontFace.setFont(mLanguage, mContext, btnRouteStopToDestination);
        FontFace.setFont(mLanguage, mContext, btnRouteStopToDeparture);
        if (stopInfoList.size() > 0) {
            int nDir0 = 0;
            int nDir1 = 0;
            for (int i = 0; i < stopInfoList.size(); i++) {
                if (stopInfoList.get(i).goBack.equals("0"))
                    nDir0++;
                if (stopInfoList.get(i).goBack.equals("1"))
                    nDir1++;
            }
            String rId = stopInfoList.get(0).routeId;
            // For "lon" the labels come from stop names, with the same ordering requirement as in
            // showRouteStop.
            if (rId.startsWith("lon")) {
                String destination = "";
                String departure = "";
                if (nDir0 > 0)
                    destination = stopInfoList.get(nDir0 - 1).name();
                if (nDir1 > 0)
                    departure = stopInfoList.get(stopInfoList.size() - 1).name();

                if (destination.isEmpty() || nDir0 == 0)
                    btnRouteStopToDestination.setVisibility(View.INVISIBLE);
                else
                    btnRouteStopToDestination.setText(Translation.translation("往") + " " + destination);
                if (departure.isEmpty() || nDir1 == 0)
                    btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
                else
                    btnRouteStopToDeparture.setText(Translation.translation("往") + " " + departure);
            } else {
                RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);
                if (rInfo != null) {
                    // For "smr" only the stop count decides visibility, and the "##" part of the
                    // name is stripped.
                    if (rInfo.routeId.startsWith("smr")) {
                        if (nDir0 > 0)
                            btnRouteStopToDestination.setText(Translation.translation("往") + " " + rInfo.destination.replaceAll("##.*", ""));
                        else
                            btnRouteStopToDestination.setVisibility(View.INVISIBLE);
                        if (nDir1 > 0)
                            btnRouteStopToDeparture.setText(Translation.translation("往") + " " + rInfo.departure.replaceAll("##.*", ""));
                        else
                            btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
                    } else {
                        if (rInfo.destination.isEmpty() || nDir0 == 0)
                            btnRouteStopToDestination.setVisibility(View.INVISIBLE);
                        else
                            btnRouteStopToDestination.setText(Translation.translation("往") + " " + rInfo.destination);
                        if (rInfo.departure.isEmpty() || nDir1 == 0)
                            btnRouteStopToDeparture.setVisibility(View.INVISIBLE);
                        else
                            btnRouteStopToDeparture.setText(Translation.translation("往") + " " + rInfo.departure);
                    }
                }
            }
            // Subhead-size text is used only for non-English, non-small-font, non-GTFS cities. The
            // others get the small size.
            if (!mLanguage.toLowerCase().contains("en") && !Config.bDisplaySmallFont
                    && !DownloadEstimateTime.isSupportedGTFSCity(Config.cityId.get(0))) {
                btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
                btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.abc_text_size_subhead_material));
            } else {
                btnRouteStopToDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.abc_text_size_small_material));
                btnRouteStopToDeparture.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.abc_text_size_small_material));
            }

            // Direction icons appear only when both directions have stops and the language
            // contains "zh".
            if (nDir1 > 0 && nDir0 > 0 && mLanguage.toLowerCase().contains("zh")) {
                btnRouteStopToDestination.setCompoundDrawablesWithIntrinsicBounds(R.drawable.smallbusgo, 0, 0, 0);
                btnRouteStopToDeparture.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.smallbusback, 0);
            }
        }
    }

    /**
     * Each button gets its own Drawable loaded from the same resource; goBackIn only decides which
     * of the two objects goes to which button.
     */
    public void showRouteDestinationDepartureBtnBackground(int goBackIn) {
        Drawable d1 = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
        Drawable d2 = getResources().getDrawable(R.drawable.roundcornerforbusdirection);
        if (goBackIn == 0) {
            btnRouteStopToDestination.setBackgroundDrawable(d1);
            btnRouteStopToDeparture.setBackgroundDrawable(d2);
        } else {
            btnRouteStopToDestination.setBackgroundDrawable(d2);
            btnRouteStopToDeparture.setBackgroundDrawable(d1);
        }
    }


    // 按下站牌時交由 adapter 處理
    public void clickStop(AdaptorBusStop adapter, View view, StopInfo stopInfo) {
        // The adapter may be null before the list is built, and the click is then ignored.
        if (adapter != null)
            adapter.clickStop(view, stopInfo);
    }

    /**
     * Single-stop wrapper for the list version below.
     */
    public void showStopInfoMap(StopInfo stopInfo) {
        ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
        stopInfoList.add(stopInfo);
        showStopInfoMap(stopInfoList);

    }

    /**
     * Same map launch as clickMap, but for any list of stops: there is no direction filter and no
     * numbering, and the title uses the first stop's name. A null list opens nothing.
     */
    public void showStopInfoMap(ArrayList<StopInfo> stopInfoList) {
        if (stopInfoList != null) {
            String stopName = "";
            if (stopInfoList.size() > 0)
                stopName = stopInfoList.get(0).name();
            String name[] = new String[stopInfoList.size() + 1];
            double lati[] = new double[stopInfoList.size() + 1];
            double logi[] = new double[stopInfoList.size() + 1];

            name[0] = Translation.translation("目前位置");
            lati[0] = lag;
            logi[0] = log;

            for (int i = 0; i < stopInfoList.size(); i++) {
                name[i + 1] = stopInfoList.get(i).name();
                lati[i + 1] = stopInfoList.get(i).lat();
                logi[i + 1] = stopInfoList.get(i).log();
            }

            double distance = minDistanceFromHere(lag, log, stopInfoList);
            Intent intent = new Intent(mContext, BasicMapDemoActivity.class);
            intent.putExtra("Title", stopName + " " + Translation.translation("公車站牌位置"));
            intent.putExtra("StopName", name);
            intent.putExtra("Lagitude", lati);
            intent.putExtra("Logitude", logi);
            intent.putExtra("Language", mLanguage);
            if (distance < 500) {
                intent.putExtra("FocusLagitude", lati);
                intent.putExtra("FocusLogitude", logi);
            } else if (stopInfoList.size() > 0) {
                intent.putExtra("FocusLagitude", stopInfoList.get(0).lat());
                intent.putExtra("FocusLogitude", stopInfoList.get(0).log());
            }

            intent.putExtra("DetailMarker", false);

            mContext.startActivity(intent);
        }

    }

    // shows only one specified, name is stop name
    public void showStopMapActivity(String stopName) {
        // Opens a one-marker map for the first stop found under this name, with DetailMarker and
        // LocationIcon set. A null result opens nothing, and the list must hold at least one stop.
        Intent intent = new Intent(mContext,
                BasicMapDemoActivity.class);

        ArrayList<StopInfo> siList = ReadStopInfo
                .getStopInfoByStopName(stopName);
        if (siList != null) {
            String name[] = new String[1];
            name[0] = stopName;
            double lat[] = new double[1];
            lat[0] = siList.get(0).lat();
            double log[] = new double[1];
            log[0] = siList.get(0).log();

            intent.putExtra("Title", stopName + " "
                    + Translation.translation("站牌位置"));
            intent.putExtra("StopName", name);
            intent.putExtra("Lagitude", lat);
            intent.putExtra("Logitude", log);
            intent.putExtra("Language", mLanguage);
            intent.putExtra("DetailMarker", true);
            intent.putExtra("LocationIcon", true);

            mContext.startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set for every view, but items are added only for the vertical stop list;
        // the English menu is used only when mLanguage is exactly "En".
        menu.setHeaderTitle(Translation.translation("常用站牌"));
        menu.setHeaderIcon(R.drawable.favorite48);
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.lvRouteStopDetaiInfo) {

            MenuInflater inflater = getMenuInflater();
            if (mLanguage.equals("En"))
                inflater.inflate(R.menu.arrivalbusadditemmenuen, menu);
            else
                inflater.inflate(R.menu.arrivalbusadditemmenu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Adds the long-pressed stop to a favorite folder under the key stopId:routeId, together
        // with its location id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.arrivalbusitemmenu_add:
                AdaptorBusStop adapter = chooseAdaptor();
                StopInfo stopInfo = (StopInfo) adapter.getItem(info.position);
                if (stopInfo != null) {
                    SelectFavoriteStopFolder sfs = new SelectFavoriteStopFolder();
                    sfs.showFavoriteStopFolder(mActivity, mContext, mLanguage, stopInfo.stopId + ":" + stopInfo.routeId, stopInfo.stopLocationId, null);

                }

                break;
            default:
                result = super.onContextItemSelected(item);
                break;

        }

        return result;
    }


    /**
     * Resets the countdown, then cancels and drops all four timers; a later call finds nulls and
     * only resets refreshTimer.
     */
    public void cancelTimer() {
        try {
            refreshTimer = Config.RefreshTime;
            if (timer1 != null)
                timer1.cancel();
            if (timer2 != null)
                timer2.cancel();
            if (timer3 != null)
                timer3.cancel();
            if (timer4 != null)
                timer4.cancel();
            timer1 = null;
            timer2 = null;
            timer3 = null;
            timer4 = null;

        } catch (Exception e) {
        }
    }

    /**
     * Starts the four repeating timers: a full refresh every Config.RefreshTime seconds, a label
     * tick every 500 ms, vehicle positions every 10 s and estimated departures every 20 s, each
     * first firing after one period.
     */
    public void setupRefreshTimer() {
        try {
            refreshTimer = Config.RefreshTime;
            refreshTimerCount = 0;
            timer1 = new Timer();
            timer1.schedule(new timerRefresh(), refreshTimer * 1000, refreshTimer * 1000);
            timer2 = new Timer();
            timer2.schedule(new timerUpdateMsg(), 500, 500);
            timer3 = new Timer();
            timer3.schedule(new timerDownloadCarPos(), 10000, 10000);
            timer4 = new Timer();
            timer4.schedule(new timerDownloadLastDepart(), 20000, 20000);
        } catch (Exception e) {
        }
    }

    /**
     * Timer tasks run on their timer's own thread. These only post a message, and the Handler,
     * created together with this activity, runs the work on the main thread.
     */
    public class timerRefresh extends TimerTask {
        public void run() {
            refreshHandler.obtainMessage(1).sendToTarget();
        }
    }

    public class timerUpdateMsg extends TimerTask {
        public void run() {
            refreshMsgHandler.obtainMessage(1).sendToTarget();
        }
    }

    public class timerDownloadCarPos extends TimerTask {
        public void run() {
            try {
                // The download runs on the timer thread. The adapters are updated only when the
                // new map's text form differs from the current one, and a null on either side
                // counts as a change.
                HashMap<String, HashSet<String>> _mBusNearStopInfo = getBusNearStopInfo();
                boolean bSameBusNearStop = false;
                if (mBusNearStopInfo != null && _mBusNearStopInfo != null)
                    if (mBusNearStopInfo.toString().equals(_mBusNearStopInfo.toString()))
                        bSameBusNearStop = true;
                if (!bSameBusNearStop) {
                    mBusNearStopInfo = _mBusNearStopInfo;
                    refreshUpdateAdapterHandler.obtainMessage(1).sendToTarget();
                }
            } catch (Exception e) {

            }
        }
    }

    // 更新下次發車
    public class timerDownloadLastDepart extends TimerTask {
        public void run() {
            try {
                // Only the vertical list shows estimated departures, and only when its adapter
                // reports having that info; a changed answer is stored and then applied on the
                // main thread.
                if (!bShowHorizontal) {
                    AdaptorBusStop adapter = adapterNotHorizontal;
                    if (adapter != null && adapter.hasEstimatedDepartInfo()) {
                        String _strEstimatedDepart = getEstimatedDepartInfo(mRouteId);
                        boolean bSameEstimatedDepart = false;
                        if (_strEstimatedDepart != null && mStrEstimatedDepart != null)
                            if (_strEstimatedDepart.equals(mStrEstimatedDepart))
                                bSameEstimatedDepart = true;
                        if (!bSameEstimatedDepart) {
                            mStrEstimatedDepart = _strEstimatedDepart;
                            refreshUpdateLastDepartHandler.obtainMessage(1).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public Handler refreshUpdateAdapterHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateCarPosition();
        }
    };

    public Handler refreshUpdateLastDepartHandler = new Handler() {
        public void handleMessage(Message msg) {
            updateLastDepartInfo();
        }
    };

    /**
     * Pushes the current vehicle map and departure text into every live adapter and redraws them;
     * Util.refreshArrivalTime runs on the whole stopInfoList once per adapter.
     */
    public void updateCarPosition() {
        try {
            AdaptorBusStop[] adapters;
            if (bShowHorizontal)
                adapters = new AdaptorBusStop[]{adaptor0, adaptor1};
            else
                adapters = new AdaptorBusStop[]{adapterNotHorizontal};
            for (AdaptorBusStop adapteri : adapters) {
                if (adapteri != null) {
                    Util.refreshArrivalTime(stopInfoList);
                    adapteri.setBusNearStopInfo(mBusNearStopInfo);
                    adapteri.setEstimatedDepart(mStrEstimatedDepart);
                    adapteri.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Applies the current departure text to the vertical list and reads its notice;
     * showAlertMessage shows such a notice at most once.
     */
    public void updateLastDepartInfo() {
        try {

            if (!bShowHorizontal) {
                AdaptorBusStop adapter = adapterNotHorizontal;
                if (adapter != null) {
                    Util.refreshArrivalTime(stopInfoList);
                    adapter.setEstimatedDepart(mStrEstimatedDepart);
                    adapter.notifyDataSetChanged();
                    if (mStrEstimatedDepart != null) {
                        try {
                            JSONObject jObj = new JSONObject(mStrEstimatedDepart);
                            String msgTw = "";
                            String msgEn = "";
                            try { msgTw = jObj.getString("msgtw"); } catch (Exception e) {}
                            try { msgEn = jObj.getString("msgen"); } catch (Exception e) {}
                            // A notice given in only one language is used for both: an answer with
                            // only "msgen" shows that text in both slots.
                            if (msgTw.isEmpty() && !msgEn.isEmpty())
                            	msgTw = msgEn;
                            else if (!msgTw.isEmpty() && msgEn.isEmpty())
                            	msgEn = msgTw;
                            if (!msgTw.isEmpty() && !msgEn.isEmpty()) {
                            	showAlertMessage(msgTw,  msgEn);
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs every 500 ms: it shows the seconds left, lowers refreshTimer on every other tick and
     * redraws while the route's estimate downloads are incomplete. With Config.RefreshTime 20 the
     * label reads 20, 19, 19, 18, 18 and so on, and holds at 0 until refreshHandler resets it.
     */
    public Handler refreshMsgHandler = new Handler() {
        // 在Handler裡向主執行緒傳送訊息
        public void handleMessage(Message msg) {
            TextView tv = (TextView) findViewById(R.id.tvRouteStopUpdateMsg);
            tv.setText(Translation.translation("離下次資料更新") + " " + refreshTimer
                    + Translation.translation("秒"));

            if (refreshTimer > 0 && refreshTimerCount == 0)
                refreshTimer--;
            refreshTimerCount++;
            if (refreshTimerCount == 2)
                refreshTimerCount = 0;
            // Families with their own data path never redraw from this tick.
            if (!mRouteId.startsWith("lot") &&
                    !Pd.isNYCGroupCity(Config.cityId.get(0)) && !Config.cityId.get(0).equals("bru") &&
                    !Config.cityId.get(0).equals("cta") && !Config.cityId.get(0).equals("bar") &&
                    !Config.cityId.get(0).equals("ire") && !Config.cityId.get(0).equals("wil")
            ) {
                // For "sin" and "ptl" completion is judged by the stop list, for the others by the
                // route id. Until complete every tick redraws; after that one last refresh runs,
                // bFirstTime is cleared, and later ticks do nothing.
                if (Config.cityId.get(0).equals("sin") || 
                		Config.cityId.get(0).equals("ptl")) {
                    if (!Config.getDownloadComplete(stopInfoList)) {
                        refresh();
                    } else {
                        if (bFirstTime) {
                            refresh();
                            bFirstTime = false;
                        }
                    }

                } else {
                    if (!Config.getDownloadComplete(mRouteId))
                        refresh();
                    else {
                        if (bFirstTime) {
                            refresh();
                            bFirstTime = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * Full redraw every RefreshTime seconds, after which the countdown starts over.
     */
    public Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            refresh();
            refreshTimer = Config.RefreshTime;
        }
    };

    /**
     * Refreshes arrival times and redraws with the existing adapters. bFirstTime is not cleared
     * here; refreshMsgHandler does that.
     */
    public void refresh() {
        Util.refreshArrivalTime(stopInfoList);
        // 第一次更新時, 顯示路線公告
        if (mRouteId != null && bFirstTime) {
            try {
                if (!bShowHorizontal) {
                    // Route event banner, vertical layout only: HTML text scrolled for 10 s plus
                    // 100 ms per character past the fifteenth, so 115 characters take 20000 ms.
                    String event = EstimateTimeInfo.getRouteEvent(mRouteId);
                    if (event != null && !event.isEmpty()) {
                        mScrollEvent.setVisibility(View.VISIBLE);
                        TextView tv = (TextView) findViewById(R.id.tvRouteStopEvent);
                        tv.setText(Html.fromHtml(event));

                        Animation animation = AnimationUtils.loadAnimation(this,
                                R.anim.lefttoright);
                        int len = event.length() - 15;
                        if (len < 0)
                            len = 0;
                        int duration = 10000 + len * 100;
                        animation.setDuration(duration);
                        tv.startAnimation(animation);


                    }

                }
            } catch (Exception e) {

            }
        }
        showRouteStop(mGoBack, true);
    }

    /**
     * Smallest GPSDistance from (lat, log) to any stop. An empty list returns 999999999, which
     * fails every "< 500" check in the callers.
     */
    public static double minDistanceFromHere(double lat, double log, ArrayList<StopInfo> stopInfoList) {
        double minDistance = 999999999;
        for (StopInfo si : stopInfoList) {
            double distance = GPSDistance.GetDistance(lat, log, si.lat(), si.log());
            if (distance < minDistance)
                minDistance = distance;
        }
        return minDistance;
    }

    public void refineStartTime() {

        AdaptorBusStop adapter = chooseAdaptor();
        ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();

        if (stopInfoList.size() > 0 && stopInfoList != null) {
            StopInfo si = stopInfoList.get(0);
            if (si.estimateTime != -1 && si.estimateTime != -99)
                ;
        }
    }


    /**
     * Turns a downloaded schedule array into next-bus times for the active adapter, using the
     * direction of its first stop; an empty result or any exception leaves the adapter as it was.
     */
    public void processBusSchedule(JSONArray jArr) {
        try {
            AdaptorBusStop adapter = chooseAdaptor();
            ArrayList<StopInfo> stopInfoList = adapter.getStopInfoList();
            ArrayList<String> newEstimateTime = new ArrayList<String>();
            newEstimateTime = Gr.parseBusSchedule(jArr, mRouteId, stopInfoList.get(0).goBack);

            if (newEstimateTime.size() > 0) {
                adapter.setNextBusTime(newEstimateTime);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Parses fare segments separated by ":", each written as "direction_start-end"; "0_0-2:1_2-3"
     * gives ("0",0,2) and ("1",2,3). Segments without exactly one "_" and one "-" are skipped, and
     * a non-number stops parsing but keeps the segments read so far.
     */
    public void extractFareBufferInfo(String bufferInfo) {
        // "0_0-2:1_2-3"
        if (bufferInfo == null || bufferInfo.isEmpty())
            return;
        try {
            mRouteFareBuffer = new ArrayList<RouteFareBuffer>();
            String[] temp = bufferInfo.split(":");
            int iStart = 0;
            int iEnd = 0;
            String goBack;
            for (int i = 0; i < temp.length; i++) {
                String temp2[] = temp[i].split("_");
                if (temp2.length == 2) {
                    goBack = temp2[0];
                    String temp3[] = temp2[1].split("-");
                    if (temp3.length == 2) {
                        iStart = Integer.parseInt(temp3[0]);
                        iEnd = Integer.parseInt(temp3[1]);
                        mRouteFareBuffer.add(new RouteFareBuffer(goBack, iStart, iEnd));
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the route data and starts the live view. These families clear the shared download
     * queue, the fare segments are read, and vehicles are cleared so the first draw shows none;
     * then the list is drawn, the timers start and a vehicle download begins. The draw comes
     * before the task so that its result finds adapters to update.
     */
    public void processBusNearStop(String routeId) {
        if (Pd.isNYCGroupCity(routeId)
                || routeId.startsWith("bru")
                || routeId.startsWith("cta")
                || routeId.startsWith("bar")
                || routeId.startsWith("wil")
                || routeId.startsWith("ire")
                || routeId.startsWith("lot")
                ) {
            Config.clearDownloadQueue();
        }

        mRouteInfo = ReadBusInfoDB.getRouteInfo(routeId);
        if (mRouteInfo != null && mRouteInfo.bufferInfo != null)
            extractFareBufferInfo(mRouteInfo.bufferInfo);
        // Clear the Old BusNearStop Information
        mBusNearStopInfo = null;
        showRouteStop(mGoBack, false);
        setupRefreshTimer();
        new ProcessBusNearStopTask(routeId).execute();
    }

    /**
     * Blocking call, used from ProcessBusNearStopTask and from timer3's thread. The long first
     * list of families gets an empty map; "wdc", "nyc" and "ptl" use their Pd calls, and the rest
     * use Gr.getBusNearStop until it once returns null. On an exception the empty map is returned.
     */
    private HashMap<String, HashSet<String>> getBusNearStopInfo() {
        HashMap<String, HashSet<String>> busNearStopInfo = new HashMap<String, HashSet<String>>();
        try {
            if (mRouteId.startsWith("tao") || mRouteId.startsWith("tai") || mRouteId.startsWith("hua") ||
                    mRouteId.startsWith("yil") || mRouteId.startsWith("nan") ||
                    mRouteId.startsWith("chc") || mRouteId.startsWith("cyc") ||
                    mRouteId.startsWith("cyi") || mRouteId.startsWith("yun") ||
                    mRouteId.startsWith("mia") || mRouteId.startsWith("hsn") ||
                    mRouteId.startsWith("hsc") || mRouteId.startsWith("pin") ||
                    mRouteId.startsWith("pen") || mRouteId.startsWith("tch") ||
                    mRouteId.startsWith("ksn") || mRouteId.startsWith("kin") ||
                    mRouteId.startsWith("int") || Pd.isLOSGroupCity(mRouteId) ||
                    mRouteId.startsWith("lon") ||
                    mRouteId.startsWith("wil") ||
                    mRouteId.startsWith("ire") ||
                    mRouteId.startsWith("sin") ||
                    mRouteId.startsWith("lot") ||
                    mRouteId.startsWith("smr") ||
                    DownloadEstimateTime.isSupportedGTFSCity(mRouteId) ||
                    mRouteId.startsWith("hkb") || mRouteId.startsWith("hkg") ||
                    mRouteId.startsWith("hkt") || mRouteId.startsWith("hkf")
            ) {
                // do nothing
            } else {
                if (DownloadEstimateTime.downloadSourceType == 1)
                    ;
                if (mRouteId.startsWith("wdc"))
                    busNearStopInfo = Pd.downloadWDCRouteVehicle(mRouteId);
                else if (mRouteId.startsWith("nyc"))
                    busNearStopInfo = Pd.downloadNYCRouteVehicle(mRouteId);
                else if (mRouteId.startsWith("ptl"))
                    busNearStopInfo = Pd.downloadPortlandRouteVehicle(mRouteId);
                else {
                    if (mBadNearStopInfo)
                        busNearStopInfo = null;
                    else
                        busNearStopInfo = Gr.getBusNearStop(mRouteId);
                    if (busNearStopInfo == null)
                    {
                        busNearStopInfo = new HashMap<String, HashSet<String>>();
                        mBadNearStopInfo = true;
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return busNearStopInfo;
    }

    /**
     * Fetches first and last bus, headway and schedule data once per activity, stores it in
     * mBusFrequency as one underscore-separated record per direction, and then calls
     * showBusFrequency.
     */
    private class ProcessBusFrequencyTask extends
            AsyncTask<Void, Void, String> {

        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... NoUse) {
            // Once a result is stored the download is skipped; onPostExecute then gets null and
            // only calls showBusFrequency.
            if (mBusFrequency != null)
                return null;
            String strFreq = "";
            try {
                if (mRouteId.startsWith("wil")) {
                    GetWillingtonBusData gb = new GetWillingtonBusData();
                    strFreq = gb.downloadSchedule(mRouteId, "", "", 1);
                } else {
                    // Other families build the request through Cc.dec and
                    // Cc.downloadHostMonsterInfo; on failure strFreq stays empty.
                    String param = Cc.dec(Cc.getSvr() + "cgi-binzz*getBusFrequency2.pl?routeid=" + URLEncoder.encode(mRouteId) + "&version=2.0");
                    strFreq = Cc.downloadHostMonsterInfo(param);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return strFreq;
        }

        @Override
        protected void onPostExecute(String strFreq) {
            try {
                if (strFreq != null) {
                    JSONObject jObj;
                    // The maps are replaced before parsing, so an empty or invalid answer leaves
                    // mBusFrequency as an empty map, which also makes later runs skip the
                    // download, and never reaches showBusFrequency.
                    mBusFrequency = new HashMap<String, String>();
                    mHasCarInfo = new HashMap<String, String>();
                    int nArrivalTime;
                    // hk bus schedule@@link
                    mHkSchedule = "";
                    JSONArray jArr = new JSONArray(strFreq);
                // Each array item describes one direction "d"; a later item for the same direction
                // overwrites the earlier one.
                for (int i = 0; i < jArr.length(); i++) {
                    jObj = jArr.getJSONObject(i);
                    String direction = jObj.get("d").toString();
                    String start = jObj.get("s").toString();
                    String end = jObj.get("e").toString();
                    String min = jObj.get("n").toString();
                    String max = jObj.get("m").toString();
                    String nextBus = jObj.get("nb").toString();
                    JSONArray jAs;
                    // The "a" entries are joined with commas and showBusFrequency splits them on
                    // ",", so an entry must not contain a comma.
                    StringBuilder allSchedule = new StringBuilder();
                    if (jObj.has("a")) {
                        jAs = jObj.getJSONArray("a");
                        for (int j = 0; j < jAs.length(); j++) {
                            if (!allSchedule.toString().isEmpty())
                                allSchedule.append(",");
                            allSchedule.append(jAs.get(j).toString());
                        }
                    }

                    nArrivalTime = 0;
                    // The arrival type "h" and the "travel" text are joined with no separator into
                    // field 6 of the record.
                    if (jObj.has("h"))
                        nArrivalTime = jObj.getInt("h");
                    if (jObj.has("t")) // Hong Kong Schedule
                    {
                        mHkSchedule = jObj.getString("t");
                        String link = "null";
                        if (jObj.has("l")) // Hong Kong Schedule Link
                            link = URLDecoder.decode(jObj.getString("l"));
                        mHkSchedule += ("@@" + link);
                    }
                    String scheduleDesc = "";
                    if (jObj.has("travel"))
                        scheduleDesc = jObj.getString("travel");
                    // Empty fields become "@" because String.split drops trailing empty strings,
                    // which would shorten the array and break the fixed indexes in
                    // showBusFrequency. For the same reason no field may contain "_".
                    if (min.isEmpty())
                        min = "@";
                    if (max.isEmpty())
                        max = "@";
                    if (nextBus.isEmpty())
                        nextBus = "@";
                    if (allSchedule.toString().isEmpty())
                    	allSchedule.append("@");
                    if (start.isEmpty())
                        start = "@";
                    if (end.isEmpty())
                        end = "@";
                    int hasStopSchedule = 0;
                    if (jObj.has("hasstopschedule")) {
                        try {
                            hasStopSchedule = jObj.getInt("hasstopschedule");
                        } catch (Exception e) {
                        }
                    }
                    String sHasRouteSchedule = "@";
                    if (jObj.has("hasrouteschedule")) {
                        try {
                            sHasRouteSchedule = jObj.get("hasrouteschedule").toString();

                        } catch (Exception e) {
                        }
                    }

                    // Example: s 06:00, e 22:30, n 10, m 15, empty nb, a [06:00, 06:20], h 1, with
                    // no travel, hasstopschedule or hasrouteschedule, gives
                    // "06:00_22:30_10_15_@_06:00,06:20_1_0_@".
                    if (!start.isEmpty() && !end.isEmpty())
                        mBusFrequency.put(direction, start + "_" + end + "_" + min + "_" + max + "_" + nextBus + "_" + 
                    						allSchedule.toString() + "_" + nArrivalTime + scheduleDesc + "_" + hasStopSchedule + "_" + sHasRouteSchedule);
                    // The optional per-direction "c" value is kept as text for setAllSchedule.
                    if (jObj.has("c"))
                        mHasCarInfo.put(direction, jObj.getInt("c") + "");

                }
                }
                showBusFrequency();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One fare segment: the direction string and the two integers of "direction_start-end".
     */
    public class RouteFareBuffer {
        public int start;
        public int end;
        public String goBack;

        public RouteFareBuffer(String _goBack, int _start, int _end) {
            start = _start;
            end = _end;
            goBack = _goBack;
        }
    }

    /**
     * Runs getBusNearStopInfo in the background and hands the map to the adapters on the main
     * thread.
     */
    private class ProcessBusNearStopTask extends
            AsyncTask<Void, Void, HashMap<String, HashSet<String>>> {

        public String mRouteId;

        public ProcessBusNearStopTask(String routeId) {
            mRouteId = routeId;
        }

        protected void onPreExecute() {
        }

        @Override
        protected HashMap<String, HashSet<String>> doInBackground(Void... NoUse) {
            return getBusNearStopInfo();

        }

        @Override
        protected void onPostExecute(HashMap<String, HashSet<String>> busNearStopInfo) {

            mBusNearStopInfo = busNearStopInfo;

            updateCarPosition();
        }
    }

    /**
     * Downloads a route schedule with params[0] as the route name and passes it to
     * processBusSchedule on the main thread.
     */
    private class ProcessBusScheduleTask extends AsyncTask<String, Void, JSONArray> {

        protected void onPreExecute() {
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            String routeName = params[0];
            return Gr.downloadRouteSchedule(mRouteId, routeName);
        }

        @Override
        protected void onPostExecute(JSONArray jArr) {
            processBusSchedule(jArr);
        }
    }

    /**
     * Runs showADS on the UI thread because it touches views; setupTimerShowADS schedules it once,
     * 50 ms after the call.
     */
    public class timerAds extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    showADS();
                }
            });
        }
    }

    public void setupTimerShowADS() {
        Timer t = new Timer();
        t.schedule(new timerAds(), 50);
    }

    /**
     * An ad loads only when the showads string resource is "1" and Config.SHOWADS is true;
     * otherwise the ad view is hidden.
     */
    public void showADS() {
        if (getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);
        } else
            ((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
    }


    /**
     * Assigns each vehicle, counted once per plate number, to the nearest stop of its own
     * direction, and returns stop id to plate numbers. A vehicle with no stops in its direction is
     * left out, and an exception returns what was built so far.
     */
    public HashMap<String, HashSet<String>> estimateNearestStop(
            ArrayList<BusLocationInfo> busLocationList,
            ArrayList<StopInfo> stopInfoList) {
        HashMap<String, HashSet<String>> nearestBusStop = new HashMap<String, HashSet<String>>();
        HashSet<String> busPlateNum = new HashSet<String>();
        try {
            for (BusLocationInfo bl : busLocationList) {
                if (busPlateNum.contains(bl.plateNum))
                    continue;
                busPlateNum.add(bl.plateNum);

                String strDirection = bl.direction + "";
                double minDistance = 999999999;
                String minDistanceStopId = "";
                for (StopInfo si : stopInfoList) {
                    // For "los" stops the direction is the last character of stopId, so an id
                    // ending in 1 is compared only with direction-1 vehicles; other stops use
                    // goBack.
                    if (si.routeId.startsWith("los")) {
                        String goBack = si.stopId.substring(si.stopId.length() - 1);
                        if (!goBack.equals(strDirection)) // 去返程不同, 就不比較
                            continue;
                    } else if (!si.goBack.equals(strDirection))
                        continue;
                    double distance = GPSDistance.GetDistance(bl.lat, bl.log, si.lat(), si.log());
                    if (distance < minDistance) {
                        minDistance = distance;
                        minDistanceStopId = si.stopId;
                    }
                }
                if (!minDistanceStopId.isEmpty()) {
                    HashSet<String> temp = nearestBusStop.get(minDistanceStopId);
                    if (temp == null) {
                        temp = new HashSet<String>();
                        temp.add(bl.plateNum);
                        nearestBusStop.put(minDistanceStopId, temp);
                    } else
                        temp.add(bl.plateNum);
                }

            }
        } catch (Exception e) {

        }
        return nearestBusStop;
    }

    /**
     * Sets StopInfo.nameEng to "0" on every stop of the listed families; showBusFrequency does the
     * same for all stops before its first schedule push.
     */
    public void resetStopInfoArrivalTime() {
        if (DownloadEstimateTime.isSupportedGTFSCity(mRouteId) ||
                mRouteId.startsWith("ptl") ||
                mRouteId.startsWith("sin") ||
                mRouteId.startsWith("lon") ||
                Pd.isLOSGroupCity(mRouteId) ||
                Pd.isNYCGroupCity(mRouteId) ||
                mRouteId.startsWith("bru") ||
                mRouteId.startsWith("cta") ||
                mRouteId.startsWith("bar") ||
                mRouteId.startsWith("wil") ||
                mRouteId.startsWith("ire") ||
                mRouteId.startsWith("lot")
        ) {
            for (StopInfo si : stopInfoList)
                si.nameEng = "0";
        }
    }

    /**
     * Builds a timetable address for one "smr" stop from three parts: the direction code after
     * "##" in the route's destination (direction "0") or departure, the stop id from its fourth
     * character up to the first "_", and the route id without its first three characters. A stop
     * id "smrAB12_3" gives "AB12"; any failure returns "".
     */
    public String showSingaporeMRTSchedule(StopInfo stopInfo) {
        String url = "";
        try {
            RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
            String directionId;
            // 方向代碼存放在 "##" 之後
            if (stopInfo.goBack.equals("0"))
                directionId = ri.destination.split("##")[1];
            else
                directionId = ri.departure.split("##")[1];
            String stopId = stopInfo.stopId.substring(3).split("_")[0];
            String routeId = stopInfo.routeId.substring(3);
            url = "https://www.mytransport.sg/content/mytransport/home/commuting/trainservices/jcr:content/par3/mrt_info.ajax.getTrainInformation."
                    + stopId + "." + directionId + "." + routeId + ".html";
        } catch (Exception e) {
        }
        return url;
    }

    public void showBusSchedule(String routeId, String schedule) {
        try {
            StringBuilder sb = new StringBuilder();
            String url = "";
            if (routeId.startsWith("len") || routeId.startsWith("kin") || routeId.startsWith("ntp")
                    || routeId.startsWith("tpe") || routeId.startsWith("kee") || routeId.startsWith("smr")) {
                // 以內建的 css 包裝班表 html
                InputStream cs;
                if (routeId.startsWith("smr"))
                    cs = getResources().openRawResource(getResources().getIdentifier("smr", "raw", getPackageName()));
                else
                    cs = getResources().openRawResource(getResources().getIdentifier("busst", "raw", getPackageName()));
                String[] css = FileUtil.readLine(cs);
                // Without CSS lines nothing is shown.
                if (css == null)
                    return;
                sb.append("<!DOCTYPE html><html><head><style>");
                for (int i = 0; i < css.length; i++)
                    sb.append(css[i]);
                sb.append("</style></head><body>");
                sb.append(schedule);
                sb.append("</body></html>");
            } else {
                // 格式: url@@@schedule
                String[] temp = schedule.split("@@@");
                // Text without "@@@" is shown whole, and url stays empty.
                if (temp.length >= 2) {
                    url = temp[0];
                    schedule = temp[1];
                    // For "tch" only the address is used, opened in the browser, and the dialog is
                    // never shown.
                    if (routeId.startsWith("tch")) {
                        try {
                            Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    // A "tao" schedule marked "PDF-" has its address encoded into a
                    // document-viewer page address, which opens in the browser without a history
                    // entry.
                    if (routeId.startsWith("tao") && schedule.contains("PDF-")) {
                        try {
                            String pdfURL = URLEncoder.encode(url);
                            url = "http://docs.google.com/gview?embedded=true&url=" + pdfURL;
                            Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(browserIntent);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                sb.append(schedule);
            }
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.adaptor_busschedule, null);
            builderSingle.setView(dialogView);
            Button btn2 = (Button) dialogView.findViewById(R.id.btnAdaptorSchduleBack);
            btn2.setText(Translation.translation("\u8fd4\u56de"));
            btn2.setOnClickListener(clickBack);
            EditText et = (EditText) dialogView.findViewById(R.id.edAdaptorScheduleUrl);
            // The address box shows the source address, except for the CSS-wrapped families, which
            // have no address, and for "lon".
            if (!routeId.startsWith("len") && !routeId.startsWith("kin") && !routeId.startsWith("ntp")
                    && !routeId.startsWith("tpe") && !routeId.startsWith("kee") && !routeId.startsWith("lon")
                    && !routeId.startsWith("smr"))
                et.setText(url);
            else
                et.setVisibility(View.GONE);
            WebView wv = (WebView) dialogView.findViewById(R.id.wvAdaptorSchedule);
            // Most families load the built HTML; "ksn" and "lon" load the address itself with
            // JavaScript and zoom on, and "tao" loads HTML with those same settings.
            if (!routeId.startsWith("ksn") && !routeId.startsWith("lon")) {
                if (routeId.startsWith("tao")) {
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.getSettings().setDisplayZoomControls(false);
                    wv.getSettings().setLoadWithOverviewMode(true);
                    wv.getSettings().setUseWideViewPort(true);
                    wv.getSettings().setDomStorageEnabled(true);
                    wv.setWebChromeClient(new WebChromeClient());
                    wv.setWebViewClient(wvClient);
                    wv.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");
                } else
                    wv.loadData(sb.toString(), "text/html; charset=utf-8", "utf-8");
            } else {
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setBuiltInZoomControls(true);
                wv.getSettings().setDisplayZoomControls(false);
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setUseWideViewPort(true);
                wv.getSettings().setDomStorageEnabled(true);
                wv.setWebChromeClient(new WebChromeClient());
                wv.setWebViewClient(wvClient);
                wv.loadUrl(url);
            }
            View customTitle = getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
            try {
                linearLayout.setBackgroundColor(Config.getTitleColor(this));
            } catch (Exception e) {
            }
            TextView title = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            title.setText(mRouteName + " " + Translation.translation("\u767c\u8eca\u6642\u523b\u8868"));
            builderSingle.setCustomTitle(customTitle);
            dialog = builderSingle.show();
            // The dialog fills the whole screen width and 85% of its height; the size is set after
            // show, once the window exists.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 1.0);
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.85);
            dialog.getWindow().setLayout(width, height);
        } catch (Exception e) {
        }
    }

    /**
     * Turns mBusFrequency into the first/last bus line for each shown direction, rebuilds the
     * schedule maps, sets up the schedule link and its label, and on the first call pushes the
     * maps into the adapters. It returns early when there is no frequency data or no adapter.
     */
    public void showBusFrequency() {
        try {
            if (mBusFrequency == null)
                return;
            String[] directions;
            if (bShowHorizontal)
                directions = new String[]{"0", "1"};
            else
                directions = new String[]{"" + mGoBack};
            for (String direction : directions) {
                // 格式: start_end_min_max_nextBus_allSchedule_arrivalType_hasStopSchedule_hasRouteSchedule
                String frequency = mBusFrequency.get(direction);
                // A direction without a record, or without first and last times, shows no line.
                if (frequency == null)
                    continue;
                String[] temp = frequency.split("_");
                String start = temp[0];
                String end = temp[1];
                if (start.equals("@"))
                    start = "";
                if (end.equals("@"))
                    end = "";
                if (start.isEmpty() || end.isEmpty())
                    continue;
                String freqText = "";
                // Headway text: min 10 and max 15 read 10-15 plus the minute unit, min and max
                // both 10 read just 10. Without them the next-bus time is used, and with neither
                // the text is empty.
                if (!temp[2].equals("@") && !temp[3].equals("@")) {
                    String freq = temp[2] + "-" + temp[3] + Translation.translation("\u5206");
                    if (temp[2].equals(temp[3]))
                        freq = temp[2] + Translation.translation("\u5206");
                    freqText = " " + Translation.translation("\u76ee\u524d\u6bcf\u9694") + freq
                            + Translation.translation("\u767c\u8eca");
                } else if (!temp[4].equals("@"))
                    freqText = " " + Translation.translation(mLanguage, "\u4e0b\u4e00\u73ed", "NextBus:")
                            + temp[4] + Translation.translation(mLanguage, "\u767c\u8eca", "");
                String showText = Translation.translation(mLanguage, "\u4eca\u65e5\u9996\u73ed", "FirstBus:") + temp[0] + "/"
                        + Translation.translation(mLanguage, "\u672b\u73ed", "LastBus:") + temp[1] + freqText;
                // The vertical layout uses the direction line; the horizontal one writes direction
                // 0 to tvRouteStopDirection and direction 1 to the second line, each only when
                // that direction has stops.
                if (!bShowHorizontal) {
                    tvRouteStopDirection.setVisibility(View.VISIBLE);
                    tvRouteStopDirection.setText(showText);
                } else {
                    int nDir0 = 0;
                    int nDir1 = 0;
                    try {
                        for (int i = 0; i < stopInfoList.size(); i++) {
                            if (stopInfoList.get(i).goBack.equals("0"))
                                nDir0++;
                            if (stopInfoList.get(i).goBack.equals("1"))
                                nDir1++;
                        }
                        if (nDir0 > 0 && direction.equals("0")) {
                            tvRouteStopDirection.setVisibility(View.VISIBLE);
                            tvRouteStopDirection.setText(showText);
                        } else if (nDir1 > 0 && direction.equals("1")) {
                            tvRouteStopHorizontalFreqBack.setVisibility(View.VISIBLE);
                            tvRouteStopHorizontalFreqBack.setText(showText);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // The maps are rebuilt from the records of all directions, not only the shown ones.
            // Any field 6 other than exactly "0" counts as an arrival type, and fields 7 and 8 are
            // read only when present.
            allSchedule = new HashMap<String, ArrayList<String>>();
            hasArrivalTime = new HashMap<String, String>();
            hasStopSchedule = new HashMap<String, String>();
            hasRouteSchedule = new HashMap<String, String>();
            for (String dir : mBusFrequency.keySet()) {
                String frequency2 = mBusFrequency.get(dir);
                String[] temp = frequency2.split("_");
                if (!temp[5].equals("@")) {
                    String[] temp2 = temp[5].split(",");
                    ArrayList<String> dAllSchedule = new ArrayList<String>();
                    for (int i = 0; i < temp2.length; i++)
                        dAllSchedule.add(temp2[i]);
                    allSchedule.put(dir, dAllSchedule);
                }
                if (!temp[6].equals("0"))
                    hasArrivalTime.put(dir, temp[6]);
                if (temp.length > 7 && !temp[7].equals("0"))
                    hasStopSchedule.put(dir, temp[7]);
                if (temp.length > 8 && !temp[8].equals("@"))
                    hasRouteSchedule.put(dir, temp[8]);
            }
            String schType0 = hasArrivalTime.get("" + mGoBack);
            // Types starting with "3" keep the direction line only when their first two characters
            // form 31 to 39: "35" keeps it, "30" hides it, and a lone "3" fails the parse and
            // hides it.
            if (schType0 != null && schType0.startsWith("3")) {
                int no = 0;
                try {
                    no = Integer.parseInt(schType0.substring(0, 2));
                } catch (Exception e) {
                }
                if (no <= 30 || no > 39)
                    tvRouteStopDirection.setVisibility(View.GONE);
            }
            AdaptorBusStop adapter = chooseAdaptor();
            if (adapter == null)
                return;
            // 目前方向沒有資料時, 改用另一方向
            String useGoBack = "" + mGoBack;
            // If the current direction has no arrival type, the other direction is used when it
            // has one.
            if (!hasArrivalTime.containsKey(useGoBack)) {
                if (mGoBack == 0)
                    useGoBack = "1";
                else
                    useGoBack = "0";
                if (!hasArrivalTime.containsKey(useGoBack))
                    useGoBack = "" + mGoBack;
            }
            ArrayList<String> timeList = allSchedule.get(useGoBack);
            // The schedule row and its click handlers are set up when the chosen direction has
            // schedule times or an arrival type; every direction label then opens
            // clickViewSchedule.
            if ((timeList != null && timeList.size() > 0) || hasArrivalTime.containsKey(useGoBack)) {
                llRouteStopSchedule.setVisibility(View.VISIBLE);
                tvRouteStopDirection.setOnClickListener(clickViewSchedule);
                tvRouteStopSchedule.setOnClickListener(clickViewSchedule);
                if (bShowHorizontal) {
                    tvRouteStopHorizontalFreqBack.setOnClickListener(clickViewSchedule);
                    tvRouteStopHorizontalGo.setOnClickListener(clickViewSchedule);
                    tvRouteStopHorizontalBack.setOnClickListener(clickViewSchedule);
                }
                boolean bShortAnimate = false;
                // The first run stores "1" and plays the full hint animation; once a value is
                // stored, runs get the short one.
                if (RecentShowScheduleHint.readRecentLanguage() == null)
                    RecentShowScheduleHint.writeRecentLanguage("1");
                else
                    bShortAnimate = true;
                // The label follows the arrival type: "1" timetable and travel time, "2" and "3…"
                // travel time, "4…" travel time and fares plus a one-time hint image in the
                // vertical layout, "5…" service schedule.
                String schType = hasArrivalTime.get(useGoBack);
                if (schType != null && schType.equals("1")) {
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage,
                            "\u67e5\u8a62\u5404\u7ad9\u9810\u8a02\u6642\u523b\u8868\u53ca\u5927\u7d04\u884c\u8eca\u6642\u9593",
                            "View Timetable and Travel Time"));
                } else if (schType != null && schType.equals("2")) {
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage,
                            "\u67e5\u8a62\u5927\u7d04\u884c\u8eca\u6642\u9593", "View Travel Time"));
                } else if (schType != null && schType.startsWith("3")) {
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage,
                            "\u67e5\u8a62\u5927\u7d04\u884c\u8eca\u6642\u9593", "View Travel Time"));
                } else if (schType != null && schType.startsWith("4")) {
                    if (!stopScheduleHintShowed && !bShowHorizontal) {
                        stopScheduleHintShowed = true;
                        imgOpenStopScheduleHint.setVisibility(View.VISIBLE);
                        if (mLanguage.toLowerCase().equals("en"))
                            ShowDetailInfo.animate(imgOpenStopScheduleHint, R.drawable.mrtfareen, false, bShortAnimate);
                        else
                            ShowDetailInfo.animate(imgOpenStopScheduleHint, R.drawable.mrtfare, false, bShortAnimate);
                    }
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage,
                            "\u67e5\u8a62\u884c\u8eca\u6642\u9593\u53ca\u7968\u50f9", "View Travel Time and Fares"));
                } else if (schType != null && schType.startsWith("5")) {
                    tvRouteStopSchedule.setText(Translation.translation(mLanguage,
                            " \u67e5\u8a62\u670d\u52d9\u6642\u9593\u8868 ", " View Service Schedule "));
                }
            }
            // "lon" routes always claim stop schedules in both directions; this comes before the
            // push below so that the adapters receive it.
            if (mRouteId.startsWith("lon")) {
                hasStopSchedule.put("0", "1");
                hasStopSchedule.put("1", "1");
            }
            // First push after a new adapter: every stop's nameEng is reset to "0", then the maps
            // go to both strips or to the vertical adapter, and bScheduleSet blocks repeats until
            // a direction button clears it.
            if (!bScheduleSet) {
                try {
                    for (StopInfo si : stopInfoList)
                        si.nameEng = "0";
                } catch (Exception e) {
                }
                if (bShowHorizontal) {
                    if (adaptor0 != null) {
                        adaptor0.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo);
                        adaptor0.notifyDataSetChanged();
                    }
                    if (adaptor1 != null) {
                        adaptor1.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo);
                        adaptor1.notifyDataSetChanged();
                    }
                } else {
                    adapter.setAllSchedule(allSchedule, hasArrivalTime, mHkSchedule, hasStopSchedule, mHasCarInfo);
                    adapter.notifyDataSetChanged();
                }
                bScheduleSet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reached only when the block above ran to its end; a hasrouteschedule of "0" for the
        // current direction replaces the direction line with a no-schedule notice.
        try {
            if (hasRouteSchedule.containsKey("" + mGoBack) && hasRouteSchedule.get("" + mGoBack).equals("0")) {
                String showText = Translation.translation(mLanguage,
                        "\u76ee\u524d\u6c92\u6709\u767c\u8eca\u6642\u9593\u8868",
                        "No Departure Schedule at Current Time");
                tvRouteStopDirection.setVisibility(View.VISIBLE);
                tvRouteStopDirection.setText(showText);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Index of the stop closest to a fresh GPS fix by GPSDistance. Stops at 100000 or more never
     * win, so with no fix, an empty list or every stop that far away, index 0 is returned.
     */
    public int findNearestStop(ArrayList<StopInfo> stopInfo) {
        int siIndex = 0;
        try {
            double lat = 0; // 自行取得目前位置
            double log = 0; // 自行取得目前位置

            GPSTracker gps = new GPSTracker(RouteStopActivity.this, null); // 自行取得目前位置
            if (MainActivity.mUseSimulatedMyLocation)
                gps.setSimulatedLocation(MainActivity.mUseSimulatedMyLocation, MainActivity.simulatedLat, MainActivity.simulatedLog);
            if (gps != null) {
                if (gps.canGetLocation()) {
                    lat = gps.getLatitude();
                    log = gps.getLongitude();
                }
            }
            gps.stopUsingGPS();
            double minDistance = 100000;
            for (int i = 0; i < stopInfo.size(); i++) {
                StopInfo si = stopInfo.get(i);
                double distance = GPSDistance.GetDistance(lat, log, si.lat(), si.log());
                if (distance < minDistance) {
                    minDistance = distance;
                    siIndex = i;
                }
            }
        } catch (Exception e) {

        }
        return siIndex;
    }


    /**
     * Blocking download of the estimated-departure text, called from
     * ProcessBusEstimateDepartTimeTask and from timer4's thread; returns null when it throws.
     */
    public String getEstimatedDepartInfo(String routeId) {
        String estimatedDepart = null;

        try {
            String param = Cc.dec(Cc.getSvr() + "cgi-binzz*getBusEstimatedDepart2.pl?routeid=" + routeId);
            estimatedDepart = Cc.downloadHostMonsterInfo(param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return estimatedDepart;
    }

    /**
     * Stores the departure text and applies it to the list on the main thread.
     */
    private class ProcessBusEstimateDepartTimeTask extends
            AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... NoUse) {
            return getEstimatedDepartInfo(mRouteId);
        }

        @Override
        protected void onPostExecute(String estimatedDepart) {
            mStrEstimatedDepart = estimatedDepart;
            updateLastDepartInfo();
        }
    }

    /**
     * Shows the departure notice once: the first call stores msgTw as the recorded value and shows
     * a dialog that cannot be cancelled by tapping outside; later calls find a stored value and
     * show nothing.
     */
    public void showAlertMessage(String msgTw, String msgEn) {
        try {
            String noteMsg = RecentShowPredictLastDepart.readRecentLanguage();
            if (noteMsg == null) {
            	// 只在尚未記錄時顯示一次
                RecentShowPredictLastDepart.writeRecentLanguage(msgTw);
                AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
                ab.setCancelable(false);
                ab.setTitle(Translation.translation(mLanguage, "注意", "Notice"));
                ab.setMessage(Translation.translation(mLanguage, msgTw, msgEn));
                ab.setPositiveButton(Translation.translation(mLanguage, "我瞭解了", "I understand that"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        });
                ab.setIcon(android.R.drawable.ic_dialog_alert);
                ab.create().show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Initializes the shared database again when it is not loaded or holds no routes; failures are
     * ignored.
     */
    public void checkDBStatusAndLoad() {
        try {
            if (!ReadBusInfoDB.bInitialized || ReadBusInfoDB.allRouteIdList.size() == 0) {
                DBResource.readConfig(getApplicationContext(), false);
                mLanguage = DBResource.getLanguageAndSetTranslationEncoding(getApplicationContext());
                System.out.println("Rea-initializ DBResource in RouteStop Activity");
                DBResource.initialAll(getApplicationContext(), mLanguage);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True for the five listed families, for which showRouteStop removes the list dividers; a null
     * routeId gives false through the catch.
     */
    public static boolean bUsedLinkedLineArrival(String routeId) {
        try {
			if (routeId.startsWith("nyc") || routeId.startsWith("bar") ||
				routeId.startsWith("cta") || routeId.startsWith("ire") || 
				routeId.startsWith("bru"))
				return true;
	        else
	        	return false;        
        } catch (Exception e) {
		}
		return false;
    }


    /**
     * Tests overlay permission by adding a zero-size, non-focusable, non-touchable transparent
     * view with the overlay window type for this API level and then removing it. Success means
     * permission; a BadTokenException or any other error gives false.
     */
    @SuppressWarnings("deprecation")
    public static boolean canDrawOverlays(Context context) {
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) {
                return false;
            }

            View viewToAdd = new View(context);
            int layoutParamsType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, layoutParamsType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            System.out.println("Pass show view");
            return true;
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Horizontal counterpart of showRouteDestinationDeparture: the same visibility rules, labels
     * prefixed with an arrow, and text size from the RecentFontSize setting. "lot" and LOS-group
     * routes leave both labels as the layout has them.
     */
    public void showRouteDestinationDepartureHorizontal(ArrayList<StopInfo> stopInfoList) {
        try {
            if (mRouteId.startsWith("lot") || Pd.isLOSGroupCity(mRouteId))
                return;
            FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalGo);
            FontFace.setFont(mLanguage, mContext, tvRouteStopHorizontalBack);
            if (stopInfoList.size() > 0) {
                int nDir0 = 0;
                int nDir1 = 0;
                for (int i = 0; i < stopInfoList.size(); i++) {
                    if (stopInfoList.get(i).goBack.equals("0"))
                        nDir0++;
                    if (stopInfoList.get(i).goBack.equals("1"))
                        nDir1++;
                }
                String rId = stopInfoList.get(0).routeId;
                if (rId.startsWith("lon")) {
                    String destination = "";
                    String departure = "";
                    if (nDir0 > 0)
                        destination = stopInfoList.get(nDir0 - 1).name();
                    if (nDir1 > 0)
                        departure = stopInfoList.get(stopInfoList.size() - 1).name();

                    if (destination.isEmpty() || nDir0 == 0)
                        tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
                    else
                        tvRouteStopHorizontalGo.setText("\u2192 " + destination);
                    if (departure.isEmpty() || nDir1 == 0)
                        tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
                    else
                        tvRouteStopHorizontalBack.setText("\u2192 " + departure);
                } else {
                    RouteInfo rInfo = ReadBusInfoDB.getRouteInfo(rId);
                    if (rInfo != null) {
                        if (rInfo.routeId.startsWith("smr")) {
                            if (nDir0 > 0)
                                tvRouteStopHorizontalGo.setText("\u2192 " + rInfo.destination.replaceAll("##.*", ""));
                            else
                                tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
                            if (nDir1 > 0)
                                tvRouteStopHorizontalBack.setText("\u2192 " + rInfo.departure.replaceAll("##.*", ""));
                            else
                                tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
                        } else {
                            if (rInfo.destination.isEmpty() || nDir0 == 0)
                                tvRouteStopHorizontalGo.setVisibility(View.INVISIBLE);
                            else
                                tvRouteStopHorizontalGo.setText("\u2192 " + rInfo.destination);
                            if (rInfo.departure.isEmpty() || nDir1 == 0)
                                tvRouteStopHorizontalBack.setVisibility(View.INVISIBLE);
                            else
                                tvRouteStopHorizontalBack.setText("\u2192 " + rInfo.departure);
                        }
                    }
                }
                int fontIndex = RecentFontSize.getFontIndex();
                int fontSizeId = RecentFontSize.getFontSize(fontIndex);
                tvRouteStopHorizontalGo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSizeId));
                tvRouteStopHorizontalBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(fontSizeId));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds or refreshes both strips; each direction gets the stops of stopInfoList with that
     * goBack, in list order. A non-refresh draw creates the adapters, selects a stop and scrolls
     * to it, while a refresh gives the existing adapters new data.
     */
    public void showRouteStopHorizontal(boolean bRefresh) {
        try {
            showRouteDestinationDepartureHorizontal(stopInfoList);
            String[] directions = new String[]{"0", "1"};
            for (String direction : directions) {
                ArrayList<StopInfo> siList = new ArrayList<StopInfo>();
                for (int i = 0; i < stopInfoList.size(); i++) {
                    StopInfo si = stopInfoList.get(i);
                    if (si.goBack.equals(direction))
                        siList.add(si);
                }
                HorizontalListView listview;
                if (direction.equals("0"))
                    listview = listview0;
                else
                    listview = listview1;
                if (!bRefresh) {
                    AdaptorBusStop adapter = new AdaptorBusStop(this, this, this, siList, stopLocationId, direction,
                            mBusNearStopInfo, mRouteFareBuffer, 0, mLanguage, mStrEstimatedDepart);
                    listview.setAdapter(adapter);
                    listview.setOnItemClickListener(lvclickStop);
                    if (direction.equals("0"))
                        adaptor0 = adapter;
                    else
                        adaptor1 = adapter;
                    int selectedStop = -1;
                    try {
                        ArrayList<StopInfo> stInfoList = adapter.getStopInfoList();
                        // The Intent's stop comes first; mStopId is not cleared here, so each
                        // strip searches for it.
                        if (mStopId != null) {
                            for (int i = 0; i < stInfoList.size(); i++) {
                                if (stInfoList.get(i).stopId.equals(mStopId)) {
                                    selectedStop = i;
                                    break;
                                }
                            }
                        } else {
                            // 沒有指定站牌時, 選擇 500 公尺內最近的站牌
                            if (lag == 0 || log == 0) {
                                // Without a start position one GPS fix is taken and stored in
                                // lag/log, which also changes the current-position marker in the
                                // map screens.
                                LatLng latLng = getCurrentLocation();
                                lag = latLng.latitude;
                                log = latLng.longitude;
                            }
                            double minDistance = 99999999;
                            int count = 0;
                            for (StopInfo si : stInfoList) {
                                double distance = GPSDistance.GetDistance(lag, log, si.lat(), si.log());
                                // Picks the nearest stop within 500 of the position; when none is
                                // that close the strip stays unselected.
                                if (distance < 500 && distance < minDistance) {
                                    minDistance = distance;
                                    selectedStop = count;
                                }
                                count++;
                            }
                        }
                        if (selectedStop != -1) {
                            adapter.setSelected(selectedStop);
                            try {
                                // 捲動使選取的站牌置中
                                int cWidth = listview.getChildWidth();
                                Display display = getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                int lWidth = size.x;
                                int visibleCount = 0;
                                if (cWidth != 0)
                                    visibleCount = lWidth / cWidth;
                                // The offset centres the selection: a 1080 px screen with 180 px
                                // children shows 6, so stop 10 scrolls to 7; a zero child width
                                // makes the offset the stop index itself.
                                int offset = selectedStop - visibleCount / 2;
                                if (offset < 0)
                                    offset = 0;
                                listview.scrollToIndex(offset);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                } else {
                    AdaptorBusStop adapter;
                    if (direction.equals("0"))
                        adapter = adaptor0;
                    else
                        adapter = adaptor1;
                    if (adapter != null)
                        adapter.setData(siList, stopLocationId, direction, mBusNearStopInfo, mRouteFareBuffer, mStrEstimatedDepart);
                    adapter.notifyDataSetChanged();
                }
            }
            showBusFrequency();
            refineStartTime();
        } catch (Exception e) {
        }
    }

    /**
     * Adapter used by the menu and schedule actions: the vertical list's adapter, or in horizontal
     * mode the direction-0 strip if built, else the direction-1 strip, else null.
     */
    public AdaptorBusStop chooseAdaptor() {
    	if (!bShowHorizontal)
    		return adapterNotHorizontal;
    	else 
	        if (adaptor0 != null)
	        	return adaptor0;
	        else if (adaptor1 != null)
	        	return adaptor1;
    	return null;
    }
}
