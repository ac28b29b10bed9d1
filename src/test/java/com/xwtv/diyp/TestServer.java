package com.xwtv.diyp;

import com.player.myfunc;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.crack;

/**
 * A loopback HTTP server for tests that the app is pointed at: it answers each path with what the
 * test set (404 otherwise) and records every request as "METHOD /path?query body".
 */
public class TestServer implements AutoCloseable {
    private static boolean watcherSettled;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws Exception {
        // The watcher started with the app makes its first pass at once; let it end before the
        // app is pointed here, and keep it from refreshing on its own afterwards.
        myfunc.newTime = 0;
        if (!watcherSettled) {
            watcherSettled = true;
            Thread.sleep(300);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body.toString("UTF-8"));
            Object[] answer = answers.getOrDefault(path, new Object[]{404, new byte[0]});
            byte[] bytes = (byte[]) answer[1];
            exchange.sendResponseHeaders((int) answer[0], bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        crack.TMUrlHost = url();
        crack.TMUrlHostImg = url() + "/img/";
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public TestServer answer(String path, int status, byte[] body) {
        answers.put(path, new Object[]{status, body});
        return this;
    }

    public TestServer answer(String path, int status, String body) {
        return answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The recorded requests whose path starts with prefix. */
    public long count(String prefix) {
        return requests.stream().filter(r -> r.substring(r.indexOf(' ') + 1).startsWith(prefix)).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
