package com.selvilix.snotex.domain

/**
 * Station identifier helpers. Identifiers are kept in the canonical hyphen-delimited form
 * (e.g. `727-282-631`) and converted to and from the colon-delimited triplet form. Throws
 * [MalformedStationIdException] on anything that is not a well-formed `a{sep}b{sep}c` triplet.
 */
object StationId {

    /** Canonical hyphen form from a colon-delimited triplet. */
    fun canonicalFromTriplet(triplet: String): String = convert(triplet, from = ':', to = '-')

    /** Colon-delimited triplet form from a canonical hyphen form. */
    fun tripletFromCanonical(canonical: String): String = convert(canonical, from = '-', to = ':')

    private fun convert(raw: String, from: Char, to: Char): String {
        val parts = raw.split(from)
        // Splitting keeps empty pieces, so a doubled, leading or trailing separator is rejected;
        // input already in the target form splits into one part and is rejected too.
        if (parts.size != 3 || parts.any { it.isEmpty() }) {
            throw MalformedStationIdException(raw)
        }
        return parts.joinToString(separator = to.toString())
    }
}
