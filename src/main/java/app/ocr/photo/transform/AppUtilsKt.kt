/*
 * Small helpers shared across the app: click debouncing that stores the last accepted click time
 * in a view tag, network and clipboard access, and sizing and unit conversion. They also build
 * direct float buffers, crop rectangles and ordered zoom checks, and wrap the flow and filter
 * types in factory functions so callers get only the `Flow` or `Filter` interface. The functions
 * keep no state of their own; the only state is the per-view click tag and the "prefer_camera"
 * preferences file.
 */
@file:JvmName("AppUtilsKt")

package app.ocr.photo.transform

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.annotation.AnimRes
import androidx.annotation.IntRange
import androidx.core.os.LocaleListCompat
import com.cylerex.translate.camera.CameraFragment
import com.google.mlkit.common.MlKitException
import com.photo.translation.R
import fragment.filter.AspectRatio
import fragment.filter.CompositeFilter
import fragment.filter.DefaultFilter
import fragment.filter.EmptyFilter
import fragment.filter.Filter
import fragment.filter.FilterFive
import fragment.filter.FilterFour
import fragment.filter.FilterOne
import fragment.filter.FilterSix
import fragment.filter.FilterThree
import fragment.filter.FilterTwo
import fragment.filter.FilterWrapper
import fragment.filter.ScaleFilter
import fragment.filter.Size
import fragment.flow.AllFlow
import fragment.flow.AnyFlow
import fragment.flow.Flow
import fragment.flow.LimitedFlow
import fragment.gl.EglMarker
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Locale
import kotlin.math.abs

/**
 * Controlling the not spammy clicks
 */
fun View.isRepeatedClick(): Boolean {
    // `isUserAMonkey` is true while the UI is driven by the monkey test tool, which gets a wider
    // 1000 ms window instead of 500 ms.
    if (ActivityManager.isUserAMonkey()) {
        return this.isClickWithinInterval(1000)
    }
    return this.isClickWithinInterval(500)
}

/**
 * Returns true when the previous click on this view happened less than [interval] ms ago.
 */
fun View.isClickWithinInterval(@IntRange(from = 0) interval: Long) : Boolean {

    // The tag holds the time of the last accepted click, not the last tap. With interval 500, taps
    // at 0, 300 and 600 ms give false, true, false, because the tap at 300 does not move the
    // stored time.
    val currentTime = System.currentTimeMillis()
    val lastClick = this.getTag(R.id.last_click_time_camera)

    if (lastClick == null) {
        // Tag not set, no recent click, save the click timestamp
        this.setTag(R.id.last_click_time_camera, currentTime)
        return false
    }

    // The tag under this id must only ever be set to a `Long`, or this cast throws.
    val isSpam = currentTime - (lastClick as Long) < interval
    // If not spam, save the click timestamp
    if (!isSpam) {
        this.setTag(R.id.last_click_time_camera, currentTime)
    }

    return isSpam
}

// The failure is only classified by code and cause; no report is sent.
fun reportClickFailure(id: String, reason: Int, t: Throwable?) {

    when(reason) {
        CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL -> {
            when(t) {
                is MlKitException -> {

                }
                is IOException -> {

                }
                else -> {

                }
            }
        }
        CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL -> {
            when(t) {
                is MlKitException -> {

                }
                is IOException -> {

                }
                else -> {

                }
            }
        }

    }
}

// Event logging is a no-op.
fun trackEvent(eventName: String, paramName: String? = null, paramCategory: String? = null, paramValue: Int = 0) {
}

// Event logging is a no-op.
fun trackEventWithParams(eventName: String, map: HashMap<String, String>) {
}

fun Context.savePreference(preferKey: String, value: String) {
    // `apply` updates the in-memory preferences at once and writes to disk in the background, so a
    // read straight after sees the new value.
    getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

        .edit().putString(preferKey, value).apply()
}

/**
 * @return true if the device has an active connected network.
 */
fun Context.isNetworkConnected() : Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From API 23 the active network's transports are checked. A missing network or missing
    // capabilities falls through to the final false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        connectivityManager.activeNetwork?.let { network ->
            connectivityManager.getNetworkCapabilities(network)?.let { networkCapabilities ->
                return when{
                    // Only these four transports count; a network with none of them reports false.
                    // A transport being present does not prove it reaches the internet.
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                    else -> false
                }
            } }
        } else {
        // Below Android M (6.0).
        connectivityManager.activeNetworkInfo?.let { networkInfo->
            return networkInfo.isConnected
        }
    }
    return false;
}

fun toLocaleList(vararg languages : String): LocaleListCompat {

    // Each tag is followed by a comma, so ("en", "fr") gives "en,fr," with a trailing comma, and
    // no arguments give an empty string.
    val builder: StringBuilder = java.lang.StringBuilder()

    for (language in languages) {
        builder.append(language).append(",")
    }

    val languageString = builder.toString()
    val defaultLocale = Locale.getDefault()

    val languageMatch: String? = LanguageCodes.matchLanguage(
        defaultLocale.language,
        languageString
    )

    return LocaleListCompat.forLanguageTags(languageMatch)
}

/**
 * Shrinks the size in whole sp steps until the wrapped text fits the rect's height. Starting at 20
 * sp in a rect that fits 16 sp, it returns 16. The loop stops at 4 sp even if the text still
 * overflows, and an initial size at or below 4 is returned unchanged.
 */
fun fitTextSize(text: String, paint: TextPaint, rect: Rect, initialSize : Int, context: Context) : Int {
    val res = context.resources
    val displayMetrics = res.displayMetrics
    var textSize = initialSize
    // `paint` is changed in place and is left at the pixel size for the returned sp value.
    paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        textSize.toFloat(), displayMetrics);
    // Each try builds a fresh layout wrapped to the rect's width, so only the height decides
    // whether it fits.
    var hyphenStaticLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
    while (hyphenStaticLayout.height > rect.height() && textSize > 4) {
        textSize--
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize.toFloat(), displayMetrics);
        hyphenStaticLayout = StaticLayout(text, paint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
    }
    return textSize
}

fun Context.clipboard(label: CharSequence, text: CharSequence) {
    try {
        // The label is prefixed with the package name, e.g. "app.ocr.photo.transform_result".
        val nameSpacedLabel = "${packageName}_$label"
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(nameSpacedLabel, text))
    } catch (e: Exception) {
        // Any failure is printed and swallowed, so callers never see an exception from this call.
        e.printStackTrace()
    }
}

fun Float.dpToPx() : Float {
    // Uses the system display metrics rather than a context's, so 10f at density 2.0 gives 20f.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this,
        Resources.getSystem().displayMetrics)
}

@AnimRes
fun getTransitionAnim(gravity: Int, isEnter: Boolean) : Int {
    // Gravity is matched exactly, so combined flags such as BOTTOM or CENTER_HORIZONTAL fall to
    // the -1 case.
    when (gravity) {
        Gravity.CENTER -> {
            return if (isEnter) R.anim.fade_in_center else R.anim.fade_out_center
        }
        Gravity.BOTTOM -> {
            return if (isEnter) R.anim.slide_in_bottom else R.anim.slide_out_bottom
        }
        else -> return -1
    }
}

fun validateZoomLevels(minimumZoom : Float, mediumZoom : Float, maximumZoom : Float) {
    // The order must be strictly increasing: (1, 2, 2) fails on the medium check and (2, 2, 3) on
    // the minimum check, which is tested first.
    if (minimumZoom >= mediumZoom) {
        throw IllegalArgumentException("Minimum zoom has to be less than Medium zoom. Call setMinimumZoom() with a more appropriate value")
    } else if (mediumZoom >= maximumZoom) {
        throw IllegalArgumentException("Medium zoom has to be less than Maximum zoom. Call setMaximumZoom() with a more appropriate value")
    }
}

/**
 * Calls `begin`, runs the block, then calls `end`, in that order, on the same thread.
 */
fun EglMarker.use(block: () -> Unit) {
    begin()
    block.invoke()
    end()
}

fun toFloatBuffer(vararg elements: Float): FloatBuffer {
    // Four bytes per float in native byte order; `flip` leaves position 0 and limit equal to the
    // count, so three floats give a 12-byte buffer ready to read.
    return ByteBuffer.allocateDirect(elements.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(elements.copyOf()).apply { flip() }
}

fun allocateFloatBuffer(size: Int) =
    ByteBuffer
        .allocateDirect(size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            // Position stays 0 and the whole capacity of `size` floats is open for writing.
            limit(capacity())
        }

fun allOf(vararg flows: Flow) : Flow {
    // The vararg array is copied into a list, so later changes to the caller's array are not seen.
    return AllFlow(flows.toList())
}

fun anyOf(vararg flows: Flow) : Flow {
    return AnyFlow(flows.toList())
}

fun limitedBy(time : Long, flow: Flow) : Flow {
    return LimitedFlow(time, flow)
}

fun cropToAspectRatio(size: Size, aspectRatio: AspectRatio): Rect {
    val width = size.width
    val height = size.height
    // Within 0.0005 of the target ratio the whole frame is returned uncropped.
    if (abs(aspectRatio.value - width.toFloat() / height) <= 0.0005f) {
        return Rect(0, 0, width, height)
    }
    var w = width
    var h = height
    var x = 0
    var y = 0
    // In the first branch the width is trimmed and centred: a 1920x1080 size with target value 1.0
    // gives w = 1080 and x = 420, i.e. Rect(420, 0, 1500, 1080). Otherwise the height is trimmed
    // and centred the same way.
    if (AspectRatio.of(width, height).value > aspectRatio.value) {
        w = Math.round(height * aspectRatio.value)
        x = Math.round((width - w) / 2f)
    } else {
        h = Math.round(width / aspectRatio.value)
        y = Math.round((height - h) / 2f)
    }
    return Rect(x, y, x + w, y + h)
}

fun createScaleFilter(aspectRatio: AspectRatio, scale: Float) : Filter {
    // Only the ratio's numeric value reaches `ScaleFilter`.
    return FilterWrapper(ScaleFilter(aspectRatio.value, scale))
}

fun createDefaultFilter() : Filter = DefaultFilter()

fun createEmptyFilter() : Filter = EmptyFilter()

/**
 * The filters array is passed as given, without a copy.
 */
fun createCompositeFilter(vararg filters: Filter) : Filter = CompositeFilter(filters)

fun createFilterOne(value: Int) : Filter = FilterWrapper(FilterOne(value))

fun createFilterTwo(value: Int) : Filter = FilterWrapper(FilterTwo(value))

fun createFilterThree(value: Int) : Filter = FilterWrapper(FilterThree(value))

fun createFilterFour(value: Int) : Filter = FilterWrapper(FilterFour(value))

fun createFilterFive(value: Int) : Filter = FilterWrapper(FilterFive(value))

fun createFilterSix(value: Int) : Filter = FilterWrapper(FilterSix(value))
