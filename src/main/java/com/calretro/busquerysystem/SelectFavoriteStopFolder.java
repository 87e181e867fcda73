/*
 * Lets the user pick a favorite-stop folder from a dialog, then adds one stop entry to that
 * folder's file. Folder names come from folderFile, trimmed and with blank lines dropped, or fall
 * back to DEFAULT_FOLDER. The dialog shows translated names, but the untranslated name builds the
 * file path. A pick rewrites the folder list, checks for a duplicate, appends the entry if it is
 * new, shows a toast naming the folder and runs the optional callback.
 */
package com.calretro.busquerysystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.calretro.busquery.util.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;

// 選擇常用站牌資料夾並加入站牌

public class SelectFavoriteStopFolder {
    /**
     * Folder names, one a line; each folder's entries ("stopId:routeId@stopLocationId") are in
     * favoriteStop_<folder>.txt beside it.
     */
    static String folderFile = Config.rootPath + "/favoriteStopFolder.txt";
    /**
     * Used when folderFile is missing or holds only blank lines; the first pick then writes it
     * into folderFile.
     */
    static final String DEFAULT_FOLDER = "常用站牌";

    public void showFavoriteStopFolder(Activity activity, final Context context, final String language,
                                       final String entry, final String stopLocationId, final Runnable callback) {
        final ArrayList<String> folders = new ArrayList<String>();
        String[] lines = FileUtil.readLine(folderFile);
        if (lines != null)
            for (String line : lines)
                if (!line.trim().isEmpty())
                    folders.add(line.trim());
        if (folders.isEmpty())
            folders.add(DEFAULT_FOLDER);
        String[] names = new String[folders.size()];
        // names keeps the order of folders, so the dialog's which index maps straight back to the
        // raw folder name.
        for (int i = 0; i < names.length; i++)
            names[i] = Translation.translation(folders.get(i));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Translation.translation(language, "選擇常用站牌資料夾", "Choose a Favorite Folder"));
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String folder = folders.get(which);
                // Writing the list back stores the trimmed, non-blank form, and on first use it
                // creates folderFile holding the default folder.
                FileUtil.writeLine(folderFile, folders.toArray(new String[0]));
                String file = Config.rootPath + "/favoriteStop_" + folder + ".txt";
                String[] saved = FileUtil.readLine(file);
                ArrayList<String> entries = new ArrayList<String>();
                if (saved != null)
                    entries.addAll(Arrays.asList(saved));
                boolean present = false;
                // A duplicate is any saved line whose text before the first '@' equals entry, so
                // the same entry is not added twice even with a different stop location id.
                for (String line : entries)
                    if (line.split("@")[0].equals(entry))
                        present = true;
                String msg;
                if (present)
                    msg = Translation.translation(language, "站牌已在常用站牌中", "The stop is already a favorite");
                else {
                    entries.add(entry + "@" + stopLocationId);
                    FileUtil.writeLine(file, entries.toArray(new String[0]));
                    msg = Translation.translation(language, "已加入常用站牌", "Added to favorites");
                }
                ToastCompat.makeText(context, msg + " (" + Translation.translation(folder) + ")", Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.run();
            }
        });
        builder.show();
    }
}
