/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.http.WebServiceRequestConfig;

public class GetObjectRequest {
    private final String bucket;
    private final String key;
    private long[] range;
    private WebServiceRequestConfig requestConfig;

    public GetObjectRequest(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    /** Byte range, inclusive at both ends (HTTP style). */
    public void setRange(long start, long end) {
        this.range = new long[] {start, end};
    }

    /** {start, end} inclusive, or null for the whole object. */
    public long[] getRange() {
        return range;
    }

    /** Null unless set. */
    public WebServiceRequestConfig getRequestConfig() {
        return requestConfig;
    }

    public void setRequestConfig(WebServiceRequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }
}
