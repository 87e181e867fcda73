/*
 * Shows saved train favourites as rows, with the first row styled as a header and the rest given a
 * delete button. The constructor parses each saved string into a FavoriteTrainInfo. getView binds
 * a row and records its position in the item. The delete listener reads that item back from the
 * button's tag, rebuilds the saved key, removes it through FavoriteTrain and drops the row.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;

public class AdaptorTrainFavorite extends BaseAdapter {
	Activity activity;	
	String mTrailType;
	String mAddText;
	ArrayList<FavoriteTrainInfo> mFavoriteTrain;
	String mLanguage;
	public AdaptorTrainFavorite(Activity activity, String trailType,ArrayList<String> favoriteTrain,String addText, String language) {
		mAddText=addText;
		mTrailType=trailType;
		this.activity = activity;
		mLanguage=language;
		mFavoriteTrain=new ArrayList<FavoriteTrainInfo>();
		// each entry: start@end@type$typeText, "-" marks an empty field
		for (String s:favoriteTrain){
			// Each string must hold at least three "@" parts and the third must contain a "$", or
			// the array reads here and below throw and the constructor fails.
			String[] temp=s.split("@");
			if (temp[0].equals("-")){
				temp[0]="";
			}
			if (temp[1].equals("-")){
				temp[1]="";
			}
			if (temp[2].equals("-")){
				temp[2]="";
			}
			// A trip whose start equals its end shows no end. Example: "A@A@X$Y" becomes start
			// "A", end "", type "X", typeText "Y".
			if (temp[0].equals(temp[1])){
				temp[1]="";
			}
			String[] temp2=temp[2].split("\\$");
			FavoriteTrainInfo ft=new FavoriteTrainInfo(temp[0],temp[1],temp2[0],temp2[1]);
			mFavoriteTrain.add(ft);
		}
		
	}

	@Override
	public int getCount() {
		return mFavoriteTrain.size();
	}

	@Override
	public FavoriteTrainInfo getItem(int position) {
		return mFavoriteTrain.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		FavoriteTrainInfo item = mFavoriteTrain.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_trainfavorite, null);
			holder = new ViewHolder();
			holder.mStart = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteStart);
			holder.mEnd = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteEnd);
			holder.mType = (TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteType);
			holder.mLLDetail = (LinearLayout)convertView.findViewById(R.id.llTrainFavoriteDetail);
			holder.mLLDelete = (LinearLayout)convertView.findViewById(R.id.llTrainFavoriteDelete);
			holder.mTvDelete=(TextView) convertView.findViewById(R.id.tvAdaptorTrainFavoriteDelete);
			holder.mDelete=(ImageButton)convertView.findViewById(R.id.imgBtnTrainFavoriteDelete);
			// The listener is added once per inflated view and takes the item from the tag, so it
			// stays correct when the view is recycled for another position.
			holder.mDelete.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
		        	FavoriteTrainInfo trainInfo=(FavoriteTrainInfo)v.getTag();
		        	if (trainInfo!=null){
		        		String end=trainInfo.end;
		        		// Puts the start back in place of a blank end, reversing the
		        		// start-equals-end blanking done in the constructor.
		        		if (trainInfo.end.isEmpty()){
		        			end=trainInfo.start;
		        		}
		        		// The key is the trail type, "|", then start@end@type. With trail type T
		        		// and the example item above it is "T|A@A@X".
		        		String key=mTrailType+"|"+trainInfo.start+"@"+end+"@"+trainInfo.type;
		        		FavoriteTrain.remove(key,mLanguage);
		        		// Removes the row at the position stored during this item's last getView,
		        		// then redraws the list.
		        		mFavoriteTrain.remove(trainInfo.position);
		        		notifyDataSetChanged();
		        	}		        	
		        }
		    });					
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position<mFavoriteTrain.size()-1){
			holder.mLLDetail.setVisibility(View.VISIBLE);
		}
		// Row 0 is the header: red colours, the delete button hidden, and the item's type shown as
		// text instead. The else branch resets each of these so recycled rows lose the header
		// styling.
		if (position == 0) {			
			holder.mStart.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mEnd.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mType.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mStart.setTextColor(Color.parseColor("#ffffff"));
			holder.mEnd.setTextColor(Color.parseColor("#ffffff"));
			holder.mType.setTextColor(Color.parseColor("#ffffff"));
			holder.mDelete.setBackgroundColor(Color.parseColor("#b22222"));
			holder.mDelete.setVisibility(View.GONE);
			holder.mTvDelete.setVisibility(View.VISIBLE);   
			holder.mLLDelete.setBackgroundColor(Color.parseColor("#b22222"));			
			holder.mTvDelete.setText(item.type);
		} else {
			holder.mStart.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mEnd.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mType.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mStart.setTextColor(Color.parseColor("#55aabb"));
			holder.mEnd.setTextColor(Color.parseColor("#55aabb"));
			holder.mType.setTextColor(Color.parseColor("#55aabb"));
			holder.mDelete.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.mDelete.setVisibility(View.VISIBLE);
			holder.mTvDelete.setVisibility(View.GONE);
			holder.mLLDelete.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		holder.mStart.setText(item.start);
		holder.mEnd.setText(item.end);
		holder.mType.setText(item.typeText);
		// Tag and position are set on every bind so the delete listener acts on the item currently
		// shown in this row.
		holder.mDelete.setTag(item);
		item.position=position;
		return convertView;
	}
	

	private class ViewHolder {
		TextView mType;
		TextView mStart;
		TextView mEnd;
		TextView mTvDelete;
		ImageButton mDelete;
		LinearLayout mLLDetail;
		LinearLayout mLLDelete;
	}

	/**
	 * position is only set by getView; an item that has never been drawn keeps 0.
	 */
	public class FavoriteTrainInfo {
		public String start;
		public String end;
		public String type;
		public String typeText;
		public int position;

		public FavoriteTrainInfo(String start, String end, String type,String typeText) {
			this.start = start;
			this.end = end;
			this.type = type;
			this.typeText=typeText;
		}
	}
	
}
