/*
 * Shows one list row holding a WebView that renders the HTML string it was given, with JavaScript
 * on and a FoamTreeType object bound so script in the page can call back into the nearby screen.
 * The row is built and loaded only when no recycled view is passed in. A recycled view is returned
 * unchanged, so a later change to html does not reach a row that is already on screen.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.calretro.busquerysystemtrain.R;

public class AdaptorNearbyFoamTree extends BaseAdapter
{
    Context mContext;
    Activity activity;
    NearbyActivity mNearbyActivity;
    public String html;
    public String mLanguage;
    double mLat, mLog;

    public static int countThreshold = 400;
    public AdaptorNearbyFoamTree(Context context, Activity act, NearbyActivity nearbyAct, String h, String language, double lat, double log)
    {
        mContext = context;
        activity = act;
        mNearbyActivity = nearbyAct;
        html = h;
        mLanguage = language;
        mLat = lat;
        mLog = log;
    }

    @Override
    public int getCount() {
        // The list always has exactly one row, so position is 0 in getItem and getItemId.
        return 1;
    }

    @Override
    public Object getItem(int position)
    {
        return html;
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

        // Inflating the row, setting up the WebView and loading the HTML all happen only in this
        // branch.
        if(convertView == null)
        {
            View view =  inflator.inflate(R.layout.adaptor_nearby_foamtree, null);

            viewHolder = new ViewHolder();

            viewHolder.wv = (WebView)view.findViewById(R.id.wvFoamTree);

            view.setTag(viewHolder);
            viewHolder.wv.setWebChromeClient(new WebChromeClient());

            WebSettings set = viewHolder.wv.getSettings();
            // The page script and the bound interface both need JavaScript enabled, and it is
            // switched on before the page loads.
            set.setJavaScriptEnabled(true);

            // Exposes type selection from the page's script back to the app
            viewHolder.wv.addJavascriptInterface(new FoamTreeType(mContext, activity, mNearbyActivity, mLat, mLog, mLanguage), "FoamTreeType");

            viewHolder.wv.loadDataWithBaseURL( "file:///android_asset/", html, "text/html", "UTF-8", null);
            return view;
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();

            return convertView;
        }
    }

    private class ViewHolder
    {
        WebView wv;
    }

}
