package fragment.filter

// Plain holders for the filter factories of AppUtilsKt; each keeps what it is given.

interface Filter

class FilterWrapper(val source: Any) : Filter

class DefaultFilter : Filter

class EmptyFilter : Filter

class CompositeFilter(val filters: Array<out Filter>) : Filter

/**
 * ScaleFilter and FilterOne to FilterSix are not Filters, so CompositeFilter cannot hold them.
 */
class ScaleFilter(val aspectRatio: Float, val scale: Float)

class FilterOne(val value: Int)

class FilterTwo(val value: Int)

class FilterThree(val value: Int)

class FilterFour(val value: Int)

class FilterFive(val value: Int)

class FilterSix(val value: Int)

class Size(val width: Int, val height: Int)

/**
 * A width to height ratio; value is width / height.
 */
class AspectRatio(val value: Float) {
    companion object {
        /**
         * Float division: of(16, 9) is about 1.78, and height 0 gives Infinity or NaN rather than
         * an exception.
         */
        fun of(width: Int, height: Int) = AspectRatio(width.toFloat() / height)
    }
}
