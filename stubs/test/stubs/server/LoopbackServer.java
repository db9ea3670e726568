// Shared part of the stand-in servers in this package: a loopback HTTP server that answers one
// path with JSON, and a way to run one of Debian's command-line tools.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

/** Answers each JSON request on its path with the Gson form of {@link #answer}, or 500 if it throws. */
abstract class LoopbackServer {
    private final int port;
    private final String path;

    LoopbackServer(int port, String path) {
        this.port = port;
        this.path = path;
    }

    /** The answer to a request body: maps, lists and plain values. */
    abstract Object answer(JsonObject request) throws Exception;

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext(path, ex -> {
            int status = 200;
            Object answer;
            try {
                answer = answer(JsonParser.parseReader(
                        new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                status = 500;
                answer = Map.of("message", "server error: " + e);
            }
            byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Runs a command with the given standard input; its standard output. */
    static String run(byte[] input, String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input);
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " exited with " + p.exitValue());
        }
        return out;
    }
}
