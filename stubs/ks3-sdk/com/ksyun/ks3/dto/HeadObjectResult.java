/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

public class HeadObjectResult {
    private final ObjectMetadata objectMetadata;

    public HeadObjectResult(ObjectMetadata objectMetadata) {
        this.objectMetadata = objectMetadata;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }

    @Override
    public String toString() {
        return "HeadObjectResult[" + objectMetadata + "]";
    }
}
