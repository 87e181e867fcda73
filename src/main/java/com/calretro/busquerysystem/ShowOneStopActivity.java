/*
 * Lists the bus stops passed in the "StopInfoList" extra, each with route, direction, stop name,
 * distance from the given point and arrival estimate, and opens RouteStopActivity for a tapped
 * stop. While the screen is in front, onResume asks the shared Config.downloadEstimateTime to
 * fetch estimates for these stops and starts a one-second redraw loop. onPause stops both. The
 * adapter reads stopInfoList directly, so the rows follow whatever the loop writes into those
 * objects.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystem.adaptor.AdaptorBusStop;
import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;

/**
 * The bus stops near a station (TrainActivity.showTransferRoute), with their arrival estimates.
 */
public class ShowOneStopActivity extends Activity {
    ArrayList<StopInfo> stopInfoList;
    String mLanguage;
    double mLat, mLog;
    StopAdapter adapter;
    Handler mHandler = new Handler();

    // Copies the latest downloaded estimates into the rows once a second while the screen shows.
    Runnable refresh = new Runnable() {
        public void run() {
            Util.refreshArrivalTime(stopInfoList);
            adapter.notifyDataSetChanged();
            mHandler.postDelayed(this, 1000);
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showonestop);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));

        Intent intent = getIntent();
        mLanguage = intent.getStringExtra("Language");
        // Missing extras fall back to Chinese, an empty list and a 500 m radius, so the screen
        // still opens and shows the empty view.
        if (mLanguage == null)
            mLanguage = "Zh_tw";
        stopInfoList = (ArrayList<StopInfo>) intent.getSerializableExtra("StopInfoList");
        if (stopInfoList == null)
            stopInfoList = new ArrayList<StopInfo>();
        // The stop name and the coordinates are element 1 of their array extras.
        String name = intent.getStringArrayExtra("StopName")[1];
        mLat = intent.getDoubleArrayExtra("Lagitude")[1];
        mLog = intent.getDoubleArrayExtra("Logitude")[1];
        // The radius only feeds the empty-list text; for example, 499.6 is rounded to 500.
        long radius = Math.round(intent.getDoubleExtra("Radius", 500d));
        setTitle(Translation.translation(mLanguage, name + "公車轉乘", name + " Bus Transfer"));

        TextView tvEmpty = (TextView) findViewById(R.id.tvShowOneStopEmpty);
        tvEmpty.setText(Translation.translation(mLanguage, "附近" + radius + "公尺內沒有公車站",
                "No bus stop within " + radius + " m"));
        ListView lv = (ListView) findViewById(R.id.lvShowOneStop);
        lv.setEmptyView(tvEmpty);
        adapter = new StopAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                StopInfo si = stopInfoList.get(pos);
                Intent i = new Intent(ShowOneStopActivity.this, RouteStopActivity.class);
                i.putExtra("RouteID", si.routeId);
                i.putExtra("StopID", si.stopId);
                // goBack is held as text in StopInfo but passed on as an int.
                i.putExtra("GoBack", Integer.parseInt(si.goBack));
                i.putExtra("Lagitude", mLat);
                i.putExtra("Logitude", mLog);
                i.putExtra("Language", mLanguage);
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeDownload takes the first stop's route id, which is why an empty list skips this
        // block; the whole list is then queued.
        if (Config.downloadEstimateTime != null && !stopInfoList.isEmpty()) {
            Config.downloadEstimateTime.resumeDownload(stopInfoList.get(0).routeId);
            Config.downloadEstimateTime.addRouteIdToQueue(stopInfoList);
        }
        mHandler.post(refresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loop is removed before the shared downloader is paused and its queue cleared, so no
        // further redraw runs once the screen has left.
        mHandler.removeCallbacks(refresh);
        if (Config.downloadEstimateTime != null) {
            Config.downloadEstimateTime.pauseDownload();
            Config.downloadEstimateTime.clearDownloadQueue();
        }
    }

    class StopAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return stopInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return stopInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adaptor_showonestop, null);
                holder = new ViewHolder();
                holder.route = (TextView) convertView.findViewById(R.id.tvShowOneStopRoute);
                holder.direction = (TextView) convertView.findViewById(R.id.tvShowOneStopDirection);
                holder.name = (TextView) convertView.findViewById(R.id.tvShowOneStopName);
                holder.distance = (TextView) convertView.findViewById(R.id.tvShowOneStopDistance);
                holder.arrival = (TextView) convertView.findViewById(R.id.tvShowOneStopArrival);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            StopInfo si = stopInfoList.get(position);
            holder.route.setText(si.routeName());
            RouteInfo ri = ReadBusInfoDB.getRouteInfo(si.routeId);
            // goBack "1" shows the route's departure as the heading and any other value shows its
            // destination; a route with no info gives an empty heading.
            String dest = ri == null ? "" : (si.goBack.equals("1") ? ri.departure : ri.destination);
            holder.direction.setText(Translation.translation(mLanguage, "往" + dest, "To " + dest));
            holder.name.setText(si.name());
            // The distance is measured from the point given in the intent and rounded to whole
            // meters.
            long distance = Math.round(GPSDistance.GetDistance(mLat, mLog, si.lat(), si.log()));
            holder.distance.setText(Translation.translation(mLanguage, distance + "公尺", distance + " m"));
            holder.arrival.setText(AdaptorBusStop.arrivalText(mLanguage, si.estimateTime));
            return convertView;
        }
    }

    static class ViewHolder {
        TextView route, direction, name, distance, arrival;
    }
}
