/*
 * Two ways to get display text: a dictionary lookup governed by the static language, and a plain
 * pick between a Chinese and an English string by a given language.
 */
package com.calretro.busquerysystem;

import android.text.TextUtils;

import java.util.ArrayList;

import com.calretro.busquery.train.SynonymProcess;

public class Translation {
    static String language = "Zh_tw";
    static SynonymProcess dictionary;

    public static String translation(String zh) {
        // Any language whose lowercase form contains "en" selects English. Otherwise, or with no
        // dictionary or no entry, the input comes back unchanged; the words of an entry are joined
        // with spaces.
        if (zh == null || !language.toLowerCase().contains("en") || dictionary == null)
            return zh;
        ArrayList<String> words = dictionary.getSynonymSet().get(zh);
        if (words == null)
            return zh;
        return TextUtils.join(" ", words);
    }

    public static String translation(String language, String zh, String en) {
        if (language != null && language.toLowerCase().contains("en"))
            return en;
        return zh;
    }
}
