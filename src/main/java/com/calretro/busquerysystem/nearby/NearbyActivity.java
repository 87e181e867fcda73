/*
 * Shows places around a point. onCreate reads the point, language, radius and title from the
 * intent, then builds an HTML page with one button per nearby type for the upper list. If a query
 * extra is present, it searches for that name at once. showNearbyName runs the request on a
 * background thread and turns the JSON array into icon, name and distance rows. It then hands them
 * to the UI thread, which shows the rows, a failure message or a not-found message in the lower
 * list.
 */
package com.calretro.busquerysystem.nearby;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtrain.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Places of a chosen type near a point: the type page above, the places found below.
 */
public class NearbyActivity extends Activity {
    public static ArrayList<String> supportedBikeCity = new ArrayList<String>(Arrays.asList("twn"));

    /**
     * Search radius in metres. onCreate replaces it with the RADIUS extra, which defaults to 500.
     */
    public int radius = 500;
    double mLat, mLog;
    String mLanguage;
    ListView lvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));

        Intent intent = getIntent();
        // The extra keys are spelt "lagitude" and "logitude", so callers must use exactly these
        // keys; a missing key gives 0.
        mLat = intent.getDoubleExtra("lagitude", 0);
        mLog = intent.getDoubleExtra("logitude", 0);
        mLanguage = intent.getStringExtra("Language");
        if (mLanguage == null)
            mLanguage = "Zh_tw";
        radius = intent.getIntExtra("RADIUS", 500);
        String title = intent.getStringExtra("Title");
        if (title != null)
            setTitle(title);

        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < NearbyTypes.AllTypeName.length; i++) {
            String name = NearbyTypes.AllTypeName[i];
            // Each button calls FoamTreeType.showType in the page with the untranslated name and
            // its index, quoted so the index arrives as a string. The label shows the translated
            // name.
            html.append("<button style=\"margin:4px\" onclick=\"FoamTreeType.showType('").append(name)
                    .append("','").append(i).append("')\">").append(Translation.translation(name)).append("</button>");
        }
        html.append("</body></html>");
        ListView lvType = (ListView) findViewById(R.id.lvNearbyType);
        lvType.setAdapter(new AdaptorNearbyFoamTree(this, this, this, html.toString(), mLanguage, mLat, mLog));
        lvResult = (ListView) findViewById(R.id.lvNearbyResult);

        String query = intent.getStringExtra("query");
        // Runs after lvResult is found, because the search's callback sets its adapter.
        if (query != null)
            showNearbyName(query);
    }

    /**
     * Downloads the places of that type (names in specialNameIndex, or unknown names, by keyword)
     * within radius in the background, then shows them nearest first.
     */
    public void showNearbyName(final String typeName) {
        // The radius is copied now, so the request and its messages use this call's value even if
        // radius changes later.
        final int r = radius;
        new Thread(new Runnable() {
            public void run() {
                String type = NearbyTypes.getType(typeName);
                String keyword = "";
                if (type == null || NearbyTypes.specialNameIndex.contains(NearbyTypes.getNameIndex(typeName)))
                    keyword = typeName;
                final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                // Stays null only if the download throws, which marks the request as failed below.
                // A parse error after a download leaves s set, so the rows built so far are kept.
                String s = null;
                try {
                    s = Cc.downloadHostMonsterInfo(Cc.getSvr() + "places?lat=" + mLat + "&lon=" + mLog
                            + "&radius=" + r
                            + "&type=" + URLEncoder.encode(keyword.isEmpty() ? type : "", "UTF-8")
                            + "&keyword=" + URLEncoder.encode(keyword, "UTF-8"));
                    JSONArray ja = new JSONArray(s);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        HashMap<String, Object> row = new HashMap<String, Object>();
                        // A type search gives every row that type; a keyword search uses each
                        // place's own "Type" field.
                        String t = type != null ? type : jo.optString("Type");
                        for (String key : NearbyTypes.AllType) // a combined key holds the place's type
                            if (("|" + key + "|").contains("|" + t + "|")) t = key;
                        int icon = NearbyTypes.getTypeIcon(t);
                        // getTypeIcon gives -1 when there is no icon. 0 is stored instead, which
                        // SimpleAdapter passes to setImageResource, so no image is shown.
                        row.put("icon", icon == -1 ? 0 : icon);
                        row.put("name", jo.getString("Name"));
                        // Rounded to whole metres, so 123.6 is shown as "124公尺" or "124 m"
                        // depending on the language.
                        long d = Math.round(jo.getDouble("Distance"));
                        row.put("distance", Translation.translation(mLanguage, d + "公尺", d + " m"));
                        rows.add(row);
                    }
                } catch (Exception e) {
                }
                final boolean failed = s == null;
                // Adapters may be set only on the UI thread, hence the hand-off.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Rows are shown even after a partial error. With no rows, a failed
                        // download gives the retry message, and an answer with no places gives the
                        // not-found message naming the radius.
                        if (!rows.isEmpty())
                            lvResult.setAdapter(new SimpleAdapter(NearbyActivity.this, rows, R.layout.adaptor_nearby_place,
                                    new String[]{"icon", "name", "distance"},
                                    new int[]{R.id.imgNearbyPlaceIcon, R.id.tvNearbyPlaceName, R.id.tvNearbyPlaceDistance}));
                        else if (failed)
                            lvResult.setAdapter(new AdaptorNearbyInstruction(NearbyActivity.this,
                                    Translation.translation(mLanguage, "無法取得資料, 請稍後再試", "Unable to get data, please try again later"),
                                    "", mLanguage));
                        else
                            lvResult.setAdapter(new AdaptorNearbyInstruction(NearbyActivity.this,
                                    Translation.translation(mLanguage, "附近" + r + "公尺內沒有找到" + typeName,
                                            "No " + Translation.translation(typeName) + " found within " + r + " m"),
                                    "", mLanguage));
                    }
                });
            }
        }).start();
    }
}
