/*
 * Stand-in for the subscription server. Answers GET /sub/KEY from a plain data file (stubs/subs.txt
 * shows the format), read anew on every request: a known key gets 200 with the headers
 * profile-title, content-disposition, subscription-userinfo and support-url and its vless links in
 * Base64; a key without links gets 200 with an empty list; an unknown key, 404.
 * Run: java -cp target/test-classes stubs.SubServer PORT DATAFILE (PORT 0: a free one).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SubServer {

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("subscription server on 127.0.0.1 port " + s.getAddress().getPort());
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sub/", ex -> {
            try {
                answer(ex, load(data, server.getAddress().getPort())
                        .get(ex.getRequestURI().getPath().substring("/sub/".length())));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, Map<String, String> sub) throws IOException {
        if (sub == null) {
            send(ex, 404, "no such key");
            return;
        }
        String title = sub.getOrDefault("title", "");
        boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(title);
        ex.getResponseHeaders().add("profile-title", ascii ? title
                : "base64:" + Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)));
        ex.getResponseHeaders().add("content-disposition",
                "attachment; filename=\"" + sub.getOrDefault("user", "") + "\"");
        if (sub.containsKey("support")) ex.getResponseHeaders().add("support-url", sub.get("support"));
        ex.getResponseHeaders().add("subscription-userinfo", "upload=" + sub.getOrDefault("upload", "0")
                + "; download=" + sub.getOrDefault("download", "0") + "; total=" + sub.getOrDefault("total", "0")
                + "; expire=" + sub.getOrDefault("expire", "0"));
        send(ex, 200, Base64.getEncoder().encodeToString(
                sub.getOrDefault("link", "").getBytes(StandardCharsets.UTF_8)));
    }

    public static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    /** Keys of the file, each with its fields; "link" lines are joined by newlines. */
    private static Map<String, Map<String, String>> load(Path data, int port) throws IOException {
        Map<String, Map<String, String>> keys = new HashMap<>();
        Map<String, String> cur = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                keys.put(line.substring(1, line.length() - 1), cur = new LinkedHashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (cur == null || eq < 0) continue;
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim().replace("${port}", String.valueOf(port));
            cur.merge(name, value, (a, b) -> a + "\n" + b);
        }
        return keys;
    }
}
