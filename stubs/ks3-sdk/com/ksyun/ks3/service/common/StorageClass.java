/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service.common;

/** Storage classes; toString() is the wire value. */
public enum StorageClass {
    STANDARD, STANDARD_IA, ARCHIVE;

    /** The constant whose toString() equals value, or null. */
    public static StorageClass fromValue(String value) {
        for (StorageClass c : values()) {
            if (c.toString().equals(value)) {
                return c;
            }
        }
        return null;
    }
}
