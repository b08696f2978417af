/*
 * Numbers the kinds of item failure from 1 to 4, and getErrorCode() returns the code as a long.
 */
package com.velberia.ksc.ks3import.constants;

public enum ErrorCode {

    FILTED(1L),
    GET_FAILED(2L),
    UPLOAD_FAILED(3L),
    PUT_INTO_QUEUE_FAILED(4),;

    private long errorCode;
    ErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }
    public long getErrorCode() {
        return errorCode;
    }
}
