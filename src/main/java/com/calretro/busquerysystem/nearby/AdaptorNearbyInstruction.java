/*
 * Shows one list row with two message strings and two hint labels. The layout is the English one
 * when the language is "En" and the default one for any other value. A fresh view is inflated only
 * when none is recycled. Each call then binds the texts again, hides any message that is empty and
 * passes both hints through Translation.translation.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemtrain.R;
import com.calretro.busquerysystem.Translation;

public class AdaptorNearbyInstruction extends BaseAdapter
{
    Activity activity;
    public String msg, msg2, mLanguage;
    public AdaptorNearbyInstruction(Activity act, String m, String m2, String language)
    {
        activity = act;
        msg = m;
        msg2 = m2;
        mLanguage = language;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position)
    {
        return msg;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        LayoutInflater inflator = activity.getLayoutInflater();

        if(convertView == null)
        {
            View view = null;

            // This is an exact, case-sensitive match, so "en" or "EN" gets the default layout.
            // mLanguage must not be null.
            if(mLanguage.equals("En"))
            {
                view = inflator.inflate(R.layout.adaptor_nearby_instructionen, null);
            }
            else
            {
                view = inflator.inflate(R.layout.adaptor_nearby_instruction, null);
            }

            viewHolder = new ViewHolder();

            viewHolder.mMsg = (TextView)view.findViewById(R.id.tvAdaptorNearbyInstructionMsg);
            viewHolder.mMsg2 = (TextView)view.findViewById(R.id.tvAdaptorNearbyInstructionMsg2);
            view.setTag(viewHolder);
            // Assigning the new view to convertView lets the binding code below treat a new view
            // and a recycled one the same way.
            convertView = view;
        }
        else
            viewHolder = (ViewHolder)convertView.getTag();

        // Messages are rebound on every call, so a recycled row shows the adapter's current msg
        // and msg2.
        viewHolder.mMsg.setText(msg);
        viewHolder.mMsg2.setText(msg2);

        // msg and msg2 must not be null. An empty string sets GONE, so the TextView takes no space
        // in the row.
        if(msg.isEmpty())
            viewHolder.mMsg.setVisibility(View.GONE);
        else
            viewHolder.mMsg.setVisibility(View.VISIBLE);

        if(msg2.isEmpty())
            viewHolder.mMsg2.setVisibility(View.GONE);
        else
            viewHolder.mMsg2.setVisibility(View.VISIBLE);

        // The hint is read from the view each time and replaced with its translation. On a
        // recycled row the text passed in is the hint set by the previous call. Both layouts must
        // define a hint on this view, or getHint().toString() fails.
        TextView tvHint = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstructionHint);
        tvHint.setHint(Translation.translation(tvHint.getHint().toString()));

        TextView tvHint2 = (TextView) convertView.findViewById(R.id.tvAdaptorNearbyInstructionHint2);
        tvHint2.setHint(Translation.translation(tvHint2.getHint().toString()));

        return convertView;
    }

    private class ViewHolder
    {
        TextView mMsg;
        TextView mMsg2;
    }
}
