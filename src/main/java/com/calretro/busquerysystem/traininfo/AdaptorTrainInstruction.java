/*
 * Feeds a list with exactly one row that shows two optional messages and a hint field; getItem
 * returns the first message for any position.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtrain.R;

public class AdaptorTrainInstruction extends BaseAdapter {
	Activity activity;
	public String msg,msg2;
	public String mHint;
	public AdaptorTrainInstruction(Activity activity,String msg,String msg2,String hint){
		this.activity=activity;
		this.msg=msg;
		this.msg2=msg2;
		mHint=hint;
	}
	
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return msg;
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
			convertView=inflater.inflate(R.layout.adaptor_train_instruction, null);
			holder=new ViewHolder();
			holder.mMsg=(TextView)convertView.findViewById(R.id.tvAdaptorTrainInstructionMsg);
			holder.mMsg2=(TextView)convertView.findViewById(R.id.tvAdaptorTrainInstructionMsg2);
			holder.mHint=(TextView)convertView.findViewById(R.id.tvAdaptorTrainInstructionHint);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		// Clearing the text first lets the hint show even when a recycled view still holds text.
		holder.mHint.setText("");
		holder.mHint.setHint(mHint);
		holder.mMsg.setText(msg);
		holder.mMsg2.setText(msg2); 
		// msg and msg2 must not be null. An empty message hides its view, and each branch sets
		// visibility both ways so recycled views are correct.
		if (msg.isEmpty()){
			holder.mMsg.setVisibility(View.GONE);
		}else{
			holder.mMsg.setVisibility(View.VISIBLE);
		}
		if (msg2.isEmpty()){
			holder.mMsg2.setVisibility(View.GONE);
		}else{
			holder.mMsg2.setVisibility(View.VISIBLE);
		}
		return convertView;		
	}

	private class ViewHolder{
		TextView mMsg;
		TextView mMsg2;
		TextView mHint;
	}
	
}
