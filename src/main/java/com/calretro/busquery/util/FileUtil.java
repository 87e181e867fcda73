/*
 * Reads and writes UTF-8 text files as arrays of lines, one array element per line. Reading
 * returns null on a null stream or any I/O failure instead of throwing. Writing creates missing
 * parent folders, ends every line with a newline, and only prints failures.
 */
package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class FileUtil {

    public static String[] readLine(String path) {
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so it also
            // ends as null.
            return readLine(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static String[] readLine(InputStream in) {
        if (in == null)
            return null;
        ArrayList<String> lines = new ArrayList<String>();
        try {
            // Once the reader is built, the finally block closes it and the stream it wraps, even
            // when reading fails, so a caller passing a stream hands it over.
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = br.readLine()) != null)
                    lines.add(line);
            } finally {
                br.close();
            }
        } catch (IOException e) {
            return null;
        }
        return lines.toArray(new String[lines.size()]);
    }

    public static void writeLine(String path, String[] lines) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                for (String line : lines) {
                    w.write(line);
                    w.write("\n");
                }
            } finally {
                w.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
