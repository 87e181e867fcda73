/*
 * Keeps the bus arrival display style the user picked, saved as one style name in a one-line file,
 * and maps it to lookup tables for drawing. The 21 names form seven style groups of three sizes
 * (small, medium, large). Tables with 21 entries are read by font index, tables with 7 entries by
 * fontIndex / 3, and the background tables by group × 4 colour variants. getFontIndex calls
 * FileUtil.readLine on every call and feeds the getters that take no index; setNextFont and
 * setFontSize write a name back. Route checks can send a rejected route to the same size in group
 * 4.
 */
package com.calretro.busquerysystem.recentinfo;

import android.graphics.Color;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystem.Config;
import com.calretro.busquerysystemtrain.R;

import java.io.File;

/**
 * Every table is a public static array shared by all callers; getters index them directly and
 * throw on a bad index unless they catch exceptions themselves.
 */
public class RecentFontSize {
    /**
     * Index 13 is fontName[13], "medium6". It is used when no saved name can be read, and must
     * stay below fontName.length or getFontIndex falls back to 0.
     */
    public static int defaultIndex = 13;
    /**
     * The first line of this file holds one entry of fontName, written by writeRecentLanguage2.
     */
    public static String recentLanguageFile = Config.rootPath + "/recentFontSize2.txt";
    /**
     * The order is small, medium, large in each group, so fontIndex % 3 is the size and fontIndex
     * / 3 the group (0..6). The file stores this name, not the index, so renaming an entry makes a
     * saved choice fall back to index 0. getHorizontalFlag relies on "8" appearing only in the
     * last group.
     */
    public static String fontName[] = {
            "small",
            "medium",
            "large",

            "small2",
            "medium2",
            "large2",

            "small3",
            "medium3",
            "large3",

            "small4",
            "medium4",
            "large4",

            "small6",
            "medium6",
            "large6",

            "small7",
            "medium7",
            "large7",

            "small8",
            "medium8",
            "large8"
    };

    /**
     * Traditional Chinese labels in fontName order; getFontDesc chooses between this table and
     * fontDescEn.
     */
    public static String fontDesc[] = {
            "小字型",
            "中字型",
            "大字型",
            "小字型箭頭到站時間",
            "中字型箭頭到站時間",
            "大字型箭頭到站時間",
            "小字型圓型到站時間",
            "中字型圓型到站時間",
            "大字型圓型到站時間",
            "小字型圓形中間間隔到站時間",
            "中字型中間圓形間隔到站時間",
            "大字型中間圓形間隔到站時間",
            "小字型橢圓型到站時間",
            "中字型橢圓型到站時間",
            "大字型橢圓型到站時間",
            "小字型橢圓型到站時間實心",
            "中字型橢圓型到站時間實心",
            "大字型橢圓型到站時間實心",
            "小字型橫排顯示",
            "中字型橫排顯示",
            "大字型橫排顯示"
    };

    public static String fontDescEn[] = {
            "Small Font",
            "Medium Font",
            "Large Font",
            "Small Font(Bubble)",
            "Medium Font(Bubble)",
            "Large Font(Bubble)",
            "Small Font(Circle)",
            "Medium Font(Circle)",
            "Large Font(Circle)",
            "Small Font(Middle Circle)",
            "Medium Font(Middle Circle)",
            "Large Font(Middle Circle)",
            "Small Font(Oval)",
            "Medium Font(Oval)",
            "Large Font(Oval)",
            "Small Font(Oval Fill)",
            "Medium Font(Oval Fill)",
            "Large Font(Oval Fill)",
            "Small Font(Horizontal Display)",
            "Medium Font(Horizontal Display)",
            "Large Font(Horizontal Display)"
    };

    /**
     * Holds dimension resource IDs, not pixel sizes. Each group repeats medium, large and
     * headline, so the size depends only on fontIndex % 3.
     */
    public static Integer fontSizeList[] = {
            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,
    };

    /**
     * Follows the same pattern as fontSizeList except index 11 (large in group 3), which uses the
     * large dimension instead of headline.
     */
    public static Integer circleDigitFontSizeList[] = {
            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_large_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material,

            R.dimen.abc_text_size_medium_material,
            R.dimen.abc_text_size_large_material,
            R.dimen.abc_text_size_headline_material
    };

    /**
     * True for groups 2, 4, 5 and 6, that is font indexes 6-8 and 12-20.
     */
    public static Boolean bIsExtraStyle[] = {
            false,
            false,
            false,

            false,
            false,
            false,

            true,
            true,
            true,

            false,
            false,
            false,

            true,
            true,
            true,

            true,
            true,
            true,

            true,
            true,
            true
    };

    /**
     * True only for group 1, font indexes 3-5.
     */
    public static Boolean bIsBubbleType[] = {
            false,
            false,
            false,

            true,
            true,
            true,

            false,
            false,
            false,

            false,
            false,
            false,

            false,
            false,
            false,

            false,
            false,
            false,

            false,
            false,
            false
    };

    /**
     * True only for group 3, font indexes 9-11.
     */
    public static Boolean bIsMiddleType[] = {
            false,
            false,
            false,

            false,
            false,
            false,

            false,
            false,
            false,

            true,
            true,
            true,

            false,
            false,
            false,

            false,
            false,
            false,

            false,
            false,
            false
    };

    /**
     * One entry per group, read through isImgLineVisible with fontIndex / 3; only group 2 is true.
     */
    public static Boolean[] bIsImgLineVisible = {
            false,  // normal
            false,
            true,
            false,
            false,
            false,
            false
    };

    /**
     * One entry per font index, not per group; groups 0, 1 and 3 hold null, so getVerticalImgLine
     * returns null for indexes 0-5 and 9-11.
     */
    public static Integer[] verticalImgLine = {
            null, // no use
            null, // no use
            null, // no use
            null, // no use
            null, // no use
            null, // no use
            R.drawable.linklineverticallong,
            R.drawable.linklineverticallong,
            R.drawable.linklineverticallong,
            null, // no use
            null, // no use
            null, // no use
            R.drawable.linklineverticalveryshort,
            R.drawable.linklineverticalmiddle,
            R.drawable.linklineverticalshort,
            R.drawable.linklineverticalveryshort,
            R.drawable.linklineverticalmiddle,
            R.drawable.linklineverticalshort,
            R.drawable.linklineverticalveryshort,
            R.drawable.linklineverticalmiddle,
            R.drawable.linklineverticalshort
    };

    /**
     * Icons in fontName order; getFontIcon reads this table or fontIconEn with the saved index.
     */
    public static Integer[] fontIcon = {
            R.drawable.fontsizesmall128,
            R.drawable.fontsizebig128,
            R.drawable.fontsizelarge128,

            R.drawable.fontsizesmallbubble128,
            R.drawable.fontsizebigbubble128,
            R.drawable.fontsizelargebubble128,

            R.drawable.fontsizesmallextra128,
            R.drawable.fontsizebigextra128,
            R.drawable.fontsizelargeextra128,

            R.drawable.fontsizesmallmiddle128,
            R.drawable.fontsizebigmiddle128,
            R.drawable.fontsizelargemiddle128,

            R.drawable.fontsizesmalloval128,
            R.drawable.fontsizebigoval128,
            R.drawable.fontsizelargeoval128,

            R.drawable.fontsizesmallovalfill128,
            R.drawable.fontsizebigovalfill128,
            R.drawable.fontsizelargeovalfill128,

            R.drawable.fontsizesmallhorizon128,
            R.drawable.fontsizebighorizon128,
            R.drawable.fontsizelargehorizon128
    };
    public static Integer[] fontIconEn = {
            R.drawable.fontsizesmallen128,
            R.drawable.fontsizebigen128,
            R.drawable.fontsizelargeen128,

            R.drawable.fontsizesmallbubbleen128,
            R.drawable.fontsizebigbubbleen128,
            R.drawable.fontsizelargebubbleen128,

            R.drawable.fontsizesmallextraen128,
            R.drawable.fontsizebigextraen128,
            R.drawable.fontsizelargeexraen128,

            R.drawable.fontsizesmallmiddleen128,
            R.drawable.fontsizebigmiddleen128,
            R.drawable.fontsizelargemiddleen128,

            R.drawable.fontsizesmallovalen128,
            R.drawable.fontsizebigovalen128,
            R.drawable.fontsizelargeovalen128,

            R.drawable.fontsizesmallovalfillen128,
            R.drawable.fontsizebigovalfillen128,
            R.drawable.fontsizelargeovalfillen128,

            R.drawable.fontsizesmallhorizonen128,
            R.drawable.fontsizebighorizonen128,
            R.drawable.fontsizelargehorizonen128
    };

    /**
     * One demo image per group, read by getDemoPhoto2 with a group index 0..6.
     */
    public static Integer[] demoPhoto2 = {
            R.drawable.normal2,
            R.drawable.bubble2,
            R.drawable.circle2,
            R.drawable.link2,
            R.drawable.oval2,
            R.drawable.ovalfill2,
            R.drawable.horizontal2
    };
    public static Integer[] demoPhotoEn2 = {
            R.drawable.normalen2,
            R.drawable.bubbleen2,
            R.drawable.circleen2,
            R.drawable.linken2,
            R.drawable.ovalen2,
            R.drawable.ovalfillen2,
            R.drawable.horizontalen2
    };

    /**
     * Four consecutive entries per group, so group g uses entries g*4 to g*4+3; for example group
     * 2 uses 8..11, the circle backgrounds. Group 3's block is all null, which
     * getBackgroundDrawableBusStop turns into a null result.
     */
    public static Integer[] backgroundDrawableBusStop = {
            R.drawable.arrivaltimebggray,
            R.drawable.arrivaltimebgorange,
            R.drawable.arrivaltimebgdarker,
            R.drawable.arrivaltimebgblack,

            R.drawable.arrivaltimebggray,
            R.drawable.arrivaltimebgorange,
            R.drawable.arrivaltimebgdarker,
            R.drawable.arrivaltimebgblack,

            R.drawable.circlebackgroundarrivaltimegray,
            R.drawable.circlebackgroundarrivaltimeorange,
            R.drawable.circlebackgroundarrivaltimedarker,
            R.drawable.circlebackgroundarrivaltimeblack,

            null,
            null,
            null,
            null,

            R.drawable.arrivaltimeovalbggray,
            R.drawable.arrivaltimeovalbgorange,
            R.drawable.arrivaltimeovalbgdarker,
            R.drawable.arrivaltimeovalbgblack,

            R.drawable.arrivaltimeovalfillbggray,
            R.drawable.arrivaltimeovalfillbgorange,
            R.drawable.arrivaltimeovalfillbgdarker,
            R.drawable.arrivaltimeovalfillbgblack,

            R.drawable.arrivaltimeovalbggray,
            R.drawable.arrivaltimeovalbgorange,
            R.drawable.arrivaltimeovalbgdarker,
            R.drawable.arrivaltimeovalbgblack
    };

    /**
     * Same layout as backgroundDrawableBusStop, but group 3 has the plain backgrounds and groups 4
     * and 6 use the shadow variants, so no block here is null.
     */
    public static Integer[] backgroundDrawableNearestArrivalAndNearestStop = {
            R.drawable.arrivaltimebggray,
            R.drawable.arrivaltimebgorange,
            R.drawable.arrivaltimebgdarker,
            R.drawable.arrivaltimebgblack,

            R.drawable.arrivaltimebggray,
            R.drawable.arrivaltimebgorange,
            R.drawable.arrivaltimebgdarker,
            R.drawable.arrivaltimebgblack,

            R.drawable.circlebackgroundarrivaltimegray,
            R.drawable.circlebackgroundarrivaltimeorange,
            R.drawable.circlebackgroundarrivaltimedarker,
            R.drawable.circlebackgroundarrivaltimeblack,

            R.drawable.arrivaltimebggray,
            R.drawable.arrivaltimebgorange,
            R.drawable.arrivaltimebgdarker,
            R.drawable.arrivaltimebgblack,

            R.drawable.arrivaltimeovalshadowbggray,
            R.drawable.arrivaltimeovalshadowbgorange,
            R.drawable.arrivaltimeovalshadowbgdarker,
            R.drawable.arrivaltimeovalshadowbgblack,

            R.drawable.arrivaltimeovalfillbggray,
            R.drawable.arrivaltimeovalfillbgorange,
            R.drawable.arrivaltimeovalfillbgdarker,
            R.drawable.arrivaltimeovalfillbgblack,

            R.drawable.arrivaltimeovalshadowbggray,
            R.drawable.arrivaltimeovalshadowbgorange,
            R.drawable.arrivaltimeovalshadowbgdarker,
            R.drawable.arrivaltimeovalshadowbgblack
    };




    /**
     * One colour per group; groups 4 and 6 hold null, which the getter returns unchanged.
     */
    public static Integer[] arrivalTimeColorBusStop = {
            Color.WHITE,
            Color.WHITE,
            Color.BLACK,
            Color.BLACK,
            null,
            Color.WHITE,
            null
    };

    /**
     * Differs from arrivalTimeColorBusStop only at group 3, which is WHITE here.
     */
    public static Integer[] arrivalTimeColorNearestArrivalAndNearestStop = {
            Color.WHITE,
            Color.WHITE,
            Color.BLACK,
            Color.WHITE,
            null,
            Color.WHITE,
            null
    };

    /**
     * As declared, every entry is null, so getStopNameColor returns null for every valid index.
     */
    public static Integer[] stopNameColor = {
            null,  // normal
            null,
            null,
            null,
            null,
            null,
            null
    };

    /**
     * One row of seven status texts per group. Rows 0-3 are all null, so getArrivalTimeText gives
     * an array of nulls for those groups; row 6 uses shorter wording.
     */
    public static String[][] arrivalTimeText = {
            {null, null, null, null, null, null, null},
            {null, null, null, null, null, null, null},
            {null, null, null, null, null, null, null},
            {null, null, null, null, null, null, null},
            {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
            {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
            {"未發車", "不停靠", "已末班", "今停駛", "未營運", "將進站", "下載中"},
    };
    /**
     * Rows 0-5 match arrivalTimeText; only row 6 differs, with mostly English words.
     */
    public static String[][] arrivalTimeTextEn = {
            {null, null, null, null, null, null, null},
            {null, null, null, null, null, null, null},
            {null, null, null, null, null, null, null},
            {null, null, null, null, null, null, null},
            {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
            {"未發車", "不停靠", "末班已過", "今日停駛", "未營運", "即將進站", "下載中"},
            {"NoInfo", "不停靠", "LastBus", "NoServ", "NoOpera", "Arriving", "Reading"},


    };


    /**
     * Four values per group, returned as a whole row by getTrianglePointerType.
     */
    public static Integer[][] trianglePointerType = {
            {0, 0, 0, 0},
            {1, 1, 1, 1},
            {0, 2, 0, 0},
            {1, 1, 1, 1},
            {0, 1, 0, 0},
            {0, 1, 0, 0},
            {0, 1, 0, 0},

    };

    /**
     * As declared, every entry is null.
     */
    public static Integer[] borderBackground = {
            null,
            null,
            null,
            null,
            null,
            null,
            null
    };

    /**
     * One entry per slot; null accepts every city, and a string lists "@"-prefixed codes that
     * isSupportedCity searches for.
     */
    public static String[] supportedCity = {
            null,  // normal
            null,
            null,
            null,
            null,
            null,
            "@kee@tpe@tao@hsn@tch@tan@ksn@yil@kin@int@any@twn@sin@lon"
    };
    /**
     * Group that takes over when a route is rejected: group 4, font indexes 12-14.
     */
    static int notSupportedStyleIndex = 4;
    /**
     * One entry per group; a string lists "@"-prefixed three-character route prefixes that group
     * rejects, and null rejects none. Only group 6 has a list.
     */
    public static String[] notSupportedRoute = {
            null,  // normal
            null,
            null,
            null,
            null,
            null,
            "@smr@lot"
    };

    /**
     * Returns the first line, or null when FileUtil.readLine returns null or no lines;
     * getFontIndex treats null as "nothing saved".
     */
    public static String readRecentLanguage2() {
        String items[] = FileUtil.readLine(recentLanguageFile);
        if (items != null && items.length > 0)
            return items[0];
        else
            return null;
    }

    public static void writeRecentLanguage2(String language) {
        // The file is replaced by this single line, so only the latest choice is kept.
        String[] items = {language};
        FileUtil.writeLine(recentLanguageFile, items);
    }

    /**
     * A missing file is skipped and any exception is ignored; afterwards getFontIndex returns
     * defaultIndex.
     */
    public static void deleteSettingFile() {
        try {
            File file = new File(recentLanguageFile);
            if (file.exists())
                file.delete();
        } catch (Exception e) {}
    }

    /**
     * 21 names / 3 sizes = 7 style groups.
     */
    public static int getNType() { return fontName.length / 3; }
    /**
     * For example, a file holding "large3" returns 8 from the loop, an unknown name gives 0, and a
     * missing or empty file gives defaultIndex, 13.
     */
    public static int getFontIndex() {
        String s = readRecentLanguage2();
        int fontIndex;
        if (s != null) {
            int i;
            for (i = 0; i < fontName.length; i++) {
                if (s.equals(fontName[i])) {
                    return i;
                }
            }
            // A saved name that no longer matches any entry falls back to the first style rather
            // than the default.
            fontIndex = 0;
        }

        else {
            fontIndex = defaultIndex;
        }
        // Only the 0 and defaultIndex paths reach here; this guards against defaultIndex being set
        // outside 0..20.
        if (fontIndex >= fontName.length || fontIndex < 0) {
            fontIndex = 0;
        }
        return fontIndex;
    }
    /**
     * language must not be null. Any tag starting with "en" (case-insensitive) selects the
     * English icons.
     */
    public static int getFontIcon(String language) {
        // The icon comes from the saved index, read from the file at this point.
        int fontIndex = getFontIndex();
        if (language.toLowerCase().startsWith("en"))
            return fontIconEn[fontIndex];
        else
            return fontIcon[fontIndex];
    }


    /**
     * Returns a resource ID, to be resolved by the caller; an index outside 0..20 throws.
     */
    public static int getFontSize(int fontIndex) {
        return fontSizeList[fontIndex];
    }
    public static int getCircleDigitFontSize(int fontIndex) {
        return circleDigitFontSizeList[fontIndex];
    }
    public static boolean isExtraStyle(int fontIndex) {
        return bIsExtraStyle[fontIndex];
    }
    public static boolean isBubbleType(int fontIndex) {
        return bIsBubbleType[fontIndex];
    }
    public static boolean isMiddleType(int fontIndex) {
        return bIsMiddleType[fontIndex];
    }

    /**
     * Reads the file and returns the saved name, or the fallback name when nothing valid is saved.
     */
    public static String getFontName() {
        int fontIndex = getFontIndex();
        return fontName[fontIndex];
    }
    public static int getNextFontIndex() {
        int fontIndex = getFontIndex();
        // Wraps around after the last style: index 20 gives 21 % 21 = 0.
        return (fontIndex+1)%fontName.length;
    }
    public static String getNextFont() {
        int fontIndex = getNextFontIndex();
        return fontName[fontIndex];
    }
    /**
     * Saves the next name, so the next getFontIndex returns the new index; calling this repeatedly
     * cycles through all 21 styles.
     */
    public static String setNextFont() {
        String fontName = getNextFont();
        writeRecentLanguage2(fontName);
        return fontName;
    }
    public static String setFontSize(int fontIndex) {
        // An index outside 0..20 throws here, before the file is written.
        String font = fontName[fontIndex];
        writeRecentLanguage2(font);
        return font;
    }


    /**
     * Reads the saved index from the file and passes it to the two-argument overload.
     */
    public static String getFontDesc(String language) {
        int fontIndex = getFontIndex();
        return getFontDesc(language, fontIndex);
    }
    /**
     * Uses startsWith("en"), as getFontIcon does; language must not be null.
     */
    public static String getFontDesc(String language, int fontIndex) {
        if (language.toLowerCase().startsWith("en"))
            return fontDescEn[fontIndex];
        else
            return fontDesc[fontIndex];
    }
    /**
     * Expects a style group index 0..6. Any other index, or a null language, returns null.
     */
    public static Integer getDemoPhoto2(String language, int groupIndex) {
        try {
            if (language.toLowerCase().startsWith("en"))
                return demoPhotoEn2[groupIndex];
            else
                return demoPhoto2[groupIndex];
        } catch (Exception e) { return null; }
    }
    /**
     * Takes a group index, not a font index. An index out of range, or a negative one, throws
     * inside the try and returns null.
     */
    public static Integer[] getBackgroundDrawableBusStop(int groupIndex) {
        try {
            // A null first entry marks a group with no backgrounds of its own (group 3 here), so
            // the whole result is null.
            if (backgroundDrawableBusStop[groupIndex * 4] == null)
                return null;
            Integer[] res = new Integer[4];
            for (int i = 0; i < 4; i++) {
                res[i] = backgroundDrawableBusStop[groupIndex * 4 + i];
            }
            return res;
        } catch (Exception e) { return null; }
    }
    public static Integer[] getBackgroundDrawableNearestArrivalAndNearestStop(int groupIndex) {
        try {
            if (backgroundDrawableNearestArrivalAndNearestStop[groupIndex * 4] == null)
                return null;
            Integer[] res = new Integer[4];
            for (int i = 0; i < 4; i++) {
                res[i] = backgroundDrawableNearestArrivalAndNearestStop[groupIndex * 4 + i];
            }
            return res;
        } catch (Exception e) { return null; }
    }
    /**
     * Uses the group of fontIndex; for example 14 / 3 = 4, which holds null.
     */
    public static Integer getArrivalTimeColorBusStop(int fontIndex) {
        return arrivalTimeColorBusStop[fontIndex / 3];
    }
    public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int fontIndex) {
        return arrivalTimeColorNearestArrivalAndNearestStop[fontIndex / 3];
    }
    /**
     * For example fontIndex 7 gives group 2, the only group that is true.
     */
    public static boolean isImgLineVisible(int fontIndex) {
        return bIsImgLineVisible[fontIndex / 3];
    }
    public static String[] getArrivalTimeText(String language, int fontIndex) {
        // Uses contains("en") rather than startsWith, so English text is chosen when "en" appears
        // anywhere in the language string; a null language throws.
        if (language.toLowerCase().contains("en"))
            return arrivalTimeTextEn[fontIndex / 3];
        else
            return arrivalTimeText[fontIndex / 3];
    }
    public static Integer[] getTrianglePointerType(int fontIndex) {
        return trianglePointerType[fontIndex / 3];
    }
    /**
     * Indexed by the font index itself, unlike the group-indexed getters around it.
     */
    public static Integer getVerticalImgLine(int fontIndex) {
        return verticalImgLine[fontIndex];
    }
    public static Integer getBorderBackground(int fontIndex) {
        return borderBackground[fontIndex / 3];
    }
    public static Integer getStopNameColor(int fontIndex) { return stopNameColor[fontIndex / 3]; }
    /**
     * Reads the saved name; among the names, only "small8", "medium8" and "large8" contain "8".
     * Any exception gives false.
     */
    public static boolean getHorizontalFlag() {
        try {
            if (getFontName().contains("8")) return true;
            else return false;
        } catch (Exception e) { return false; }
    }
    public static boolean isSupportedCity(String city, int fontIndex) {
        try {
            if (fontIndex < 0) return false;
            if (fontIndex >= supportedCity.length) return false;
            if (supportedCity[fontIndex] == null) return true;
            if (supportedCity[fontIndex].contains("@" + city)) return true;
            return false;
        } catch (Exception ex) { return false; }
    }
    public static boolean isSupportedRouteId(int fontIndex, String routeId) {
        try {
            // Route IDs shorter than three characters are always accepted, and a null routeId
            // throws inside the try, which also returns true.
            if (routeId.length() >= 3) {
                String prefix = routeId.substring(0, 3);
                // For example fontIndex 19 and routeId "lot5" give group 6 and prefix "lot";
                // "@smr@lot" contains "@lot", so the result is false.
                fontIndex /= 3; // style group of the font index
                if (notSupportedRoute[fontIndex] == null)
                    return true;
                else if (notSupportedRoute[fontIndex].contains("@" + prefix))
                    return false;
                else
                    return true;
            } else {
                return true;
            }
        } catch (Exception e) { return true; }
    }
    /**
     * For example fontIndex 20 with routeId "smr123" is rejected by group 6, so the result is 4 *
     * 3 + 20 % 3 = 14, "large6", which keeps the large size. Accepted routes keep fontIndex
     * unchanged.
     */
    public static int getSupportedRouteStyleIndex(int fontIndex, String routeId) {
        if (isSupportedRouteId(fontIndex, routeId)) {
            return fontIndex;
        } else {
            return notSupportedStyleIndex * 3 + fontIndex % 3;
        }
    }
}
