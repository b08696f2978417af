/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.http;

import java.util.Map;

/** Per-request settings; kept but unused by the local store. */
public class WebServiceRequestConfig {
    private String endpoint;
    private Map<String, String> extendHeaders;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setExtendHeaders(Map<String, String> extendHeaders) {
        this.extendHeaders = extendHeaders;
    }
}
