/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

public class GetObjectResult {
    private final Ks3Object object;

    public GetObjectResult(Ks3Object object) {
        this.object = object;
    }

    public Ks3Object getObject() {
        return object;
    }
}
