// Stand-in for ML Kit's TextRecognition entry point, for builds and Robolectric runs on a plain
// JVM where ML Kit's native code does not load. The client it returns runs Debian's tesseract.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
