// Stand-in for ML Kit's MlKitException (the error a failed ML Kit task carries), for builds and
// Robolectric runs on a plain JVM where ML Kit's native code does not load.
package com.google.mlkit.common;

public class MlKitException extends Exception {
    /** The recogniser could not run (e.g. the OCR program is missing). */
    public static final int UNAVAILABLE = 14;
    /** The recogniser ran but failed. */
    public static final int INTERNAL = 13;

    private final int errorCode;

    public MlKitException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MlKitException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
