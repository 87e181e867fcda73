/*
 * Maps a train class name to a display colour by substring search over two parallel arrays.
 */
package com.calretro.busquerysystem.traininfo;

import android.graphics.Color;

public class TrainColor {
    // 普悠瑪 and 太魯閣 come first: their full names also hold 自強.
    static final String[] CLASS_NAMES = {"普悠瑪", "太魯閣", "自強", "莒光", "復興", "區間", "普通", "電車", "柴聯"};
    /**
     * Must keep the same length and order as CLASS_NAMES, since CLASS_COLORS[i] belongs to
     * CLASS_NAMES[i].
     */
    static final String[] CLASS_COLORS = {"#e64a19", "#7b1fa2", "#d32f2f", "#f57c00", "#1976d2", "#388e3c",
            "#5d4037", "#0097a7", "#c2185b"};

    /** The colour of the first class name found in shortClassName, dark grey otherwise. */
    public static int getTrainColor(String shortClassName) {
        // The first match wins; shortClassName must not be null.
        for (int i = 0; i < CLASS_NAMES.length; i++)
            if (shortClassName.contains(CLASS_NAMES[i]))
                return Color.parseColor(CLASS_COLORS[i]);
        return Color.parseColor("#333333");
    }
}
