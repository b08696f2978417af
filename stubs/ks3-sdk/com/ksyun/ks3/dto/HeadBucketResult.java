/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

/** Status of a bucket head: 200 exists, 404 missing. */
public class HeadBucketResult {
    private final int statueCode;

    public HeadBucketResult(int statueCode) {
        this.statueCode = statueCode;
    }

    public int getStatueCode() {
        return statueCode;
    }
}
