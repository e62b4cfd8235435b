/*
 * Maps the three-way dark-mode setting to a boolean, consulting the system flag only for SYSTEM.
 */
package com.selvilix.snotex.domain

enum class Appearance(val title: String) {
    SYSTEM("System"),
    ON("On"),
    OFF("Off");

    fun isDark(systemDark: Boolean): Boolean =
        when (this) {
            SYSTEM -> systemDark
            ON -> true
            OFF -> false
        }
}
