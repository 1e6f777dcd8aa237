/*
 * Stand-in for the billing and report servers behind com.gl.mul.billing.PaymentUrlBuilder's URLs:
 * the purchase reports (result_stat.php), the prepaid-card order, billing and check pages and the
 * Alipay trade page; and for the SMS SDK's log-upload page (com.galsavo.report.core.UploadManager).
 * It listens on 127.0.0.1, http on port 80 and https on 443; the hosts file
 * stubs/servers/hosts (-Djdk.net.hosts.file) points the code's host names here, and its https key
 * is the one in the trust store the JVM is given (-Djavax.net.ssl.trustStore, ...Password).
 * It records and prints every request and answers unpaid: a card purchase checks as paid only after a test's
 * own markPaid(purchaseId).
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BillingServer {

    /** One request as received, with the answer given. */
    public static final class Request {
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The fields of a form POST, decoded. */
        public final Map<String, String> form = new HashMap<>();
        public String answer;

        Request(HttpExchange exchange) {
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
                    int eq = pair.indexOf('=');
                    form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static BillingServer running;

    private final HttpServer http;
    private final HttpsServer https;
    private final List<Request> received = new ArrayList<>();
    /** Card purchases: purchase id to content id. */
    private final Map<String, String> orders = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private int nextPurchaseId = 1;

    private BillingServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** Starts the stand-in, or returns the one already running. */
    public static synchronized BillingServer start() throws Exception {
        if (running == null) {
            running = new BillingServer();
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    /** A test's own call: the card purchase now checks as paid. */
    public synchronized void markPaid(String purchaseId) {
        paid.add(purchaseId);
    }

    /** Waits up to timeoutMs for a request whose path ends with pathEnd; null if none came. */
    public Request await(String pathEnd, long timeoutMs) throws InterruptedException {
        return await(r -> r.path.endsWith(pathEnd), timeoutMs);
    }

    /** Waits up to timeoutMs for a request that matches; null if none came. */
    public synchronized Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Request r : received) {
                if (match.test(r)) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        synchronized (this) {
            request.answer = answer(request);
        }
        System.out.println("billing server: " + request.path + (request.form.isEmpty() ? "" : " " + new TreeMap<>(request.form).keySet()) + " -> " + request.answer);
        byte[] body = request.answer == null ? new byte[0] : request.answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(request.answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        // Recorded once answered, so a test that saw it may stop the server.
        synchronized (this) {
            received.add(request);
            notifyAll();
        }
    }

    private String answer(Request r) {
        Map<String, String> q = r.query;
        String id = q.get("purchase_id");
        if (r.path.endsWith("/result_stat.php")) {
            // The sign is md5(contentId_price_examplegames_<carrier folder>).
            String[] parts = r.path.split("/");
            String carrier = parts[parts.length - 2];
            return md5(q.get("contentId") + "_" + q.get("content_price") + "_examplegames_" + carrier)
                    .equals(q.get("sign")) ? "OK" : "SIGN_ERROR";
        } else if (r.path.equals("/freemium/cn/shenzhou/order_no_xml.php")) {
            if (q.get("contentId") == null || q.get("content_price") == null) {
                return "FAIL";
            }
            String newId = String.valueOf(nextPurchaseId++);
            orders.put(newId, q.get("contentId"));
            return "SUCCESS " + newId;
        } else if (r.path.equals("/freemium/cn/shenzhou/billing_no_xml.php")
                || r.path.equals("/freemium/cn/shenzhou/check_valid_no_xml.php")) {
            if (id == null || !orders.containsKey(id)) {
                return "FAIL";
            }
            return paid.contains(id) ? "SUCCESS " + id : "UNPAID";
        } else if (r.path.equals("/freemium/cn/alipay/trade.php")) {
            return "UNPAID";
        } else if (r.path.equals("/log-app/sendLog")) {
            // The log-upload page takes the device details and the log or message it is sent.
            return r.form.containsKey("log") || r.form.containsKey("message") ? "OK" : "FAIL";
        }
        return null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
