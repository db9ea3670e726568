// Stand-in for the remote translation service behind ApiService (POST v2/translate): a loopback
// HTTP server that checks the app key and request signature and translates with Debian's apertium.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@code POST /v2/translate} with JSON {app_key, to, texts, from, timestamp, nonce, sig}; answers
 * {"isSuccess":bool,"message":string,"result":{"texts":[...]}} (result only on success).
 *
 * <p>Signature scheme (what the client must send):
 * {@code sig = lowercase hex of SHA-256(UTF-8 bytes of app_key + from + to + timestamp + nonce + app_secret)},
 * the fields concatenated as strings with no separator, timestamp in decimal.
 *
 * <p>Languages are two-letter codes (also accepted: three-letter); each text is translated by
 * {@code apertium -u <from3>-<to3>}, where the codes come from {@code Locale.getISO3Language()}.
 */
public class TranslationServer {
    private final int requestedPort;
    private final String appKey;
    private final String appSecret;
    private final Gson gson = new Gson();
    private HttpServer server;
    private ExecutorService executor;

    /** @param port the loopback port to listen on, 0 for any free port */
    public TranslationServer(int port, String appKey, String appSecret) {
        this.requestedPort = port;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/v2/translate", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** The signature the server expects (see the class comment). */
    public static String sign(String appKey, String from, String to, long timestamp, String nonce,
                              String appSecret) {
        String s = appKey + from + to + timestamp + nonce + appSecret;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/v2/translate")) {
                send(ex, 404, "{\"isSuccess\":false,\"message\":\"not found\"}");
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "{\"isSuccess\":false,\"message\":\"use POST\"}");
                return;
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            send(ex, 200, gson.toJson(answer(body)));
        } catch (Exception e) {
            JsonObject o = failure("server error: " + e);
            send(ex, 500, gson.toJson(o));
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String body) throws IOException, InterruptedException {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure("malformed JSON body");
        }
        String key = str(req, "app_key");
        String from = str(req, "from");
        String to = str(req, "to");
        String nonce = str(req, "nonce");
        String sig = str(req, "sig");
        JsonElement ts = req.get("timestamp");
        JsonElement texts = req.get("texts");
        if (key == null || from == null || to == null || nonce == null || sig == null
                || ts == null || !ts.isJsonPrimitive() || texts == null || !texts.isJsonArray()) {
            return failure("missing field: app_key, from, to, texts, timestamp, nonce and sig are required");
        }
        if (!key.equals(appKey)) {
            return failure("unknown app_key");
        }
        long timestamp;
        try {
            timestamp = ts.getAsLong();
        } catch (RuntimeException e) {
            return failure("timestamp is not a number");
        }
        String expected = sign(key, from, to, timestamp, nonce, appSecret);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                sig.getBytes(StandardCharsets.UTF_8))) {
            return failure("bad signature");
        }
        List<String> input = new ArrayList<>();
        for (JsonElement t : texts.getAsJsonArray()) {
            if (t == null || t.isJsonNull() || !t.isJsonPrimitive()) {
                return failure("texts must be strings");
            }
            input.add(t.getAsString());
        }
        String from3;
        String to3;
        try {
            from3 = iso3(from);
            to3 = iso3(to);
        } catch (MissingResourceException | IllegalArgumentException e) {
            return failure("unknown language code: " + from + " or " + to);
        }
        List<String> output = new ArrayList<>();
        if (from3.equals(to3)) {
            output.addAll(input); // same language: nothing to translate
        } else {
            String mode = from3 + "-" + to3;
            if (!new File("/usr/share/apertium/modes/" + mode + ".mode").isFile()) {
                return failure("language pair not supported: " + from + "-" + to);
            }
            try {
                for (String text : input) {
                    output.add(text.trim().isEmpty() ? text : apertium(mode, text));
                }
            } catch (IOException e) {
                return failure("translation failed: " + e.getMessage());
            }
        }
        JsonObject result = new JsonObject();
        JsonArray out = new JsonArray();
        output.forEach(out::add);
        result.add("texts", out);
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", true);
        o.addProperty("message", "ok");
        o.add("result", result);
        return o;
    }

    private static String iso3(String code) {
        String iso3 = new Locale(code.trim().toLowerCase(Locale.ROOT)).getISO3Language();
        if (iso3.isEmpty()) {
            throw new IllegalArgumentException(code);
        }
        return iso3;
    }

    private static String apertium(String mode, String text) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("apertium", "-u", mode)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        Thread writer = new Thread(() -> {
            try (OutputStream in = p.getOutputStream()) {
                in.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the process ended early; its exit code reports it
            }
        });
        writer.start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream out = p.getInputStream()) {
            out.transferTo(buf);
        }
        writer.join();
        int code = p.waitFor();
        if (code != 0) {
            throw new IOException("apertium " + mode + " exited with " + code);
        }
        return buf.toString(StandardCharsets.UTF_8).trim();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject failure(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", false);
        o.addProperty("message", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
