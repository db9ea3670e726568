// Stand-in for ML Kit's on-device TextRecognizer, for builds and Robolectric runs on a plain JVM
// where ML Kit's native code does not load. It does real OCR with Debian's tesseract
// (`tesseract IMAGE stdout --psm 3 -l eng tsv`) on a background thread and completes a real
// play-services Task, whose listeners are delivered on the main looper.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tesseract-ocr");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {
    }

    /** Each call runs its own tesseract process, so a client holds nothing to free. */
    public void close() {
    }

    /**
     * Unlike ML Kit, a closed client still processes images here.
     */
    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        File png;
        try {
            png = writeUprightPng(image);
        } catch (Exception e) {
            source.setException(new MlKitException(
                    "Could not prepare the image: " + e, MlKitException.INTERNAL, e));
            return source.getTask();
        }
        WORKER.execute(() -> {
            try {
                source.setResult(parseTsv(runTesseract(png)));
            } catch (MlKitException e) {
                source.setException(e);
            } catch (Exception e) {
                source.setException(new MlKitException(
                        "Text recognition failed: " + e, MlKitException.INTERNAL, e));
            } finally {
                png.delete();
            }
        });
        return source.getTask();
    }

    /** Turns the bitmap upright by the image's rotation and writes it as a temporary PNG. */
    private static File writeUprightPng(InputImage image) throws IOException {
        Bitmap src = image.getBitmapInternal();
        Bitmap upright = src;
        if (image.getRotationDegrees() != 0) {
            Matrix m = new Matrix();
            m.postRotate(image.getRotationDegrees());
            upright = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        }
        File file = File.createTempFile("mlkit-ocr", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!upright.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Bitmap.compress returned false");
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        } finally {
            if (upright != src) {
                upright.recycle();
            }
        }
        return file;
    }

    private static String runTesseract(File png) throws MlKitException, IOException,
            InterruptedException {
        File err = File.createTempFile("mlkit-ocr", ".err");
        try {
            Process p;
            try {
                // Only English is read (-l eng), where ML Kit's Latin recognizer reads any
                // Latin-script text. Blocks follow tesseract's layout, not ML Kit's.
                p = new ProcessBuilder("tesseract", png.getPath(), "stdout",
                        "--psm", "3", "-l", "eng", "tsv")
                        .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                        .redirectError(err)
                        .start();
            } catch (IOException e) {
                throw new MlKitException("Cannot run tesseract: " + e.getMessage(),
                        MlKitException.UNAVAILABLE, e);
            }
            String out;
            try (InputStream in = p.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                out = buf.toString(StandardCharsets.UTF_8);
            }
            int code = p.waitFor();
            if (code != 0) {
                String msg = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
                throw new MlKitException("tesseract exited with " + code + ": " + msg.trim(),
                        MlKitException.INTERNAL);
            }
            return out;
        } finally {
            err.delete();
        }
    }

    /**
     * Groups tesseract's TSV word rows (level 5) by block_num: words of a line joined with " ",
     * lines with "\n", the box the union of the word boxes. Empty words and conf -1 rows are
     * skipped. TSV columns: level page_num block_num par_num line_num word_num left top width
     * height conf text.
     */
    static Text parseTsv(String tsv) {
        // block key -> (line key -> words), in reading order
        Map<String, Map<String, List<String>>> lines = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.replace("\r", "").split("\t", 12);
            if (c.length < 12 || !c[0].equals("5")) {
                continue; // header, or a page/block/paragraph/line row
            }
            String word = c[11].trim();
            if (word.isEmpty() || Float.parseFloat(c[10]) < 0) {
                continue;
            }
            int left = Integer.parseInt(c[6]);
            int top = Integer.parseInt(c[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(c[8]),
                    top + Integer.parseInt(c[9]));
            String block = c[1] + "." + c[2];
            String line = c[3] + "." + c[4];
            lines.computeIfAbsent(block, k -> new LinkedHashMap<>())
                    .computeIfAbsent(line, k -> new ArrayList<>()).add(word);
            Rect union = boxes.get(block);
            if (union == null) {
                boxes.put(block, box);
            } else {
                union.union(box);
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> e : lines.entrySet()) {
            List<String> lineTexts = new ArrayList<>();
            for (List<String> words : e.getValue().values()) {
                lineTexts.add(String.join(" ", words));
            }
            String text = String.join("\n", lineTexts);
            blockTexts.add(text);
            blocks.add(new Text.TextBlock(text, boxes.get(e.getKey())));
        }
        return new Text(String.join("\n", blockTexts), blocks);
    }
}
