/*
 * Serves one block of seeded random bytes on a free loopback port for every path, optionally
 * slowly or cut off, and records each GET's Range header so tests can check resumes. HEAD answers
 * with the length and no body; a GET with a Range starts at the parsed offset with status 206.
 */
package com.calteren.simpledownloader_v2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A file server on 127.0.0.1 for the tests: any path gives the same bytes, HEAD and Range are
 * served, and it can send slowly or break off half-way.
 */
class FileServer implements HttpHandler {

    final byte[] data;
    final List<String> ranges = new CopyOnWriteArrayList<>();
    volatile int delayMs;
    volatile boolean breakOff;
    private final HttpServer server;

    FileServer(int size) throws IOException {
        data = new byte[size];
        // Seeding with the size gives the same bytes for every server of that size.
        new Random(size).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String link(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-length", String.valueOf(data.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // Every non-digit is stripped, so "bytes=245760-" gives offset 245760.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // The declared length is the full remainder even with breakOff, so a cut-off response ends
        // short of what the client was promised.
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
        OutputStream out = exchange.getResponseBody();
        // With breakOff, 600000 bytes stop at 300000.
        int end = breakOff ? data.length / 2 : data.length;
        try {
            for (int i = from; i < end; i += 8192) {
                out.write(data, i, Math.min(8192, end - i));
                out.flush();
                Thread.sleep(delayMs);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        exchange.close();
    }
}
