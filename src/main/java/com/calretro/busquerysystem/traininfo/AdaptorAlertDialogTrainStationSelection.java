/*
 * Backs a single-choice list in a dialog that offers either the sorted keys of a grouping map or
 * the entries stored under one key, and highlights the chosen row. setData decides the mode and
 * fills itemInfo. setSelectedIndex or setSelectedStation then marks a row. getView reads both
 * itemInfo and selectedIndex each time a row is drawn, so a caller that changes them must refresh
 * the list before the change shows.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdaptorAlertDialogTrainStationSelection extends BaseAdapter {
	Activity activity;
	public String mTraType;
	public ArrayList<String> itemInfo;
	public int itemType;   //1: station ; 0: city
	/**
	 * -1 matches no position, so no row is highlighted until a selection is set.
	 */
	public int selectedIndex=-1;
	public AdaptorAlertDialogTrainStationSelection(Activity activity,HashMap<String,ArrayList<String>> trainStationInfo,String key,String traType){
		this.activity=activity;
		setData(trainStationInfo,key,traType);
	}
	
	//key:  Area for station or null for cities
	public void setData(HashMap<String,ArrayList<String>> trainInfoList,String key,String traType){
		mTraType=traType;
		itemInfo=new ArrayList<String>();
		// With a null key the list shows the map's keys; with a key it shows the list stored under
		// that key.
		if (key==null){
			itemType=0;
			itemInfo.addAll(trainInfoList.keySet());
			// The key "OTHER" is left out of the choices; remove does nothing if the map has no
			// such key.
			itemInfo.remove("OTHER");
			
			// Sorts in plain String order, the same result as Collections.sort without a
			// comparator.
			Collections.sort(itemInfo, new Comparator<String>(){
                public int compare(String arg0, String arg1) {
                    return arg0.compareTo(arg1);
                }
            });
		}else{
			itemType=1;
			// Uses the map's own list object, not a copy. A missing key leaves itemInfo as the
			// empty list made above, so getCount returns 0.
			ArrayList<String> temp=trainInfoList.get(key);
			if (temp!=null){
				itemInfo=temp;
			}
		}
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
	
	public void setSelectedIndex(int index){
		selectedIndex=index;
	}
	
	/**
	 * A name not found in itemInfo leaves the previous selection unchanged.
	 */
	public void setSelectedStation(String station){
		int index=itemInfo.indexOf(station);
		if (index>=0){
			selectedIndex=index;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=activity.getLayoutInflater();
		ViewHolder holder;
		if (convertView==null){
			convertView=inflater.inflate(R.layout.adaptor_trainstationselectiontext, null);
			holder=new ViewHolder();
			holder.mStation=(TextView)convertView.findViewById(R.id.tvAdaptorTrainStationSelectionText);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		String item=itemInfo.get(position);
		// Key rows drop their first two characters unless the type is "IND", so each key must be
		// at least two characters long or substring throws, and mTraType must not be null.
		if (itemType==0 && !mTraType.equals("IND")){
			item=item.substring(2);
		}
		holder.mStation.setText(item);
		// Both branches set background and text colour because a recycled row may still carry the
		// highlight from another position.
		if (position==selectedIndex){
			Drawable d2=activity.getResources().getDrawable(R.drawable.gradientbuttonred);
			holder.mStation.setBackground(d2);
			holder.mStation.setTextColor(Color.parseColor("#ffffff"));
		}else{
			holder.mStation.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mStation.setTextColor(Color.parseColor("#000000"));
		}
		return convertView;
	}

	private class ViewHolder{
		TextView mStation;
	}
}
