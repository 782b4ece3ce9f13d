/*
 * Serves sign-in, token, user info, auth, revoke, account-status and metadata paths from one
 * HttpServer context whose handler switches on the exact request path, answering any other path
 * with 404. A code from the sign-in page's redirect is removed when exchanged, so it works once,
 * and yields an access token plus a refresh token; a refresh grant yields only a new access token.
 * The Bearer access token picks the email for user info and auth, and revoke drops only the token
 * sent.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in for the sign-in backend and the instance metadata service, which can't be had
 * here; not a rebuild of them. It keeps the codes and tokens it issued in memory, answers from
 * its input, and runs on 127.0.0.1: on its own with the port as its argument, or in-process.
 */
public class BackendStandIn {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    /** The bodies reported to account-status with their Authorization header, oldest first. */
    public final List<JsonObject> accountStatuses = new CopyOnWriteArrayList<>();
    private final String instanceToken = newId("instance-token");
    private final String instanceId = newId("instance");

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn backend = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String accessToken = bearer == null ? "" : bearer.replaceFirst("^Bearer ", "");
        String email = accessTokens.get(accessToken);
        switch (path) {
            case "/accounts/auth/v1/identifier":
                signInPage(exchange);
                return;
            case "/accounts/oauth2/v1/token":
                token(exchange, gson.fromJson(body(exchange), JsonObject.class));
                return;
            case "/accounts/users/v1/userinfo":
                if (email == null) {
                    invalidToken(exchange);
                } else {
                    JsonObject userData = new JsonObject();
                    userData.addProperty("email", email);
                    userData.addProperty("userId", userIds.computeIfAbsent(email, e -> newId("user")));
                    JsonObject answer = success();
                    answer.add("userData", userData);
                    send(exchange, 200, answer);
                }
                return;
            case "/accounts/oauth2/v1/auth":
                if (email == null) {
                    invalidToken(exchange);
                } else {
                    JsonObject answer = success();
                    String responseType = string(gson.fromJson(body(exchange), JsonObject.class), "response_type");
                    List<String> words = Arrays.asList(String.valueOf(responseType).split(" "));
                    for (String field : new String[]{"code", "token", "id_token"}) {
                        if (words.contains(field)) {
                            answer.addProperty(field, newId(field));
                        }
                    }
                    send(exchange, 200, answer);
                }
                return;
            case "/accounts/oauth2/v1/revoke":
                accessTokens.remove(accessToken);
                send(exchange, 200, success());
                return;
            case "/api/lp/android/v2/account-status":
                JsonObject status = gson.fromJson(body(exchange), JsonObject.class);
                status.addProperty("authorization", bearer);
                accountStatuses.add(status);
                send(exchange, 200, success());
                return;
            case "/latest/user-data":
                JsonObject userData = new JsonObject();
                userData.addProperty("token", instanceToken);
                userData.addProperty("nowInstanceId", instanceId);
                send(exchange, 200, userData);
                return;
            default:
                send(exchange, 404, error("NOT_FOUND", path));
        }
    }

    /**
     * The browser's part: an email given as a query parameter signs in and redirects with a new
     * code and the request's state.
     */
    private void signInPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String email = query.get("email");
        if (email == null || email.isEmpty() || query.get("redirect_uri") == null) {
            send(exchange, 400, error("INVALID_REQUEST", "email and redirect_uri are needed"));
            return;
        }
        String code = newId("code");
        codes.put(code, email);
        String state = query.get("state");
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, JsonObject request) throws IOException {
        if (request != null && "refresh_token".equals(string(request, "grant_type"))) {
            String email = refreshTokens.get(String.valueOf(string(request, "refresh_token")));
            if (email == null) {
                send(exchange, 401, error("INVALID_TOKEN", "unknown refresh token"));
                return;
            }
            JsonObject answer = success();
            answer.addProperty("token", issueAccessToken(email));
            send(exchange, 200, answer);
            return;
        }
        String email = request == null ? null : codes.remove(String.valueOf(string(request, "code")));
        if (email == null) {
            send(exchange, 400, error("INVALID_CODE", "unknown or used code"));
            return;
        }
        String refreshToken = newId("refresh");
        refreshTokens.put(refreshToken, email);
        JsonObject answer = success();
        answer.addProperty("token", issueAccessToken(email));
        answer.addProperty("refresh_token", refreshToken);
        send(exchange, 200, answer);
    }

    private String issueAccessToken(String email) {
        String token = newId("access");
        accessTokens.put(token, email);
        return token;
    }

    private void invalidToken(HttpExchange exchange) throws IOException {
        send(exchange, 401, error("INVALID_TOKEN", "unknown or revoked access token"));
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String newId(String kind) {
        return kind + "-" + UUID.randomUUID();
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject error(String code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
