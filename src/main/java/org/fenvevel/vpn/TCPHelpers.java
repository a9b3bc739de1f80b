package org.fenvevel.vpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class TCPHelpers {
    /**
     * Tests whether the TCP network is an MTX network.
     * This method sends a synchronous HEAD request to a predefined hostname and port, which the
     * system properties org.fenvevel.vpn.probe.host and org.fenvevel.vpn.probe.port can change.
     *
     * @return {@code true} if the target system is determined to be an MTX network,
     *         {@code false} otherwise.
     */
    public static boolean testIfItsMtxNetwork(){
        return sendHeadRequestSynchronously(System.getProperty("org.fenvevel.vpn.probe.host", "203.0.113.15"),
                Integer.getInteger("org.fenvevel.vpn.probe.port", 8484), "");
    }

    /**
     * Sends an HTTP HEAD request to the given hostname and port.
     * Initiates an asynchronous HEAD request and waits for completion before returning.
     *
     * @param hostname    The target hostname or IP address.
     * @param port        The port number to connect to.
     * @param requestPath Not sent; the request always targets "/".
     * @return true, if a line of the response contains "OK",
     *               false, otherwise.
     */
    public static boolean sendHeadRequestSynchronously(String hostname, int port, String requestPath) {
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the lambda write the result, since captured locals must be
        // effectively final.
        final boolean[] result = new boolean[1];

        // The callback runs on every path of the worker thread, so the latch is always released
        // unless the thread dies from an unchecked exception.
        sendHeadRequest(hostname, port, requestPath, responseReceived -> {
            result[0] = responseReceived;
            latch.countDown();
        });

        try {
            // Blocks with no timeout of its own; the socket timeouts bound the wait to roughly 15
            // seconds for connect plus 15 seconds per read.
            latch.await();
            return result[0];
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends an HTTP HEAD request for "/" on a background thread and reports to the callback
     * whether any response line contains "OK".
     */
    public static void sendHeadRequest(final String hostname, final int port, String requestPath, Consumer<Boolean> callback) {
        new Thread(() -> {
            Socket socket = null;
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(hostname, port);
                socket = new Socket();

                // Both timeouts are in milliseconds; a read timeout surfaces as
                // SocketTimeoutException, handled separately below.
                socket.connect(socketAddress, 15000); // Connect with a 15 second timeout
                socket.setSoTimeout(15000); // Set a read timeout for the socket itself

                // Autoflush makes each println send at once, so the request goes out before the
                // blocking reads begin.
                out = new PrintWriter(socket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Send the HEAD request
                out.println("HEAD / HTTP/1.1");
                out.println("Host: " + hostname);
                out.println("Connection: close"); // Important for HTTP/1.1 to ensure response ends
                out.println(""); // End of headers

                String line;
                boolean responseOK = false;
                // Reads until the server closes the stream, which "Connection: close" asks for; a
                // match on "OK" anywhere, even in a header, counts.
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                    if (!responseOK && line.contains("OK")) {
                        responseOK = true;
                    }
                }
                callback.accept(responseOK);
            } catch (SocketTimeoutException e) {
                System.err.println("Timeout reached: " + e.getMessage());
                callback.accept(false);
            } catch (IOException e) {
                e.printStackTrace();
                callback.accept(false);
            } finally {
                // Ensure all resources are closed properly.
                try {
                    // Closing the writer or reader also closes the socket; the later closes repeat
                    // that.
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
