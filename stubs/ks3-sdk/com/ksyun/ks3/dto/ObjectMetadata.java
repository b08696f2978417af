/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/** Object headers (case-insensitive names) and user metadata (keys normalised to x-kss-meta-name). */
public class ObjectMetadata {
    private static final String USER_META_PREFIX = "x-kss-meta-";

    private final Map<String, Object> headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> userMeta = new TreeMap<String, String>();

    public void setContentLength(long contentLength) {
        headers.put("Content-Length", contentLength);
    }

    /** 0 when unset. */
    public long getContentLength() {
        Object v = headers.get("Content-Length");
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public void setLastModified(Date lastModified) {
        setHeader("Last-Modified", lastModified);
    }

    public Date getLastModified() {
        Object v = headers.get("Last-Modified");
        return v instanceof Date ? (Date) v : null;
    }

    public void setContentMD5(String contentMD5) {
        setHeader("Content-MD5", contentMD5);
    }

    public String getContentMD5() {
        return stringHeader("Content-MD5");
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    public String getContentType() {
        return stringHeader("Content-Type");
    }

    public void setContentEncoding(String contentEncoding) {
        setHeader("Content-Encoding", contentEncoding);
    }

    public String getContentEncoding() {
        return stringHeader("Content-Encoding");
    }

    public void setContentDisposition(String contentDisposition) {
        setHeader("Content-Disposition", contentDisposition);
    }

    public String getContentDisposition() {
        return stringHeader("Content-Disposition");
    }

    public void setCacheControl(String cacheControl) {
        setHeader("Cache-Control", cacheControl);
    }

    public String getCacheControl() {
        return stringHeader("Cache-Control");
    }

    /** The value stored under the "ETag" header. */
    public String getETag() {
        return stringHeader("ETag");
    }

    /** Sets (or, for null, removes) a header. */
    public void setHeader(String name, Object value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    /** A copy of all headers, with case-insensitive names. */
    public Map<String, Object> getAllHeaders() {
        Map<String, Object> copy = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(headers);
        return copy;
    }

    /** Keys with or without the x-kss-meta- prefix are stored as lower-case x-kss-meta-name. */
    public void setUserMeta(String key, String value) {
        String k = key.toLowerCase();
        if (!k.startsWith(USER_META_PREFIX)) {
            k = USER_META_PREFIX + k;
        }
        userMeta.put(k, value);
    }

    /** A copy of the user metadata; never null. */
    public Map<String, String> getAllUserMeta() {
        return new TreeMap<String, String>(userMeta);
    }

    private String stringHeader(String name) {
        Object v = headers.get(name);
        return v == null ? null : v.toString();
    }

    @Override
    public String toString() {
        return "ObjectMetadata[headers=" + headers + ", userMeta=" + userMeta + "]";
    }
}
