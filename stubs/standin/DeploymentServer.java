// Stand-in for the deployment server and its artifact repository: version ids, version files and
// the zInventory table, kept in memory.
package standin;

import com.ibm.urbancode.zos.zinventory.ZInventoryDataMerger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DeploymentServer implements HttpHandler {

    private final File root;
    private final String authorization;
    private JSONArray inventory = new JSONArray();

    private DeploymentServer(File root, String token) {
        this.root = root;
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString(("PasswordIsAuthToken:" + token).getBytes(StandardCharsets.UTF_8));
    }

    /** Usage: port versions-root; the token accepted is DS_AUTH_TOKEN. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), System.getenv("DS_AUTH_TOKEN"));
    }

    /**
     * Starts serving root/component/version/files on the port, accepting the token; stop() the
     * server returned.
     */
    public static HttpServer start(int port, File root, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new DeploymentServer(root, token));
        server.start();
        System.out.println("Stand-in deployment server on port " + port + ", versions in " + root);
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Charset charset = type == null ? null : ContentType.parse(type).getCharset();
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    charset == null ? StandardCharsets.UTF_8 : charset);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            Map<String, String> query = URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)
                    .stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "Unauthorized");
            } else if (route.equals("GET /cli/version/getVersionId")) {
                String version = query.get("component") + "/" + query.get("version");
                boolean found = new File(root, version).isDirectory();
                respond(exchange, found ? 200 : 404, found ? versionId(version) : "No version " + version);
            } else if (route.startsWith("GET /codestation/versions/")) {
                String[] parts = route.split("/", 5);
                File file = versionFile(parts[3], parts[4]);
                if (file != null && file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                } else {
                    respond(exchange, 404, "No file " + parts[4] + " in version " + parts[3]);
                }
            } else if (route.equals("POST /cli/zInventory")) {
                inventory = ZInventoryDataMerger.mergeData(new JSONArray(body), inventory);
                respond(exchange, 204, null);
            } else if (route.equals("POST /cli/zInventory/search")) {
                JSONObject search = new JSONObject(body);
                Map<String, String> values = new HashMap<>();
                for (Iterator<?> keys = search.keys(); keys.hasNext(); ) {
                    String key = (String) keys.next();
                    values.put(key, search.getString(key));
                }
                respond(exchange, 200, select(values, true).toString());
            } else if (route.equals("POST /cli/zInventory/rollback")) {
                inventory = select(query, false);
                respond(exchange, 204, null);
            } else {
                respond(exchange, 404, "No route " + route);
            }
        } catch (Exception e) {
            respond(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    /**
     * Ids here are name-based UUIDs of "component/version", so the same names always give the same
     * id, even across restarts; the real deployment server assigns each version its own id when
     * the version is created.
     */
    private static String versionId(String version) {
        return UUID.nameUUIDFromBytes(version.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The file of the version with that id; null when no version has it. */
    private File versionFile(String id, String name) {
        for (File component : root.listFiles(File::isDirectory)) {
            for (File version : component.listFiles(File::isDirectory)) {
                if (versionId(component.getName() + "/" + version.getName()).equals(id)) {
                    return new File(version, name);
                }
            }
        }
        return null;
    }

    /** The stored entries that hold all the values (keep), or the others. */
    private JSONArray select(Map<String, String> values, boolean keep) throws JSONException {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < inventory.length(); i++) {
            JSONObject entry = inventory.getJSONObject(i);
            boolean holds = values.entrySet().stream()
                    .allMatch(value -> value.getValue().equals(String.valueOf(entry.opt(value.getKey()))));
            if (holds == keep) {
                selected.put(entry);
            }
        }
        return selected;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
