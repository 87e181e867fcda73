/*
 * Parses a key=a,b,c synonym table from a stream into a map from each key to its list of
 * alternatives. IntentionParser and the translation dictionary read the map back through
 * getSynonymSet.
 */
package com.calretro.busquery.train;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import com.calretro.busquery.util.FileUtil;

public class SynonymProcess {

    private HashMap<String, ArrayList<String>> synonymSet = new HashMap<String, ArrayList<String>>();

    public void readSynonym(InputStream in) {
        String[] lines = FileUtil.readLine(in);
        if (lines == null)
            return;
        for (String line : lines) {
            line = line.trim();
            int eq = line.indexOf('=');
            // Blank lines, lines starting with # and lines without = are skipped, empty values are
            // dropped, and a repeated key replaces the earlier list.
            if (line.isEmpty() || line.startsWith("#") || eq < 0)
                continue;
            ArrayList<String> values = new ArrayList<String>();
            for (String v : line.substring(eq + 1).split(",")) {
                v = v.trim();
                if (!v.isEmpty())
                    values.add(v);
            }
            synonymSet.put(line.substring(0, eq).trim(), values);
        }
    }

    public HashMap<String, ArrayList<String>> getSynonymSet() {
        return synonymSet;
    }
}
