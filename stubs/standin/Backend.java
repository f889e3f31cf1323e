/*
 * Serves on a free loopback port (url gives the base) and keeps all state in per-instance maps.
 * Calls must come in order: the status GET stores a UUID per email; registration must send that
 * UUID in x-access-token and receives a user token; posting a message needs a user token that maps
 * to the given author; the lookup needs any user token. Every non-200 status replies
 * {"success":false}, and malformed JSON gives 400.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's backend, which can't be had here: an HTTP server on 127.0.0.1 with
 * in-memory state, serving the four calls the app makes. It issues access tokens for an email,
 * registers users, stores signed messages under short ids and hands them back with their author.
 */
public class Backend {

    final Map<String, String> statusTokens = new ConcurrentHashMap<>();   // email -> token
    final Map<String, String> userTokens = new ConcurrentHashMap<>();     // token -> user id
    final Map<String, JSONObject> users = new ConcurrentHashMap<>();      // user id -> user
    final Map<String, JSONObject> messages = new ConcurrentHashMap<>();   // short id -> message
    final AtomicLong counter = new AtomicLong(System.nanoTime() & 0xffffff);
    final HttpServer server;

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    String newId() {
        return Long.toString(counter.incrementAndGet(), 36);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            if (method.equals("GET") && path.startsWith("/security/status/")) {
                String email = path.substring("/security/status/".length());
                String issued = UUID.randomUUID().toString();
                statusTokens.put(email, issued);
                reply.put("email", email).put("token", issued);
            } else if (method.equals("POST") && path.equals("/api/user/")) {
                JSONObject body = body(exchange);
                if (token == null || !token.equals(statusTokens.get(body.getString("email")))) {
                    status = 401;
                } else {
                    String id = newId();
                    JSONObject user = new JSONObject()
                            .put("_id", id)
                            .put("firstName", body.getString("firstName"))
                            .put("lastName", body.getString("lastName"))
                            .put("email", body.getString("email"))
                            .put("occupation", body.getString("occupation"))
                            .put("publicKey", body.getString("publicKey"))
                            .put("isPublic", body.optBoolean("isPublic", true))
                            .put("premiumUser", false);
                    users.put(id, user);
                    String userToken = UUID.randomUUID().toString();
                    userTokens.put(userToken, id);
                    reply = new JSONObject(user.toString()).put("success", true).put("token", userToken);
                }
            } else if (method.equals("POST") && path.equals("/api/message")) {
                JSONObject body = body(exchange);
                String author = body.getString("author");
                if (token == null || !author.equals(userTokens.get(token))) {
                    status = 401;
                } else {
                    String shortId = newId();
                    messages.put(shortId, new JSONObject()
                            .put("signature", body.getString("signature"))
                            .put("author", author)
                            .put("date", new Date().toString()));
                    reply.put("shortid", shortId);
                }
            } else if (method.equals("GET") && path.equals("/api/message/")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                JSONObject message = messages.get(query.get("shortid"));
                if (token == null || !userTokens.containsKey(token)) {
                    status = 401;
                } else if (message == null) {
                    status = 404;
                } else {
                    reply = new JSONObject(message.toString());
                    if ("author".equals(query.get("populate"))) {
                        reply.put("author", users.get(message.getString("author")));
                    }
                }
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = (status == 200 ? reply.toString() : "{\"success\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
