/*
 * Listens on the fixed loopback ports 11000 and 11001, one per connection the app opens. accept
 * takes both connections and starts a daemon thread that moves each text line from the first into
 * received, where next and expect take them in order. The image socket is handed to the tests raw,
 * to read and write bytes. close releases everything so the next test can bind the same ports.
 */
package com.misatec.androiddrawingpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's side of both connections, on this machine: the app's lines arrive in a queue. */
class Peer implements AutoCloseable {

    private final ServerSocket sendPort;
    private final ServerSocket receivePort;
    private Socket lines;
    Socket images;
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    Peer() throws IOException {
        sendPort = new ServerSocket(11000, 1, InetAddress.getLoopbackAddress());
        receivePort = new ServerSocket(11001, 1, InetAddress.getLoopbackAddress());
        // These timeouts apply to accept only: it throws after five seconds instead of hanging a
        // test whose app never connects.
        sendPort.setSoTimeout(5000);
        receivePort.setSoTimeout(5000);
    }

    /** Waits for the app to open both connections. */
    void accept() throws IOException {
        lines = sendPort.accept();
        images = receivePort.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(lines.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                // Stops when the app closes the line connection or the socket fails, for instance
                // when close runs.
                for (String line; (line = in.readLine()) != null; ) {
                    received.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, a reader still blocked on a live socket cannot keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    /** The next line; fails after five seconds without one. */
    String next() throws InterruptedException {
        // The queue is shared with the reader thread; poll takes lines in arrival order and
        // returns null after five seconds.
        String line = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no line from the app", line);
        return line;
    }

    void expect(String line) throws InterruptedException {
        assertEquals(line, next());
    }

    @Override
    public void close() throws IOException {
        // Each is closed on its own; a null means accept never ran, and failures are ignored so
        // one cannot leave the ports bound.
        for (AutoCloseable c : new AutoCloseable[]{lines, images, sendPort, receivePort}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
