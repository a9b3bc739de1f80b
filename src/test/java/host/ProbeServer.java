package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The operator network's probe target on 127.0.0.1: answers each HEAD request with the status
 * line it is given. TCPHelpers is pointed at it through org.fenvevel.vpn.probe.port.
 */
public class ProbeServer implements AutoCloseable {
    private final ServerSocket server;

    public ProbeServer(String statusLine) throws IOException {
        // Port 0 takes any free port. The backlog is 5 and the socket is bound to loopback only.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The port is published on creation, so the server must exist before the probe code reads
        // it. A newer server overwrites the port.
        System.setProperty("org.fenvevel.vpn.probe.port", String.valueOf(server.getLocalPort()));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // Reads until the blank line or end of stream; any body is ignored.
                    while ((line = in.readLine()) != null && !line.isEmpty()) {
                        // the request's lines are read up to the blank line that ends them
                    }
                    // Content-Length 0 means the client waits for no body; the try closes the
                    // socket after the reply.
                    socket.getOutputStream().write((statusLine + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // The thread is a daemon so it never keeps the JVM alive. close() makes accept() throw,
        // which ends the loop.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
