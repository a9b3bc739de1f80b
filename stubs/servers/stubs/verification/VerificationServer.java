// Stand-in for the identity-verification server, which cannot be had here; plain HTTP on
// 127.0.0.1. It knows one client (id and secret key, as Basic auth) and the access tokens it is
// given (as Bearer auth). A request (POST to any path but /status) must carry a new "reference":
// it is answered with that reference, "request.pending" and a verification_url on this server,
// and its status stays pending until the host decides it (as the web flow would). A request whose
// sections (face, document, address, consent, document_two) carry proofs, as the capture flow
// sends it, is decided at once: "verification.accepted" when every section has its proof,
// "verification.declined" with a declined_reason otherwise. POST /status with a "reference"
// answers that reference's event. Refusals carry an event and an error message.
package stubs.verification;

import static stubs.JsonReplies.reply;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerificationServer implements AutoCloseable {
    private static final List<String> SECTIONS = Arrays.asList("face", "document", "address", "consent", "document_two");

    /** The JSON bodies of the requests received, in order, for the host to read. */
    public final List<Map<String, Object>> requests = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String basicAuthorization;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> events = new ConcurrentHashMap<>();

    public VerificationServer(String clientId, String secretKey) throws IOException {
        basicAuthorization = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secretKey).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addAccessToken(String token) {
        accessTokens.add(token);
    }

    /** Ends a verification's web flow with the given event. */
    public void decide(String reference, String event) {
        events.put(reference, event);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!basicAuthorization.equals(authorization)
                && (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", "")))) {
            reply(exchange, 401, refusal(null, "request.unauthorized", "Authorization keys are missing/invalid."));
            return;
        }
        Map<String, Object> body;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            body = parsed;
        } catch (JsonSyntaxException e) {
            body = null;
        }
        if (body == null) {
            reply(exchange, 400, refusal(null, "request.invalid", "The request is not valid JSON."));
            return;
        }
        requests.add(body);
        Object reference = body.get("reference");
        if ("/status".equals(exchange.getRequestURI().getPath())) {
            if (reference == null || !events.containsKey(reference.toString())) {
                reply(exchange, 404, refusal(reference, "request.invalid", "No verification has this reference."));
            } else {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("reference", reference);
                status.put("event", events.get(reference.toString()));
                reply(exchange, 200, status);
            }
        } else if (reference == null || reference.toString().isEmpty()) {
            reply(exchange, 400, refusal(null, "request.invalid", "The reference field is required."));
        } else if (events.putIfAbsent(reference.toString(), "request.pending") != null) {
            reply(exchange, 400, refusal(reference, "request.invalid", "The reference has already been taken."));
        } else {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("reference", reference);
            String missing = null;
            boolean proofs = false;
            for (String section : SECTIONS) {
                if (body.get(section) instanceof Map) {
                    Object proof = ((Map<?, ?>) body.get(section)).get("proof");
                    if (proof == null || proof.toString().isEmpty()) {
                        missing = missing == null ? section : missing;
                    } else {
                        proofs = true;
                    }
                }
            }
            if (!proofs) {
                answer.put("event", "request.pending");
                answer.put("verification_url", url() + "verify/" + reference);
            } else if (missing == null) {
                answer.put("event", "verification.accepted");
            } else {
                answer.put("event", "verification.declined");
                answer.put("declined_reason", "The " + missing + " proof is missing.");
            }
            events.put(reference.toString(), (String) answer.get("event"));
            reply(exchange, 200, answer);
        }
    }

    private static Map<String, Object> refusal(Object reference, String event, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("reference", reference);
        answer.put("event", event);
        answer.put("error", Map.of("message", message));
        return answer;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
