package fragment.gl

/**
 * Empty marker type with no members.
 */
interface EglMarker {

}
