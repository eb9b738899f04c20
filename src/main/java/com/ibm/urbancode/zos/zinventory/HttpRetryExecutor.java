/*
 * Runs an HTTP request through a caller-supplied HttpOperation and resends it when the server
 * answers 409 Conflict. executeWithRetry makes up to three attempts. After each 409 it drains and
 * resets the request, waits a jittered delay that doubles per attempt, and tries again. Any other
 * status goes straight to the operation, whose result is returned. Every response is closed after
 * the operation has run, so the operation must read what it needs from the body before returning.
 */
package com.ibm.urbancode.zos.zinventory;

import com.ibm.urbancode.zos.common.util.Console;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRetryExecutor {

    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long INITIAL_RETRY_DELAY_MS = 200;
    private static final double BACKOFF_MULTIPLIER = 2.0;
    private static final double JITTER_FACTOR = 0.5;
    private static final long MAX_RETRY_DELAY_MS = 5000;
    private static final Random RANDOM = ThreadLocalRandom.current();
    private static final int CONFLICT_CODE = HttpStatus.SC_CONFLICT;

    public <T> T executeWithRetry(HttpRequestBase request, DefaultHttpClient httpClient,
                                 HttpOperation<T> operation, String operationName) throws IOException {
        for (int attempt = 1; attempt <= MAX_RETRY_ATTEMPTS; attempt++) {
            CloseableHttpResponse response = null;
            try {
                response = httpClient.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == CONFLICT_CODE) {
                    // Draining the 409 body and resetting the request lets the same request object
                    // and connection be used for the next attempt.
                    EntityUtils.consumeQuietly(response.getEntity());
                    request.reset();
                    // The third 409 gets no wait, since the loop then ends and the exception below
                    // follows at once.
                    if (attempt < MAX_RETRY_ATTEMPTS) {
                        handleRetryDelay(operationName, attempt);
                    }
                    continue;
                }
                return operation.execute(response);
            } finally {
                // Runs after the operation returns or throws, so a result that still holds the
                // response stream would be closed before the caller sees it.
                closeResponse(response);
            }
        }
        throw new ZInventoryException("Max retry attempts exceeded for " + operationName);
    }

    private void handleRetryDelay(String operationName, int attempt) throws IOException {
        long delayMs = calculateRetryDelay(attempt);
        Console.printProcessOutput("DB deadlock detected during " + operationName +
                ". Retrying in " + delayMs + "ms... Attempt " + (attempt + 1) + "/" + MAX_RETRY_ATTEMPTS);
        sleepWithInterruptionHandling(delayMs);
    }

    private long calculateRetryDelay(int attemptNumber) {
        // Example: attempt 1 has a base of 200 ms and jitter within ±100, so 100 to 300 ms;
        // attempt 2 has a base of 400 ms and jitter within ±200, so 200 to 600 ms. With three
        // attempts the 5000 ms cap and the zero floor are not reached.
        long baseDelay = (long) (INITIAL_RETRY_DELAY_MS * Math.pow(BACKOFF_MULTIPLIER, attemptNumber - 1));
        baseDelay = Math.min(baseDelay, MAX_RETRY_DELAY_MS);
        long jitterRange = (long) (baseDelay * JITTER_FACTOR);
        long jitter = (long) (RANDOM.nextDouble() * jitterRange * 2 - jitterRange);
        return Math.max(0, baseDelay + jitter);
    }

    private void sleepWithInterruptionHandling(long delayMs) throws IOException {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before turning the interruption into an IOException, so
            // callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Thread interrupted during retry delay", exception);
        }
    }

    private void closeResponse(CloseableHttpResponse response) {
        if (response != null) {
            try {
                response.close();
            } catch (IOException ignored) {
            }
        }
    }

    @FunctionalInterface
    public interface HttpOperation<T> {
        T execute(CloseableHttpResponse response) throws IOException;
    }
}
