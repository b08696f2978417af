/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.exception;

/** Root of the SDK errors; unchecked. */
public class Ks3ClientException extends RuntimeException {
    public Ks3ClientException(String message) {
        super(message);
    }

    public Ks3ClientException(Throwable cause) {
        super(cause);
    }

    public Ks3ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
