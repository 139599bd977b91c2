/*
 * STAND-IN for the theme list server, which cannot be had: a tiny HTTP server on 127.0.0.1 that
 * answers every request with the JSON file given to it (the shape of LoadThemeList's bundled
 * list). Point LoadThemeList.link at getUrl() and the download path runs against it.
 */
package com.veltera.applock.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ThemeListServer {

    private final HttpServer server;

    /**
     * Starts serving the file on a free port of 127.0.0.1.
     */
    public ThemeListServer(final File json) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = Files.readAllBytes(json.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/themes.json";
    }

    public void stop() {
        server.stop(0);
    }
}
