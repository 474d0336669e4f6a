/*
 * Runs an HTTP server on the loopback address, on a port the system picks, for tests to download
 * from. Each request is first recorded as a Hit, including its full body, and then answered from
 * the Route registered for its path, or with an empty 404. Routes are added with on or chunked and
 * can be changed while the server runs. The hits and routes collections are shared between the
 * server's handler thread and the test thread. idleUntil lets a test wait for work that finishes
 * on the Robolectric main looper.
 */
package com.syvetro.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** An HTTP server on 127.0.0.1 that answers each path as told and records what it received. */
public class TestServer {
    public static class Hit {
        public String method, uri, body;
        public Headers headers;

        @Override
        public String toString() {
            return method + " " + uri + " " + body;
        }
    }

    /**
     * chunked is not final because chunked sets it after on has already stored the Route.
     */
    private static class Route {
        final int status;
        final byte[] body;
        final String[] headers;
        boolean chunked;

        Route(int status, byte[] body, String[] headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * Fallback for every unregistered path; its empty body makes the response length -1, so no
     * body is sent.
     */
    private static final Route NOT_FOUND = new Route(404, new byte[0], new String[0]);
    /**
     * Written by the server's handler thread and read or cleared by the test thread, so a
     * copy-on-write list lets both proceed without locking.
     */
    public final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url and port report later; a backlog of
        // 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Hit hit = new Hit();
            hit.method = exchange.getRequestMethod();
            // Keeps the query string, while routing below uses only the path, so "/big.png?x" is
            // served by the "/big.png" route yet recorded with its query.
            hit.uri = exchange.getRequestURI().toString();
            hit.headers = exchange.getRequestHeaders();
            hit.body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            hits.add(hit);
            Route route = routes.getOrDefault(exchange.getRequestURI().getPath(), NOT_FOUND);
            // headers holds name, value pairs, so its length must be even; an odd length throws on
            // the last index.
            for (int i = 0; i < route.headers.length; i += 2) {
                exchange.getResponseHeaders().add(route.headers[i], route.headers[i + 1]);
            }
            // 0 asks for chunked encoding and -1 for no body; for example, a 7-byte body sends
            // Content-Length 7, and the empty 404 sends -1.
            exchange.sendResponseHeaders(route.status, route.chunked ? 0 : route.body.length == 0 ? -1 : route.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(route.body);
            }
        });
        server.start();
    }

    /** Answers path with status and body; headers are name, value pairs. */
    public void on(String path, int status, byte[] body, String... headers) {
        routes.put(path, new Route(status, body, headers));
    }

    /** As on, but sent chunked, without a Content-Length. */
    public void chunked(String path, byte[] body, String... headers) {
        on(path, 200, body, headers);
        routes.get(path).chunked = true;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A url on a port where nothing listens. */
    public static String closedUrl() throws IOException {
        // Binds a free port and then closes the socket, so the returned URL points at a port with
        // no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Idles the main looper until done holds, for at most five seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms gives the five-second limit; on timeout it returns quietly and
        // the caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
