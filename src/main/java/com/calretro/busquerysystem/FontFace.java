/*
 * Picks a system typeface for a label from the language code; any code containing en in any letter
 * case, such as En, takes the English branch.
 */
package com.calretro.busquerysystem;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontFace {
    // No font file ships with the app: English labels get the condensed system face, which fits
    // their longer words, other languages the plain one.
    public static void setFont(String language, Context context, TextView view) {
        if (language.toLowerCase().contains("en"))
            view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        else
            view.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
