/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.http;

import java.io.File;
import java.net.URLConnection;

/** MIME type from a file name's extension (the JDK's table), else application/octet-stream. */
public class Mimetypes {
    private static final Mimetypes INSTANCE = new Mimetypes();

    public static Mimetypes getInstance() {
        return INSTANCE;
    }

    public String getMimetype(File file) {
        String type = file == null ? null : URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }
}
