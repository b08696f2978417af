/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

public class ListPartsRequest {
    private final String bucket;
    private final String key;
    private final String uploadId;
    private int partNumberMarker;

    public ListPartsRequest(String bucket, String key, String uploadId) {
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public String getUploadId() {
        return uploadId;
    }

    /** List parts with a number strictly greater than this (0: from the first). */
    public int getPartNumberMarker() {
        return partNumberMarker;
    }

    public void setPartNumberMarker(int partNumberMarker) {
        this.partNumberMarker = partNumberMarker;
    }
}
