/*
 * Stand-in for the site https://mayak.example, which can't be had here: a small working server for
 * the two requests the app makes, on loopback, with the JDK's own HTTP server.
 *   GET  /api/notifications        -> {"items":[...]} from NOTIFICATIONS, newest createdAt first
 *   POST /api/native-push/register -> keeps {"token":"..."} for the session
 * Both answer 401 unless the Cookie holds __Secure-authjs.session-token=SESSION.
 * NOTIFICATIONS holds one JSON object a line (createdAt, title, body, url) and is read on each
 * request, so lines can be added while it runs.
 * Start: java stubs/mayak/SiteStub.java PORT NOTIFICATIONS SESSION
 */
package mayak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SiteStub {
    static final String COOKIE = "__Secure-authjs.session-token";
    static final Pattern CREATED = Pattern.compile("\"createdAt\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

    public final HttpServer server;
    final Path notifications;
    final String session;
    /** Requests served, as "METHOD /path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Registered push tokens, by session. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    public SiteStub(int port, Path notifications, String session) throws IOException {
        this.notifications = notifications;
        this.session = session;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        requests.add(route);
        int code = 200;
        String reply = "";
        if (!route.equals("GET /api/notifications") && !route.equals("POST /api/native-push/register")) {
            code = 404;
        } else if (!loggedIn(ex.getRequestHeaders().getFirst("Cookie"))) {
            code = 401;
        } else if (route.startsWith("GET")) {
            reply = "{\"items\":[" + Files.readAllLines(notifications, StandardCharsets.UTF_8).stream()
                    .filter(l -> !l.isBlank())
                    .sorted(Comparator.comparing(SiteStub::createdAt).reversed())
                    .collect(Collectors.joining(",")) + "]}";
        } else {
            Matcher m = TOKEN.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (m.find()) {
                tokens.put(session, m.group(1));
                System.out.println("registered push token " + m.group(1));
            } else {
                code = 400;
            }
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    boolean loggedIn(String cookie) {
        if (cookie == null) return false;
        for (String c : cookie.split(";"))
            if (c.trim().equals(COOKIE + "=" + session)) return true;
        return false;
    }

    static String createdAt(String item) {
        Matcher m = CREATED.matcher(item);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws IOException {
        SiteStub s = new SiteStub(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("site stand-in at " + s.origin() + "; run the app with -Devlenia.site=" + s.origin());
    }
}
