/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.http.WebServiceRequestConfig;

public class CreateBucketRequest {
    private final String bucket;
    private WebServiceRequestConfig requestConfig;

    public CreateBucketRequest(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    public void setRequestConfig(WebServiceRequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }
}
