/*
 * Stores one string across runs in its own file. readRecentLanguage returns the first line that
 * writeRecentLanguage wrote.
 */
package com.calretro.busquerysystem.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;

public class RecentShowPredictLastDepart {
    /**
     * Holds the last-departure notice text once it has been shown.
     */
    public static String recentLanguageFile = Config.rootPath + "/recentShowPredictLastDepart.txt";

    /**
     * Returns the first stored line, or null when FileUtil.readLine gives null or no lines.
     */
    public static String readRecentLanguage() {
        String items[] = FileUtil.readLine(recentLanguageFile);
        if (items != null && items.length > 0)
            return items[0];
        else
            return null;
    }

    public static void writeRecentLanguage(String language) {
        // A one-line array, so the value read back is items[0].
        String[] items = {language};
        FileUtil.writeLine(recentLanguageFile, items);
    }
}
