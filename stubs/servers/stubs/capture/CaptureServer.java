// Stand-in for the auto-capture server at wss://ac.capture.example (/face and /document), which
// cannot be had here; TLS on 127.0.0.1:443 through okhttp's MockWebServer. It answers each frame
// from what the frame carries: a frame without a reference or a well-formed token, or too dark
// to show anything, is refused with an error key; any other frame is accepted. A document answer
// names the side that the frame's proof_name asks for, whether the type has a back, the frame's
// country and its type. The host can have it drop frames unanswered, with their connection, as a
// failing network does.
package stubs.capture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.Tls;

public class CaptureServer implements AutoCloseable {
    private static final List<String> TWO_SIDED = Arrays.asList("id_card", "driving_license", "credit_or_debit_card");

    /** What happened, in order, for the host to read: "open /face", "frame ...", "closed 1000 reason". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    /** While set, each frame is dropped with its connection, unanswered. */
    public volatile boolean dropFrames;

    public CaptureServer() throws Exception {
        server.useHttps(Tls.serverContext().getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (!path.equals("/face") && !path.equals("/document")) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(new Session(path.equals("/face")));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 443);
    }

    private class Session extends WebSocketListener {
        private final boolean face;

        Session(boolean face) {
            this.face = face;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            events.add("open " + (face ? "/face" : "/document"));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (dropFrames) {
                events.add("dropped");
                webSocket.cancel();
                return;
            }
            try {
                JSONObject answer = answer(face, new JSONObject(text));
                events.add("frame " + answer);
                webSocket.send(answer.toString());
            } catch (JSONException | IOException e) {
                webSocket.close(1003, "unreadable frame");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            events.add("closed " + code + " " + reason);
            webSocket.close(1000, null);
        }
    }

    static JSONObject answer(boolean face, JSONObject frame) throws JSONException, IOException {
        String errorKey = "";
        if (frame.optString("reference").isEmpty() || !frame.optString("token").matches("[0-9a-f]{64}")) {
            errorKey = "invalid_token";
        } else if (brightness(frame.optString("frame")) < 40) {
            errorKey = face ? "face_not_in_oval" : "document_too_far";
        }
        JSONObject answer = new JSONObject().put("result", String.valueOf(errorKey.isEmpty())).put("error_key", errorKey);
        if (face) {
            return answer.put("message", errorKey.isEmpty() ? "Face accepted" : "Face not found");
        }
        String type = frame.optString("supported_types");
        return answer.put("error_msg", errorKey.isEmpty() ? "Document accepted" : "Document not found")
                .put("side", "additional_proof".equals(frame.optString("proof_name")) ? "back" : "front")
                .put("back_exists", String.valueOf(TWO_SIDED.contains(type)))
                .put("country", frame.optString("country", ""))
                .put("document_type", type);
    }

    /** The mean brightness (0 to 255) of a Base64 image, or 0 when it is no image. */
    private static double brightness(String base64) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        if (image == null) {
            return 0;
        }
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum += ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
            }
        }
        return sum / (3.0 * image.getWidth() * image.getHeight());
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
