// Stand-in for the VoIP token API at https://api.voip-provider.example, which cannot be had here.
// It issues sessions (access and refresh tokens with created_at and expires_in) for the users it
// knows, renews them on POST /oauth/token with a refresh token, and hands a user's VoIP
// credentials to GET /selfcare/v3/users/{id}/voip/token with a live bearer access token; it
// refuses unknown, revoked, expired or foreign tokens.
package stubs.voipapi;

import static stubs.JsonReplies.reply;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Tls;

public class VoipTokenApiServer implements AutoCloseable {
    private static final Pattern TOKEN_PATH = Pattern.compile("/selfcare/v3/users/(\\d+)/voip/token");

    /** "METHOD path" of each request, in order, for the host to read. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final HttpsServer server;
    private final Map<Integer, Map<String, Object>> credentials = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sessionsByAccessToken = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sessionsByRefreshToken = new ConcurrentHashMap<>();

    public VoipTokenApiServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void addUser(int userId, String username, String token) {
        Map<String, Object> voipToken = new LinkedHashMap<>();
        voipToken.put("username", username);
        voipToken.put("token", token);
        credentials.put(userId, voipToken);
    }

    /** A session as the app's login stores it; createdAt in seconds since the epoch. */
    public Map<String, Object> newSession(int userId, long createdAt, long expiresIn) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("user_id", userId);
        session.put("access_token", UUID.randomUUID().toString());
        session.put("refresh_token", UUID.randomUUID().toString());
        session.put("token_type", "Bearer");
        session.put("created_at", createdAt);
        session.put("expires_in", expiresIn);
        sessionsByAccessToken.put((String) session.get("access_token"), session);
        sessionsByRefreshToken.put((String) session.get("refresh_token"), session);
        return session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        Matcher tokenPath = TOKEN_PATH.matcher(path);
        if ("GET".equals(exchange.getRequestMethod()) && tokenPath.matches()) {
            voipToken(exchange, Integer.parseInt(tokenPath.group(1)));
        } else if ("POST".equals(exchange.getRequestMethod()) && "/oauth/token".equals(path)) {
            refresh(exchange);
        } else {
            reply(exchange, 404, Map.of("error", "not_found"));
        }
    }

    private void voipToken(HttpExchange exchange, int userId) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> session = authorization == null || !authorization.startsWith("Bearer ")
                ? null : sessionsByAccessToken.get(authorization.substring("Bearer ".length()));
        if (session == null || ((Number) session.get("user_id")).intValue() != userId || expired(session)) {
            reply(exchange, 401, Map.of("error", "invalid_token"));
        } else if (!credentials.containsKey(userId)) {
            reply(exchange, 404, Map.of("error", "no_voip_account"));
        } else {
            reply(exchange, 200, credentials.get(userId));
        }
    }

    private void refresh(HttpExchange exchange) throws IOException {
        Map<?, ?> body;
        try {
            body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        } catch (JsonSyntaxException e) {
            body = null;
        }
        if (body == null || !"refresh_token".equals(body.get("grant_type"))) {
            reply(exchange, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        Map<String, Object> old = sessionsByRefreshToken.remove(String.valueOf(body.get("refresh_token")));
        if (old == null) {
            reply(exchange, 400, Map.of("error", "invalid_grant"));
            return;
        }
        sessionsByAccessToken.remove(old.get("access_token"));
        reply(exchange, 200, newSession(((Number) old.get("user_id")).intValue(),
                System.currentTimeMillis() / 1000, ((Number) old.get("expires_in")).longValue()));
    }

    private static boolean expired(Map<String, Object> session) {
        long expiresAt = ((Number) session.get("created_at")).longValue() + ((Number) session.get("expires_in")).longValue();
        return System.currentTimeMillis() / 1000 > expiresAt;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
