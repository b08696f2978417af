/*
 * Sends a JSON string as the body of a POST or a PUT. doPost and doPut only choose the request
 * method. execute sets the timeouts, the JSON content type and a UTF-8 entity, then runs the
 * request on a new default client. Failures to connect, write or read reach the caller as
 * IOException.
 */
package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.constants.Constants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends a JSON body and returns the response body (null when the response has none).
 */
public class HttpUtil {

    public static String doPost(String url, String json) throws IOException {
        return execute(new HttpPost(url), json);
    }

    public static String doPut(String url, String json) throws IOException {
        return execute(new HttpPut(url), json);
    }

    private static String execute(HttpEntityEnclosingRequestBase request, String json) throws IOException {
        // Constants.READ_TIMEOUT serves as both the connect timeout and the socket timeout, so a
        // stalled connect and a stalled read each end the call after the same span.
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(Constants.READ_TIMEOUT)
                .setSocketTimeout(Constants.READ_TIMEOUT)
                .build());
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setEntity(new StringEntity(json, "UTF-8"));
        // A client is built for each call and closed with its response by try-with-resources, so
        // calls share no connection pool or state.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The whole body is read into memory and decoded as UTF-8, whatever charset the
            // response declares.
            return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        }
    }
}
