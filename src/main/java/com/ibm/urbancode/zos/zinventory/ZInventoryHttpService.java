/*
 * Sends zInventory requests to the server's /cli/zInventory REST endpoints: adding deployment
 * data, rolling it back with query parameters, and searching with a request body. Each public
 * method opens its own HTTP client authenticated with the server token from UdClientHelper, builds
 * a POST and hands it to invokeMethod or invokeSearchMethod. Both pass the request to the shared
 * HttpRetryExecutor, which resends on 409 Conflict, together with a lambda that interprets the
 * final status code. Any unexpected status becomes a ZInventoryException carrying the status, the
 * reason phrase and the response body.
 */
package com.ibm.urbancode.zos.zinventory;

import com.ibm.urbancode.zos.common.util.Console;
import com.ibm.urbancode.zos.common.util.UdClientHelper;
import com.torrotix.commons.util.IO;
import com.torrotix.ud.client.UDRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *
 * ZInventoryHttpService class provides functionality to communicate with UD
 * Server of zInventory http APIs.
 *
 */
public class ZInventoryHttpService {

    private static final int SUCCESS_CODE_204 = HttpStatus.SC_NO_CONTENT;
    private static final int SUCCESS_CODE_200 = HttpStatus.SC_OK;
    private static final String Z_INVENTORY_BASE_PATH = "/cli/zInventory";
    private static final String ROLLBACK_PATH = "/rollback";
    private static final int NOT_FOUND_CODE = HttpStatus.SC_NOT_FOUND;
    private static final String SEARCH = "/search";
    private static final String DATA_ADDED_MESSAGE = "Added Data to Z Inventory";
    private static final String FEATURE_NOT_AVAILABLE_MESSAGE = "Z inventory feature not available - requires Server version 7.3.1 or higher";
    /**
     * HttpRetryExecutor holds only constants, so one instance is shared by all calls.
     */
    private static final HttpRetryExecutor retryExecutor = new HttpRetryExecutor();

    public static void addDeploymentDataToZInventoryTable(String requestBody) throws IOException, URISyntaxException {
        // The try-with-resources closes the client, and with it its connections, once the request
        // has finished.
        try (DefaultHttpClient httpClient = UDRestClient.createHttpClient("PasswordIsAuthToken", UdClientHelper.UD_PASS,
                true)) {
            URI uri = new URI(UdClientHelper.WEB_URL + Z_INVENTORY_BASE_PATH);
            HttpPost method = new HttpPost(uri);
            method.setEntity(new StringEntity(requestBody));
            invokeMethod(method, httpClient);
        }
    }

    public static void rollbackDataInZInventoryTable(List<NameValuePair> params) throws URISyntaxException, IOException {
        try (DefaultHttpClient httpClient = UDRestClient.createHttpClient("PasswordIsAuthToken", UdClientHelper.UD_PASS,
                true)) {
            // Rollback sends its parameters as URL query parameters and posts no body.
            URI uri = new URIBuilder(UdClientHelper.WEB_URL + Z_INVENTORY_BASE_PATH + ROLLBACK_PATH)
                    .addParameters(params).build();
            HttpPost method = new HttpPost(uri);
            invokeMethod(method, httpClient);
        }
    }

    public static String searchDataInZInventoryTable(String requestBody) throws IOException, URISyntaxException {
        try (DefaultHttpClient httpClient = UDRestClient.createHttpClient("PasswordIsAuthToken", UdClientHelper.UD_PASS,
                true)) {
            URI uri = new URI(UdClientHelper.WEB_URL + Z_INVENTORY_BASE_PATH + SEARCH);
            HttpPost method = new HttpPost(uri);
            method.setEntity(new StringEntity(requestBody));
            return invokeSearchMethod(method, httpClient);
        }
    }

    private static void invokeMethod(HttpRequestBase request, DefaultHttpClient httpClient) throws IOException {
        retryExecutor.executeWithRetry(request, httpClient, response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == SUCCESS_CODE_204) {
                Console.printProcessOutput(DATA_ADDED_MESSAGE);
            } else if (statusCode == NOT_FOUND_CODE) {
                Console.printProcessOutput(FEATURE_NOT_AVAILABLE_MESSAGE);
            } else {
                throw new ZInventoryException("Status code - " + statusCode + "\nReason phrase - " +
                        response.getStatusLine().getReasonPhrase() + "\n" + readResponseBody(response));
            }
            // Returns null because HttpOperation must return a value. Rollback also prints the
            // added-data message and is logged as data addition on retries.
            return null;
        }, "data addition");
    }

    private static String invokeSearchMethod(HttpRequestBase request, DefaultHttpClient httpClient) throws IOException {
        return retryExecutor.executeWithRetry(request, httpClient, response -> {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 counts as success here; a 204 with no content would be treated as an error.
            if (statusCode == SUCCESS_CODE_200) {
                return readResponseBody(response);
            } else {
                throw new ZInventoryException("Status code - " + statusCode + "\nReason phrase - " +
                        response.getStatusLine().getReasonPhrase() + "\n" + readResponseBody(response));
            }
        }, "search");
    }

    private static String readResponseBody(CloseableHttpResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Reads the whole body as UTF-8 text; a null content stream gives an empty string.
        InputStream body = response.getEntity().getContent();
        if (body != null) {
            try (Reader reader = IO.reader(body, IO.utf8())) {
                IO.copy(reader, builder);
            }
        }
        return builder.toString();
    }
}
