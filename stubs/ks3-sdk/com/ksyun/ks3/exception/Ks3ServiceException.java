/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.exception;

/** An error answered by the (here: local) service, with an HTTP-style status, an error code and a message. */
public class Ks3ServiceException extends Ks3ClientException {
    private final String errorCode;
    private final String errorMessage;

    public Ks3ServiceException(int statusCode, String errorCode, String errorMessage) {
        super("[" + statusCode + " " + errorCode + "] " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
