package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.constants.Constants;
import com.velberia.ksc.ks3import.constants.ErrorCode;
import com.velberia.ksc.ks3import.model.Data;
import com.velberia.ksc.ks3import.model.DataBuilder;
import com.velberia.ksc.ks3import.model.FileMeta;
import com.velberia.ksc.ks3import.single.UptoolsTaskSingle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalUtils {
    static Logger logger = LoggerFactory.getLogger(LocalUtils.class);

    /**
     * Thread.sleep that swallows the interrupt but restores the thread's interrupt flag.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String getHostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.error("get host ip failed", e);
            return "unknown";
        }
    }

    /**
     * The first non-loopback IPv4 address of the machine's network interfaces.
     */
    public static String getV4IP() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("get v4 ip failed", e);
        }
        return "unknown";
    }

    public static String md5(String str) {
        return DigestUtils.md5Hex(str);
    }

    /**
     * Deterministic temp path for a source key: the same key always gives the same path. The file
     * is not created.
     */
    public static String getTempFileName(String key) {
        return new File(System.getProperty("java.io.tmpdir"), Constants.CACHE_FILE_PREFIX + md5(key)).getPath();
    }

    /**
     * Downloads fileMeta.getUrl() into getTempFileName(fileMeta.getFilePath()) and returns the HTTP
     * status code (200 or 206 on success). An existing partial file is resumed with a Range header
     * when urlRangeDownload is on. Returns ErrorCode.GET_FAILED on an exception.
     */
    public static long getTempFile(FileMeta fileMeta) {
        File file = new File(getTempFileName(fileMeta.getFilePath()));
        HttpURLConnection conn = null;
        try {
            long offset = 0;
            if (file.exists() && file.length() > 0 && UptoolsTaskSingle.getInstanceTaskConfig().isUrlRangeDownload()) {
                offset = file.length();
            }
            conn = openGet(fileMeta.getUrl(), offset > 0 ? "bytes=" + offset + "-" : null);
            int code = conn.getResponseCode();
            if (code == 416 && offset > 0) {
                // The local file is not a prefix of the remote one (e.g. it is longer): start over.
                conn.disconnect();
                conn = openGet(fileMeta.getUrl(), null);
                code = conn.getResponseCode();
            }
            if (code < 200 || code >= 300) {
                logger.error("get temp file failed, url={}, code={}", fileMeta.getUrl(), code);
                return code;
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file, code == 206)) {
                IOUtils.copyLarge(in, out);
            }
            return code;
        } catch (Exception e) {
            logger.error("get temp file failed, url={}", fileMeta.getUrl(), e);
            return ErrorCode.GET_FAILED.getErrorCode();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static boolean deleteTempFile(String filePath) {
        return new File(getTempFileName(filePath)).delete();
    }

    /**
     * Downloads the byte range [start, end) of fileMeta.getUrl() into its own temp file and returns
     * it as Data with the Content-MD5 of those bytes; null on failure.
     */
    public static Data getDataWithMd5(FileMeta fileMeta, long start, long end) {
        File file = new File(getTempFileName(fileMeta.getFilePath() + "_" + start + "_" + end));
        HttpURLConnection conn = null;
        try {
            conn = openGet(fileMeta.getUrl(), "bytes=" + start + "-" + (end - 1));
            int code = conn.getResponseCode();
            if (code != 200 && code != 206) {
                logger.error("get range data failed, url={}, range={}-{}, code={}", fileMeta.getUrl(), start, end, code);
                return null;
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // A 200 reply carries the whole object, so the range is cut out of it.
                IOUtils.copyLarge(in, out, code == 200 ? start : 0, end - start);
            }
            if (file.length() != end - start) {
                logger.error("get range data failed, url={}, range={}-{}, got {} bytes", fileMeta.getUrl(), start, end, file.length());
                return null;
            }
            Data data = DataBuilder.buildLocalData(file, 0, file.length());
            // The part's temp file goes when the part's data is closed.
            data.setCloser(file::delete);
            return data;
        } catch (Exception e) {
            logger.error("get range data failed, url={}, range={}-{}", fileMeta.getUrl(), start, end, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A HEAD connection to url, not yet connected; getHeaderFields() connects it. Null when the
     * url cannot be opened.
     */
    public static HttpURLConnection getHttpURLConnection(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(Constants.READ_TIMEOUT);
            conn.setReadTimeout(Constants.READ_TIMEOUT);
            return conn;
        } catch (Exception e) {
            logger.error("open connection to url={} failed", url, e);
            return null;
        }
    }

    public static String getDateNumber(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    /**
     * Creates the parent directories of fileName and returns it as a File.
     */
    public static File getReportFile(String fileName) throws IOException {
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("create dir " + parent + " failed");
        }
        return file;
    }

    private static HttpURLConnection openGet(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(Constants.READ_TIMEOUT);
        conn.setReadTimeout(Constants.READ_TIMEOUT);
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }
}
