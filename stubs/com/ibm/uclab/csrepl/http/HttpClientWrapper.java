// Stand-in for the artifact repository client's HTTP layer: GET requests with timeouts.
package com.ibm.uclab.csrepl.http;

import com.torrotix.commons.httpcomponentsutil.HttpClientPackage;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

public class HttpClientWrapper {

    private final HttpClientPackage clientPackage;
    private RequestConfig config;

    public HttpClientWrapper(HttpClientPackage clientPackage) {
        this.clientPackage = clientPackage;
    }

    /** Connect and socket (read) timeouts in milliseconds. */
    public void setTimeout(int connectTimeout, int socketTimeout) {
        config = RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
    }

    public CloseableHttpResponse get(String url) throws IOException {
        HttpGet get = new HttpGet(url);
        get.setConfig(config);
        return clientPackage.getClient().execute(get, clientPackage.getContext());
    }

    public void close() throws IOException {
        clientPackage.getClient().close();
    }
}
