/*
 * start binds Engine.httpPort and serves requests on a cached thread pool. handle routes each
 * request by path to APPS, CLIPBOARD or serveFile, and closes the exchange in every case.
 * serveFile answers 404 when the canonical path falls outside visitPath. An empty body is sent
 * with length -1, which tells the JDK server there is no body.
 */
package com.gardatro.phonedisk.engine;

import com.gardatro.phonedisk.EEnableType;
import com.gardatro.phonedisk.Phonedisk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for libphonedisk's web server (JDK com.sun.net.httpserver): the shared folder (listing,
 * download), APPS (GetAppList, EEnableApps) and CLIPBOARD (GET GetClipboard, POST SetClipboard,
 * EEnableClipboard).
 */
final class HttpEngine {
    static final String APPS = "/_phonedisk/apps", CLIPBOARD = "/_phonedisk/clipboard";
    private static HttpServer server;
    private static ExecutorService pool;

    static synchronized boolean isRunning() {
        return server != null;
    }

    /** False when the port can't be bound. */
    static synchronized boolean start() {
        if (server != null) {
            return true;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(Engine.httpPort), 0);
        } catch (IOException e) {
            Engine.print("StartHttp port " + Engine.httpPort + ": " + e);
            return false;
        }
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", HttpEngine::handle);
        server.start();
        return true;
    }

    /** False when it wasn't running. */
    static synchronized boolean stop() {
        if (server == null) {
            return false;
        }
        server.stop(0);
        pool.shutdownNow();
        server = null;
        return true;
    }

    static String visitAddr() {
        String ip = Phonedisk.GetLocalIP();
        return ip.isEmpty() ? "" : "http://" + ip + ":" + Engine.httpPort + "/";
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals(APPS)) {
                if (!Engine.flag(EEnableType.EEnableApps)) {
                    send(ex, 403, "text/plain", "Forbidden");
                } else {
                    send(ex, 200, "application/json", Phonedisk.GetAppList());
                }
            } else if (path.equals(CLIPBOARD)) {
                if (!Engine.flag(EEnableType.EEnableClipboard)) {
                    send(ex, 403, "text/plain", "Forbidden");
                } else if (ex.getRequestMethod().equals("POST")) {
                    Phonedisk.SetClipboard(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    send(ex, 200, "text/plain", "");
                } else {
                    send(ex, 200, "text/plain", Phonedisk.GetClipboard());
                }
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            Engine.print("http " + ex.getRequestURI() + ": " + e);
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        File root = new File(Engine.visitPath), f = new File(root, path);
        String r = root.getCanonicalPath(), c = f.getCanonicalPath();
        if (Engine.visitPath.isEmpty() || !f.exists() || !(c.equals(r) || c.startsWith(r + File.separator))) {
            send(ex, 404, "text/plain", "Not Found");
        } else if (f.isDirectory()) {
            String base = ex.getRequestURI().getRawPath();
            base = base.endsWith("/") ? base : base + "/";
            StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(esc(path)).append("</title></head><body><h3>").append(esc(path)).append("</h3>\n");
            if (!c.equals(r)) {
                sb.append("<a href=\"").append(base).append("..\">..</a><br>\n");
            }
            String[] names = f.list();
            names = names != null ? names : new String[0];
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                String slash = new File(f, names[i]).isDirectory() ? "/" : "";
                sb.append("<a href=\"").append(base).append(URLEncoder.encode(names[i], "UTF-8").replace("+", "%20"))
                        .append(slash).append("\">").append(esc(names[i])).append(slash).append("</a><br>\n");
            }
            send(ex, 200, "text/html", sb.append("</body></html>").toString());
        } else if (!Engine.flag(EEnableType.EEnableDownload)) {
            send(ex, 403, "text/plain", "Forbidden");
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(f.toPath(), os);
            }
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
