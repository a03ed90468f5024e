// Stand-in for the servers that hold the app's tracks and feed: a small HTTP server on 127.0.0.1
// that serves the files under a root folder by their path, with a content type from the file's
// extension, and 404 for a file that is not there.
package com.welletec.biblia.nvi.emportugues.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer
{
    private final File root;
    private final HttpServer server;

    /**
     * Port 0 takes any free port; getPort tells which.
     */
    public StubServer(File root, int port) throws IOException
    {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    static String contentType(String name)
    {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try {
            final File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Serves args[0] (a folder) on port args[1] (8089 when left out) until the process ends.
     */
    public static void main(String[] args) throws IOException
    {
        final int port = (args.length > 1) ? Integer.parseInt(args[1]) : 8089;
        final StubServer server = new StubServer(new File(args[0]), port);
        server.start();
        System.out.println("StubServer serving " + server.root + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
