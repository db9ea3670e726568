package app.translate.ocr.capture;

/**
 * Told by the record service once it holds a media projection and can take screenshots.
 */
oneway interface RecordStateCallback {
    void onServiceReady();
}
