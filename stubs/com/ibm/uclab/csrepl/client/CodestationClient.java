// Stand-in for the artifact repository client: the repository's address and its requests.
package com.ibm.uclab.csrepl.client;

import com.ibm.uclab.csrepl.http.HttpClientWrapper;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;

public class CodestationClient {

    private final String url;
    private final HttpClientWrapper wrapper;
    private String repositoryUrl;

    public CodestationClient(String url, HttpClientWrapper wrapper) {
        this.url = url;
        this.wrapper = wrapper;
    }

    /** Readies the client: requests go to the repository under the server's URL. */
    public void start() {
        repositoryUrl = url + "/codestation/";
    }

    /** Releases the client's connections. */
    public void stop() throws IOException {
        wrapper.close();
    }

    public String getUrl() {
        return url;
    }

    /** GET of a path relative to the repository; the caller closes the response. */
    public CloseableHttpResponse get(String path) throws IOException {
        return wrapper.get(repositoryUrl + path);
    }
}
