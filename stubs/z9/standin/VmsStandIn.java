package z9.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Z9 Video VMS, which can't be had here: its REST API on the JDK's HttpServer, on
 * this machine's loopback address. Usage: {@code VmsStandIn DATA_DIR [PORT] [API_KEY]}.
 * It serves DATA_DIR/cameras.json and DATA_DIR/events.json, read at each request, and keeps the
 * persons pushed to it, written to DATA_DIR/persons.json at each change.
 */
public class VmsStandIn {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final Path dir;
    private final String apiKey;
    private final Map<String, Map<String, Object>> persons = new LinkedHashMap<>();

    private VmsStandIn(Path dir, String apiKey) {
        this.dir = dir;
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? args[2] : "vms-ak-standin");
    }

    /** Starts the server; port 0 takes a free one. */
    public static HttpServer start(Path dir, int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", new VmsStandIn(dir, apiKey)::handle);
        server.start();
        System.out.println("VMS stand-in on port " + server.getAddress().getPort() + ", data in " + dir);
        return server;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        String personId = path.startsWith("/api/v1/persons/") ? path.substring("/api/v1/persons/".length()) : null;
        int status = 200;
        Object body = null;
        try {
            if (!apiKey.equals(x.getRequestHeaders().getFirst("X-API-Key"))) {
                status = 401;
            } else if (method.equals("GET") && path.equals("/api/v1/cameras")) {
                body = mapper.readTree(dir.resolve("cameras.json").toFile());
            } else if (method.equals("GET") && path.equals("/api/v1/events")) {
                body = Map.of("events", events(query(x.getRequestURI().getRawQuery())));
            } else if (method.equals("PUT") && personId != null) {
                JsonNode person = mapper.readTree(x.getRequestBody());
                Map<String, Object> stored = new LinkedHashMap<>();
                stored.put("person_id", personId);
                stored.put("name", person.path("name").textValue());
                stored.put("content_type", person.path("content_type").textValue());
                stored.put("photo_size", Base64.getDecoder().decode(person.path("photo").asText()).length);
                persons.put(personId, stored);
                savePersons();
            } else if (method.equals("DELETE") && personId != null) {
                if (persons.remove(personId) == null) status = 404;
                else savePersons();
            } else {
                status = 404;
            }
        } catch (Exception e) {
            System.out.println(e);
            status = 500;
        }
        byte[] bytes = body == null ? new byte[0] : mapper.writeValueAsBytes(body);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
        System.out.println(method + " " + x.getRequestURI() + " -> " + status);
    }

    /** With since, the oldest events created after it; without, the newest; limit of each. */
    private List<JsonNode> events(Map<String, String> query) throws IOException {
        List<JsonNode> events = new ArrayList<>();
        for (JsonNode e : mapper.readTree(dir.resolve("events.json").toFile())) {
            if (query.get("camera_id") == null || query.get("camera_id").equals(e.path("camera_id").asText())) events.add(e);
        }
        events.sort(Comparator.comparing(e -> e.path("created_at").asText()));
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        String since = query.get("since");
        if (since == null) return events.subList(Math.max(0, events.size() - limit), events.size());
        events.removeIf(e -> e.path("created_at").asText().compareTo(since) <= 0);
        return events.subList(0, Math.min(limit, events.size()));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private void savePersons() throws IOException {
        mapper.writerWithDefaultPrettyPrinter().writeValue(dir.resolve("persons.json").toFile(), persons.values());
    }
}
