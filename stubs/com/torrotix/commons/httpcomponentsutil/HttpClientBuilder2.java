// Stand-in for the maker's HTTP utilities: a client builder with proxy, basic auth and trust-all.
package com.torrotix.commons.httpcomponentsutil;

import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

public class HttpClientBuilder2 {

    private String proxyHost;
    private int proxyPort;
    private String username;
    private String password;
    private boolean trustAllCerts;
    private boolean preemptiveAuthentication;

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Builds the client. Preemptive authentication primes the context's target auth state with
     * basic auth, so the first request already carries the credentials.
     */
    public HttpClientPackage buildClientPackage() {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (proxyHost != null) {
            builder.setProxy(new HttpHost(proxyHost, proxyPort));
        }
        if (trustAllCerts) {
            try {
                builder.setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(AuthScope.ANY, credentials);
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(provider);
        if (preemptiveAuthentication) {
            AuthState state = new AuthState();
            state.update(new BasicScheme(), credentials);
            context.setAttribute(HttpClientContext.TARGET_AUTH_STATE, state);
        }
        return new HttpClientPackage(builder.build(), context);
    }
}
