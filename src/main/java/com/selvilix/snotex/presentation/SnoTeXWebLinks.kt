/*
 * Holds the fixed web addresses for the app's site, support page, privacy policy and publisher
 * site.
 */
package com.selvilix.snotex.presentation

object SnoTeXWebLinks {
    const val WEBSITE = "https://app.example"
    const val SUPPORT = "https://app.example/support.html"
    const val PRIVACY_POLICY = "https://app.example/privacy.html"
    const val PUBLISHER_WEBSITE = "https://publisher.example/"
}
