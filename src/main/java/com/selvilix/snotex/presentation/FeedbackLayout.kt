package com.selvilix.snotex.presentation

/**
 * Responsive-layout values and judgments of the feedback screen.
 */
object FeedbackLayout {
    /** Height, in dp, of the label strip. */
    const val LABEL_STRIP_DP = 28

    /**
     * Window height, in dp, below which the title bar is hidden while the keyboard is up.
     */
    const val SHORT_WINDOW_DP = 480

    /** How long to wait, in milliseconds, for the field's input session to settle. */
    const val SETTLE_MS = 150L

    /**
     * The longest a label may be, in characters, and still stay in view.
     */
    private const val SHORT_TEXT_CHARACTERS = 80

    /** Whether [text] is short enough to stay in view: fewer than two line breaks and at most
     *  [SHORT_TEXT_CHARACTERS] characters. */
    fun labelShouldStayInView(text: String): Boolean = text.count { it == '\n' } < 2 && text.length <= SHORT_TEXT_CHARACTERS

    /** The title-bar test: hidden only while the keyboard is up in a window shorter than
     *  [SHORT_WINDOW_DP]. */
    fun hidesTitleBar(
        keyboardUp: Boolean,
        windowHeightDp: Int,
    ): Boolean = keyboardUp && windowHeightDp < SHORT_WINDOW_DP
}
