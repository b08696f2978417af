/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a file from its start. */
public class RepeatableFileInputStream extends InputStream {
    /**
     * This stub keeps InputStream's default mark and reset, so markSupported() is false and
     * reset() throws, unlike the SDK class, which can rewind to a mark.
     */
    private final FileInputStream in;

    public RepeatableFileInputStream(File file) throws FileNotFoundException {
        if (file == null) {
            throw new FileNotFoundException("file is null");
        }
        this.in = new FileInputStream(file);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
