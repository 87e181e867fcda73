/*
 * Keeps the saved entries as a newest-first list in a text file, one line per entry. Every change
 * reads the whole file, edits the list in memory and writes it all back, so the file is the only
 * state and each entry appears once.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Saved train searches, "railType|from@to@type", one file per language (station names are in
 * that language), newest first.
 */
public class FavoriteTrain {
    static String getFile(String language) {
        return Config.rootPath + "/favoriteTrain" + language + ".txt";
    }

    /** The saved entries, newest first; empty when none. */
    public static ArrayList<String> readFavoriteTrain(String language) {
        String items[] = FileUtil.readLine(getFile(language));
        ArrayList<String> list = new ArrayList<String>();
        if (items != null)
            list.addAll(Arrays.asList(items));
        return list;
    }

    /** Puts entry first, dropping an older copy of it. */
    public static void add(String entry, String language) {
        ArrayList<String> list = readFavoriteTrain(language);
        // remove(Object) drops only the first equal entry; because add always removes before
        // inserting, that is the only copy.
        list.remove(entry);
        list.add(0, entry);
        FileUtil.writeLine(getFile(language), list.toArray(new String[0]));
    }

    public static void remove(String entry, String language) {
        ArrayList<String> list = readFavoriteTrain(language);
        // Removing an entry that is absent still rewrites the file with the same lines.
        list.remove(entry);
        FileUtil.writeLine(getFile(language), list.toArray(new String[0]));
    }
}
