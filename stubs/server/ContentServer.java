package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the content server at https://data.guidehub.example, on 127.0.0.1 only. It checks
 * every POST's api_key and hash as the app signs them, answers from the JSON files of a data folder,
 * keeps push registrations and push views in memory, and serves the folder's files/ to GETs.
 * Run: java stubs/server/ContentServer.java PORT stubs/content
 */
public class ContentServer implements HttpHandler {

    private static final String SITE = "https://data.guidehub.example";
    private static final List<String> UNSIGNED = Arrays.asList("hash", "version", "page", "language");

    private final Path root;
    private final Map<String, Integer> devices = new HashMap<>();
    private final Map<String, String> pushViews = new HashMap<>();

    private ContentServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public static HttpServer start(int port, Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ContentServer(root));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("ContentServer on 127.0.0.1:" + args[0] + " serving " + args[1]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("POST")) {
            Path file = root.resolve(path.substring(1)).normalize();
            send(exchange, file.startsWith(root.resolve("files")) ? read(file) : null);
            return;
        }
        Map<String, String> form = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        Properties keys = new Properties();
        try (Reader reader = Files.newBufferedReader(root.resolve("api-keys.properties"))) {
            keys.load(reader);
        }
        String secret = form.containsKey("api_key") ? keys.getProperty(form.get("api_key")) : null;
        if (secret == null || !sign(path, secret, form).equals(form.get("hash"))) {
            System.out.println("403 for POST " + path + ": unknown api_key or wrong hash");
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        // path is /api/KIND/CITY/ or /api/get/CITY/VIEW/
        String[] parts = path.split("/");
        String kind = parts[2];
        Path city = root.resolve(parts[3]);
        if (kind.equals("get")) {
            send(exchange, read(city.resolve("get").resolve(parts[4]).resolve(form.get("page") + ".json")));
        } else if (kind.equals("push")) {
            Integer device = devices.get(form.get("push_id"));
            if (device == null) {
                device = devices.size() + 1;
                devices.put(form.get("push_id"), device);
            }
            send(exchange, ("{\"deviceId\":" + device + ",\"registeredPush\":true}").getBytes(StandardCharsets.UTF_8));
        } else if (kind.equals("push_config")) {
            String views = form.get("identifiers");
            pushViews.put(parts[3], views);
            String identifiers = views.isEmpty() ? "" : "\"" + views.replace(",", "\",\"") + "\"";
            send(exchange, ("{\"identifiers\":[" + identifiers + "]}").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, read(city.resolve(kind + ".json")));
        }
    }

    /**
     * The app's signature: SHA-256 of site, path, secret and the signed fields in key order.
     */
    private static String sign(String path, String secret, Map<String, String> form) {
        StringBuilder source = new StringBuilder(SITE + path + "_api_secret:" + secret);
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!UNSIGNED.contains(field.getKey())) {
                source.append('_').append(field.getKey()).append(':').append(field.getValue());
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /**
     * Sends the body, or 404 when there is none.
     */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
