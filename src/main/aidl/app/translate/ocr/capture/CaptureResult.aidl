package app.translate.ocr.capture;

parcelable CaptureResult;
