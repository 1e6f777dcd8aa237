/*
 * Stand-in for the game's server that the S800x480 game's OnlineClient and the S480x320 game's BillingClient talk to
 * (http://online.examplegames.example:8080/): the log-in, the CD-key exchange and a friend's city.
 * It listens on 127.0.0.1 port 8080; the hosts file stubs/servers/hosts (-Djdk.net.hosts.file)
 * points the server's host name here. It records every request and refuses every key: a key is
 * exchanged only after a test's own registerKey(key, grant). Any friend's city it is asked for is
 * the one small city below.
 */
package online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OnlineServer {

    /** One request as received, with the answer given. */
    public static final class Request {
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final String body;
        public String answer;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** The answer to a key nobody registered. */
    public static final String REFUSED = "\u5151\u6362\u7801\u65e0\u6548";

    /** A friend's city, in the lines of the game's city.txt. */
    static final String FRIEND_CITY = String.join("\n",
            "building 200 24 26", "building 201 27 26", "building 210 31 26",
            "building 250 24 31", "building 230 28 31", "building 114 33 28", "player 28 29", "");

    private static OnlineServer running;

    private final HttpServer http;
    private final List<Request> received = new ArrayList<>();
    /** Registered keys and what each grants. */
    private final Map<String, String> keys = new HashMap<>();

    private OnlineServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in, or returns the one already running. */
    public static synchronized OnlineServer start() throws IOException {
        if (running == null) {
            running = new OnlineServer();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    /**
     * A test's own call: the key is exchanged, once, for the grant, lines of "resource INDEX AMOUNT"
     * or "item TYPE SUBTYPE COUNT".
     */
    public synchronized void registerKey(String key, String grant) {
        keys.put(key, grant);
    }

    public synchronized List<Request> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        synchronized (this) {
            request.answer = answer(request);
            received.add(request);
        }
        byte[] body = request.answer == null ? new byte[0] : request.answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(request.answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Request r) {
        switch (r.path) {
        case "/login":
            return "OK\n";
        case "/exchange":
            String grant = keys.remove(r.query.get("key"));
            return grant != null ? "OK\n" + grant : "FAIL\n" + REFUSED;
        case "/city":
            return "OK\n" + FRIEND_CITY;
        default:
            return null;
        }
    }
}
