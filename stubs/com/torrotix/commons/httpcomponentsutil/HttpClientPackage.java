// Stand-in for the maker's HTTP utilities: a built client and the context its requests use.
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpClientPackage {

    private final CloseableHttpClient client;
    private final HttpClientContext context;

    public HttpClientPackage(CloseableHttpClient client, HttpClientContext context) {
        this.client = client;
        this.context = context;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    /** The context to execute every request with: credentials and, when preemptive, the auth state. */
    public HttpClientContext getContext() {
        return context;
    }
}
