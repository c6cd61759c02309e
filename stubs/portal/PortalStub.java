/*
 * Stand-in for the course portal (page, lesson files and the offline watch-time sync endpoint),
 * which cannot be reached here. Sign-in is not rebuilt: any cookie counts as signed in.
 *
 *   java stubs/portal/PortalStub.java PORT FILES_DIR
 *
 * GET  /                                   a page with a button per lesson that calls
 *                                          Android.downloadLesson(...) in the app
 * GET  /stream.php?id=X                    redirects to /files/X.mp4 in FILES_DIR, 404 if missing
 * POST /api/portal-api.php?action=sync_offline_watch
 *                                          adds each item's seconds to what it holds per lesson
 *                                          and date
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class PortalStub {
    private final HttpServer server;
    private final Path files;
    /** Seconds watched offline, keyed by lesson id and date ("id|yyyy-MM-dd"). */
    private final Map<String, Integer> watched = new ConcurrentHashMap<>();

    public PortalStub(int port, Path files) throws IOException {
        this.files = files.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::page);
        server.createContext("/stream.php", this::stream);
        server.createContext("/files/", this::file);
        server.createContext("/api/portal-api.php", this::sync);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int secondsWatched(String lessonId, String date) {
        return watched.getOrDefault(lessonId + "|" + date, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void page(HttpExchange ex) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Lessons</h1>");
        try (Stream<Path> list = Files.list(files)) {
            list.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".mp4")).sorted().forEach(n -> {
                String id = n.substring(0, n.length() - 4);
                html.append("<p><button onclick=\"Android.downloadLesson('").append(id).append("','").append(id)
                        .append("','Course','Chapter','").append(url()).append("/stream.php?id=").append(id)
                        .append("','')\">Download ").append(id).append("</button></p>");
            });
        }
        send(ex, 200, "text/html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Path lessonFile(String name) {
        Path p = files.resolve(name).normalize();
        return p.startsWith(files) && Files.isRegularFile(p) ? p : null;
    }

    private void stream(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        if (lessonFile(id + ".mp4") == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Location", "/files/" + id + ".mp4");
        send(ex, 302, "text/plain", new byte[0]);
    }

    private void file(HttpExchange ex) throws IOException {
        Path p = lessonFile(ex.getRequestURI().getPath().substring("/files/".length()));
        if (p == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "video/mp4", Files.readAllBytes(p));
        }
    }

    private void sync(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"action=sync_offline_watch".equals(ex.getRequestURI().getQuery())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer;
        if (ex.getRequestHeaders().getFirst("Cookie") == null) {
            answer = "{\"success\":false,\"require_login\":true}";
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int count = 0;
            long total = 0;
            for (Object o : (List<?>) ((Map<?, ?>) new Json(body).value()).get("items")) {
                Map<?, ?> item = (Map<?, ?>) o;
                int seconds = ((Number) item.get("seconds")).intValue();
                watched.merge(item.get("lesson_id") + "|" + item.get("watched_date"), seconds, Integer::sum);
                count++;
                total += seconds;
            }
            answer = "{\"success\":true,\"synced_count\":" + count + ",\"total_seconds\":" + total + "}";
        }
        send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the JSON that the app sends: objects, arrays, strings, numbers, booleans and null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (!next('}')) {
                    String key = (String) value();
                    next(':');
                    map.put(key, value());
                    next(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (!next(']')) {
                    list.add(value());
                    next(',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        int k = "bfnrt".indexOf(ch);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (k >= 0) {
                            ch = "\b\f\n\r\t".charAt(k);
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /** Steps over c if it comes next. */
        private boolean next(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        PortalStub stub = new PortalStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Portal stand-in at " + stub.url() + ", lessons from " + stub.files);
    }
}
