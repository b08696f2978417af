/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

import java.util.List;

/** One page of the parts of an upload, ascending by part number. */
public class ListPartsResult {
    private final List<Part> parts;
    private final boolean truncated;
    private final int nextPartNumberMarker;

    public ListPartsResult(List<Part> parts, boolean truncated, int nextPartNumberMarker) {
        this.parts = parts;
        this.truncated = truncated;
        this.nextPartNumberMarker = nextPartNumberMarker;
    }

    public List<Part> getParts() {
        return parts;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public int getNextPartNumberMarker() {
        return nextPartNumberMarker;
    }
}
