// Stand-in for ML Kit's InputImage (an image handed to an ML Kit detector), bitmap input only,
// for builds and Robolectric runs on a plain JVM where ML Kit's native code does not load.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * @param rotationDegrees how far the bitmap must be turned clockwise to be upright:
     *                        0, 90, 180 or 270.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new NullPointerException("bitmap");
        }
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180
                && rotationDegrees != 270) {
            throw new IllegalArgumentException(
                    "Invalid rotation. Only 0, 90, 180, 270 are supported: " + rotationDegrees);
        }
        return new InputImage(bitmap, rotationDegrees);
    }

    /** The bitmap as given, not rotated. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
