// imgprocessor: native image processing for photo translation.
// Finds text-line boxes (OcrController), erases the text inside given areas and reports its
// colour (PhotoAnalyzer), and gives grayscale and base64-JPEG copies of a bitmap.
// Pixels move only through Java methods of android.graphics.Bitmap (no NDK bitmap API, so it runs
// under Robolectric). An ARGB int on a little-endian CPU is the bytes B,G,R,A, so images are held
// as cv::Mat CV_8UC4 in BGRA order.

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <exception>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

// ---------------------------------------------------------------------------------------------
// Image helpers (OpenCV only)
// ---------------------------------------------------------------------------------------------

// Text pixels of a gray region: Otsu splits it in two, and the class that holds most of the
// region's border is the background. Empty when the region has too little contrast for text.
static cv::Mat textMask(const cv::Mat& gray) {
    cv::Mat mask = cv::Mat::zeros(gray.size(), CV_8U);
    double lo, hi;
    cv::minMaxLoc(gray, &lo, &hi);
    if (hi - lo < 32) return mask;
    cv::threshold(gray, mask, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    int last_row = gray.rows - 1, last_col = gray.cols - 1;
    int bright = cv::countNonZero(mask.row(0)) + cv::countNonZero(mask.row(last_row)) +
                 cv::countNonZero(mask.col(0)) + cv::countNonZero(mask.col(last_col));
    if (bright > gray.rows + gray.cols) cv::bitwise_not(mask, mask);  // bright background
    return mask;
}

// Joins boxes of one line (vertical overlap of at least half the shorter box) less than 0.8 of the
// shorter box's height apart: the words of text too large for the close kernel to bridge.
static void mergeLineBoxes(std::vector<cv::Rect>& boxes) {
    bool merged;
    do {
        merged = false;
        for (size_t i = 0; i < boxes.size(); ++i) {
            for (size_t j = i + 1; j < boxes.size();) {
                const cv::Rect &a = boxes[i], &b = boxes[j];
                int low = std::min(a.height, b.height);
                int overlap = std::min(a.br().y, b.br().y) - std::max(a.y, b.y);
                int gap = std::max(a.x, b.x) - std::min(a.br().x, b.br().x);
                if (overlap * 2 >= low && gap < 0.8 * low) {
                    boxes[i] |= b;
                    boxes.erase(boxes.begin() + j);
                    j = i + 1;
                    merged = true;
                } else {
                    ++j;
                }
            }
        }
    } while (merged);
}

// Boxes of text lines: the morphological gradient marks glyph edges, Otsu binarises it, and a
// horizontal close about one glyph height wide joins the glyphs and words of a line.
static std::vector<cv::Rect> detectTextBoxes(const cv::Mat& bgra) {
    cv::Mat gray, grad, edges;
    cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
    cv::morphologyEx(gray, grad, cv::MORPH_GRADIENT,
                     cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(3, 3)));
    cv::threshold(grad, edges, 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);

    // Median height of the edge blobs (specks ignored) estimates the glyph height.
    cv::Mat labels, stats, centroids;
    int n = cv::connectedComponentsWithStats(edges, labels, stats, centroids);
    std::vector<int> heights;
    for (int i = 1; i < n; ++i) {
        int h = stats.at<int>(i, cv::CC_STAT_HEIGHT);
        if (h >= 6) heights.push_back(h);
    }
    if (heights.empty()) return {};
    std::nth_element(heights.begin(), heights.begin() + heights.size() / 2, heights.end());
    int glyph = heights[heights.size() / 2];

    cv::Mat joined;
    cv::morphologyEx(edges, joined, cv::MORPH_CLOSE,
                     cv::getStructuringElement(cv::MORPH_RECT, cv::Size(std::max(5, glyph), 1)));
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(joined, contours, cv::RETR_EXTERNAL, cv::CHAIN_APPROX_SIMPLE);

    std::vector<cv::Rect> boxes;
    for (const auto& c : contours) {
        cv::Rect r = cv::boundingRect(c);
        if (r.width < 8 || r.height < 6) continue;                      // noise
        if (cv::countNonZero(joined(r)) < 0.3 * r.area()) continue;     // sparse, e.g. a frame
        boxes.push_back(r);
    }
    mergeLineBoxes(boxes);
    std::sort(boxes.begin(), boxes.end(), [](const cv::Rect& a, const cv::Rect& b) {
        return a.y != b.y ? a.y < b.y : a.x < b.x;
    });
    return boxes;
}

// Copy of the image with the text pixels of each area (slightly grown to take the anti-aliased
// edges) filled in from their surroundings by Telea inpainting. Alpha is kept.
static cv::Mat eraseText(const cv::Mat& bgra, const std::vector<cv::Rect>& areas) {
    cv::Mat gray, mask = cv::Mat::zeros(bgra.size(), CV_8U);
    cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
    for (const cv::Rect& r : areas) {
        if (r.empty()) continue;
        cv::Mat roi = mask(r);
        roi |= textMask(gray(r));
    }
    cv::dilate(mask, mask, cv::getStructuringElement(cv::MORPH_ELLIPSE, cv::Size(5, 5)));

    cv::Mat bgr, out = bgra.clone();
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    cv::inpaint(bgr, mask, bgr, 3, cv::INPAINT_TELEA);
    const int from_to[] = {0, 0, 1, 1, 2, 2};
    cv::mixChannels(&bgr, 1, &out, 1, from_to, 3);
    return out;
}

// Opaque ARGB colour of the text in an area: mean of the text pixels at least as far from the
// background as their average (skips anti-aliased edges). Without text, black or white, whichever
// contrasts with the area.
static uint32_t textColor(const cv::Mat& bgra, const cv::Rect& r) {
    if (r.empty()) return 0xFF000000u;
    cv::Mat gray;
    cv::cvtColor(bgra(r), gray, cv::COLOR_BGRA2GRAY);
    cv::Mat mask = textMask(gray);
    if (cv::countNonZero(mask) == 0) return cv::mean(gray)[0] > 127 ? 0xFF000000u : 0xFFFFFFFFu;

    double text = cv::mean(gray, mask)[0], back = cv::mean(gray, ~mask)[0];
    cv::Mat dist, core;
    cv::absdiff(gray, cv::Scalar(back), dist);
    cv::bitwise_and(mask, dist >= std::abs(text - back), core);
    cv::Scalar c = cv::mean(bgra(r), core);
    auto ch = [](double v) { return static_cast<uint32_t>(cv::saturate_cast<uchar>(v)); };
    return 0xFF000000u | ch(c[2]) << 16 | ch(c[1]) << 8 | ch(c[0]);
}

// Opaque grayscale copy with its range stretched to 0..255.
static cv::Mat preprocess(const cv::Mat& bgra) {
    cv::Mat gray, out;
    cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
    cv::normalize(gray, gray, 0, 255, cv::NORM_MINMAX);
    cv::cvtColor(gray, out, cv::COLOR_GRAY2BGRA);
    return out;
}

// JPEG (quality 90) of the image as standard base64 with padding.
static std::string jpegBase64(const cv::Mat& bgra) {
    cv::Mat bgr;
    cv::cvtColor(bgra, bgr, cv::COLOR_BGRA2BGR);
    std::vector<uchar> jpg;
    cv::imencode(".jpg", bgr, jpg, {cv::IMWRITE_JPEG_QUALITY, 90});

    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::string out;
    out.reserve((jpg.size() + 2) / 3 * 4);
    for (size_t i = 0; i < jpg.size(); i += 3) {
        size_t left = jpg.size() - i;
        uint32_t v = jpg[i] << 16 | (left > 1 ? jpg[i + 1] << 8 : 0) | (left > 2 ? jpg[i + 2] : 0);
        out += table[v >> 18 & 63];
        out += table[v >> 12 & 63];
        out += left > 1 ? table[v >> 6 & 63] : '=';
        out += left > 2 ? table[v & 63] : '=';
    }
    return out;
}

// ---------------------------------------------------------------------------------------------
// JNI glue
// ---------------------------------------------------------------------------------------------

// Turns a C++ exception into a pending java.lang.RuntimeException.
static void throwJava(JNIEnv* env, const char* message) {
    if (env->ExceptionCheck()) return;
    jclass cls = env->FindClass("java/lang/RuntimeException");
    if (cls) env->ThrowNew(cls, message);
}

// Pixels of a Bitmap via getWidth/getHeight/getPixels; empty on failure (a Java exception may
// then be pending).
static cv::Mat bitmapToMat(JNIEnv* env, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    jint w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    if (env->ExceptionCheck()) return {};
    jint h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    if (env->ExceptionCheck() || w <= 0 || h <= 0) return {};
    jintArray pixels = env->NewIntArray(w * h);
    if (!pixels) return {};
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "getPixels", "([IIIIIII)V"),
                        pixels, 0, w, 0, 0, w, h);
    cv::Mat mat;
    if (!env->ExceptionCheck()) {
        mat.create(h, w, CV_8UC4);
        env->GetIntArrayRegion(pixels, 0, w * h, reinterpret_cast<jint*>(mat.data));
    }
    env->DeleteLocalRef(pixels);
    return mat;
}

// New mutable Bitmap (createBitmap(w, h, config) + setPixels, so a Canvas can draw on it) holding
// a BGRA image; a null config means ARGB_8888. Null on failure.
static jobject matToBitmap(JNIEnv* env, const cv::Mat& bgra, jobject config) {
    jclass bitmapCls = env->FindClass("android/graphics/Bitmap");
    if (!config) {
        jclass configCls = env->FindClass("android/graphics/Bitmap$Config");
        config = env->GetStaticObjectField(
            configCls, env->GetStaticFieldID(configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    }
    jmethodID create = env->GetStaticMethodID(
        bitmapCls, "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject bitmap = env->CallStaticObjectMethod(bitmapCls, create, bgra.cols, bgra.rows, config);
    if (env->ExceptionCheck() || !bitmap) return nullptr;

    cv::Mat pixels = bgra.isContinuous() ? bgra : bgra.clone();
    jint n = pixels.cols * pixels.rows;
    jintArray array = env->NewIntArray(n);
    if (!array) return nullptr;
    env->SetIntArrayRegion(array, 0, n, reinterpret_cast<const jint*>(pixels.data));
    env->CallVoidMethod(bitmap, env->GetMethodID(bitmapCls, "setPixels", "([IIIIIII)V"),
                        array, 0, pixels.cols, 0, 0, pixels.cols, pixels.rows);
    env->DeleteLocalRef(array);
    return env->ExceptionCheck() ? nullptr : bitmap;
}

// Image stored by initializeNative, read from the object's nativeHandle field.
static cv::Mat* storedImage(JNIEnv* env, jobject thiz) {
    jfieldID field = env->GetFieldID(env->GetObjectClass(thiz), "nativeHandle", "J");
    auto* image = reinterpret_cast<cv::Mat*>(env->GetLongField(thiz, field));
    if (!image) {
        jclass cls = env->FindClass("java/lang/IllegalStateException");
        if (cls) env->ThrowNew(cls, "native image not initialized");
    }
    return image;
}

// android.graphics.Rect[] to cv::Rect, each clamped to the image; a null or empty entry gives an
// empty rect, so indexes match the array.
static std::vector<cv::Rect> readAreas(JNIEnv* env, jobjectArray areas, cv::Size size) {
    std::vector<cv::Rect> out;
    if (!areas) return out;
    jclass cls = env->FindClass("android/graphics/Rect");
    jfieldID left = env->GetFieldID(cls, "left", "I"), top = env->GetFieldID(cls, "top", "I");
    jfieldID right = env->GetFieldID(cls, "right", "I"), bottom = env->GetFieldID(cls, "bottom", "I");
    const cv::Rect bounds(cv::Point(0, 0), size);
    jsize n = env->GetArrayLength(areas);
    for (jsize i = 0; i < n; ++i) {
        jobject rect = env->GetObjectArrayElement(areas, i);
        cv::Rect r;
        if (rect) {
            int l = env->GetIntField(rect, left), t = env->GetIntField(rect, top);
            int rr = env->GetIntField(rect, right), b = env->GetIntField(rect, bottom);
            if (rr > l && b > t) r = cv::Rect(l, t, rr - l, b - t) & bounds;
            env->DeleteLocalRef(rect);
        }
        out.push_back(r);
    }
    return out;
}

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_initializeNative(JNIEnv* env, jobject, jobject bitmap) {
    if (!bitmap) return 0;
    try {
        cv::Mat image = bitmapToMat(env, bitmap);
        return image.empty() ? 0 : reinterpret_cast<jlong>(new cv::Mat(std::move(image)));
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return 0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_generateBitmapNative(JNIEnv* env, jobject thiz,
                                                                  jobjectArray areas) {
    cv::Mat* image = storedImage(env, thiz);
    if (!image) return nullptr;
    try {
        cv::Mat erased = eraseText(*image, readAreas(env, areas, image->size()));
        jmethodID getConfig = env->GetMethodID(env->GetObjectClass(thiz), "getSourceConfig",
                                               "()Landroid/graphics/Bitmap$Config;");
        jobject config = env->CallObjectMethod(thiz, getConfig);
        if (env->ExceptionCheck()) return nullptr;
        return matToBitmap(env, erased, config);
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return nullptr;
    }
}

JNIEXPORT jintArray JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_nTextColor(JNIEnv* env, jobject thiz, jobjectArray areas) {
    cv::Mat* image = storedImage(env, thiz);
    if (!image) return nullptr;
    try {
        std::vector<jint> colors;
        for (const cv::Rect& r : readAreas(env, areas, image->size()))
            colors.push_back(static_cast<jint>(textColor(*image, r)));
        jintArray out = env->NewIntArray(static_cast<jsize>(colors.size()));
        if (out) env->SetIntArrayRegion(out, 0, static_cast<jsize>(colors.size()), colors.data());
        return out;
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return nullptr;
    }
}

JNIEXPORT void JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_nReleaseNative(JNIEnv*, jobject, jlong handle) {
    delete reinterpret_cast<cv::Mat*>(handle);
}

JNIEXPORT jobject JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_preprocessor(JNIEnv* env, jclass, jobject bitmap) {
    if (!bitmap) return nullptr;
    try {
        cv::Mat image = bitmapToMat(env, bitmap);
        return image.empty() ? nullptr : matToBitmap(env, preprocess(image), nullptr);
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return nullptr;
    }
}

JNIEXPORT jstring JNICALL
Java_com_cylerex_translate_ocr_PhotoAnalyzer_getBase64Native(JNIEnv* env, jclass, jobject bitmap) {
    if (!bitmap) return nullptr;
    try {
        cv::Mat image = bitmapToMat(env, bitmap);
        return image.empty() ? nullptr : env->NewStringUTF(jpegBase64(image).c_str());
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return nullptr;
    }
}

JNIEXPORT jobjectArray JNICALL
Java_com_cylerex_translate_ocr_OcrController_nativeGetBoxRects(JNIEnv* env, jobject, jobject bitmap) {
    try {
        std::vector<cv::Rect> boxes;
        if (bitmap) {
            cv::Mat image = bitmapToMat(env, bitmap);
            if (env->ExceptionCheck()) return nullptr;
            if (!image.empty()) boxes = detectTextBoxes(image);
        }
        jclass cls = env->FindClass("android/graphics/Rect");
        jmethodID ctor = env->GetMethodID(cls, "<init>", "(IIII)V");
        jobjectArray out = env->NewObjectArray(static_cast<jsize>(boxes.size()), cls, nullptr);
        if (!out) return nullptr;
        for (size_t i = 0; i < boxes.size(); ++i) {
            const cv::Rect& r = boxes[i];
            jobject rect = env->NewObject(cls, ctor, r.x, r.y, r.x + r.width, r.y + r.height);
            if (!rect) return nullptr;
            env->SetObjectArrayElement(out, static_cast<jsize>(i), rect);
            env->DeleteLocalRef(rect);
        }
        return out;
    } catch (const std::exception& e) {
        throwJava(env, e.what());
        return nullptr;
    }
}

}  // extern "C"
