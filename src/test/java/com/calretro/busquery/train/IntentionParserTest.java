/*
 * Runs IntentionParser against the app's synonym file and the time model. Station names are
 * normalised through the synonyms, a sentence list with no route gives null, and spoken days,
 * hours and month-day dates become "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" strings. Expected dates are
 * computed from the current clock, so the assertions hold whatever day the tests run.
 */
package com.calretro.busquery.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calretro.busquery.time.TimeNormalizer;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** The spoken-sentence rules, with the app's raw synonymtra. */
public class IntentionParserTest {
    static SynonymProcess sp = new SynonymProcess();

    /**
     * Both loads run once before any test, because every parse uses the shared sp and the loaded
     * time model.
     */
    @BeforeClass
    public static void load() throws Exception {
        sp.readSynonym(new FileInputStream("src/main/res/raw/synonymtra"));
        TimeNormalizer.loadModel();
    }

    static TrainInfo parse(String... sentences) {
        // Several sentences form one candidate list; a later sentence can supply the route when an
        // earlier one has none.
        return new IntentionParser().parseSentence(sp, new ArrayList<String>(Arrays.asList(sentences)));
    }

    static String route(String s) {
        TrainInfo t = parse(s);
        // An empty trainClass leaves a trailing ">", as in "台北>台南>".
        return t.fromStation + ">" + t.toStation + ">" + t.trainClass;
    }

    static String day(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    static String day(int plus) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        return day(c);
    }

    @Test
    public void stationsSynonymsAndClass() { // the screen's own sentences are in TrainFavoriteSpeechTest
        assertEquals("台北>台南>", route("臺北車站到臺南"));
        assertNull(parse("今天天氣很好", "明天下午三點"));
        assertEquals("台中", parse("今天天氣很好", "台北到台中").toStation);
    }

    @Test
    public void relativeDaysAndHours() {
        // With no spoken time, time stays empty; a bare day word such as 今天 gives only the date,
        // without an hour.
        assertEquals("", parse("台北到台中").time);
        assertEquals(day(0), parse("今天到台中").time);
        assertEquals(day(1) + " 22:15", parse("明天晚上10點15分到台中").time);
        // 大後天 is three days ahead, and 晚上八點半 becomes 20:30.
        assertEquals(day(3) + " 20:30", parse("大後天晚上八點半到台中").time);
        assertEquals(day(0) + " 12:00", parse("中午十二點到台中").time);
    }

    @Test
    public void monthDayPastThisYearMeansNextYear() {
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        // If yesterday was 29 February, the test moves to 28 February so that the same month and
        // day also exist one year later.
        if (past.get(Calendar.MONTH) == 1 && past.get(Calendar.DAY_OF_MONTH) == 29)
            past.add(Calendar.DAY_OF_MONTH, -1);
        String said = (past.get(Calendar.MONTH) + 1) + "月" + past.get(Calendar.DAY_OF_MONTH) + "號從台北到台南";
        // A month and day already past this year are expected to fall in the following year.
        past.add(Calendar.YEAR, 1);
        assertEquals(day(past), parse(said).time);
        Calendar today = Calendar.getInstance();
        // Today's own month and day stay in the current year.
        assertEquals(day(0), parse((today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日到台南").time);
    }
}
