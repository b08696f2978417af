/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.utils;

public class StringUtils {
    /** True for null, empty or whitespace-only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
