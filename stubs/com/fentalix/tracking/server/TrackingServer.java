/*
 * Stand-in for the tracking server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1. It takes POST /track with a form body, answers
 * 400 naming a missing package_name or device_id, else records the decoded parameters and answers
 * 200. Point TrackingRequest.serverUrl at getUrl() to send to it.
 */
package com.fentalix.tracking.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    private final HttpServer server;
    private final List<Map<String, String>> tracked = new CopyOnWriteArrayList<Map<String, String>>();

    /** Starts listening on 127.0.0.1 at the given port; 0 takes any free one. */
    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/track", this::track);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The parameters of each accepted request, in the order they came. */
    public List<Map<String, String>> getTracked() {
        return new ArrayList<Map<String, String>>(tracked);
    }

    public void stop() {
        server.stop(0);
    }

    private void track(HttpExchange exchange) throws IOException {
        int code;
        String text;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            text = "POST only";
        } else {
            Map<String, String> params = parseForm(readBody(exchange.getRequestBody()));
            if (!params.containsKey("package_name")) {
                code = 400;
                text = "missing package_name";
            } else if (!params.containsKey("device_id")) {
                code = 400;
                text = "missing device_id";
            } else {
                tracked.add(params);
                code = 200;
                text = "tracked " + params;
            }
        }
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
