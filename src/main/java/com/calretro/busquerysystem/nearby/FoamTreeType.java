/*
 * Connects a page's JavaScript to the nearby screen. showType is the only method marked
 * @JavascriptInterface, so it is the only one script can call. It turns a tapped item into a name
 * search on the owning NearbyActivity. showNearbyInfo opens a new NearbyActivity and passes the
 * stored coordinates, language, query and radius as extras.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class FoamTreeType
{
    public NearbyActivity mNearbyActivity;
    public Activity mActivity;
    public Context mContext;
    public double mLat, mLog;
    public String mLanguage;
    public FoamTreeType(Context context, Activity activity, NearbyActivity nearbyActivity, double lat, double log, String language)
    {
        mContext = context;
        mActivity = activity;
        mNearbyActivity = nearbyActivity;
        mLat = lat;
        mLog = log;
        mLanguage = language;
    }
    @JavascriptInterface
    public void showType(String name, String s)
    {
        // s must be a decimal integer string, or parseInt throws NumberFormatException. For
        // example, "5" selects AllTypeName[5], while "-1" or "99" keeps the name passed in.
        int index = Integer.parseInt(s);
        String typeName = name;
        if(index >= 0 && index < NearbyTypes.AllTypeName.length)
            typeName = NearbyTypes.AllTypeName[index];

        // radius is set on the activity before showNearbyName is called.
        mNearbyActivity.radius = 2000;
        mNearbyActivity.showNearbyName(typeName);
    }

    public void showNearbyInfo(String name, int distance)
    {
        Intent i = new Intent(mContext, NearbyActivity.class);

        // The extra keys are used exactly as spelled here.
        i.putExtra("lagitude", mLat);
        i.putExtra("logitude", mLog);
        i.putExtra("Language", mLanguage);
        i.putExtra("query", name);
        i.putExtra("RADIUS", distance);

        mContext.startActivity(i);
    }
}
