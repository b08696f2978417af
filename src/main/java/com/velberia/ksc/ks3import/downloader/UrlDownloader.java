/*
 * Handles tasks where each filePath is itself an http or https URL. Every method opens a fresh
 * URLConnection through getHttpURLConnection and works from that one response. Metadata comes from
 * the response headers, and content is streamed by DataBuilder.buildUrlData. Ranged reads add a
 * Range request header. No local file is written, so deleteLocalTempFile has nothing to remove,
 * and checkClient reports false.
 */
package com.velberia.ksc.ks3import.downloader;

import com.velberia.ksc.ks3import.config.TaskConfig;
import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.model.ObjectMetadataBuilder;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.ObjectMetadata;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlDownloader implements Downloader {
    static Logger logger = LoggerFactory.getLogger(UrlDownloader.class);
    private TaskConfig taskConfig = null;

    public UrlDownloader(TaskConfig taskConfig) {
        this.taskConfig = taskConfig;
    }

    /**
     * Holds the connection most recently opened by getHttpURLConnection; each call replaces it,
     * and callers use the returned value rather than this field.
     */
    URLConnection conn = null;

    private URLConnection getHttpURLConnection(String filePath)  {

        try {
            URL url=new URL(filePath);
            // A path starting with CONSTANT_URL_HTTP is treated as plain HTTP. Anything else is
            // cast to HttpsURLConnection, and a failed cast or a malformed URL falls into the
            // catch below.
            if (filePath.startsWith(Constants.CONSTANT_URL_HTTP)) {
                conn = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection)conn).setRequestMethod("GET");
            }else{
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection)conn).setRequestMethod("GET");
            }
            // Both timeouts use READ_TIMEOUT, counted in milliseconds. openConnection does not
            // connect yet; the first header or stream read does.
            conn.setConnectTimeout(Constants.READ_TIMEOUT);
            conn.setReadTimeout(Constants.READ_TIMEOUT);
        }catch (Exception e){
            logger.error("URL get data failed, url={}, Exception={}",filePath,e);
            // Not the previous connection left in the field, which is for another URL.
            return null;
        }
        return conn;
    }
    
    /**
     * 获取最后修改时间
     */
    @Override
    public Long getLastModifyTime(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        URLConnection connection = getHttpURLConnection(filePath);
        // getLastModified connects and returns epoch milliseconds, or 0 when the response has no
        // Last-Modified header.
        return connection == null ? null : connection.getLastModified();
    }


    /**
     * 获取文件大小
     */
    @Override
    public Long getSize(FileMeta fileMeta) {
        // getContentLengthLong returns -1 when the length is unknown.
        URLConnection connection = getHttpURLConnection(fileMeta.getFilePath());
        return connection == null ? null : connection.getContentLengthLong();
    }

    /**
     * 获取文件元信息
     */
    @Override
    public ObjectMetadata getMeta(FileMeta fileMeta) {
        URLConnection connection = getHttpURLConnection(fileMeta.getFilePath());
        // All response headers are passed along, and ObjectMetadataBuilder picks the fields it
        // maps.
        return connection == null ? null : ObjectMetadataBuilder.build(connection.getHeaderFields());
    }

    /**
     * 从url下载文件流
     */
    @Override
    public Data getData(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        URLConnection connection = getHttpURLConnection(filePath);
        if (connection == null) {
            return null;
        }
        try{
            // The connection is handed over unconnected; an IOException from buildUrlData is
            // logged, and null is returned.
            return DataBuilder.buildUrlData(connection);
        }catch (IOException e){
            logger.error("URL get data failed, url={}, Exception={}",filePath,e);
            return null;
        }

    }

    @Override
    public Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        String filePath = fileMeta.getFilePath();
        URLConnection connection = getHttpURLConnection(filePath);
        if (connection == null) {
            return null;
        }
        // The header must be set before anything connects, and HTTP ranges include both ends; e.g.
        // start 0 and end 1023 ask for 1024 bytes.
        connection.setRequestProperty("Range","bytes="+start+"-"+end);
        try{
            return DataBuilder.buildUrlData(connection);
        }catch (IOException e){
            logger.error("URL get data failed, url={}, Exception={}",filePath,e);
            return null;
        }
    }

    @Override
    public CannedAccessControlList getCannedAcl(FileMeta fileMeta) {
        String filePath = fileMeta.getFilePath();
        try {
            // valueOf needs the exact enum name; an unknown or null name is caught and gives null.
            return CannedAccessControlList.valueOf(taskConfig.getCannedAcl());
        } catch (Exception e) {
            logger.error("url getCannedAcl failed, bucket-{}, key={}, Exception={}",fileMeta.getSrcBucketName(), filePath, e);
            return null;
        }
    }

    /**
     * 不用删除本地文件，返回false
     */
    @Override
    public boolean deleteLocalTempFile(FileMeta fileMeta) {
        return false;
    }

    @Override
    public boolean checkClient() {
        // No source or destination check is made; every task gets false.
        return false;
    }
}
