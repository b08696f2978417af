/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

import java.io.InputStream;

/** An open object body and its metadata; the caller closes the stream. */
public class Ks3Object {
    private final InputStream objectContent;
    private final ObjectMetadata objectMetadata;

    public Ks3Object(InputStream objectContent, ObjectMetadata objectMetadata) {
        this.objectContent = objectContent;
        this.objectMetadata = objectMetadata;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
