/*
 * Lays out the stops of one train as a list, marking which stops lie before the train's estimated
 * position and colouring the viewer's current and end stations. The constructor stores the
 * stations and a delay in minutes, then setData parses the first object of a JSON array, whose
 * StopTimes entries give each stop's name, departure and arrival time. setData calls
 * getCurrentDelayedTime to get the clock time minus the delay. It uses that time to set each
 * TrainnoStation's arrivalType, which getView turns into a filled or empty marker.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdaptorAlertDialogTrainnoSchedule extends BaseAdapter {
	Activity activity;
	public ArrayList<TrainnoStation> itemInfo;
	public String currentStation;
	public String endStation; 
	public int delayTime;
	public AdaptorAlertDialogTrainnoSchedule(Activity activity,JSONArray jArr,String currentStation,String endStation,int delayTime,String language){
		this.activity=activity;
		this.currentStation=currentStation;
		this.endStation=endStation;
		this.delayTime=delayTime;
		setData(jArr,language);
	}
		
	public void setData(JSONArray jArrRoot,String language){
		itemInfo=new ArrayList<TrainnoStation>();
		try {
			// Only the first element of the root array is read. Any JSON error ends parsing in the
			// catch below, and the stops added so far are kept.
			JSONArray jArr=jArrRoot.getJSONObject(0).getJSONArray("StopTimes");
			String currentDelayTime=getCurrentDelayedTime();
			int towardStationIndex=-1;
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject jObj = jArr.getJSONObject(i);
				String station="";
				// Any language other than "Zh_tw" uses the English name.
				if (language.equals("Zh_tw")){
					station=jObj.getJSONObject("StationName").getString("Zh_tw");
				}else{
					station=jObj.getJSONObject("StationName").getString("En");
				}
				String departureTime=jObj.getString("DepartureTime");
				String arrivalTime=jObj.getString("ArrivalTime");
				TrainnoStation ts=new TrainnoStation(station,departureTime,arrivalTime);
				// Compares "HH:mm" strings as text, which orders them correctly because both parts
				// are zero-padded. Only the first stop arriving after the delayed time is
				// recorded.
				if (towardStationIndex==-1 && arrivalTime.compareTo(currentDelayTime)>0){
					towardStationIndex=i;
				}				
				itemInfo.add(ts);
			}
			// Stops before the recorded index get a filled marker (-1, or 0 for the last one
			// passed) and the rest get 1. Example: arrivals 08:00, 08:30 and 09:00 with delayed
			// time 08:40 give index 2, so the types are -1, 0, 1. If no stop arrives later, or the
			// first one does, the index is -1 or 0 and every stop gets 1.
			for (int i = 0; i < itemInfo.size(); i++) {
				TrainnoStation item=itemInfo.get(i);
				if (i<towardStationIndex-1){
					item.arrivalType=-1;
				}else if (i==towardStationIndex-1){
					item.arrivalType=0;
				}else{
					item.arrivalType=1;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCurrentDelayedTime(){
		Calendar date = Calendar.getInstance();
		long t= date.getTimeInMillis();
		// Subtracts the delay in milliseconds, then reads hour and minute in the device's local
		// time zone. Example: at 10:05 with delayTime 10 the result is "09:55".
		Date currentDate=new Date(t-delayTime*60000);
		String time=String.format("%02d", currentDate.getHours())+":"+String.format("%02d", currentDate.getMinutes());
		return time;
	}
	
	@Override
	public int getCount() {
		return itemInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return itemInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=activity.getLayoutInflater();
		ViewHolder holder;
		if (convertView==null){
			convertView=inflater.inflate(R.layout.adaptor_trainnoschedule, null);
			holder=new ViewHolder();
			holder.mStation=(TextView)convertView.findViewById(R.id.tvAdaptorTraingNoScheduleStation);
			holder.mTime=(TextView)convertView.findViewById(R.id.tvAdaptorTrainnoScheduleTime);
			holder.mArrivalTime=(TextView)convertView.findViewById(R.id.tvAdaptorTrainnoArrivalTime);
			holder.mArrivalType=(TextView)convertView.findViewById(R.id.tvAdaptorTrainnoScheduleVerticalLine);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		TrainnoStation item=itemInfo.get(position);
		holder.mStation.setText(item.station);
		holder.mTime.setText(item.departureTime);
		holder.mArrivalTime.setText(item.arrivalTime);
		// The current station keeps the yellow highlight even if it also equals the end station.
		// Every branch sets all three backgrounds so recycled rows lose their old colours.
		if (item.station.equals(currentStation)){
			holder.mStation.setBackgroundColor(Color.parseColor("#ffff00"));
			holder.mTime.setBackgroundColor(Color.parseColor("#ffff00"));
			holder.mArrivalTime.setBackgroundColor(Color.parseColor("#ffff00"));
		}else if(item.station.equals(endStation)){
			holder.mStation.setBackgroundColor(Color.parseColor("#00ffff"));
			holder.mTime.setBackgroundColor(Color.parseColor("#00ffff"));
			holder.mArrivalTime.setBackgroundColor(Color.parseColor("#00ffff"));
		}else{
			holder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mTime.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mArrivalTime.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		// Types -1 and 0 share the filled drawable; only type 1 shows the empty one.
		if (item.arrivalType==-1){
			holder.mArrivalType.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformfill));
		}else if(item.arrivalType==0){
			holder.mArrivalType.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformfill));
		}else{
			holder.mArrivalType.setBackground(activity.getResources().getDrawable(R.drawable.circlebackgroundplatformempty));
		}
		return convertView;
	}

	private class ViewHolder{
		TextView mStation;
		TextView mTime;
		TextView mArrivalTime;
		TextView mArrivalType;
	}
	
	/**
	 * One row of the schedule; the times are kept as the raw strings read from the JSON.
	 */
	public class TrainnoStation{
		public String station;
		public String departureTime;
		public String arrivalTime;
		public int arrivalType=1;  //1: empty ; 0: station ; -1: fill
		
		public TrainnoStation(String station,String departureTime,String arrivalTime){			
			this.station=station;			
			this.departureTime=departureTime;
			this.arrivalTime=arrivalTime;
		}
	}
}
