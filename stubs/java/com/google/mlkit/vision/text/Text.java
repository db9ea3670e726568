// Stand-in for ML Kit's Text (the result of text recognition): blocks with their text and box,
// for builds and Robolectric runs on a plain JVM where ML Kit's native code does not load.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> textBlocks;

    public Text(String text, List<TextBlock> textBlocks) {
        this.text = text;
        this.textBlocks = Collections.unmodifiableList(new ArrayList<>(textBlocks));
    }

    /** All recognised text: the blocks' texts joined with "\n". */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /**
     * Only text and a box. Unlike ML Kit's TextBlock, there are no lines, corner points or
     * language here.
     */
    public static class TextBlock {
        private final String text;
        private final Rect boundingBox;

        public TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        /** The block's lines joined with "\n", the words of a line with " ". */
        public String getText() {
            return text;
        }

        /** The block's box in the upright image's coordinates; a fresh copy each call. */
        public Rect getBoundingBox() {
            return boundingBox == null ? null : new Rect(boundingBox);
        }
    }
}
