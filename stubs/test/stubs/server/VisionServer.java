// Stand-in for the Cloud Vision REST service (POST /v1/images:annotate, TEXT_DETECTION): a loopback
// HTTP server that decodes the base64 image and recognises it with Debian's tesseract.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers each request's image with {@code fullTextAnnotation}: {@code text} plus one page with
 * blocks (each with a 4-vertex box clockwise from top-left), paragraphs, words and symbols (one
 * symbol per code point). {@code text} is each word's symbols followed by one whitespace character:
 * " " between the words of a line, "\n" after a line's last word. An image without text gets {}.
 *
 * <p>OCR language: the server's default language if tesseract has it, else eng.
 */
public class VisionServer extends LoopbackServer {
    private final String defaultLanguage;

    /**
     * @param port            the loopback port
     * @param defaultLanguage the OCR language, two- or three-letter ("mk", "mkd")
     */
    public VisionServer(int port, String defaultLanguage) {
        super(port, "/v1/images:annotate");
        this.defaultLanguage = defaultLanguage;
    }

    @Override
    Object answer(JsonObject body) throws Exception {
        String lang = Locale.forLanguageTag(defaultLanguage).getISO3Language();
        if (!run(new byte[0], "tesseract", "--list-langs").lines().anyMatch(lang::equals)) {
            lang = "eng";
        }
        List<Object> responses = new ArrayList<>();
        // Each request's features and imageContext, such as languageHints, are ignored: every
        // image gets text detection in one language, whereas Cloud Vision honours both.
        for (JsonElement r : body.getAsJsonArray("requests")) {
            byte[] image = Base64.getDecoder().decode(
                    r.getAsJsonObject().getAsJsonObject("image").get("content").getAsString());
            responses.add(toResponse(run(image, "tesseract", "stdin", "stdout", "-l", lang, "tsv")));
        }
        return Map.of("responses", responses);
    }

    /**
     * Builds the response from tesseract TSV (level page_num block_num par_num line_num word_num
     * left top width height conf text); word rows (level 5) with empty text or conf -1 are skipped.
     */
    private static Map<String, Object> toResponse(String tsv) {
        // block -> paragraph -> line -> word rows
        Map<String, Map<String, Map<String, List<String[]>>>> tree = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.replace("\r", "").split("\t", 12);
            if (c.length == 12 && c[0].equals("5") && !c[11].isBlank() && Float.parseFloat(c[10]) >= 0) {
                tree.computeIfAbsent(c[1] + "." + c[2], k -> new LinkedHashMap<>())
                        .computeIfAbsent(c[3], k -> new LinkedHashMap<>())
                        .computeIfAbsent(c[4], k -> new ArrayList<>())
                        .add(c);
            }
        }
        if (tree.isEmpty()) {
            return Map.of();
        }
        StringBuilder fullText = new StringBuilder();
        List<Object> blocks = new ArrayList<>();
        for (Map<String, Map<String, List<String[]>>> paragraphs : tree.values()) {
            List<Object> paragraphList = new ArrayList<>();
            int[] b = null; // left, top, right, bottom of the block's words
            for (Map<String, List<String[]>> lines : paragraphs.values()) {
                List<Object> words = new ArrayList<>();
                for (List<String[]> line : lines.values()) {
                    for (String[] c : line) {
                        int left = Integer.parseInt(c[6]);
                        int top = Integer.parseInt(c[7]);
                        int right = left + Integer.parseInt(c[8]);
                        int bottom = top + Integer.parseInt(c[9]);
                        b = b == null ? new int[]{left, top, right, bottom} : new int[]{Math.min(b[0], left),
                                Math.min(b[1], top), Math.max(b[2], right), Math.max(b[3], bottom)};
                        String text = c[11].trim();
                        List<Object> symbols = new ArrayList<>();
                        text.codePoints().forEach(cp -> symbols.add(Map.of("text", Character.toString(cp))));
                        words.add(Map.of("symbols", symbols));
                        fullText.append(text).append(c == line.get(line.size() - 1) ? '\n' : ' ');
                    }
                }
                paragraphList.add(Map.of("words", words));
            }
            List<Object> vertices = List.of(Map.of("x", b[0], "y", b[1]), Map.of("x", b[2], "y", b[1]),
                    Map.of("x", b[2], "y", b[3]), Map.of("x", b[0], "y", b[3]));
            blocks.add(Map.of("boundingBox", Map.of("vertices", vertices), "paragraphs", paragraphList));
        }
        // Unlike Cloud Vision, no textAnnotations list and no confidences, word or symbol boxes or
        // detected breaks are returned.
        return Map.of("fullTextAnnotation",
                Map.of("text", fullText.toString(), "pages", List.of(Map.of("blocks", blocks))));
    }
}
