// Stand-in for the Cloud Vision REST service (POST /v1/images:annotate, TEXT_DETECTION): a loopback
// HTTP server that decodes the base64 image and recognises it with Debian's tesseract.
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Answers each request's image with {@code fullTextAnnotation}: {@code text} plus one page with
 * blocks, paragraphs, words and symbols (one symbol per code point) and 4-vertex boxes clockwise
 * from top-left. {@code text} is each word's symbols followed by one whitespace character: " "
 * between the words of a line, "\n" after a line's last word. An image without text gets {}.
 *
 * <p>OCR language: the request's {@code imageContext.languageHints} mapped to three-letter codes,
 * else the server's default language, else eng; only languages tesseract has are used.
 */
public class VisionServer {
    private final int requestedPort;
    private final String defaultLanguage;
    private final Gson gson = new Gson();
    private Set<String> installed;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param port            the loopback port, 0 for any free port
     * @param defaultLanguage language used without hints, two- or three-letter ("mk", "mkd")
     */
    public VisionServer(int port, String defaultLanguage) {
        this.requestedPort = port;
        this.defaultLanguage = defaultLanguage;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/v1/images:annotate", this::handle);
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

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/v1/images:annotate")) {
                send(ex, 404, error(404, "not found"));
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, error(405, "use POST"));
                return;
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body;
            try (InputStream i = in) {
                body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonArray requests;
            try {
                requests = JsonParser.parseString(body).getAsJsonObject()
                        .getAsJsonArray("requests");
            } catch (RuntimeException e) {
                requests = null;
            }
            if (requests == null) {
                send(ex, 400, error(400, "body must be {\"requests\":[...]}"));
                return;
            }
            JsonArray responses = new JsonArray();
            for (JsonElement r : requests) {
                responses.add(annotate(r.getAsJsonObject()));
            }
            JsonObject o = new JsonObject();
            o.add("responses", responses);
            send(ex, 200, o);
        } catch (Exception e) {
            send(ex, 500, error(500, "server error: " + e));
        } finally {
            ex.close();
        }
    }

    private JsonObject annotate(JsonObject req) throws IOException, InterruptedException {
        JsonObject image = req.getAsJsonObject("image");
        if (image == null || !image.has("content")) {
            return errorStatus("image.content (base64) is required");
        }
        if (!wantsText(req.getAsJsonArray("features"))) {
            return new JsonObject();
        }
        byte[] bytes;
        try {
            String b64 = image.get("content").getAsString().replaceAll("\\s", "")
                    .replace('-', '+').replace('_', '/');
            bytes = Base64.getDecoder().decode(b64);
        } catch (RuntimeException e) {
            return errorStatus("image.content is not base64");
        }
        File file = File.createTempFile("vision", ".img");
        try {
            Files.write(file.toPath(), bytes);
            String tsv = tesseract(file, language(req.getAsJsonObject("imageContext")));
            return tsv == null ? errorStatus("image could not be read") : toResponse(tsv);
        } finally {
            file.delete();
        }
    }

    private static boolean wantsText(JsonArray features) {
        if (features == null) {
            return false;
        }
        for (JsonElement f : features) {
            JsonElement type = f.getAsJsonObject().get("type");
            String t = type == null ? "" : type.getAsString();
            if (t.equals("TEXT_DETECTION") || t.equals("DOCUMENT_TEXT_DETECTION")) {
                return true;
            }
        }
        return false;
    }

    /** tesseract's -l argument: installed hinted languages joined with "+", else default, else eng. */
    private String language(JsonObject imageContext) throws IOException, InterruptedException {
        Set<String> langs = new LinkedHashSet<>();
        JsonArray hints = imageContext == null ? null : imageContext.getAsJsonArray("languageHints");
        if (hints != null) {
            for (JsonElement h : hints) {
                String l = iso3(h.getAsString());
                if (installedLanguages().contains(l)) {
                    langs.add(l);
                }
            }
        }
        if (langs.isEmpty()) {
            String l = defaultLanguage == null ? "" : iso3(defaultLanguage);
            langs.add(installedLanguages().contains(l) ? l : "eng");
        }
        return String.join("+", langs);
    }

    private static String iso3(String code) {
        try {
            return Locale.forLanguageTag(code.trim()).getISO3Language();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private synchronized Set<String> installedLanguages() throws IOException, InterruptedException {
        if (installed == null) {
            Set<String> s = new LinkedHashSet<>();
            String out = run("tesseract", "--list-langs");
            if (out != null) {
                for (String line : out.split("\n")) {
                    if (!line.isBlank() && !line.startsWith("List of")) {
                        s.add(line.trim());
                    }
                }
            }
            installed = s;
        }
        return installed;
    }

    private static String tesseract(File image, String lang) throws IOException, InterruptedException {
        return run("tesseract", image.getPath(), "stdout", "-l", lang, "tsv");
    }

    /** Runs a command; its stdout, or null if it exits with an error. */
    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream out = p.getInputStream()) {
            out.transferTo(buf);
        }
        return p.waitFor() == 0 ? buf.toString(StandardCharsets.UTF_8) : null;
    }

    /**
     * Builds the response from tesseract TSV (level page_num block_num par_num line_num word_num
     * left top width height conf text); word rows (level 5) with empty text or conf -1 are skipped.
     */
    private static JsonObject toResponse(String tsv) {
        int width = 0;
        int height = 0;
        // block -> paragraph -> line -> words (each word: {text, box})
        Map<String, Map<String, Map<String, List<Word>>>> tree = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.replace("\r", "").split("\t", 12);
            if (c.length < 12 || c[0].equals("level")) {
                continue;
            }
            int[] box = {Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                    Integer.parseInt(c[6]) + Integer.parseInt(c[8]),
                    Integer.parseInt(c[7]) + Integer.parseInt(c[9])};
            if (c[0].equals("1") && c[1].equals("1")) {
                width = box[2];
                height = box[3];
            }
            String text = c[11].trim();
            if (!c[0].equals("5") || text.isEmpty() || Float.parseFloat(c[10]) < 0) {
                continue;
            }
            tree.computeIfAbsent(c[1] + "." + c[2], k -> new LinkedHashMap<>())
                    .computeIfAbsent(c[3], k -> new LinkedHashMap<>())
                    .computeIfAbsent(c[4], k -> new ArrayList<>())
                    .add(new Word(text, box));
        }
        if (tree.isEmpty()) {
            return new JsonObject();
        }
        StringBuilder fullText = new StringBuilder();
        JsonArray blocks = new JsonArray();
        for (Map<String, Map<String, List<Word>>> paragraphs : tree.values()) {
            JsonArray paragraphArray = new JsonArray();
            int[] blockBox = null;
            for (Map<String, List<Word>> lines : paragraphs.values()) {
                JsonArray wordArray = new JsonArray();
                int[] parBox = null;
                for (List<Word> words : lines.values()) {
                    for (int i = 0; i < words.size(); i++) {
                        Word w = words.get(i);
                        JsonArray symbols = new JsonArray();
                        w.text.codePoints().forEach(cp -> {
                            JsonObject s = new JsonObject();
                            s.addProperty("text", new String(Character.toChars(cp)));
                            symbols.add(s);
                            fullText.appendCodePoint(cp);
                        });
                        fullText.append(i == words.size() - 1 ? '\n' : ' ');
                        JsonObject word = new JsonObject();
                        word.add("boundingBox", poly(w.box));
                        word.add("symbols", symbols);
                        wordArray.add(word);
                        parBox = union(parBox, w.box);
                    }
                }
                JsonObject paragraph = new JsonObject();
                paragraph.add("boundingBox", poly(parBox));
                paragraph.add("words", wordArray);
                paragraphArray.add(paragraph);
                blockBox = union(blockBox, parBox);
            }
            JsonObject block = new JsonObject();
            block.add("boundingBox", poly(blockBox));
            block.add("paragraphs", paragraphArray);
            blocks.add(block);
        }
        JsonObject page = new JsonObject();
        page.addProperty("width", width);
        page.addProperty("height", height);
        page.add("blocks", blocks);
        JsonArray pages = new JsonArray();
        pages.add(page);
        JsonObject annotation = new JsonObject();
        annotation.addProperty("text", fullText.toString());
        annotation.add("pages", pages);
        JsonObject response = new JsonObject();
        response.add("fullTextAnnotation", annotation);
        return response;
    }

    private static final class Word {
        final String text;
        final int[] box; // left, top, right, bottom

        Word(String text, int[] box) {
            this.text = text;
            this.box = box;
        }
    }

    private static int[] union(int[] a, int[] b) {
        if (a == null) {
            return b.clone();
        }
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /** {"vertices":[top-left, top-right, bottom-right, bottom-left]} */
    private static JsonObject poly(int[] b) {
        JsonArray vertices = new JsonArray();
        int[][] corners = {{b[0], b[1]}, {b[2], b[1]}, {b[2], b[3]}, {b[0], b[3]}};
        for (int[] xy : corners) {
            JsonObject v = new JsonObject();
            v.addProperty("x", xy[0]);
            v.addProperty("y", xy[1]);
            vertices.add(v);
        }
        JsonObject o = new JsonObject();
        o.add("vertices", vertices);
        return o;
    }

    private static JsonObject errorStatus(String message) {
        JsonObject status = new JsonObject();
        status.addProperty("code", 3); // INVALID_ARGUMENT
        status.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", status);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = errorStatus(message);
        o.getAsJsonObject("error").addProperty("code", code);
        return o;
    }

    private void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
