/*
 * Reads the server URL and the agent token from environment variables once, when the class is
 * initialised. It uses them for a REST call that resolves a component version name to its UUID.
 * getVersionId opens a fresh HTTP client per call, sends a GET with the names as query parameters,
 * and turns the trimmed response body into a UUID. Both the client and the response are closed by
 * try-with-resources.
 */
package com.ibm.urbancode.zos.common.util;

import com.torrotix.ud.client.UDRestClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The deployment server as the agent's environment names it, and the server calls the steps make.
 */
public class UdClientHelper {

    /** The server's URL (AH_WEB_URL) without trailing '/'. */
    public static final String WEB_URL = StringUtils.stripEnd(System.getenv("AH_WEB_URL"), "/");
    /** The agent's token (DS_AUTH_TOKEN), the password of the user PasswordIsAuthToken. */
    public static final String UD_PASS = System.getenv("DS_AUTH_TOKEN");
    /**
     * Holds the same value as UD_PASS under a second name, and getVersionId uses this one.
     */
    public static final String AUTH_TOKEN = UD_PASS;

    private UdClientHelper() {
        /* empty */
    }

    /**
     * Asks the server for the id of a version of a component. Any answer but 200 throws.
     */
    public static UUID getVersionId(String component, String version) throws IOException, URISyntaxException {
        // The client is created per call and closed with it, so no connection state is shared
        // between calls.
        try (DefaultHttpClient httpClient = UDRestClient.createHttpClient("PasswordIsAuthToken", AUTH_TOKEN, true)) {
            // URIBuilder percent-encodes the parameters, so names with spaces or '&' reach the
            // server intact.
            URI uri = new URIBuilder(WEB_URL + "/cli/version/getVersionId")
                    .addParameter("component", component).addParameter("version", version).build();
            try (CloseableHttpResponse response = httpClient.execute(new HttpGet(uri))) {
                // Only 200 counts as success, so any other status, including other 2xx codes,
                // throws before the body is read.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Could not get the id of version '" + version + "' of component '" +
                            component + "': " + response.getStatusLine());
                }
                // trim removes a trailing newline or spaces, and a body that is not a UUID makes
                // UUID.fromString throw IllegalArgumentException.
                return UUID.fromString(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim());
            }
        }
    }
}
