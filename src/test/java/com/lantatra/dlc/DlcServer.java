/*
 * Runs an HTTP server on a free loopback port. Each request path is appended to requests and then
 * answered from files: 200 with the stored bytes, or 404 with no body. When the path equals
 * holdPath, the handler counts down held and blocks until release is counted down or ten seconds
 * pass, so a test can act while that download is in flight.
 */
package com.lantatra.dlc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A DLC server for the tests and the example: a static file server on 127.0.0.1 that logs each
 * path asked for.
 * A path can be held until the test releases it.
 */
public class DlcServer implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final CountDownLatch held = new CountDownLatch(1);
    public final CountDownLatch release = new CountDownLatch(1);
    public volatile String holdPath;
    private final HttpServer server;

    public DlcServer() throws IOException {
        // Port 0 lets the system pick a free port, and baseUrl reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.equals(holdPath)) {
                held.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = files.get(path);
            // A length of -1 means no body follows, so a 404 answer carries none.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
