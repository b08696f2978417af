/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

import java.util.Date;

/** One entry of an object listing. */
public class Ks3ObjectSummary {
    private final String bucketName;
    private final String key;
    private final long size;
    private final String eTag;
    private final Date lastModified;

    /**
     * Values here are fixed when the summary is built, whereas the SDK's summary is a bean filled
     * through setters.
     */
    public Ks3ObjectSummary(String bucketName, String key, long size, String eTag, Date lastModified) {
        this.bucketName = bucketName;
        this.key = key;
        this.size = size;
        this.eTag = eTag;
        this.lastModified = lastModified;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }

    public String getETag() {
        return eTag;
    }

    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "Ks3ObjectSummary[bucket=" + bucketName + ", key=" + key + ", size=" + size + ", eTag=" + eTag
                + ", lastModified=" + lastModified + "]";
    }
}
