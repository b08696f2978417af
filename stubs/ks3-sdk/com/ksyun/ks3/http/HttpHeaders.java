/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.http;

/** Header names, used through name() as ObjectMetadata header keys. */
public enum HttpHeaders {
    ETag,
    Expires
}
