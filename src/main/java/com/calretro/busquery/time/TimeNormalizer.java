package com.calretro.busquery.time;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a date and a time of day in a Chinese sentence, relative to now.
 */
public class TimeNormalizer {
    static final String NUM = "([0-9零一二兩三四五六七八九十]+)";
    static Pattern relativeDay;
    static Pattern monthDay;
    static Pattern clock;

    public static void loadModel() {
        if (clock != null)
            return;
        relativeDay = Pattern.compile("(大後天|後天|明天|今天)");
        monthDay = Pattern.compile(NUM + "月" + NUM + "[號日]");
        clock = Pattern.compile("(上午|早上|中午|下午|晚上)?" + NUM + "點(?:" + NUM + "分|(半))?");
    }

    /**
     * "yyyy-MM-dd HH:mm" when an hour is said (today when no day is), "yyyy-MM-dd" for a day
     * alone, "" for neither. A month/day already past this year means next year.
     */
    public static String parse(String sentence) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar day = null;
        Matcher m = relativeDay.matcher(sentence);
        if (m.find()) {
            day = (Calendar) today.clone();
            day.add(Calendar.DAY_OF_MONTH, Arrays.asList("今天", "明天", "後天", "大後天").indexOf(m.group(1)));
        }
        m = monthDay.matcher(sentence);
        if (m.find()) {
            day = (Calendar) today.clone();
            day.set(Calendar.MONTH, toNumber(m.group(1)) - 1);
            day.set(Calendar.DAY_OF_MONTH, toNumber(m.group(2)));
            if (day.before(today))
                day.add(Calendar.YEAR, 1);
        }
        String time = "";
        m = clock.matcher(sentence);
        if (m.find()) {
            int hour = toNumber(m.group(2));
            String period = m.group(1);
            if (period != null && hour < 12
                    && (period.equals("下午") || period.equals("晚上") || (period.equals("中午") && hour < 6)))
                hour += 12;
            int minute = m.group(3) != null ? toNumber(m.group(3)) : m.group(4) != null ? 30 : 0;
            time = String.format(Locale.US, " %02d:%02d", hour, minute);
            if (day == null)
                day = today;
        }
        if (day == null)
            return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + time;
    }

    /** Digits, or Chinese numerals up to 九十九 (十五, 二十, 兩). */
    static int toNumber(String s) {
        if (Character.isDigit(s.charAt(0)))
            return Integer.parseInt(s);
        int value = 0;
        int digit = 0;
        for (char c : s.toCharArray()) {
            if (c == '十') {
                value += (digit == 0 ? 1 : digit) * 10;
                digit = 0;
            } else {
                digit = "零一二三四五六七八九".indexOf(c);
                if (c == '兩')
                    digit = 2;
            }
        }
        return value + digit;
    }
}
