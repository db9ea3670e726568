/*
 * Holds one screen capture (an orientation Int, an optional screenshot Bitmap and optional block
 * rectangles) and moves it across process or component boundaries as a Parcelable. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them: orientation,
 * screenshot, a presence flag, then the rectangle count and each Rect.
 */
package app.translate.ocr.capture

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

class CaptureResult : Parcelable {
    var orientation = 0
    var screenshot: Bitmap? = null
    var blockRects: List<Rect>? = null

    constructor(orientation: Int, screenshot: Bitmap?, blockRects: List<Rect>?) {
        this.orientation = orientation
        this.screenshot = screenshot
        this.blockRects = blockRects
    }

    constructor(orientation: Int) : this(orientation, null, null)

    constructor()

    private constructor(parcel: Parcel) {
        orientation = parcel.readInt()
        screenshot = parcel.readParcelable(Bitmap::class.java.classLoader)
        // This first Int is the presence flag, not the count: a null list is written as 0, while
        // an empty list is written as 1 then 0, so it comes back as an empty list rather than
        // null.
        val size = parcel.readInt()
        blockRects = if (size != 0) {
            val rectSize = parcel.readInt()
            ArrayList<Rect>(rectSize).apply {
                repeat(rectSize) {
                    val rect = Rect.CREATOR.createFromParcel(parcel)
                    add(rect)
                }
            }
        } else {
            null
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(orientation)
        dest.writeParcelable(screenshot, flags)
        val blockRects = blockRects
        if (blockRects != null) {
            // Writes 1 as the presence marker ahead of the real size, because the reader needs to
            // tell a null list from an empty one.
            dest.writeInt(1)
            dest.writeInt(blockRects.size)
            for (rect in blockRects) {
                rect.writeToParcel(dest, flags)
            }
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CaptureResult> =
            object : Parcelable.Creator<CaptureResult> {
                override fun createFromParcel(source: Parcel): CaptureResult {
                    return CaptureResult(source)
                }

                override fun newArray(size: Int): Array<CaptureResult?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
