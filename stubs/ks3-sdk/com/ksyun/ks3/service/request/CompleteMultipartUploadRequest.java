/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

import com.ksyun.ks3.dto.PartETag;

import java.util.List;

/** The parts may be given in any order. */
public class CompleteMultipartUploadRequest {
    private final String bucket;
    private final String key;
    private final String uploadId;
    private final List<PartETag> partETags;

    public CompleteMultipartUploadRequest(String bucket, String key, String uploadId, List<PartETag> partETags) {
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
        this.partETags = partETags;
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

    public List<PartETag> getPartETags() {
        return partETags;
    }
}
