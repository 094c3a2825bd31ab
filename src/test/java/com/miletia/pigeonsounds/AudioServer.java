/*
 * Wraps the JDK's built-in HttpServer on a free loopback port. One handler answers every path with
 * the same 50000 bytes, seeded so every run gets identical content, and records each request's
 * Accept header. close opens the latch before stopping, so no handler is left waiting.
 */
package com.miletia.pigeonsounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Serves audio on 127.0.0.1 for the tests: "/missing.mp3" answers 404, "/page.mp3" is text/html,
 * and "/held.mp3" is answered once release is counted down.
 */
class AudioServer implements AutoCloseable {
    final byte[] audio = new byte[50000];
    final List<String> accepts = new CopyOnWriteArrayList<>();
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    AudioServer() throws IOException {
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port, which uri reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            try {
                if (path.equals("/held.mp3")) {
                    // Holds the handler thread until release is counted down, so a test can act
                    // while the download waits for its answer.
                    release.await();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still sends the answer.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Even the 404 carries the audio body and its length.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, audio.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(audio);
            }
        });
        server.start();
    }

    String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counting down first lets a handler held on /held.mp3 finish before stop(0) closes the
        // server without waiting.
        release.countDown();
        server.stop(0);
    }
}
