package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.calretro.busquerysystem.Config;

public class Cc {
    public static String getSvr() {
        return Config.serverUrl;
    }

    public static String dec(String s) {
        return s;
    }

    public static String downloadHostMonsterInfo(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public static void writeRouteLog(final int type, final String city, final String serialNo, final String id,
            final String name, final double lat, final double log) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    downloadHostMonsterInfo(getSvr() + "cgi-bin/writeRouteLog.pl?type=" + type
                            + "&city=" + URLEncoder.encode(city, "UTF-8")
                            + "&sn=" + URLEncoder.encode(serialNo, "UTF-8")
                            + "&id=" + URLEncoder.encode(id, "UTF-8")
                            + "&name=" + URLEncoder.encode(name, "UTF-8")
                            + "&lat=" + lat + "&log=" + log);
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
