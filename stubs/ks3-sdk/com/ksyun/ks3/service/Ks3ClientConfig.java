/* Stand-in for the KS3 SDK class of this name, written from this project's call sites. */
package com.ksyun.ks3.service;

import com.ksyun.ks3.http.HttpClientConfig;

/** Client settings; kept but unused by the local store. */
public class Ks3ClientConfig {
    public enum PROTOCOL {
        http
    }

    private String endpoint;
    private boolean pathStyleAccess;
    private boolean domainMode;
    private PROTOCOL protocol = PROTOCOL.http;
    private HttpClientConfig httpClientConfig = new HttpClientConfig();

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setPathStyleAccess(boolean pathStyleAccess) {
        this.pathStyleAccess = pathStyleAccess;
    }

    public void setDomainMode(boolean domainMode) {
        this.domainMode = domainMode;
    }

    public void setProtocol(PROTOCOL protocol) {
        this.protocol = protocol;
    }

    public HttpClientConfig getHttpClientConfig() {
        return httpClientConfig;
    }

    public void setHttpClientConfig(HttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
    }
}
