/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.exception.serviceside;

import com.ksyun.ks3.exception.Ks3ServiceException;

/** 404: the multipart upload id is unknown, finished or aborted. */
public class NoSuchUploadException extends Ks3ServiceException {
    public NoSuchUploadException(String errorMessage) {
        super(404, "NoSuchUpload", errorMessage);
    }
}
