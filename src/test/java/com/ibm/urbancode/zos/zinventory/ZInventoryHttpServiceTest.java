/*
 * Exercises ZInventoryHttpService against local HTTP servers on the port from AH_WEB_URL. A
 * DeploymentServer covers add, search, delete and rollback. A bare server that answers fixed
 * statuses covers retry handling.
 */
package com.ibm.urbancode.zos.zinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jettison.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DeploymentServer;

class ZInventoryHttpServiceTest {

    /**
     * The service methods take no address, so the servers must listen on the port given in
     * AH_WEB_URL.
     */
    private static final int PORT = URI.create(System.getenv("AH_WEB_URL")).getPort();
    private HttpServer server;

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static String entry(String name, String operation) {
        return "{\"name\":\"" + name + "\",\"inputs\":\"\",\"operation-type\":\"" + operation +
                "\",\"deploy-type\":\"LOAD\",\"target-type\":\"PDSMEMBER\",\"target\":\"PROD.LOAD\"}";
    }

    @Test
    void addsSearchesDeletesAndRollsBack(@TempDir File root) throws Exception {
        server = DeploymentServer.start(PORT, root, System.getenv("DS_AUTH_TOKEN"));
        String search = "{\"target\":\"PROD.LOAD\"}";
        ZInventoryHttpService.addDeploymentDataToZInventoryTable(
                "[" + entry("PROG1", "DEPLOY") + "," + entry("PROGé", "DEPLOY") + "]");
        assertEquals(2, new JSONArray(ZInventoryHttpService.searchDataInZInventoryTable(search)).length());

        // A DELETE entry removes the matching stored entry instead of being added, which leaves
        // only the other program.
        ZInventoryHttpService.addDeploymentDataToZInventoryTable("[" + entry("PROG1", "DELETE") + "]");
        JSONArray found = new JSONArray(ZInventoryHttpService.searchDataInZInventoryTable(search));
        assertEquals(1, found.length());
        assertEquals("PROGé", found.getJSONObject(0).getString("name"));

        ZInventoryHttpService.rollbackDataInZInventoryTable(List.of(new BasicNameValuePair("deploy-type", "LOAD")));
        // Rollback by deploy-type LOAD removes the remaining entry, so the search returns the text
        // of an empty array.
        assertEquals("[]", ZInventoryHttpService.searchDataInZInventoryTable(search));
    }

    @Test
    void retriesOnlyConflicts() throws Exception {
        // The server answers the statuses in turn, repeating the last one.
        Deque<Integer> answers = new ArrayDeque<>(List.of(409, 409, 204));
        int[] calls = {0};
        server = HttpServer.create(new InetSocketAddress(PORT), 0);
        server.createContext("/", exchange -> {
            calls[0]++;
            // With 409, 409, 204, the first two calls get conflicts and every later call gets 204,
            // because the last status is peeked, not polled.
            exchange.sendResponseHeaders(answers.size() > 1 ? answers.poll() : answers.peek(), -1);
            exchange.close();
        });
        server.start();
        String body = "[" + entry("PROG1", "DEPLOY") + "]";
        ZInventoryHttpService.addDeploymentDataToZInventoryTable(body);
        assertEquals(3, calls[0]);

        answers.clear();
        answers.add(409);
        Exception e = assertThrows(ZInventoryException.class,
                () -> ZInventoryHttpService.addDeploymentDataToZInventoryTable(body));
        assertTrue(e.getMessage().contains("Max retry attempts exceeded"));
        // When the server answers only 409, the add gives up after three more attempts, bringing
        // the count from 3 to 6.
        assertEquals(6, calls[0]);

        answers.clear();
        answers.add(404);
        // A 404 fails neither the add nor the retry, yet it makes a search throw
        // ZInventoryException.
        ZInventoryHttpService.addDeploymentDataToZInventoryTable(body);
        assertThrows(ZInventoryException.class, () -> ZInventoryHttpService.searchDataInZInventoryTable("{}"));
    }
}
