/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

/** An uploaded part of a multipart upload. */
public class Part {
    private final int partNumber;
    private final String eTag;
    private final long size;

    public Part(int partNumber, String eTag, long size) {
        this.partNumber = partNumber;
        this.eTag = eTag;
        this.size = size;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getETag() {
        return eTag;
    }

    public long getSize() {
        return size;
    }
}
