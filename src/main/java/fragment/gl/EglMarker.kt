package fragment.gl

/**
 * A section of GL work with a start and an end, as EglMarker.use runs it.
 */
interface EglMarker {
    fun begin()
    fun end()
}
