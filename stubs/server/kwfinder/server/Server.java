// Local replacement for the app's backend: a JDK HTTP server on this machine. A request is
// GET <restMethod>?params=<URL-encoded Base64 of the DESede/ECB query, as helpers/Encryptor.kt makes it>;
// the answer is the JSON envelope the app's OperationResult reads.
package kwfinder.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the app's REST calls on the loopback address: handle takes the method from the path,
 * Base64-decodes and DESede-decrypts the params query value into a map, and runs Backend.call
 * while holding the backend's lock. The result or failure is wrapped in the
 * IsSuccessful/RequestTime/Result/Error envelope. The paths share and pages/... get a small HTML
 * page instead. Tests read activation codes, recorded requests and the version flags through
 * accessors that take the same lock.
 */
public final class Server {

    /** The key string of helpers/Encryptor.kt; its ASCII bytes are the 24-byte DESede key. */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLD";
    /** Activation codes sent by user/register, by email or phone: the server's log stands in for the mail or SMS. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Backend backend;

    private Server(HttpServer http, Backend backend) {
        this.http = http;
        this.backend = backend;
    }

    /** Starts on the loopback address; port 0 takes a free port. Data from -Dserver.data (default stubs/server/data.json). */
    public static Server start(int port) {
        try {
            Data data = Data.load(Paths.get(System.getProperty("server.data", "stubs/server/data.json")));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Server server = new Server(http, new Backend(data, CODES));
            http.createContext("/", exchange -> {
                try {
                    server.handle(exchange);
                } finally {
                    exchange.close();
                }
            });
            http.setExecutor(server.executor);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last activation code sent to this email or phone and not used yet, or null. */
    public static String lastCode(String registrationId) {
        return CODES.get(registrationId);
    }

    /** The decrypted parameters of each request recorded by a logging, feedback, device or user/link method (e.g. "logging/logaction"). */
    public List<Map<String, String>> records(String restMethod) {
        synchronized (backend) {
            return backend.records(restMethod);
        }
    }

    /** What configuration/getconfiguration answers in Version (the app stops at its start screen unless enabled and not under maintenance). */
    public void setVersion(boolean enabled, boolean underMaintenance) {
        synchronized (backend) {
            backend.enabled = enabled;
            backend.underMaintenance = underMaintenance;
        }
    }

    public static void main(String[] args) {
        Server server = start(Integer.parseInt(System.getProperty("server.port", "8081")));
        System.out.println("[server] listening on http://127.0.0.1:" + server.port() + "/ (data: "
                + Paths.get(System.getProperty("server.data", "stubs/server/data.json")).toAbsolutePath() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
        if (method.equals("share") || method.startsWith("pages/")) {
            page(exchange, method, query);
            return;
        }
        JsonObject answer = new JsonObject();
        String requestTime = null;
        try {
            Map<String, String> params = decrypt(parameter(query, "params"));
            requestTime = params.get("requesttime");
            JsonElement result;
            synchronized (backend) {
                result = backend.call(method, params, base);
            }
            envelope(answer, true, requestTime, result, null);
            if (!method.startsWith("logging/")) System.out.println("[server] " + method + " ok");
        } catch (Backend.Failure e) {
            envelope(answer, false, requestTime, JsonNull.INSTANCE, error(e.getMessage(), "InvalidInput", ""));
            System.out.println("[server] " + method + " failed: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            envelope(answer, false, requestTime, JsonNull.INSTANCE, error("Server error: " + e, "ServerError", String.valueOf(e.getStackTrace().length > 0 ? e.getStackTrace()[0] : "")));
        }
        send(exchange, "application/json; charset=utf-8", gson.toJson(answer));
    }

    private static void envelope(JsonObject answer, boolean ok, String requestTime, JsonElement result, JsonObject error) {
        answer.addProperty("IsSuccessful", ok);
        answer.addProperty("RequestTime", requestTime);
        answer.add("Result", result);
        answer.add("Error", error == null ? JsonNull.INSTANCE : error);
    }

    private static JsonObject error(String message, String type, String stackTrace) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorMessage", message);
        error.addProperty("ErrorStackTrace", stackTrace);
        error.addProperty("ErrorType", type);
        return error;
    }

    /** The query of BaseTask: Base64 of DESede/ECB (PKCS5 here is the PKCS7 padding of the app), then key=URL-encoded value pairs joined by '&'. */
    static Map<String, String> decrypt(String params) {
        if (params == null || params.isEmpty()) throw new Backend.Failure("Missing parameter: params");
        String text;
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "DESede"));
            text = new String(cipher.doFinal(Base64.getDecoder().decode(params.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Backend.Failure("Unreadable params: " + e.getMessage());
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return decode(pair.substring(name.length() + 1));
        }
        return null;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Backend.Failure("Badly encoded value: " + value);
        }
    }

    /** The pages the configuration and share links point at: a title and a line. */
    private void page(HttpExchange exchange, String method, String query) throws IOException {
        String title;
        if (method.equals("share")) {
            String id = parameter(query, "id");
            synchronized (backend) {
                title = id == null ? "Nothing shared" : backend.sharedTitle(id);
            }
        } else {
            title = method.substring("pages/".length()).replace("/", "");
        }
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>"
                + "<body><h1>" + escape(title) + "</h1><p>Page of the local server.</p></body></html>";
        send(exchange, "text/html; charset=utf-8", html);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        // The status is 200 even for failed calls, so success or failure is carried only by
        // IsSuccessful in the body.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
