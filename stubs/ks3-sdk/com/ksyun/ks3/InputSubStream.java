/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3;

import java.io.IOException;
import java.io.InputStream;

/** Skips offset bytes of the wrapped stream, then gives at most length bytes. */
public class InputSubStream extends InputStream {
    private final InputStream in;
    private long toSkip;
    private long remaining;
    private final boolean closeWrapped;

    public InputSubStream(InputStream in, long offset, long length, boolean closeWrappedStream) {
        this.in = in;
        this.toSkip = Math.max(0, offset);
        this.remaining = Math.max(0, length);
        this.closeWrapped = closeWrappedStream;
    }

    private void skipOffset() throws IOException {
        while (toSkip > 0) {
            long n = in.skip(toSkip);
            if (n <= 0) {
                if (in.read() == -1) {
                    toSkip = 0;
                    remaining = 0;
                    return;
                }
                n = 1;
            }
            toSkip -= n;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n == -1 ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        skipOffset();
        if (remaining <= 0) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n == -1) {
            remaining = 0;
            return -1;
        }
        remaining -= n;
        return n;
    }

    @Override
    public int available() throws IOException {
        if (toSkip > 0) {
            return 0;
        }
        return (int) Math.min(in.available(), remaining);
    }

    /**
     * Unlike the SDK class, this stub does not override mark or reset, so it inherits
     * InputStream's markSupported of false and cannot be re-read from a mark.
     */
    @Override
    public void close() throws IOException {
        if (closeWrapped) {
            in.close();
        }
    }
}
