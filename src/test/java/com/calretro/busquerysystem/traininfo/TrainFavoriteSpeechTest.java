/*
 * Exercises TrainActivity, opened with TRA type, a language and a position near 台北. It covers
 * saving routes as favourites, listing, opening and deleting them, and turning recognised speech
 * into timetable queries. start builds the activity and waits for the first list. await wraps
 * every action that runs a query, so the checks read settled state. row lays the list out at a
 * fixed size so that its child views exist. Both favourite files are deleted before each test, so
 * every test starts with none saved.
 */
package com.calretro.busquerysystem.traininfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquerysystem.AppTestBase;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystem.recentinfo.FavoriteTrain;
import com.calretro.busquerysystemtrain.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** TrainActivity as MainActivity opens it near 台北: saved routes, and spoken queries. */
@RunWith(RobolectricTestRunner.class)
public class TrainFavoriteSpeechTest extends AppTestBase {
    @Before
    public void clean() {
        // Favourites are kept in one file per language, and both languages are used below.
        new File(Config.rootPath + "/favoriteTrainZh_tw.txt").delete();
        new File(Config.rootPath + "/favoriteTrainEn.txt").delete();
    }

    static TrainActivity start(String language) {
        Intent i = new Intent().putExtra("TRAILTYPE", "TRA").putExtra("Language", language)
                .putExtra("lagitude", 25.0478).putExtra("logitude", 121.5170);
        TrainActivity a = Robolectric.buildActivity(TrainActivity.class, i).setup().visible().get();
        // An adapter on lvDetailInfo marks the end of the first load.
        waitFor(() -> a.lvDetailInfo.getAdapter() != null);
        return a;
    }

    /** Runs action, then waits until the list shows a new adapter and no query runs. */
    static void await(TrainActivity a, Runnable action) {
        // The old adapter is taken before the action, so a list that merely stays on screen can't
        // end the wait.
        ListAdapter old = a.lvDetailInfo.getAdapter();
        action.run();
        // Both conditions are needed: a changed adapter alone would pass while reEntry still
        // holds.
        waitFor(() -> a.lvDetailInfo.getAdapter() != old && !a.reEntry);
    }

    static View row(ListView lv, int pos) {
        // Measuring and laying out at 480x800 creates the child views. getChildAt counts from the
        // first visible position, so pos is shifted, and a row past the viewport gives null.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    static ArrayList<String> favoriteRows(TrainActivity a) {
        // The click switches the list to the favourites, whose row 0 is the header
        // "起始車站/到達車站/車種/刪除".
        a.findViewById(R.id.imgTrainFavorite).performClick();
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < a.lvDetailInfo.getCount(); i++) {
            View v = row(a.lvDetailInfo, i);
            String del = ((TextView) v.findViewById(R.id.tvAdaptorTrainFavoriteDelete)).getText().toString();
            // A row reads start/end/type, with "/delete text" added only when that text is
            // non-empty, e.g. "台北/新竹/非對號列車".
            rows.add(text(v, R.id.tvAdaptorTrainFavoriteStart) + "/" + text(v, R.id.tvAdaptorTrainFavoriteEnd) + "/"
                    + text(v, R.id.tvAdaptorTrainFavoriteType) + (del.isEmpty() ? "" : "/" + del));
        }
        return rows;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void tap(TrainActivity a, int pos) {
        // Opening an item runs a query, so the click goes through await.
        await(a, () -> a.lvDetailInfo.performItemClick(row(a.lvDetailInfo, pos), pos, pos));
    }

    static TrainStation item(TrainActivity a, int pos) {
        return (TrainStation) a.lvDetailInfo.getAdapter().getItem(pos);
    }

    @Test
    public void favouritesAreSavedListedOpenedDeletedAndFillTheNextStart() {
        TrainActivity a = start("Zh_tw");
        a.edTrainEnd.setText("新竹");
        await(a, () -> a.findViewById(R.id.rdTrainTypeNonSeat).performClick());
        await(a, () -> a.layoutTrainStationMsg.performClick());
        // The station-only save is stored with 0 and shows as 所有車種. The non-seat route is stored
        // with 2 and shows as 非對號列車.
        assertEquals(Arrays.asList("TRA|台北@台北@0", "TRA|台北@新竹@2"), FavoriteTrain.readFavoriteTrain("Zh_tw"));
        assertEquals(Arrays.asList("起始車站/到達車站/車種/刪除", "台北//所有車種", "台北/新竹/非對號列車"), favoriteRows(a));

        // Row 1 is the station-only favourite, so it opens 台北's timetable with the all-types
        // choice.
        tap(a, 1);
        assertEquals(View.VISIBLE, a.llChooseOtherStation.getVisibility());
        assertEquals("顯示 台北 站時刻表", a.tvTrainStationMsg.getText().toString());
        assertEquals(R.id.rdTrainTypeAll, a.rg.getCheckedRadioButtonId());

        favoriteRows(a);
        // Row 2 restores both stations and the non-seat choice, which leaves a single train, 1217.
        tap(a, 2);
        assertEquals("台北", a.edTrainStart.getText().toString());
        assertEquals("新竹", a.edTrainEnd.getText().toString());
        assertEquals(R.id.rdTrainTypeNonSeat, a.rg.getCheckedRadioButtonId());
        assertEquals(1, a.lvDetailInfo.getCount());
        assertEquals("1217", item(a, 0).trainId);

        favoriteRows(a);
        // After the delete the list holds the header plus one entry, and only the 台北→新竹 route
        // stays in the file.
        row(a.lvDetailInfo, 2).findViewById(R.id.imgBtnTrainFavoriteDelete).performClick();
        assertEquals(2, a.lvDetailInfo.getCount());
        assertEquals(Arrays.asList("TRA|台北@新竹@2"), FavoriteTrain.readFavoriteTrain("Zh_tw"));

        FavoriteTrain.add("TRA|板橋@新竹@0", "Zh_tw");
        // The next Chinese start still fills 台北 and 新竹 rather than the added 板橋 route. An English
        // start finds its own file empty.
        TrainActivity next = start("Zh_tw");
        assertEquals("台北", next.edTrainStart.getText().toString());
        assertEquals("新竹", next.edTrainEnd.getText().toString());
        assertEquals("", start("En").edTrainEnd.getText().toString());
    }

    static void speak(TrainActivity a, Runnable trigger, String sentence) {
        trigger.run();
        // The trigger must have started a recognizer for a result, and that intent is reused to
        // deliver the sentence back.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, r.intent.getAction());
        // Every spoken query here must ask for zh-tw recognition.
        assertEquals("zh-tw", r.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE));
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList(sentence)));
        await(a, () -> shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data));
    }

    static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        // Locale.US keeps the digits ASCII. The suffix matches the action bar title, so day(2)
        // gives the date two days on plus " 火車時刻表".
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()) + " 火車時刻表";
    }

    @Test
    public void spokenSentencesOpenTheTimetableAsked() {
        TrainActivity a = start("Zh_tw");
        Runnable mic = () -> shadowOf(a).clickMenuItem(R.id.trainmenu_speechrecognition);

        // Tapping the first row asks for speech, and saying a station name opens that station's
        // timetable.
        speak(a, () -> a.lvDetailInfo.performItemClick(row(a.lvDetailInfo, 0), 0, 0), "台北");
        assertEquals(View.VISIBLE, a.llChooseOtherStation.getVisibility());
        assertEquals("顯示 台北 站時刻表", a.tvTrainStationMsg.getText().toString());
        assertTrue(a.lvDetailInfo.getAdapter() instanceof AdaptorTrainStation);

        // A sentence naming only the destination keeps the current start, 台北.
        speak(a, mic, "到瑞芳");
        assertEquals("台北", a.edTrainStart.getText().toString());
        assertEquals("瑞芳", a.edTrainEnd.getText().toString());
        assertEquals("218", item(a, 0).trainId);

        // With no day word the title shows today.
        speak(a, mic, "台北到台南");
        assertEquals("台南", a.edTrainEnd.getText().toString());
        assertEquals(day(0), a.getActionBar().getTitle().toString());

        // The day word moves the title two days on, and the time word sets the selected row, train
        // 151.
        speak(a, mic, "後天下午兩點從台北到台中");
        assertEquals(day(2), a.getActionBar().getTitle().toString());
        assertEquals("151", item(a, a.lvDetailInfo.getSelectedItemPosition()).trainId);

        Calendar feb10 = Calendar.getInstance();
        int year = feb10.get(Calendar.YEAR);
        // MONTH counts from zero, so 1 is February, and past is true after 10 February. In March,
        // for example, MONTH is 2 > 1, so the expected year is this year plus one.
        boolean past = feb10.get(Calendar.MONTH) > 1 || (feb10.get(Calendar.MONTH) == 1 && feb10.get(Calendar.DAY_OF_MONTH) > 10);
        speak(a, mic, "2月10號從台北到台南的自強號");
        assertEquals((past ? year + 1 : year) + "-02-10 火車時刻表", a.getActionBar().getTitle().toString());
        // Naming a class keeps only 自強 trains, two of them here.
        assertEquals(2, a.lvDetailInfo.getCount());
        for (int i = 0; i < 2; i++)
            assertEquals("自強", item(a, i).trainClassName);

        // A sentence that can't be understood puts the instruction adapter in place, echoing the
        // sentence and the apology.
        speak(a, mic, "今天天氣很好");
        View intro = row(a.lvDetailInfo, 0);
        assertTrue(AdaptorTrainInstruction.class.isInstance(a.lvDetailInfo.getAdapter()));
        assertTrue(texts(intro).contains("今天天氣很好|抱歉 輸入句子無法理解 請再重說一次"));

        TrainActivity en = start("En");
        // A PopupMenu supplies a plain Menu, since the test calls onCreateOptionsMenu itself.
        android.view.Menu menu = new android.widget.PopupMenu(en, en.lvDetailInfo).getMenu();
        en.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.trainmenu_speechrecognition).isVisible());
    }

    static String texts(View v) {
        // Every visible TextView's text is joined with "|", so the intro row can be matched by
        // substring.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
