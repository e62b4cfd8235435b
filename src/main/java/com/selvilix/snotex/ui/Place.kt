package com.selvilix.snotex.ui

import com.selvilix.snotex.domain.COMPARE_SLOT_COUNT

/**
 * Where the app is.
 */
sealed interface Place {
    val tab: Tab

    /**
     * The page beneath this one; null at a tab's root.
     */
    fun parent(): Place?

    fun encode(): String

    /**
     * Encoded strings are saved and read back by decode. Renaming one makes earlier saved values
     * decode to null.
     */
    data object DashboardHome : Place { override val tab = Tab.DASHBOARD; override fun parent(): Place? = null; override fun encode() = "dashboard" }

    data object AddStation : Place { override val tab = Tab.DASHBOARD; override fun parent(): Place? = DashboardHome; override fun encode() = "add-station" }
    data object AddResort : Place { override val tab = Tab.DASHBOARD; override fun parent(): Place? = DashboardHome; override fun encode() = "add-resort" }

    /** The Groups tab, at whatever depth it was. */
    data class Groups(val route: GroupsRoute) : Place {
        override val tab = Tab.GROUPS
        /**
         * When the route has no parent, this returns null, so Groups at the route's root is the
         * bottom of the tab.
         */
        override fun parent(): Place? = route.parent()?.let { Groups(it) }
        override fun encode() = "groups/${route.encode()}"
    }

    /** The root of Tools. */
    data object ToolsHome : Place { override val tab = Tab.TOOLS; override fun parent(): Place? = null; override fun encode() = "tools" }
    data object CompareHome : Place { override val tab = Tab.COMPARE; override fun parent(): Place? = null; override fun encode() = "compare" }

    /** Choosing what fills one of Compare's tiles. */
    data class CompareChooser(val slot: Int) : Place {
        /**
         * Throws IllegalArgumentException for any slot outside 0 to 3. decode checks the range
         * first, so bad saved text gives null instead of throwing.
         */
        init { require(slot in 0 until COMPARE_SLOT_COUNT) { "Compare has no tile $slot" } }
        override val tab = Tab.COMPARE
        override fun parent(): Place? = CompareHome
        override fun encode() = "compare/choose/$slot"
    }

    /**
     * The root of More — a plain menu.
     */
    data object MoreHome : Place { override val tab = Tab.MORE; override fun parent(): Place? = null; override fun encode() = "more" }
    data object Settings : Place { override val tab = Tab.MORE; override fun parent(): Place? = MoreHome; override fun encode() = "more/settings" }
    data object About : Place { override val tab = Tab.MORE; override fun parent(): Place? = MoreHome; override fun encode() = "more/about" }
    data object Community : Place { override val tab = Tab.MORE; override fun parent(): Place? = MoreHome; override fun encode() = "more/community" }

    /**
     * The in-app instructions.
     */
    data object Instructions : Place { override val tab = Tab.MORE; override fun parent(): Place? = MoreHome; override fun encode() = "more/instructions" }

    /** Diagnostics and its event log sit beneath Settings. */
    data object Diagnostics : Place { override val tab = Tab.MORE; override fun parent(): Place? = Settings; override fun encode() = "more/settings/diagnostics" }
    /**
     * Back goes from here to Diagnostics, then Settings, then MoreHome, then null.
     */
    data object DiagnosticsEvents : Place { override val tab = Tab.MORE; override fun parent(): Place? = Diagnostics; override fun encode() = "more/settings/diagnostics/events" }

    /**
     * The general feedback flow. [origin] is which tile the user entered from, so back
     * returns them THERE and not to a fixed More home — entered from Community they go back to Community.
     */
    data class Feedback(val origin: FeedbackOrigin) : Place {
        /**
         * Maps only to MORE or COMMUNITY, so SETTINGS and ABOUT origins must use the primary
         * constructor.
         */
        constructor(fromCommunity: Boolean) : this(if (fromCommunity) FeedbackOrigin.COMMUNITY else FeedbackOrigin.MORE)

        override val tab = Tab.MORE
        override fun parent(): Place? = when (origin) {
            FeedbackOrigin.MORE -> MoreHome
            FeedbackOrigin.COMMUNITY -> Community
            FeedbackOrigin.SETTINGS -> Settings
            FeedbackOrigin.ABOUT -> About
        }
        /**
         * Each string here needs a matching branch in decode. The compiler catches a new origin
         * missing from this when, but not from decode's string match.
         */
        override fun encode() = when (origin) {
            FeedbackOrigin.MORE -> "more/feedback"
            FeedbackOrigin.COMMUNITY -> "more/feedback/community"
            FeedbackOrigin.SETTINGS -> "more/feedback/settings"
            FeedbackOrigin.ABOUT -> "more/feedback/about"
        }
    }

    companion object {
        /** Where a tab's root stack bottoms out. */
        fun root(tab: Tab): Place = when (tab) {
            Tab.DASHBOARD -> DashboardHome
            // Groups is the only tab whose root is built anew on each call rather than being a
            // shared object.
            Tab.GROUPS -> Groups(GroupsRoute.List)
            Tab.TOOLS -> ToolsHome
            Tab.COMPARE -> CompareHome
            Tab.MORE -> MoreHome
        }

        /**
         * Rebuild a place from what was saved. A string that is not recognised, or that does not
         * parse into a valid place, gives null.
         */
        fun decode(saved: String): Place? = when (saved) {
            "dashboard" -> DashboardHome
            "add-station" -> AddStation
            "add-resort" -> AddResort
            "more" -> MoreHome
            "more/settings" -> Settings
            "more/settings/diagnostics" -> Diagnostics
            "more/settings/diagnostics/events" -> DiagnosticsEvents
            "more/about" -> About
            "more/community" -> Community
            "more/instructions" -> Instructions
            // The bare originless address returns to More's home.
            "more/feedback" -> Feedback(false)
            "more/feedback/community" -> Feedback(FeedbackOrigin.COMMUNITY)
            "more/feedback/settings" -> Feedback(FeedbackOrigin.SETTINGS)
            "more/feedback/about" -> Feedback(FeedbackOrigin.ABOUT)
            "compare" -> CompareHome
            "tools" -> ToolsHome
            else -> when {
                // Only tiles 0 to 3 exist; any other slot decodes to nothing.
                saved.startsWith("compare/choose/") -> saved.removePrefix("compare/choose/")
                    .toIntOrNull()?.takeIf { it in 0 until COMPARE_SLOT_COUNT }?.let { CompareChooser(it) }
                // Round-trips only if GroupsRoute.decode reverses GroupsRoute.encode. A null from
                // it gives null here.
                saved.startsWith("groups/") ->
                    GroupsRoute.decode(saved.removePrefix("groups/"))?.let { Groups(it) }
                else -> null
            }
        }
    }
}
