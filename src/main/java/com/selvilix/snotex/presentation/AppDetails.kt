/*
 * Carries version, package and device details and renders them as one dot-separated line;
 * deviceName builds a device label from manufacturer and model strings.
 */
package com.selvilix.snotex.presentation

/** Locale-free app metadata (version, device, identity). */
data class AppDetails(
    val versionName: String,
    val versionCode: Int,
    val packageName: String,
    val deviceModel: String,
    val androidRelease: String,
    val sdkInt: Int,
) {
    /** Compact single line of version, package, device and Android details. */
    fun summaryLine(): String =
        "SnoTeX $versionName (build $versionCode) · $packageName · $deviceModel · Android $androidRelease (API $sdkInt)"

    companion object {
        fun deviceName(manufacturer: String, model: String): String {
            val m = manufacturer.trim()
            val mod = model.trim()
            return when {
                mod.isEmpty() && m.isEmpty() -> "Unknown device"
                mod.isEmpty() -> m
                m.isEmpty() -> mod
                // A model that already starts with the manufacturer, ignoring case, stands alone:
                // "abc" with "ABC 5" gives "ABC 5", not "abc ABC 5".
                mod.startsWith(m, ignoreCase = true) -> mod
                else -> "$m $mod"
            }
        }
    }
}
