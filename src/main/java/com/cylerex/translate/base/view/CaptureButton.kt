/*
 * A capture button that delegates drawing and measuring to the WheelRenderer held in state.
 * CameraState draws three concentric circles, and ResultState draws a restart bitmap. Each
 * renderer fixes a square size from its own dimension resource, so switching state requests a new
 * layout. ShrinkAnimation, when run on this view, changes the shared scale and alpha fields that
 * the renderers read, then invalidates. The existing background is wrapped in a ripple tinted with
 * capture_foreground.
 */
package com.cylerex.translate.base.view

import wheel.callback.WheelRenderer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation

import androidx.core.content.ContextCompat

import com.photo.translation.R

class CaptureButton : View {
    val shrinkAnimation = ShrinkAnimation()

    val cameraState: CameraState = CameraState()
    val resultState: ResultState = ResultState()

    /**
     * Setting a renderer triggers requestLayout, because CameraState and ResultState measure to
     * different dimension resources.
     */
    var state: WheelRenderer? = cameraState
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * Both fields start at full size and full opacity and are changed only by ShrinkAnimation.
     */
    private var scale = 1.0f
    private var alpha = 255

    private var paint = Paint()

    private val restartIcon: Bitmap

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        paint.isAntiAlias = true
        // The background from XML becomes the ripple's content, and the null mask leaves the
        // ripple without a mask layer.
        val content = background
        val colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.capture_foreground))
        background = RippleDrawable(colorStateList, content, null)
        // Decoded once and drawn at the origin without scaling, so its pixel size is independent
        // of the translation_result dimension.
        restartIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_restart)
    }

    override fun onDraw(canvas: Canvas) {
        state?.apply {
            draw(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's specs are passed along, but both renderers ignore them and measure to a
        // fixed resource size.
        state?.apply {
            onSizeChanged(widthMeasureSpec,heightMeasureSpec)
        }
    }

    inner class CameraState : WheelRenderer {
        override fun draw(canvas: Canvas) {
            paint.color = Color.WHITE
            paint.alpha = alpha
            // measuredHeight serves for both coordinates because both renderers measure a square.
            val centerX = measuredHeight / 2f
            val centerY = measuredHeight / 2f
            val outRadius = measuredHeight / 2f * scale
            val ringWidth = 8f
            canvas.drawCircle(centerX, centerY, outRadius, paint)
            paint.color = ContextCompat.getColor(context, R.color.pickerview_bg_topbar)
            paint.alpha = alpha
            // With camera_capture at 200 px and scale 1, the radii are 100, 92 and 84; at scale
            // 0.75 they become 75, 69 and 63.
            canvas.drawCircle(centerX, centerY, outRadius - ringWidth * scale, paint)
            paint.color = Color.WHITE
            paint.alpha = alpha
            canvas.drawCircle(
                centerX,
                centerY,
                outRadius - ringWidth * scale - ringWidth * scale,
                paint
            )
        }

        override fun onSizeChanged(width: Int, height: Int) {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_capture),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.camera_capture),
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    inner class ResultState : WheelRenderer {
        override fun draw(canvas: Canvas) {
            paint.alpha = alpha
            canvas.drawBitmap(restartIcon, 0f, 0f, paint)
        }

        override fun onSizeChanged(width: Int, height: Int) {
            setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.translation_result),
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    resources.getDimensionPixelSize(R.dimen.translation_result),
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    inner class ShrinkAnimation : Animation() {
        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            // Applied on every start, and fillAfter keeps the final frame, which leaves scale and
            // alpha at their end values.
            duration = 50L
            fillAfter = true
            interpolator = LinearInterpolator()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            // At interpolatedTime 0.5, alpha is 255 − 63 = 192 and scale is 0.875; at 1, alpha is
            // 128 and scale is 0.75.
            alpha = 255 - (interpolatedTime * 0.5 * 255).toInt()
            scale = 1 - interpolatedTime * 0.25f
            // The visible effect comes from the fields read in draw, not from the Transformation.
            postInvalidate()
        }
    }
}
