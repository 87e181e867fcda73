/*
 * Two UI helpers. One looks up nearby bike stations in an AsyncTask and shows the result in a
 * dialog with the coloured custom title. The other fades a hint image in and out.
 */
package com.calretro.busquerysystem;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquerysystemtrain.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowDetailInfo {

    /**
     * Downloads the bike stations within 500 m in the background, then shows them in a dialog.
     */
    public static void showNearbyBikeInfo(final Context context, final String language, final String title,
                                          final double lat, final double log) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                // Runs off the UI thread; a null body means the download failed and gives the same
                // null result as a parse error.
                String s = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bike?lat=" + lat + "&lon=" + log + "&radius=500");
                if (s == null)
                    return null;
                try {
                    JSONArray ja = new JSONArray(s);
                    // Each JSON object needs Name, Distance, Bikes and Docks, and a missing key
                    // throws, so the whole result becomes null. Distance is rounded, so 123.6
                    // shows as 124 with the meter label in the chosen language.
                    String[] rows = new String[ja.length()];
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        long distance = Math.round(jo.getDouble("Distance"));
                        rows[i] = jo.getString("Name") + "\n"
                                + Translation.translation(language,
                                distance + " 公尺    可借 " + jo.getInt("Bikes") + " / 可還 " + jo.getInt("Docks"),
                                distance + " m    Bikes " + jo.getInt("Bikes") + " / Docks " + jo.getInt("Docks"));
                    }
                    return rows;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String[] rows) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View customTitle = LayoutInflater.from(context).inflate(R.layout.custom_title_busschedule, null);
                    LinearLayout linearLayout = (LinearLayout) customTitle.findViewById(R.id.layoutCustomDialogTitle);
                    linearLayout.setBackgroundColor(Config.getTitleColor(context));
                    ((TextView) customTitle.findViewById(R.id.tvCustomTitle)).setText(title);
                    builder.setCustomTitle(customTitle);
                    if (rows == null)
                        builder.setMessage(Translation.translation(language, "無法取得租借站資訊", "Bike station information is unavailable"));
                    else if (rows.length == 0)
                        builder.setMessage(Translation.translation(language, "附近500公尺內沒有租借站", "No bike station within 500 m"));
                    else
                        builder.setItems(rows, null);
                    builder.show();
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Shows the hint image fading in then out (short or long), hidden afterwards.
     */
    public static void animate(final ImageView iv, int drawableId, boolean keepShown, boolean shortAnimate) {
        iv.setImageResource(drawableId);
        iv.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(shortAnimate ? 1500 : 4000);
        // One repeat in REVERSE mode plays the fade in and then the same fade backwards, so the
        // image is on screen for 3 s in short mode and 8 s otherwise.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            // The animation's final alpha is not kept, so without this the view would show again
            // at full opacity once the fade-out ends.
            public void onAnimationEnd(Animation a) {
                iv.setVisibility(View.GONE);
            }
        });
        iv.startAnimation(animation);
    }
}
