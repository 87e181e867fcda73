/*
 * Lists past train bookings, one row per HistoryLogInfo. Each row shows a shortened class name in
 * its class colour, the train id, both stations, a month/day date and any booking codes. The list
 * is passed in and later replaced by setData, which does not call notifyDataSetChanged, so the
 * caller must refresh the view.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;

public class AdaptorTrainHistoryLog extends BaseAdapter {
	Activity activity;
	public ArrayList<HistoryLogInfo> itemInfo;
	public String mLanguage;
	public AdaptorTrainHistoryLog(Activity activity,ArrayList<HistoryLogInfo> hlList,String language){
		this.activity=activity;
		this.itemInfo=hlList;
		mLanguage=language;
	}
		
	public void setData(ArrayList<HistoryLogInfo> hlList){
		itemInfo=hlList;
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
		LayoutInflater inflater = activity.getLayoutInflater();
		HistoryLogInfo item=itemInfo.get(position);
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_trainorderlog, null);
			holder=new ViewHolder();			
			holder.mTrainClassName = (TextView) convertView.findViewById(R.id.tvHistryLogTrainClass);
			holder.mTrainId = (TextView) convertView.findViewById(R.id.tvHistryLogTrainno);
			holder.mFrom = (TextView) convertView.findViewById(R.id.tvHistryLogFromStation);
			holder.mTo =(TextView) convertView.findViewById(R.id.tvHistryLogToStation);
			holder.mDate = (TextView) convertView.findViewById(R.id.tvHistryLogDate);
			holder.mll=(LinearLayout)convertView.findViewById(R.id.llAdaptorHistoryLog);
			holder.mBookingNo=(TextView) convertView.findViewById(R.id.tvAdaptorHistoryLogBookingNo);
			holder.item=item;
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// The class name field holds the name followed by zero or more codes, all joined by "@".
		String[] temp=item.trainStation.trainClassName.split("@");
		String className=temp[0];
		// Names containing one of two specific train names are cut to that name; others keep their
		// first two characters, and shorter names stay whole. The result also picks the colour
		// from TrainColor.
		if (className.contains("普悠瑪")){
			className="普悠瑪";
		}else if(className.contains("太魯閣")){
			className="太魯閣";
		}else if (className.length()>=2){
			className=className.substring(0,2);
		}
		// Hidden first so a recycled row does not keep codes from another booking; it is shown
		// only when at least one code follows the name.
		holder.mll.setVisibility(View.GONE);
		if (temp.length>1){
			StringBuilder sb=new StringBuilder();
			// Each code becomes a labelled, coloured HTML line; the lines are joined by a break
			// tag and rendered through Html.fromHtml.
			for (int j=1;j<temp.length;j++){
				if (j>1){
					sb.append("<br>");
				}
				sb.append("<font color=\"#55aabb\">電腦代碼:</font><font color=\"#0000ff\">"+temp[j]+"</font>");
			}
			holder.mll.setVisibility(View.VISIBLE);
			holder.mBookingNo.setText(Html.fromHtml(sb.toString()));
		}
		if (mLanguage.equals("En") && !className.isEmpty()){
			holder.mTrainClassName.setText(className);
		}else{
			holder.mTrainClassName.setText(className);
		}
		holder.mTrainId.setText(item.trainStation.trainId);
		holder.mFrom.setText(item.trainStation.startStation);
		holder.mTo.setText(item.trainStation.endStation);
		// Drops the first five characters and swaps dashes for slashes, so a "yyyy-MM-dd" date
		// shows as "MM/dd". The date string must be at least five characters long.
		holder.mDate.setText(item.date.substring(5).replace("-", "/"));
		int color=TrainColor.getTrainColor(className);
		holder.mTrainClassName.setTextColor(color);
		return convertView;
	}	

	private class ViewHolder {
		TextView mTrainClassName;
		TextView mTrainId;
		TextView mFrom;
		TextView mTo;
		TextView mDate;
		TextView mBookingNo;
		LinearLayout mll;
		HistoryLogInfo item;
	}
}
