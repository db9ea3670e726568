package com.cylerex.translate.base.view.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import wheel.callback.label.ScrollCoroutine
import wheel.callback.label.TextProvider
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Vertical wheel picker: draws its items as text around the selected row, scrolls by dragging
 * and flinging, and settles on the nearest item. Animation frames pass through [scrollChannel].
 */
class WheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Hears each new settled position once, with the item there. */
    interface OnWheelItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView, data: T, position: Int)
    }

    /**
     * Animation ticks. While a fling or settle runs, [ScrollCoroutine] sends one value a frame and
     * the view moves at most that many dp per value. Never closed, so the view can be re-attached.
     */
    val scrollChannel: Channel<Int> = Channel(Channel.CONFLATED)

    private var items: List<Any?> = emptyList()
    private var listener: OnWheelItemSelectedListener<Any?>? = null
    private var selectedIndex = 0

    /** The position the wheel rests (or is settling) on; changed by touch or setSelectedItemPosition. */
    val selectedItemPosition: Int
        get() = selectedIndex

    private val density = resources.displayMetrics.density
    private val defaultItemHeight = 44 * density
    private val normalTextSize = sp(16f)
    private val selectedTextSize = sp(20f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val linePaint = Paint().apply { color = 0x22000000; strokeWidth = density }

    // Pixels from item 0 to the centre row: position k rests at k * itemHeight.
    private var offset = 0f
    // Item under the centre line, to notice each item change while scrolling (vibration).
    private var lastCentre = 0

    private val scroller = OverScroller(context, DecelerateInterpolator(1.5f))
    private val config = ViewConfiguration.get(context)
    private val touchSlop = config.scaledTouchSlop
    // Slow drags just settle where they end; only a real flick carries on.
    private val flingThreshold = config.scaledMinimumFlingVelocity * 8f
    private val maxFling = config.scaledMaximumFlingVelocity.toFloat()
    private var velocityTracker: VelocityTracker? = null
    private var lastY = 0f
    private var dragDistance = 0f

    private var vibratorEnabled = false
    private var settling = false
    private var viewScope: CoroutineScope? = null
    private var consumer: Job? = null
    private var animJob: Job? = null

    // Five rows fill the height; before layout the default row height is used.
    private val itemHeight: Float
        get() = if (height > 0) height / VISIBLE_ROWS.toFloat() else defaultItemHeight

    /**
     * 0 with one item or none, so scrollToOffset pins offset at 0.
     */
    private val maxOffset: Float
        get() = (items.size - 1).coerceAtLeast(0) * itemHeight

    fun <T> setData(data: List<T>) {
        // A copy, so later changes to the caller's list do not reach the wheel.
        items = data.toList()
        // Re-clamps the kept selection: position 7 with 3 new items becomes 2. Layout is redone
        // because the width follows the widest text.
        jumpTo(selectedIndex)
        requestLayout()
    }

    /** Moves to the position at once, without animation or callback. */
    fun setSelectedItemPosition(position: Int) {
        jumpTo(position)
    }

    fun getItem(position: Int): Any? = items.getOrNull(position)

    @Suppress("UNCHECKED_CAST")
    fun <T> setOnItemSelectedListener(listener: OnWheelItemSelectedListener<T>) {
        this.listener = listener as OnWheelItemSelectedListener<Any?>
    }

    fun setVibratorEnable(enable: Boolean) {
        vibratorEnabled = enable
    }

    private fun jumpTo(position: Int) {
        stopAnimation()
        // Empty data gives 0..0, so the selection stays 0.
        selectedIndex = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        lastCentre = selectedIndex
        offset = selectedIndex * itemHeight
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        paint.textSize = selectedTextSize
        val textWidth = items.maxOfOrNull { paint.measureText(textOf(it)) } ?: 0f
        // The widest text at the selected size plus 16 dp on each side, at least 96 dp. At density
        // 2, 200 px of text gives 264 px.
        val w = maxOf(textWidth + 32 * density, 96 * density).toInt()
        // Five rows of 44 dp; resolveSize still obeys an exact or smaller parent size.
        val h = (defaultItemHeight * VISIBLE_ROWS).toInt()
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The row height follows the height, so the offset is rebuilt from the selection.
        jumpTo(selectedIndex)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ih = itemHeight
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawLine(0f, cy - ih / 2, width.toFloat(), cy - ih / 2, linePaint)
        canvas.drawLine(0f, cy + ih / 2, width.toFloat(), cy + ih / 2, linePaint)
        if (items.isEmpty()) return
        // half is 3: one row past each visible edge is drawn, so rows sliding in are already
        // there.
        val half = VISIBLE_ROWS / 2 + 1
        val centre = (offset / ih).roundToInt()
        for (i in (centre - half).coerceAtLeast(0)..(centre + half).coerceAtMost(items.lastIndex)) {
            val y = cy + i * ih - offset
            // d: distance from the centre line in rows; the centre row is big and dark, others fade.
            val d = (abs(y - cy) / ih).coerceAtMost(half.toFloat())
            // d = 0 gives 20 sp, d = 0.5 gives 18 sp, and d of 1 or more gives 16 sp.
            paint.textSize = normalTextSize + (selectedTextSize - normalTextSize) * (1f - d).coerceAtLeast(0f)
            paint.color = if (d < 0.5f) SELECTED_COLOR else NORMAL_COLOR
            // Alpha falls from 255 at d = 0 to 127 at d = 1.5 and to 0 at d = 3.
            paint.alpha = (255 * (1f - d / half)).toInt().coerceIn(0, 255)
            // Moving the baseline by half of ascent plus descent centres the glyphs on y.
            val baseline = y - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(textOf(items[i]), cx, baseline, paint)
        }
    }

    private fun textOf(item: Any?): String = (item as? TextProvider)?.getText() ?: item?.toString() ?: ""

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopAnimation()
                lastY = event.y
                dragDistance = 0f
                // Keeps a scrolling parent from taking the gesture once it starts here.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event.y)
            MotionEvent.ACTION_UP -> {
                moveTo(event.y)
                // Pixels per second, capped at the system's maximum fling speed.
                tracker.computeCurrentVelocity(1000, maxFling)
                val velocity = tracker.yVelocity
                recycleTracker()
                // Total movement under the touch slop counts as a tap; the wheel still settles.
                if (dragDistance < touchSlop) performClick()
                release(velocity)
            }
            MotionEvent.ACTION_CANCEL -> {
                recycleTracker()
                release(0f)
            }
        }
        // Every event is consumed, so the whole gesture arrives here.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    // The content follows the finger: moving up brings later items to the centre.
    private fun moveTo(y: Float) {
        val dy = lastY - y
        lastY = y
        dragDistance += abs(dy)
        scrollToOffset(offset + dy)
    }

    private fun recycleTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    /** Picks the item to rest on: where the drag ended, or where a flick would carry it. */
    private fun release(velocity: Float) {
        var target = offset
        if (abs(velocity) > flingThreshold) {
            // Negated because a downward finger (positive velocity) lowers the offset. The
            // scroller only works out where the fling would stop, within 0..maxOffset; settle
            // animates the move.
            scroller.fling(0, offset.roundToInt(), 0, -velocity.roundToInt(), 0, 0, 0, maxOffset.roundToInt())
            target = scroller.finalY.toFloat()
            scroller.forceFinished(true)
        }
        // Nearest row: offset 130 with 44 px rows is 2.95, so position 3.
        settle((target / itemHeight).roundToInt())
    }

    /**
     * Selects the position (the listener hears it at once if it changed) and animates there. The
     * frames are ScrollCoroutine ticks through scrollChannel; detached, the wheel jumps there.
     */
    private fun settle(position: Int) {
        val p = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (p != selectedIndex) {
            selectedIndex = p
            // A null item is not passed on: the listeners take a non-null data argument.
            getItem(p)?.let { listener?.onItemSelected(this, it, p) }
        }
        val from = offset.roundToInt()
        val to = (p * itemHeight).roundToInt()
        val scope = viewScope
        if (from == to || scope == null) {
            finishSettle()
            return
        }
        // 200 ms plus 60 ms per row, at most 800: 3 rows take 380 ms, and 10 or more take 800.
        scroller.startScroll(0, from, 0, to - from, (200 + abs(to - from) / itemHeight * 60).toInt().coerceAtMost(800))
        settling = true
        // A newer settle replaces the older loop.
        animJob?.cancel()
        animJob = scope.launch {
            val ticks = ScrollCoroutine(this@WheelView)
            while (settling && consumer?.isActive == true) {
                ticks.scroll()
                delay(FRAME_MS)
            }
            // The consumer died (its error is logged): end at the target anyway.
            if (settling) finishSettle()
        }
    }

    /** One animation frame, read from scrollChannel: follow the scroller, at most [maxDp] dp. */
    private fun step(maxDp: Int) {
        // Values that arrive after the settle ended or was stopped are ignored.
        if (!settling) return
        val running = scroller.computeScrollOffset()
        val target = scroller.currY.toFloat()
        val limit = maxDp * density
        // maxDp 10 at density 2 moves at most 20 px this frame.
        scrollToOffset(offset + (target - offset).coerceIn(-limit, limit))
        // Ends once the scroller is done and the view is within half a pixel of it.
        if (!running && abs(target - offset) < 0.5f) finishSettle()
    }

    private fun finishSettle() {
        settling = false
        scroller.forceFinished(true)
        // Lands exactly on the row, dropping the rounding of the integer scroller.
        scrollToOffset(selectedIndex * itemHeight)
    }

    private fun stopAnimation() {
        settling = false
        animJob?.cancel()
        animJob = null
        scroller.forceFinished(true)
    }

    private fun scrollToOffset(value: Float) {
        offset = value.coerceIn(0f, maxOffset)
        val centre = (offset / itemHeight).roundToInt()
        // One vibration per change of centre row; rows skipped in a single step vibrate once.
        if (centre != lastCentre) {
            lastCentre = centre
            vibrate()
        }
        invalidate()
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        if (!vibratorEnabled) return
        try {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!vibrator.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(VIBRATE_MS)
            }
        } catch (e: Exception) {
            // No VIBRATE permission or no vibrator service: the wheel works without it.
        }
    }

    // While attached, scrollChannel is read on the main thread; errors go to ErrorLoggingCollector.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh scope on each attach, since the previous one was cancelled on detach.
        val scope = MainScope()
        viewScope = scope
        consumer = scrollChannel.receiveAsFlow()
            .onEach { step(it) }
            .catch(ErrorLoggingCollector())
            .launchIn(scope)
    }

    override fun onDetachedFromWindow() {
        // Cancelling the scope ends the consumer and any settle loop; a settle left running jumps
        // to its row.
        viewScope?.cancel()
        viewScope = null
        consumer = null
        animJob = null
        if (settling) finishSettle()
        recycleTracker()
        super.onDetachedFromWindow()
    }

    private fun sp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    companion object {
        private const val VISIBLE_ROWS = 5
        private const val FRAME_MS = 16L
        private const val VIBRATE_MS = 10L
        private const val SELECTED_COLOR = 0xFF222222.toInt()
        private const val NORMAL_COLOR = 0xFF8A8A8A.toInt()
    }
}
