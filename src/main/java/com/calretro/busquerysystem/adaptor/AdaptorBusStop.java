/*
 * Adapter for one direction of a route's stops. Each row shows the stop name, an arrival label
 * styled by RecentFontSize, the buses near the stop, a marker for stops in mStopLocationId, and a
 * departure line on the first row. Tapping a stop (clickStop) opens a dialog with a small map and
 * actions, two of which put floating overlay windows on screen, each tracking one stop. The
 * clicked stop and the overlays are static and shared across adapter instances, and
 * notifyDataSetChanged refreshes the overlays along with the rows. An estimate is an int: seconds
 * when it is 0 or more, a negative code otherwise.
 */
package com.calretro.busquerysystem.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.Pd;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.RouteStopActivity;
import com.calretro.busquerysystem.ShowDetailInfo;
import com.calretro.busquerysystem.ToastCompat;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystem.nearby.NearbyActivity;
import com.calretro.busquerysystem.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystem.nearby.NearbyTypes;
import com.calretro.busquerysystem.recentinfo.RecentFontSize;
import com.calretro.busquerysystem.traininfo.TrainActivity;
import com.calretro.busquerysystemtrain.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

// 路線站牌列表: 一列一個站牌 (只含 goBack 方向)

public class AdaptorBusStop extends BaseAdapter {
    /**
     * Parallel arrays indexed by arrivalIndex: codes -1 to -5 map to 0 to 4, an estimate under 60
     * s maps to 5, and -99 maps to 6.
     */
    static final String[] ARRIVAL_ZH = {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"};
    static final String[] ARRIVAL_EN = {"Not Departed", "No Stop", "Last Bus Passed", "No Service Today",
            "Not in Service", "Arriving", "Loading"};

    /**
     * Shared by every adapter of the screen, so the activity's onActivityResult (which asks
     * chooseAdaptor) and later refreshes reach the stop and the overlays whichever list was tapped.
     */
    static StopInfo mClickedStopInfo;
    /**
     * The stops and overlay views of the two notifications. They are static, so they outlive the
     * adapter that created them, and an overlay field is null when that overlay is not on screen.
     */
    static StopInfo mArrivalStop;
    static StopInfo mCarStop;
    static TextView mArrivalOverlay;
    static TextView mCarOverlay;

    Activity mActivity;
    Context mContext;
    /**
     * Supplies the horizontal-layout flag, the full stop list used by getCarText, the map menu
     * view and the full-map action.
     */
    RouteStopActivity routeStopActivity;
    ArrayList<StopInfo> mStops;
    ArrayList<String> mStopLocationId;
    String mGoBack;
    HashMap<String, HashSet<String>> mBusNearStop;
    ArrayList<RouteStopActivity.RouteFareBuffer> mFareBuffer;
    String mLanguage;
    String mEstimatedDepart;
    ArrayList<String> mNextBusTime;
    HashMap<String, ArrayList<String>> mAllSchedule;
    String mHkSchedule;
    /**
     * Keyed by direction; a value of "0" hides the on/off notification action.
     */
    HashMap<String, String> mHasCarInfo;
    /**
     * -1 means no row is highlighted.
     */
    int mSelected = -1;
    /**
     * Style index from RecentFontSize; it selects the text size, backgrounds, colours, labels and
     * line image of every row.
     */
    int fontIndex;
    /**
     * The stop dialog from the last clickStop; the notification actions dismiss it.
     */
    Dialog stopDialog;

    public AdaptorBusStop(Activity activity, Context context, RouteStopActivity routeStopActivity,
                          ArrayList<StopInfo> stops, ArrayList<String> stopLocationId, String goBack,
                          HashMap<String, HashSet<String>> busNearStop,
                          ArrayList<RouteStopActivity.RouteFareBuffer> fareBuffer, int listType,
                          String language, String estimatedDepart) {
        mActivity = activity;
        mContext = context;
        this.routeStopActivity = routeStopActivity;
        mLanguage = language;
        setData(stops, stopLocationId, goBack, busNearStop, fareBuffer, estimatedDepart);
        // setData runs first because the route-specific style lookup uses the first filtered stop;
        // an empty direction keeps the general font index.
        fontIndex = RecentFontSize.getFontIndex();
        if (mStops.size() > 0)
            fontIndex = RecentFontSize.getSupportedRouteStyleIndex(fontIndex, mStops.get(0).routeId);
    }

    public void setData(ArrayList<StopInfo> stops, ArrayList<String> stopLocationId, String goBack,
                        HashMap<String, HashSet<String>> busNearStop,
                        ArrayList<RouteStopActivity.RouteFareBuffer> fareBuffer, String estimatedDepart) {
        // A fresh list holding only this direction's stops, so the caller's list is left as is,
        // while the StopInfo objects stay shared and estimate changes made to them show here.
        mStops = new ArrayList<StopInfo>();
        for (StopInfo si : stops)
            if (si.goBack.equals(goBack))
                mStops.add(si);
        mStopLocationId = stopLocationId;
        mGoBack = goBack;
        mBusNearStop = busNearStop;
        mFareBuffer = fareBuffer;
        mEstimatedDepart = estimatedDepart;
    }

    /**
     * Returns the filtered list itself, not a copy.
     */
    public ArrayList<StopInfo> getStopInfoList() {
        return mStops;
    }

    public void setBusNearStopInfo(HashMap<String, HashSet<String>> busNearStop) {
        mBusNearStop = busNearStop;
    }

    public void setEstimatedDepart(String estimatedDepart) {
        mEstimatedDepart = estimatedDepart;
    }

    public boolean hasEstimatedDepartInfo() {
        // True only when mEstimatedDepart parses and its "depart" object has at least one key; any
        // exception gives false.
        try {
            return new JSONObject(mEstimatedDepart).getJSONObject("depart").length() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public void setNextBusTime(ArrayList<String> nextBusTime) {
        mNextBusTime = nextBusTime;
    }

    public void setSelected(int position) {
        mSelected = position;
    }

    public void setAllSchedule(HashMap<String, ArrayList<String>> allSchedule, HashMap<String, String> hasArrivalTime,
                               String hkSchedule, HashMap<String, String> hasStopSchedule,
                               HashMap<String, String> hasCarInfo) {
        mAllSchedule = allSchedule;
        mHkSchedule = hkSchedule;
        mHasCarInfo = hasCarInfo;
    }

    @Override
    public int getCount() {
        return mStops.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= mStops.size())
            return null;
        return mStops.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The overlays show the same data as the rows, so they follow every refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        // Because the overlays are static, a refresh on any instance updates them, even one
        // showing the other direction.
        if (mArrivalOverlay != null && mArrivalStop != null)
            mArrivalOverlay.setText(mArrivalStop.name() + " " + getArrivalText(mArrivalStop));
        if (mCarOverlay != null && mCarStop != null)
            mCarOverlay.setText(getCarText(mCarStop));
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // The layout is chosen when a view is first inflated, from the activity's
            // bShowHorizontal flag.
            int layout = routeStopActivity.bShowHorizontal ? R.layout.adaptor_busstop_horizontal : R.layout.adaptor_busstop;
            convertView = mActivity.getLayoutInflater().inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.row = (LinearLayout) convertView.findViewById(R.id.llAdaptorBusStop);
            holder.tvArrivalTime = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopArrivalTime);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopName);
            holder.tvDepart = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopDepart);
            holder.tvPlate = (TextView) convertView.findViewById(R.id.tvAdaptorBusStopPlate);
            holder.imgLine = (ImageView) convertView.findViewById(R.id.imgAdaptorBusStopLine);
            holder.imgNear = (ImageView) convertView.findViewById(R.id.imgAdaptorBusStopNear);
            holder.imgNear.setImageResource(R.drawable.markerhere48);
            // The layout's own text colour is kept so that rows whose style has no arrival colour
            // can fall back to it.
            holder.defaultColor = holder.tvArrivalTime.getCurrentTextColor();
            float size = mContext.getResources().getDimension(RecentFontSize.getFontSize(fontIndex));
            holder.tvArrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // The listener reads holder.stopInfo at click time, and the binding below resets it on
            // every reuse, so a recycled view opens the schedule of the stop it now shows.
            holder.tvArrivalTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    viewSchedule(holder.stopInfo);
                }
            });
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        StopInfo si = mStops.get(position);
        holder.stopInfo = si;
        // #ffffcc highlights the row at mSelected; all other rows get transparent, which also
        // clears the colour from a reused view.
        holder.row.setBackgroundColor(position == mSelected ? Color.parseColor("#ffffcc") : Color.TRANSPARENT);
        holder.tvName.setText(si.name());

        // 逐站查詢的城市: 只有點過的站牌 (nameEng 為 "1") 顯示到站時間
        boolean shown = !isRowByRowCity(si.routeId) || "1".equals(si.nameEng);
        holder.tvArrivalTime.setText(shown ? getArrivalText(si) : "");
        // Hidden rows are styled as -99. Background index 0 is for codes, 1 for up to 180 s, 2 for
        // up to 600 s and 3 beyond; for example, 240 s gives 2.
        int t = shown ? si.estimateTime : -99;
        int bgIndex = 0;
        if (t >= 0)
            bgIndex = t <= 180 ? 1 : (t <= 600 ? 2 : 3);
        // Backgrounds come per group of three font indexes; with no set, the background resource
        // is cleared with 0.
        Integer[] bg = RecentFontSize.getBackgroundDrawableBusStop(fontIndex / 3);
        holder.tvArrivalTime.setBackgroundResource(bg != null ? bg[bgIndex] : 0);
        Integer color = RecentFontSize.getArrivalTimeColorBusStop(fontIndex);
        // A null style colour restores the layout's default, so a recycled row never keeps another
        // style's colour.
        holder.tvArrivalTime.setTextColor(color != null ? color : holder.defaultColor);
        // The arrival label opens viewSchedule on tap only when this direction has a schedule list
        // or a non-empty text schedule exists.
        boolean hasSchedule = (mAllSchedule != null && mAllSchedule.containsKey(mGoBack))
                || (mHkSchedule != null && !mHkSchedule.isEmpty());
        holder.tvArrivalTime.setClickable(hasSchedule);

        Integer line = RecentFontSize.getVerticalImgLine(fontIndex);
        if (RecentFontSize.isImgLineVisible(fontIndex) && line != null) {
            holder.imgLine.setImageResource(line);
            holder.imgLine.setVisibility(View.VISIBLE);
        } else
            holder.imgLine.setVisibility(View.GONE);

        // Plates are keyed by stop id and joined with spaces; an absent or empty set hides the
        // plate line.
        HashSet<String> plates = mBusNearStop == null ? null : mBusNearStop.get(si.stopId);
        if (plates != null && !plates.isEmpty()) {
            holder.tvPlate.setText(TextUtils.join(" ", plates));
            holder.tvPlate.setVisibility(View.VISIBLE);
        } else
            holder.tvPlate.setVisibility(View.GONE);

        // The marker shows for stops whose stopLocationId is in the list given by the activity.
        boolean near = mStopLocationId != null && mStopLocationId.contains(si.stopLocationId);
        holder.imgNear.setVisibility(near ? View.VISIBLE : View.GONE);

        String depart = "";
        // Only the first row, and only with code -1 (Not Departed), tries for a departure time.
        if (position == 0 && si.estimateTime == -1)
            depart = getDepartTime();
        if (!depart.isEmpty()) {
            holder.tvDepart.setText(Translation.translation(mLanguage, "預估發車", "Departs") + " " + depart);
            holder.tvDepart.setVisibility(View.VISIBLE);
        } else
            holder.tvDepart.setVisibility(View.GONE);
        return convertView;
    }

    public static class ViewHolder {
        StopInfo stopInfo;
        LinearLayout row;
        TextView tvArrivalTime;
        TextView tvName;
        TextView tvDepart;
        TextView tvPlate;
        ImageView imgLine;
        ImageView imgNear;
        int defaultColor;
    }

    static boolean isRowByRowCity(String routeId) {
        // Routes of these cities show estimates only for rows that enableDownloadNYCBusStatus has
        // marked by setting nameEng to "1". A route matches by Pd.isNYCGroupCity or by its route
        // id prefix.
        return Pd.isNYCGroupCity(routeId) || routeId.startsWith("bru") || routeId.startsWith("cta")
                || routeId.startsWith("bar") || routeId.startsWith("ire") || routeId.startsWith("wil")
                || routeId.startsWith("lot");
    }

    String getArrivalText(StopInfo si) {
        // A style label, when the style defines one for the code, takes precedence over the plain
        // words of arrivalText.
        int k = arrivalIndex(si.estimateTime);
        if (k >= 0) {
            String[] labels = RecentFontSize.getArrivalTimeText(mLanguage, fontIndex);
            if (labels[k] != null)
                return labels[k];
        }
        return arrivalText(mLanguage, si.estimateTime);
    }

    /** The plain words for an estimate (seconds, or a code as in ARRIVAL_ZH). */
    public static String arrivalText(String language, int t) {
        int k = arrivalIndex(t);
        if (k >= 0)
            return Translation.translation(language, ARRIVAL_ZH[k], ARRIVAL_EN[k]);
        // Whole minutes round down, so 125 s gives 2 min; codes outside arrivalIndex, such as -7,
        // give an empty label.
        return t >= 60 ? t / 60 + Translation.translation(language, "分", " min") : "";
    }

    /** Index into ARRIVAL_ZH and the style's labels; -1 for minutes or an unknown code. */
    static int arrivalIndex(int t) {
        // Traced: 45 gives 5 (Arriving), -1 gives 0 (Not Departed), -5 gives 4 (Not in Service),
        // -99 gives 6 (Loading), and both 90 and -7 give -1.
        if (t >= 60)
            return -1;
        else if (t >= 0)
            return 5;
        else if (t == -99)
            return 6;
        else if (t >= -5)
            return -t - 1;
        return -1;
    }

    /**
     * The predicted departure of this direction from the server, else the next scheduled time
     * after now; "" when neither is known.
     */
    String getDepartTime() {
        try {
            // Reads the "depart" object's entry named by mGoBack; a malformed value, a missing
            // object or a missing key falls through to the schedule.
            String depart = new JSONObject(mEstimatedDepart).getJSONObject("depart").optString(mGoBack, "");
            if (!depart.isEmpty())
                return depart;
        } catch (Exception e) {
        }
        if (mNextBusTime != null) {
            // Times are compared as text, which orders "HH:mm" correctly only for zero-padded
            // 24-hour values. The first time at or after now wins, so at 14:05 the list 13:50,
            // 14:10 gives 14:10, and once all times have passed the result is empty.
            String now = new SimpleDateFormat("HH:mm").format(new Date());
            for (String time : mNextBusTime)
                if (time.compareTo(now) >= 0)
                    return time;
        }
        return "";
    }

    /**
     * Plates at the stop and at the stop before it in the same direction.
     */
    String getCarText(StopInfo si) {
        // The previous stop is the last stop of the same direction before si in the activity's
        // full list, so that list's order decides it; for the first stop it stays null.
        StopInfo previous = null;
        for (StopInfo s : routeStopActivity.stopInfoList) {
            if (s.stopId.equals(si.stopId))
                break;
            if (s.goBack.equals(si.goBack))
                previous = s;
        }
        // A set merges the plates of the two stops, so a bus listed at both appears once.
        HashSet<String> plates = new HashSet<String>();
        if (mBusNearStop != null) {
            if (mBusNearStop.get(si.stopId) != null)
                plates.addAll(mBusNearStop.get(si.stopId));
            if (previous != null && mBusNearStop.get(previous.stopId) != null)
                plates.addAll(mBusNearStop.get(previous.stopId));
        }
        if (plates.isEmpty())
            return si.name() + " " + Translation.translation(mLanguage, "目前無公車接近", "No bus approaching");
        return si.name() + ": " + TextUtils.join(" ", plates);
    }

    /**
     * clickStop stores the stop in the static field before anything else, so the map callback and
     * the menu clicks, which run later, act on this stop.
     */
    public void clickStop(View view, StopInfo stopInfo) {
        try {
            mClickedStopInfo = stopInfo;
            View menuView = routeStopActivity.initializeGoogleMap();
            // The menu view is reused across dialogs, so it is first detached from its last
            // parent, because a view that has a parent cannot be added to another.
            ViewGroup parent = (ViewGroup) menuView.getParent();
            if (parent != null)
                parent.removeView(menuView);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setView(menuView);
            int[] ids = {R.id.btnAdaptorRouteStopTransferRoute, R.id.btnAdaptorRouteStopNearShop,
                    R.id.btnAdaptorRouteStopBikeInfo, R.id.btnAdaptorRouteStopFullMap,
                    R.id.btnAdaptorRouteStopStreetView, R.id.btnAdaptorRouteStopArrivalNotification,
                    R.id.btnAdaptorRouteStopOnOffNotification};
            // All seven actions share clickMenu, which tells them apart by view id.
            for (int id : ids)
                menuView.findViewById(id).setOnClickListener(clickMenu);

            TextView btnBike = (TextView) menuView.findViewById(R.id.btnAdaptorRouteStopBikeInfo);
            // The bike action shows only when the first configured city is in
            // NearbyActivity.supportedBikeCity; a non-empty bikekeyword string replaces the
            // default word in its label.
            if (NearbyActivity.supportedBikeCity.contains(Config.cityId.get(0))) {
                String name = Translation.translation(mLanguage, "腳踏車", "Bike");
                String bikeKeyword = mContext.getResources().getString(R.string.bikekeyword);
                if (bikeKeyword != null && !bikeKeyword.isEmpty())
                    name = bikeKeyword;
                btnBike.setText(Translation.translation(mLanguage, "附近的" + name + "租借站即時資訊", "Nearby " + name + " Station"));
                btnBike.setVisibility(View.VISIBLE);
            } else
                btnBike.setVisibility(View.GONE);
            // 該方向沒有車輛資訊時不提供上下車通知
            boolean noCar = mHasCarInfo != null && "0".equals(mHasCarInfo.get(stopInfo.goBack));
            menuView.findViewById(R.id.btnAdaptorRouteStopOnOffNotification).setVisibility(noCar ? View.GONE : View.VISIBLE);

            try {
                // The map fragment is looked up through the activity, so the activity must be a
                // FragmentActivity; any failure here only skips the map, and the dialog still
                // opens.
                SupportMapFragment mapFragment = (SupportMapFragment) ((FragmentActivity) mActivity)
                        .getSupportFragmentManager().findFragmentById(R.id.routestopmap);
                mapFragment.getMapAsync(mapReady);
            } catch (Exception e) {
            }

            // The custom title uses the app's title colour and shows the stop name.
            View customTitle = mActivity.getLayoutInflater().inflate(R.layout.custom_title_busschedule, null);
            LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
            linearLayout.setBackgroundColor(Config.getTitleColor(mContext));
            TextView title = (TextView) customTitle.findViewById(R.id.tvCustomTitle);
            title.setText(stopInfo.name());
            builder.setCustomTitle(customTitle);
            stopDialog = builder.show();
            // After show, the dialog window is widened to full width while its height still
            // follows its content.
            stopDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }
    }

    OnMapReadyCallback mapReady = new OnMapReadyCallback() {
        public void onMapReady(GoogleMap map) {
            // Reads the static stop when the map becomes ready, which can be after another click;
            // it clears old markers and centres the map on the stop at zoom 16.
            StopInfo si = mClickedStopInfo;
            if (si == null)
                return;
            map.setIndoorEnabled(false);
            map.clear();
            LatLng latLng = new LatLng(si.lat(), si.log());
            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.title(si.name());
            map.addMarker(options);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
    };

    View.OnClickListener clickMenu = new View.OnClickListener() {
        public void onClick(View v) {
            StopInfo si = mClickedStopInfo;
            // Every menu action works on the last clicked stop; with none stored, taps do nothing.
            if (si == null)
                return;
            try {
                int id = v.getId();
                if (id == R.id.btnAdaptorRouteStopTransferRoute) {
                    TrainActivity.showTransferRoute(mContext, mLanguage, si.name(), si.lat(), si.log());
                } else if (id == R.id.btnAdaptorRouteStopNearShop) {
                    Intent intent = new Intent(mContext, NearbyActivity.class);
                    intent.putExtra("lagitude", si.lat());
                    intent.putExtra("logitude", si.log());
                    intent.putExtra("Title", si.name());
                    intent.putExtra("query", NearbyTypes.AllTypeName[0]);
                    intent.putExtra("Language", mLanguage);
                    mContext.startActivity(intent);
                } else if (id == R.id.btnAdaptorRouteStopBikeInfo) {
                    ShowDetailInfo.showNearbyBikeInfo(mContext, mLanguage, si.name(), si.lat(), si.log());
                } else if (id == R.id.btnAdaptorRouteStopFullMap) {
                    routeStopActivity.showStopInfoMap(si);
                } else if (id == R.id.btnAdaptorRouteStopStreetView) {
                    Intent intent = new Intent(mContext, NearbyStreetViewActivity.class);
                    intent.putExtra("lagitude", si.lat());
                    intent.putExtra("logitude", si.log());
                    intent.putExtra("Title", si.name());
                    intent.putExtra("Language", mLanguage);
                    mContext.startActivity(intent);
                } else if (id == R.id.btnAdaptorRouteStopArrivalNotification) {
                    // The dialog closes whether or not the permission was already granted.
                    if (overlayAllowed(RouteStopActivity.REQUEST_CODE_ARRIVALNOTIFICATION))
                        setArrivalTimeNotificationInside();
                    stopDialog.dismiss();
                } else if (id == R.id.btnAdaptorRouteStopOnOffNotification) {
                    if (overlayAllowed(RouteStopActivity.REQUEST_CODE_CARNOTIFICATION))
                        getOnOffNotification();
                    stopDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Without the overlay permission the settings page is opened; the activity's onActivityResult
     * comes back to this adapter with the request code.
     */
    boolean overlayAllowed(int requestCode) {
        // Only Android 6.0 (API 23) and later need the runtime check; older versions always return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mContext.getPackageName()));
            mActivity.startActivityForResult(intent, requestCode);
            return false;
        }
        return true;
    }

    TextView addOverlay(int y) {
        // The application context and its window manager are used so the overlay is not tied to
        // the activity's window.
        final Context app = mContext.getApplicationContext();
        final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        TextView tv = new TextView(app);
        tv.setBackgroundColor(Color.parseColor("#cc000000"));
        tv.setTextColor(Color.WHITE);
        tv.setPadding(16, 8, 16, 8);
        // A tap on the overlay removes it and clears its static reference.
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeOverlay((TextView) v);
            }
        });
        // TYPE_APPLICATION_OVERLAY is the required type from Android 8.0 on; earlier versions use
        // TYPE_SYSTEM_ALERT.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_NOT_FOCUSABLE lets key input reach the windows underneath. The overlay sits at the
        // top right, y pixels down, so the arrival overlay at 0 and the car overlay at 120 are
        // offset from each other.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.y = y;
        wm.addView(tv, params);
        return tv;
    }

    static void removeOverlay(TextView tv) {
        // removeView errors, such as for a view that was already removed, are swallowed so the
        // static references are still cleared.
        try {
            ((WindowManager) tv.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(tv);
        } catch (Exception e) {
        }
        // Clearing the matching static field lets the next request add a fresh overlay.
        if (tv == mArrivalOverlay)
            mArrivalOverlay = null;
        if (tv == mCarOverlay)
            mCarOverlay = null;
    }

    public void setArrivalTimeNotificationInside() {
        if (mClickedStopInfo == null)
            return;
        // An existing arrival overlay is reused and pointed at the new stop, so at most one
        // arrival overlay exists at a time.
        mArrivalStop = mClickedStopInfo;
        if (mArrivalOverlay == null)
            mArrivalOverlay = addOverlay(0);
        mArrivalOverlay.setText(mArrivalStop.name() + " " + getArrivalText(mArrivalStop));
    }

    public void getOnOffNotification() {
        // Works as a toggle: while a car overlay is shown, a tap removes it and does not switch
        // stops.
        if (mCarOverlay != null) {
            removeOverlay(mCarOverlay);
            return;
        }
        if (mClickedStopInfo == null)
            return;
        mCarStop = mClickedStopInfo;
        mCarOverlay = addOverlay(120);
        mCarOverlay.setText(getCarText(mCarStop));
    }

    public void viewSchedule(StopInfo stopInfo) {
        StringBuilder sb = new StringBuilder();
        // The text schedule contributes only its part before the first "@@", followed by the
        // direction's times separated by three spaces.
        if (mHkSchedule != null && !mHkSchedule.isEmpty())
            sb.append(mHkSchedule.split("@@")[0]).append("\n");
        ArrayList<String> times = mAllSchedule == null ? null : mAllSchedule.get(stopInfo.goBack);
        if (times != null)
            for (String time : times)
                sb.append(time).append("   ");
        // With nothing to show, a toast appears instead of the dialog.
        if (sb.toString().trim().isEmpty()) {
            ToastCompat.makeText(mContext, Translation.translation("查無排班表"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog title is the stop name, and the message is trimmed so the trailing separator
        // is dropped.
        new AlertDialog.Builder(mActivity).setTitle(stopInfo.name()).setMessage(sb.toString().trim())
                .setPositiveButton(Translation.translation("返回"), null).show();
    }

    /**
     * One section fare per section crossed: a buffer zone (stop indexes start..end of the
     * direction) splits two sections and counts only when the ride starts before it and ends
     * after it, so a stop inside a zone belongs to both sections.
     */
    public void showMRTFareInfo(StopInfo stopInfo, String subTitle) {
        // An unknown route shows no dialog at all.
        RouteInfo ri = ReadBusInfoDB.getRouteInfo(stopInfo.routeId);
        if (ri == null)
            return;
        int from = -1;
        // from ends as the index of the last matching stop; when the stop is not in this direction
        // it stays -1 and the fare list is empty.
        for (int i = 0; i < mStops.size(); i++)
            if (mStops.get(i).stopId.equals(stopInfo.stopId))
                from = i;
        StringBuilder sb = new StringBuilder();
        // Worked case: buffer start 3, end 5, from 1; stops 2 to 5 cost one fare and stops from 6
        // on cost two. From 4, inside the zone, every later stop costs one fare because from <
        // start fails.
        for (int j = from + 1; from >= 0 && j < mStops.size(); j++) {
            int sections = 1;
            if (mFareBuffer != null)
                for (RouteStopActivity.RouteFareBuffer fb : mFareBuffer)
                    if (fb.goBack.equals(stopInfo.goBack) && from < fb.start && j > fb.end)
                        sections++;
            // The price is sections times the route's flat fare, so a fare of 20 with two sections
            // shows 40.
            sb.append(mStops.get(j).name()).append("  ").append(sections * ri.fare)
                    .append(Translation.translation(mLanguage, "元", " NTD")).append("\n");
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(stopInfo.name() + " " + Translation.translation(mLanguage, "票價", "Fare") + subTitle)
                .setMessage(sb.toString().trim())
                .setPositiveButton(Translation.translation("返回"), null).show();
    }

    public void enableDownloadNYCBusStatus(ViewHolder holder) {
        StopInfo si = holder.stopInfo;
        // Setting nameEng to "1" turns on this row's estimate under isRowByRowCity, and -99 shows
        // the Loading label until the download ends.
        si.nameEng = "1";
        si.estimateTime = -99;
        notifyDataSetChanged();
        // Runs on the thread pool, so several taps download in parallel instead of waiting in
        // AsyncTask's serial default queue.
        new DownloadStopStatusTask(si.routeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the route's estimates once, outside the shared queue that these cities stay out of.
     */
    private class DownloadStopStatusTask extends AsyncTask<Void, Void, Void> {
        String mRouteId;

        DownloadStopStatusTask(String routeId) {
            mRouteId = routeId;
        }

        @Override
        protected Void doInBackground(Void... NoUse) {
            try {
                // The route id is URL-encoded as UTF-8; a null body leaves the stored estimates
                // untouched, and any exception is swallowed.
                String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/estimate?routeid="
                        + URLEncoder.encode(mRouteId, "UTF-8"));
                if (body != null)
                    EstimateTimeInfo.update(mRouteId, body);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Back on the UI thread, the activity's stop list gets its estimates refreshed, then
            // the rows and the overlays are redrawn.
            Util.refreshArrivalTime(routeStopActivity.stopInfoList);
            notifyDataSetChanged();
        }
    }
}
