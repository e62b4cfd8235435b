package com.selvilix.snotex.presentation

/**
 * The platform boundary for opening outbound website links: [open] delivers
 * the URL to the platform and reports whether a handler exists, and [launch]
 * keeps the policy (what may be launched, and how absence or refusal is
 * phrased) in shared code.
 *
 * [launch] yields an error message, or null on success. The URL is handed to
 * the platform only after validation.
 *
 * @param open launches the URL; returns true when a handler existed
 */
class LinkLauncher(private val open: (String) -> Boolean) {
    /**
     * Returns null on success, otherwise one of the two messages below.
     */
    fun launch(url: String): String? = when {
        // Validation comes first, so open never receives a URL that fails isWebLink and the
        // platform is never asked about one.
        !isWebLink(url) -> INVALID_LINK
        // open is called at most once per launch.
        open(url) -> null
        else -> NO_BROWSER
    }

    companion object {
        const val INVALID_LINK = "This link can't be opened."
        const val NO_BROWSER = "No web browser found on this device."

        /**
         * Accepts only an http/https URL whose authority has no whitespace
         * and no userinfo.
         */
        private val WEB_LINK =
            Regex("^https?://[^/?#\\s@]+([/?#]\\S*)?$", RegexOption.IGNORE_CASE)

        /**
         * This must match the whole string. An uppercase scheme passes, but an empty authority, an
         * '@' in the authority or any whitespace fails.
         */
        fun isWebLink(url: String): Boolean = WEB_LINK.matches(url)
    }
}
