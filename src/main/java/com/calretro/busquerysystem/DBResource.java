/*
 * Loads app-wide state into Config and the bus database at startup. readConfig keeps a per-install
 * serial number in a file under the working folder. getLanguageAndSetTranslationEncoding picks the
 * display language and loads the translation synonym table once. initialAll reuses or fetches each
 * city's route data, hands it to ReadBusInfoDB and starts the single downloader.
 */
package com.calretro.busquerysystem;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import android.content.Context;
import android.text.TextUtils;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.Cc;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.train.SynonymProcess;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemtrain.R;

public class DBResource {
    private static final String serialNoFile = Config.rootPath + "/serialNo.txt";
    private static final String languageFile = Config.rootPath + "/language.txt";

    public static void readConfig(Context context, boolean bReload) {
        Config.SHOWADS = context.getResources().getString(R.string.showads).equals("1");
        // The ad flag is refreshed on every call, but the serial number is re-read only when
        // bReload is set or none is held yet.
        if (!bReload && !Config.mSerialNo.isEmpty())
            return;
        String[] lines = FileUtil.readLine(serialNoFile);
        if (lines != null && lines.length > 0 && !lines[0].isEmpty()) {
            Config.mSerialNo = lines[0];
        } else {
            // With no stored serial, a random UUID is made and saved, so later launches read the
            // same value back.
            Config.mSerialNo = UUID.randomUUID().toString();
            FileUtil.writeLine(serialNoFile, new String[]{Config.mSerialNo});
        }
    }

    public static String getLanguageAndSetTranslationEncoding(Context context) {
        String language;
        String[] lines = FileUtil.readLine(languageFile);
        // A saved language file wins; otherwise an English system locale gives En and every other
        // locale gives Zh_tw.
        if (lines != null && lines.length > 0 && !lines[0].isEmpty())
            language = lines[0];
        else if (Locale.getDefault().getLanguage().equals("en"))
            language = "En";
        else
            language = "Zh_tw";
        // The dictionary is loaded once per process and kept, while the language is reset on every
        // call.
        if (Translation.dictionary == null) {
            SynonymProcess sp = new SynonymProcess();
            sp.readSynonym(context.getResources().openRawResource(
                    context.getResources().getIdentifier("translationtrain", "raw", context.getPackageName())));
            Translation.dictionary = sp;
        }
        Translation.language = language;
        return language;
    }

    /** Loads the bus data of Config.cityId (bus/routes, cached under rootPath) and starts the downloader. */
    public static synchronized void initialAll(Context context, String language) {
        try {
            ArrayList<String> cityData = new ArrayList<String>();
            for (String city : Config.cityId) {
                String cacheFile = new File(Config.rootPath, "busroutes_" + city + ".json").getPath();
                // A cached file is reused with no refresh, and only a missing one triggers a
                // fetch; a null body leaves nothing to read for that city.
                if (!new File(cacheFile).exists()) {
                    String body = Cc.downloadHostMonsterInfo(Cc.getSvr() + "bus/routes?city="
                            + URLEncoder.encode(city, "UTF-8"));
                    if (body != null)
                        FileUtil.writeLine(cacheFile, new String[]{body});
                }
                String[] lines = FileUtil.readLine(cacheFile);
                if (lines != null)
                    cityData.add(TextUtils.join("\n", lines));
            }
            ReadBusInfoDB.readBusInfo(cityData, language);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flags are set even when loading threw, so initialisation counts as done after a
        // failure too.
        ReadBusInfoDB.bInitialized = true;
        ShowEventAndMotcSourceType.bInitialized = true;
        if (Config.downloadEstimateTime == null) {
            Config.downloadEstimateTime = new DownloadEstimateTime();
            Config.downloadEstimateTime.start();
        }
    }
}
