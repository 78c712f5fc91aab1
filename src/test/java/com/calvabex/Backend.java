/*
 * Runs a JDK HttpServer that serves files from stubs/backend for the Robolectric tests. Per-path
 * overrides take precedence over the files: an inline body, or a redirect. Every request is
 * counted, including those that end in 404. One server lives for the whole JVM, while start()
 * wipes the overrides and counts before each test. run() steps Robolectric's main looper in 100 ms
 * slices and sleeps in real time between them, so the app's HTTP threads can finish.
 */
package com.calvabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Serves stubs/backend on 127.0.0.1:8642 for the tests, as the start's python http.server does.
 * A test may answer a path with a body or a redirect of its own, and count the requests for it.
 */
public final class Backend {
    private static HttpServer server;
    /**
     * Keyed by the request path alone, such as "/alerts.json"; the query string plays no part in
     * the lookup.
     */
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();
    private static final Map<String, String> redirects = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    /**
     * Clears the maps before the early return, so a second test starts with no leftover overrides
     * and with counts back at zero.
     */
    public static synchronized void start() throws IOException {
        bodies.clear();
        redirects.clear();
        requests.clear();
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        // Runs on the server's pool threads, which is why the maps are concurrent.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // Joining the absolute request path onto the relative root still lands under
            // stubs/backend, resolved against the working directory.
            Path file = Paths.get("stubs/backend", path);
            byte[] body = bodies.containsKey(path) ? bodies.get(path).getBytes(StandardCharsets.UTF_8)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A redirect wins over a body or a file. Then an override body wins over a file, and
            // with neither the answer is 404.
            if (redirects.containsKey(path)) {
                exchange.getResponseHeaders().set("Location", redirects.get(path));
                // A length of -1 sends headers with no body, as a redirect or 404 needs.
                exchange.sendResponseHeaders(301, -1);
            } else if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response; without it the client would wait for more
            // data.
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void answer(String path, String body) {
        bodies.put(path, body);
    }

    public static void redirect(String path, String location) {
        redirects.put(path, location);
    }

    public static int requests(String path) {
        // An unseen path reads as zero without being added to the map.
        return requests.getOrDefault(path, new AtomicInteger()).get();
    }

    /** Lets the app run (its main looper and its worker threads) until done, or for timeoutMs. */
    public static void run(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        // The timeout counts looper time, 100 ms per step, and the condition is checked first. A
        // timeout of 5000 allows at most 50 steps, and a condition that already holds returns at
        // once.
        for (long t = 0; t < timeoutMs && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets worker threads and the server deliver results that the next
            // looper step can post.
            Thread.sleep(50);
        }
    }
}
