/*
 * Lists one rail type's order history and reopens TrainMapActivity for a chosen entry. A tap sends
 * the entry to the ticket-ordering page, and a long tap sends it to the booking lookup page. Both
 * paths build their extras through orderIntent, which turns the logged station names into what the
 * rail type needs. The list is rebuilt from WriteOrderLog every time the page resumes.
 */
package com.calretro.busquerysystem.traininfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calretro.busquery.train.GetTRAInfo;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.Translation;
import com.calretro.busquerysystemtrain.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The order history of one rail type. A tap orders the train again; a long tap opens the
 * booking-code page, whose results TrainMapActivity writes back into the log.
 */
public class TrainOrderLogActivity extends Activity {
    /**
     * From the TRAILTYPE extra. "TRA" picks the TRA pages and station names, and any other value
     * picks the high-speed rail ones. The listeners call equals on it, so the extra must be
     * present.
     */
    String mTrailType;
    String mLanguage;
    ListView lvOrderLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_order_log);
        mTrailType = getIntent().getStringExtra("TRAILTYPE");
        mLanguage = getIntent().getStringExtra("Language");
        getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
        // A transparent drawable as the icon leaves the icon space empty.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setTitle(Translation.translation(mLanguage, "歷史訂票紀錄", "Order History"));
        lvOrderLog = (ListView) findViewById(R.id.lvTrainOrderLog);
        lvOrderLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                HistoryLogInfo log = (HistoryLogInfo) parent.getItemAtPosition(pos);
                Intent intent = orderIntent(log);
                String orderTicket;
                if (mTrailType.equals("TRA")) {
                    // The page follows the language the record was saved in, not the page's
                    // current language: "Zh_tw" records go to the Chinese page and all others to
                    // the English one.
                    if (log.language.equals("Zh_tw"))
                        orderTicket = "http://railway.hinet.net/ctno1.htm";
                    else
                        orderTicket = "http://railway.hinet.net/etno1.htm";
                } else {
                    orderTicket = "https://irs.thsrc.com.tw/IMINT/";
                }
                intent.putExtra(TrainActivity.ORDERURL, orderTicket);
                startActivity(intent);
            }
        });
        lvOrderLog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent intent = orderIntent((HistoryLogInfo) parent.getItemAtPosition(pos));
                // Only long taps set URLTYPE, which sets this intent apart from the ordering one.
                intent.putExtra("URLTYPE", "2");
                if (mTrailType.equals("TRA"))
                    intent.putExtra(TrainActivity.ORDERURL, "http://railway.hinet.net/cfind.htm");
                else
                    intent.putExtra(TrainActivity.ORDERURL,
                            "https://irs.thsrc.com.tw/IMINT/?wicket:bookmarkablePage=:tw.com.mitac.webapp.thsr.viewer.History");
                startActivity(intent);
                return true;
            }
        });
    }

    /** Booking codes found meanwhile are shown on return. */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume always follows onCreate, so lvOrderLog is set by now.
        lvOrderLog.setAdapter(new AdaptorTrainHistoryLog(this, WriteOrderLog.readOrderLog(mTrailType),
                mLanguage));
    }

    /**
     * The extras TrainActivity.startOrderTicket gives TrainMapActivity, for the logged train. For
     * rail types other than TRA the stations go as their indexes in the sorted station list.
     */
    Intent orderIntent(HistoryLogInfo log) {
        Intent intent = new Intent(this, TrainMapActivity.class);
        String from = log.trainStation.startStation;
        String to = log.trainStation.endStation;
        if (!mTrailType.equals("TRA")) {
            SynonymProcess spStation = new SynonymProcess();
            spStation.readSynonym(getResources().openRawResource(
                    getResources().getIdentifier("trainhsrstation", "raw", getPackageName())));
            ArrayList<String> allStation = new ArrayList<String>(spStation.getSynonymSet().keySet());
            // Sorting fixes the index order, whatever order the key set iterates in.
            Collections.sort(allStation);
            int startIndex = -1;
            int endIndex = -1;
            // A key matches when it contains the name, or when the name equals the English
            // translation of the key without its first two characters. Walking down from the end
            // means each later match overwrites the last, so the lowest matching index is kept:
            // matches at 3 and 7 give 3. With no match the index stays -1.
            for (int i = allStation.size() - 1; i >= 0; i--) {
                String eng = GetTRAInfo.getStationTranslation(allStation.get(i).substring(2)); // an English record's name
                if (allStation.get(i).contains(from) || from.equals(eng))
                    startIndex = i;
                if (allStation.get(i).contains(to) || to.equals(eng))
                    endIndex = i;
            }
            // The indexes go as decimal strings in the same FROMSTATION and TOSTATION extras that
            // carry names for TRA.
            from = "" + startIndex;
            to = "" + endIndex;
        }
        intent.putExtra(TrainActivity.FROMSTATION, from);
        intent.putExtra(TrainActivity.TOSTATION, to);
        // HistoryLogInfo keeps no personal id, so an empty one is sent.
        intent.putExtra(TrainActivity.PERSONALID, "");
        intent.putExtra(TrainActivity.TRAINNO, log.trainStation.trainId);
        intent.putExtra(TrainActivity.SCHEDULEDATE, log.date);
        intent.putExtra(TrainActivity.TRAILTYPE, mTrailType);
        intent.putExtra("Language", log.language); // the language of the record's station names
        return intent;
    }
}
