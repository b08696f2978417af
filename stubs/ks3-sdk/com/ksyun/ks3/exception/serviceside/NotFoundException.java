/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.exception.serviceside;

import com.ksyun.ks3.exception.Ks3ServiceException;

/** 404: no such key or no such bucket. */
public class NotFoundException extends Ks3ServiceException {
    public NotFoundException(String errorCode, String errorMessage) {
        super(404, errorCode, errorMessage);
    }
}
