/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.dto;

import java.util.List;

/** One page of a listing, keys ascending. */
public class ObjectListing {
    private final List<Ks3ObjectSummary> objectSummaries;
    private final boolean truncated;
    private final String nextMarker;

    public ObjectListing(List<Ks3ObjectSummary> objectSummaries, boolean truncated, String nextMarker) {
        this.objectSummaries = objectSummaries;
        this.truncated = truncated;
        this.nextMarker = nextMarker;
    }

    public List<Ks3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public boolean isTruncated() {
        return truncated;
    }

    /** The last key of this page when truncated, else null. */
    public String getNextMarker() {
        return nextMarker;
    }
}
