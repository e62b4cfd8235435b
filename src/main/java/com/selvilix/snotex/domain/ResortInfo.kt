package com.selvilix.snotex.domain

import java.util.Locale

object ResortInfo {
    /** Bucket for resorts without a state. */
    const val OTHER_STATE = "Other"

    // Report pages used instead of the catalog snowConditionsUrl for these resort IDs; every
    // other resort falls back to its catalog snowConditionsUrl.
    private val REPORT_PAGES = mapOf(
        "kirkwood_ca" to "https://www.kirkwood.com/the-mountain/mountain-conditions/snow-and-weather-report.aspx",
        "northstar_ca" to "https://www.northstarcalifornia.com/the-mountain/mountain-conditions/snow-and-weather-report.aspx",
        "heavenly_ca" to "https://www.skiheavenly.com/the-mountain/mountain-conditions/snow-and-weather-report.aspx",
        "mammoth_ca" to "https://www.mammothmountain.com/on-the-mountain/mountain-report",
        "palisades_ca" to "https://www.palisadestahoe.com/mountain-information/mountain-report",
    )

    /**
     * Blank or null parts are dropped, so state "CA" and country "US" give "CA, US", and neither
     * gives "".
     */
    fun locationText(resort: Resort): String =
        listOfNotNull(resort.state, resort.country)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")

    /** Compact state label for the row pill: first non-empty token, upper-cased, else the whole state upper-cased. */
    fun browseState(resort: Resort): String {
        val raw = resort.state?.trim().orEmpty()
        if (raw.isEmpty()) return OTHER_STATE
        // Multi-state labels keep the first token: "nv/ca" gives "NV" and "Utah & Idaho" gives
        // "UTAH"; if every token is blank, as in "/", the whole trimmed state is upper-cased.
        val first = raw.split('/', ',', '&')
            .firstOrNull { it.trim().isNotEmpty() }
            ?.trim()
            ?.uppercase()
        return first ?: raw.uppercase()
    }

    fun webLink(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return if (value.lowercase().startsWith("http://") || value.lowercase().startsWith("https://")) value else "https://$value"
    }

    fun websiteLink(resort: Resort): String? = webLink(resort.websiteUrl)

    /** The "official report" link: the known report page for this resort, otherwise the catalog
     * snow-conditions URL. Null when neither exists. */
    fun officialReportLink(resort: Resort): String? = REPORT_PAGES[resort.id] ?: webLink(resort.snowConditionsUrl)

    fun phoneText(resort: Resort): String? = resort.phoneNumber?.trim()?.takeIf { it.isNotEmpty() }

    fun dialableNumber(resort: Resort): String? {
        val raw = phoneText(resort) ?: return null
        // Keeps only '+' and digits, so "(555) 123-4567" gives "5551234567"; null when nothing
        // dialable is left.
        return raw.filter { it == '+' || it.isDigit() }.takeIf { it.isNotEmpty() }
    }

    fun verticalDropFeet(resort: Resort): Int? {
        val base = resort.baseElevationFeet ?: return null
        val summit = resort.summitElevationFeet ?: return null
        val drop = (summit - base).toInt()
        // An equal or lower summit gives null rather than a zero or negative drop.
        return if (drop > 0) drop else null
    }

    fun isLikelyResort(resort: Resort): Boolean {
        val name = resort.name.lowercase()
        val id = resort.id.lowercase()
        // Any entry whose name or id contains "snotel", in any case, is excluded.
        return !name.contains("snotel") && !id.contains("snotel")
    }
}
