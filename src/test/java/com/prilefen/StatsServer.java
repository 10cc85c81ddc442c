package com.prilefen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The stats server's part: a loopback HTTP server that keeps each posted "p" parameter with its path. */
public class StatsServer implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String p = body.startsWith("p=") ? URLDecoder.decode(body.substring(2), StandardCharsets.UTF_8) : body;
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            posted.add(exchange.getRequestURI().getPath() + " " + p);
        });
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next post as "path p", or null when none comes within the given seconds. */
    public String nextPost(int seconds) throws InterruptedException {
        return posted.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
