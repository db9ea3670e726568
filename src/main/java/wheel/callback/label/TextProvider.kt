package wheel.callback.label

/**
 * Supplies the text to show as a label.
 */
interface TextProvider {

    /**
     * To show a custom text
     *
     * @return text
     */
    fun getText(): String
}
