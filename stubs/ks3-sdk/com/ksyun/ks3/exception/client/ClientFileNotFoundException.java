/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.exception.client;

import com.ksyun.ks3.exception.Ks3ClientException;

/** A local file to upload could not be opened. */
public class ClientFileNotFoundException extends Ks3ClientException {
    public ClientFileNotFoundException(Throwable cause) {
        super(cause);
    }
}
