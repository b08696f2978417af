/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

public class CompleteMultipartUploadResult {
    private final String eTag;

    public CompleteMultipartUploadResult(String eTag) {
        this.eTag = eTag;
    }

    public String geteTag() {
        return eTag;
    }
}
