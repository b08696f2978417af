/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.request;

import java.io.InputStream;

/** Exactly partSize bytes are read from the content; the rest of the stream is left unread. */
public class UploadPartRequest {
    private final String bucket;
    private final String key;
    private final String uploadId;
    private final int partNumber;
    private final InputStream content;
    private final long partSize;

    public UploadPartRequest(String bucket, String key, String uploadId, int partNumber, InputStream content,
                             long partSize) {
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
        this.partNumber = partNumber;
        this.content = content;
        this.partSize = partSize;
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

    public int getPartNumber() {
        return partNumber;
    }

    public InputStream getContent() {
        return content;
    }

    public long getPartSize() {
        return partSize;
    }
}
