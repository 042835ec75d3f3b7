/*
 * Stand-in for the wallpaper server that the app calls (http://host.example/wp/get_wallpaper) and
 * for the host of the images that it hands out. It answers each category's pages from catalog.tsv
 * and serves the placeholder images in images/, both beside this file, read from the project's root.
 * Run alone: java stubs/server/WallpaperServer.java <port>. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort pointed at 127.0.0.1, so it sees the absolute URLs of the app.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;

public class WallpaperServer {

    static final int PAGE_SIZE = 4;
    static final Path DIR = Paths.get("stubs", "server");
    static final String IMAGES_URL = "http://images.example/img/";

    public static HttpServer start(int port) throws IOException {
        Map<String, List<String[]>> catalog = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("catalog.tsv"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] item = line.split("\t", -1);
                catalog.computeIfAbsent(item[0], k -> new ArrayList<>()).add(item);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wp/get_wallpaper", exchange -> page(exchange, catalog));
        server.createContext("/img/", WallpaperServer::image);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Answers page page_on of a category, or 400 with a non-zero status for any other request. */
    static void page(HttpExchange exchange, Map<String, List<String[]>> catalog) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        List<String[]> items = catalog.get(query.get("category"));
        int page;
        try {
            page = Integer.parseInt(query.get("page_on"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int from = (page - 1) * PAGE_SIZE;
        if (items == null || page < 1 || from >= items.size()) {
            send(exchange, 400, "application/json", "{\"status\":1,\"message\":\"no such category or page\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringJoiner info = new StringJoiner(",", "[", "]");
        for (String[] item : items.subList(from, Math.min(from + PAGE_SIZE, items.size()))) {
            String json = "{\"wallpaper_type\":\"" + item[1] + "\",\"view_img\":\"" + IMAGES_URL + item[2]
                    + "\",\"img\":\"" + IMAGES_URL + item[3] + "\"";
            if (item[1].equals("live_wallpaper"))
                json += ",\"view_video\":\"" + (item[4].isEmpty() ? "" : IMAGES_URL + item[4]) + "\"";
            info.add(json + "}");
        }
        send(exchange, 200, "application/json", ("{\"status\":0,\"info\":" + info + "}").getBytes(StandardCharsets.UTF_8));
    }

    public static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        Path file = DIR.resolve("images").resolve(name);
        if (name.contains("/") || !Files.isRegularFile(file))
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("wallpaper server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
