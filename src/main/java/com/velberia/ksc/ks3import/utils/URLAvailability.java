/*
 * Probes a URL with an HTTP request and returns the status code. It returns -1 when the path is
 * empty or only "/", when the URL is malformed, or when connecting or reading fails.
 */
package com.velberia.ksc.ks3import.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class URLAvailability {
    public static int isConnect(String urlStr) {
        int state = -1;
        try {
            URL url = new URL(urlStr);
            if(url.getPath().length()>1) {//判断是否只是域名，而不包含资源
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // 60 s limits to connect and to read, so a silent server ends in -1.
                con.setConnectTimeout(60 * 1000);
                con.setReadTimeout(60 * 1000);
                con.connect();
                state = con.getResponseCode();
                con.disconnect();
            }
            return state;
        } catch (Throwable e) {
            return state;
        }
    }
}
