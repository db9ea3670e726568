// Stand-in for the remote translation service behind ApiService (POST v2/translate): a loopback
// HTTP server that checks the app key and request signature and translates with Debian's apertium.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
public class TranslationServer extends LoopbackServer {
    private final String appKey;
    private final String appSecret;

    /** @param port the loopback port to listen on */
    public TranslationServer(int port, String appKey, String appSecret) {
        super(port, "/v2/translate");
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override
    Object answer(JsonObject req) throws Exception {
        String key = req.has("app_key") ? req.get("app_key").getAsString() : null;
        if (!appKey.equals(key)) {
            return failure("unknown app_key");
        }
        String from = req.get("from").getAsString();
        String to = req.get("to").getAsString();
        String signed = key + from + to + req.get("timestamp").getAsLong() + req.get("nonce").getAsString() + appSecret;
        String expected = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(req.get("sig").getAsString())) {
            return failure("bad signature");
        }
        String from3 = new Locale(from).getISO3Language();
        String to3 = new Locale(to).getISO3Language();
        String mode = from3 + "-" + to3;
        if (!from3.equals(to3) && !new File("/usr/share/apertium/modes/" + mode + ".mode").isFile()) {
            return failure("language pair not supported: " + from + "-" + to);
        }
        List<String> texts = new ArrayList<>();
        for (JsonElement t : req.getAsJsonArray("texts")) {
            String text = t.getAsString();
            // same language or nothing to translate: the text as it is
            texts.add(from3.equals(to3) || text.isBlank() ? text
                    : run(text.getBytes(StandardCharsets.UTF_8), "apertium", "-u", mode).trim());
        }
        return Map.of("isSuccess", true, "message", "ok", "result", Map.of("texts", texts));
    }

    private static Map<String, Object> failure(String message) {
        return Map.of("isSuccess", false, "message", message);
    }
}
