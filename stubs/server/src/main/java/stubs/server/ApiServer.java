/*
 * Stand-in for the app's own API server, which can't be had: serves what
 * ua.in.citybus.networking.DatabaseUpdater's CityApi asks for (the cities list, a city's database
 * archive and its incremental upgrade), the route status counts and the live vehicles that
 * DetailedViewUpdater polls (POST update), and the feedback endpoints (see Feedback), computed at
 * request time from the plain files in the data folder (see CityData), and the cities' logos
 * (logos/<city id>/<logo file> of the data folder, unsigned, as Glide loads City.getLogoUrl()).
 * Start: java stubs.server.ApiServer [port] [data dir], by default 8765 and stubs/server/data; it
 * listens on 127.0.0.1 only.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {

    /** What a handler answers: a status, headers and a body (empty for 304 and errors). */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply status(int status) {
            return new Reply(status, null, new byte[0]);
        }

        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /**
     * One endpoint. The request path is "/{prefix}/{endpoint}": prefix is the app ("mariupol") or a
     * city url, endpoint is what follows without a trailing slash (for example "upgrade"). A path
     * with one segment ("/ajax.php") is its own endpoint, has an empty prefix and is not signed.
     */
    interface Handler {
        Reply handle(String prefix, Map<String, String> query, HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    private final CityData data;
    private final Path logos;
    private final Map<String, Handler> handlers = new HashMap<>();

    public ApiServer(int port, String dataDir) throws IOException {
        data = new CityData(dataDir);
        logos = Paths.get(dataDir, "logos");
        handlers.put("GET cities", (app, query, exchange) ->
                data.cities(app, exchange.getRequestHeaders().getFirst("Current-Version")));
        handlers.put("GET db", (city, query, exchange) -> data.cityDatabase(city));
        handlers.put("GET upgrade", (city, query, exchange) ->
                data.upgrade(city, query.get("current"), query.get("upgrade")));
        handlers.put("POST update/status", (city, query, exchange) -> data.routeStatus(city));
        Feedback.register(handlers, dataDir);
        handlers.put("POST update", (city, query, exchange) -> data.vehicles(city,
                routeIds(exchange.getRequestURI().getRawQuery()), bounds(query), System.currentTimeMillis()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.createContext("/departures2.php", new Departures(dataDir, data::vehiclesAt)::serve);
        server.createContext("/logos/", this::serveLogo);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/server/data");
        server.start();
        System.out.println("API server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            Handler handler = handlers.get(exchange.getRequestMethod() + " "
                    + path.substring(slash + 1).replaceAll("/+$", ""));
            if (handler == null) {
                reply = Reply.status(404);
            } else if (slash > 0 && !isSigned(exchange)) {
                reply = Reply.status(403);
            } else {
                reply = handler.handle(slash < 0 ? "" : path.substring(1, slash), query(exchange.getRequestURI().getRawQuery()), exchange);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        send(exchange, reply);
    }

    /** The logo file that the path names under logos/, 404 for one that isn't there. */
    private void serveLogo(HttpExchange exchange) throws IOException {
        Path file = logos.resolve(exchange.getRequestURI().getPath().substring("/logos/".length()));
        send(exchange, Files.isRegularFile(file) ? new Reply(200, "image/png", Files.readAllBytes(file)) : Reply.status(404));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        boolean empty = reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * The headers the app's AuthInterceptor adds: App "mariupol", Timestamp (MapUtils.getTimestamp,
     * decimal) and Hash, MapUtils.computeHash of the request's URL, "&" and the Timestamp: the
     * lower-case hex SHA-256 of their UTF-8 bytes. The URL is rebuilt as the client wrote it.
     */
    private static boolean isSigned(HttpExchange exchange) {
        String app = exchange.getRequestHeaders().getFirst("App");
        String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
        String hash = exchange.getRequestHeaders().getFirst("Hash");
        if (!"mariupol".equals(app) || timestamp == null || !timestamp.matches("\\d+") || hash == null) {
            return false;
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
        return hash.equals(sha256(url + "&" + timestamp));
    }

    static String sha256(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values of the repeated r[] parameter, the ids of the requested routes. */
    private static List<Long> routeIds(String rawQuery) {
        List<Long> ids = new ArrayList<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && java.net.URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals("r[]")) {
                    ids.add(Long.parseLong(pair.substring(equals + 1)));
                }
            }
        }
        return ids;
    }

    /** The requested bounds as n, e, s, w, or null when any of them is missing. */
    private static double[] bounds(Map<String, String> query) {
        String[] names = {"n", "e", "s", "w"};
        double[] bounds = new double[4];
        for (int i = 0; i < 4; i++) {
            String value = query.get(names[i]);
            if (value == null || value.isEmpty()) {
                return null;
            }
            bounds[i] = Double.parseDouble(value);
        }
        return bounds;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(java.net.URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
