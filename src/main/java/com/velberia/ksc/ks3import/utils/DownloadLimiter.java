package com.velberia.ksc.ks3import.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and reports every byte read to the BandwidthLimiter, which sleeps to keep the
 * process-wide rate. close, available, skip, mark and reset are delegated by FilterInputStream.
 */
public class DownloadLimiter extends FilterInputStream {
    private final BandwidthLimiter bandwidthLimiter;

    public DownloadLimiter(InputStream in, BandwidthLimiter bandwidthLimiter) {
        super(in);
        this.bandwidthLimiter = bandwidthLimiter;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // The end of the stream (-1) is not charged to the limiter.
        if (b != -1) {
            bandwidthLimiter.limitNextBytes();
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Only the bytes actually read are charged. Bytes passed over by skip reach the inner
        // stream uncharged.
        if (n > 0) {
            bandwidthLimiter.limitNextBytes(n);
        }
        return n;
    }
}
