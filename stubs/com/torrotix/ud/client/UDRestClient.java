// Stand-in for the deployment server's REST client library: the HTTP client it creates.
package com.torrotix.ud.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

public class UDRestClient {

    /**
     * A client sending basic auth with every request; trustAllCerts accepts any server certificate
     * and host name over https.
     */
    public static DefaultHttpClient createHttpClient(String user, String password, boolean trustAllCerts) {
        DefaultHttpClient client = new DefaultHttpClient();
        String authorization = "Basic " +
                Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        client.addRequestInterceptor((request, context) -> request.setHeader(HttpHeaders.AUTHORIZATION, authorization));
        if (trustAllCerts) {
            try {
                SSLSocketFactory factory = new SSLSocketFactory(TrustAllStrategy.INSTANCE,
                        SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, factory));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return client;
    }
}
