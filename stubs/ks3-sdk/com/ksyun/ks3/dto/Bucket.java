/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

public class Bucket {
    private final String name;

    public Bucket(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Bucket[" + name + "]";
    }
}
