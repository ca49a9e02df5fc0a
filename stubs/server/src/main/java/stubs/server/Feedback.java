/*
 * Part of the API server stand-in (see ApiServer): the feedback endpoints that
 * ua.in.citybus.feedback.FeedbackViewModel calls, unsigned and without a city segment.
 * GET /ajax.php?file=captcha answers a new captcha as a JSON string and the session cookie it
 * belongs to; POST /ajax.php?file=feedback checks the form's captcha against the session's and its
 * required fields, and answers {"done":true|false,"messages":[...]}. Every form received is
 * appended, with its answer, as one JSON line to feedback.jsonl in the data folder.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Feedback {

    private static final String COOKIE = "session";
    private static final String[] REQUIRED = {"name", "email", "text"};

    private final Path received;
    private final SecureRandom random = new SecureRandom();
    /** Session id → the captcha last given to it. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();

    private Feedback(Path received) {
        this.received = received;
    }

    static void register(Map<String, ApiServer.Handler> handlers, String dataDir) {
        Feedback feedback = new Feedback(Paths.get(dataDir, "feedback.jsonl"));
        handlers.put("GET /ajax.php", (prefix, query, exchange) ->
                "captcha".equals(query.get("file")) ? feedback.captcha(exchange) : ApiServer.Reply.status(404));
        handlers.put("POST /ajax.php", (prefix, query, exchange) ->
                "feedback".equals(query.get("file")) ? feedback.send(exchange) : ApiServer.Reply.status(404));
    }

    /** A new captcha for the caller's session; a caller without a known session gets a new one. */
    private ApiServer.Reply captcha(HttpExchange exchange) {
        String session = session(exchange);
        if (session == null) {
            session = randomHex(16);
        }
        String captcha = randomHex(3);
        captchas.put(session, captcha);
        return ApiServer.Reply.json("\"" + captcha + "\"").header("Set-Cookie", COOKIE + "=" + session + "; path=/");
    }

    private ApiServer.Reply send(HttpExchange exchange) throws IOException {
        Map<String, String> form;
        try (InputStream in = exchange.getRequestBody()) {
            form = ApiServer.query(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JsonArray messages = new JsonArray();
        String session = session(exchange);
        String captcha = form.get("captcha");
        if (session == null || captcha == null || !captcha.equals(captchas.get(session))) {
            messages.add("Wrong captcha");
        }
        for (String field : REQUIRED) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) {
                messages.add("Field \"" + field + "\" is required");
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("done", messages.size() == 0);
        answer.add("messages", messages);

        JsonObject record = new JsonObject();
        form.forEach(record::addProperty);
        record.addProperty("session", session);
        record.add("answer", answer);
        synchronized (this) {
            Files.write(received, (record + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return ApiServer.Reply.json(answer.toString());
    }

    /** The session id of the request's Cookie header, if the server gave it out. */
    private String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && captchas.containsKey(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
