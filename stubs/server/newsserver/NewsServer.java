// Stand-in for the app's news server, which can't be had here: answers the app's
// RETRIEVE_NEWS_ARTICLE_FOR_APP requests from a JSON data file of articles, and serves the other
// files of that file's folder (the article images). Runs bind it to a free port of 127.0.0.1 and
// point the app at it with the JVM's http.proxyHost and http.proxyPort.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsServer {
    private final Path dataFile;
    private final HttpServer server;

    /** Starts serving the articles of dataFile, a JSON array, on a free port of 127.0.0.1. */
    public NewsServer(Path dataFile) throws IOException {
        this.dataFile = dataFile.toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/news_system.php")) {
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                reply(exchange, 200,
                        answer(readForm(body)).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path folder = dataFile.getParent();
            Path file = folder.resolve(path.substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        JSONObject input;
        JSONArray ids;
        try {
            if (!"RETRIEVE_NEWS_ARTICLE_FOR_APP".equals(form.get("action"))) {
                throw new IllegalArgumentException("unknown action " + form.get("action"));
            }
            input = new JSONObject(form.get("input"));
            ids = new JSONArray(input.getString("id_list"));
        } catch (Exception e) {
            return new JSONObject().put("status", "1").put("message", e.getMessage());
        }
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            wanted.add(ids.getString(i));
        }
        String before = input.optString("news_publish_datetime", "");
        if (!Files.isRegularFile(dataFile)) {
            return new JSONObject().put("status", "2").put("message", "no articles to serve");
        }
        JSONArray articles = new JSONArray(
                new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            String time = article.optString("news_publish_datetime");
            if (wanted.contains(article.optString("id"))
                    && (before.isEmpty() || time.compareTo(before) < 0)) {
                found.add(article);
            }
        }
        found.sort((a, b) -> b.optString("news_publish_datetime")
                .compareTo(a.optString("news_publish_datetime")));
        int count = Math.min(found.size(), input.optInt("require_count", found.size()));
        return new JSONObject().put("status", "0")
                .put("result", new JSONArray(found.subList(0, count)));
    }

    private static Map<String, String> readForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
