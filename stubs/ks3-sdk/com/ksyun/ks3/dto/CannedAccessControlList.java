/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

/** Canned ACLs; the constant names are the stored values. */
public enum CannedAccessControlList {
    Private,
    PublicRead,
    PublicReadWrite
}
