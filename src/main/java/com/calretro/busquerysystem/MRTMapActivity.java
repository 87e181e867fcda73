/*
 * Shows one web page full screen: the action bar takes the configured title colour and the "Title"
 * extra as its text, and the WebView loads the page for the "RouteID" extra.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebView;

import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquerysystemtrain.R;

/** The server's fare page of route RouteID. */
public class MRTMapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrt_map);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        getActionBar().setTitle(getIntent().getStringExtra("Title"));

        WebView web = (WebView) findViewById(R.id.wvMRTMap);
        // The address is Cc.getSvr()'s result followed by the page path, with the route id
        // appended as is, without URL encoding.
        web.loadUrl(Cc.getSvr() + "bus/farepage?routeid=" + getIntent().getStringExtra("RouteID"));
    }
}
