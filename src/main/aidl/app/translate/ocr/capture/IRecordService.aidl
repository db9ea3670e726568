package app.translate.ocr.capture;

import app.translate.ocr.capture.CaptureResult;
import app.translate.ocr.capture.RecordStateCallback;

/**
 * The screen capture service: one screenshot with its text block rects per call.
 */
interface IRecordService {
    CaptureResult captureScreen();
    void registerCallback(RecordStateCallback cb);
    void release();
}
