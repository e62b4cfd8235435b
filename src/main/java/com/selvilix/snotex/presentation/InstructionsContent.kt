/*
 * Holds the whole Instructions help text as fixed data: a short intro line, a private phrase
 * naming the tabs, and an ordered list of sections, each holding an id, a title and its topics.
 * Building it does no input or output. Each topic is built from two positional strings, a short
 * heading followed by its longer text. Several texts pull in labels from elsewhere, namely the
 * MoreDestination titles and StarterPackagesContent.leaveLabel(false), so a label renamed there
 * shows up here without editing this text. Everything is built once, when the object is first
 * used, and stays fixed after that.
 */
package com.selvilix.snotex.presentation

/**
 * The built-in help content, so the Instructions page can be read with no
 * connection at all.
 */
object InstructionsContent {
    /**
     * Because this is a const, it must be a plain compile-time string. Unlike the text in
     * sections, it cannot embed the MoreDestination titles or any other value that is computed. It
     * is kept outside sections, so none of the sections contains it.
     */
    const val INTRO = "These instructions are built into SnoTeX, so you can read them without a connection."

    /**
     * Used only once, inside the "Move around" tip under the "tips" section, to fill in the list
     * of bottom-bar tabs. The curly quotes are part of the string, so each name appears quoted in
     * the finished sentence. Nothing links the five names here to any other declaration. If a tab
     * is renamed, added or reordered, this text has to be changed by hand or the help will be
     * wrong.
     */
    private val tabs = "“Dashboard”, “Groups”, “Compare”, “Tools” and “More”"

    /**
     * The sections are kept in the order of this list. There are ten, and each id is a different
     * lowercase hyphenated string, such as "getting-started" or "slope-angle". Each ${…} template
     * is filled in once, while this list is built. For example, the "Or start with a package" text
     * reads the SETTINGS title and calls leaveLabel(false) at that moment, and the result does not
     * change afterwards. Long texts are joined with + across lines, so each piece except the last
     * must end with a space or the words will run together. Topics appear in the order they are
     * listed within their section.
     */
    val sections: List<InstructionsSection> = listOf(
        InstructionsSection(
            id = "getting-started",
            title = "Getting Started",
            topics = listOf(
                InstructionTopic(
                    "Add your stations",
                    "On the Dashboard, tap “Add stations” (once you have some, “+ Add station”). " +
                        "Browse by state with the chips, or type a name, a station number or a " +
                        "state to search every station at once. Tap “Add” beside a station and " +
                        "it appears on the Dashboard right away.",
                ),
                InstructionTopic(
                    "Or start with a package",
                    "Starter Packages are ready-made sets of SNOTEL stations for different snow " +
                        "regions. Open “More”, then “${MoreDestination.SETTINGS.title}”, choose " +
                        "“Starter Packages”, tick one or more and tap “Add”. Their stations go " +
                        "on your Dashboard, no group is made, and places you already have are " +
                        "not changed. On a fresh install SnoTeX offers them once; " +
                        "“${StarterPackagesContent.leaveLabel(false)}” changes nothing.",
                ),
                InstructionTopic(
                    "Remove what you don't need",
                    "On a Dashboard card, swipe left and tap “Remove”; “Undo” in the message " +
                        "that appears puts the station back, with its groups and Compare tile. " +
                        "Or tap “⋮” and choose “Remove from Dashboard”, then confirm with " +
                        "“Remove”. Removing a station also takes it out of any groups it was in " +
                        "and empties its Compare tile.",
                ),
                InstructionTopic(
                    "Saved on your phone",
                    "SnoTeX keeps the latest data it downloaded, so your stations open without a " +
                        "connection. A saved reading can be out of date, so check the date shown " +
                        "on each station.",
                ),
            ),
        ),
        InstructionsSection(
            id = "dashboard",
            title = "Dashboard",
            topics = listOf(
                InstructionTopic(
                    "Quick daily scan",
                    "The Dashboard lists saved stations and resorts in separate segments. Pull " +
                        "down to refresh the segment you are viewing. Once you have a group, a " +
                        "row of chips narrows either segment to All, “Ungrouped” or one group; " +
                        "the same choice stays selected when you switch segments.",
                ),
                InstructionTopic(
                    "Station details",
                    "Tap a station to open its detail: the latest depth, snow water equivalent " +
                        "and temperature, each with the time it was observed, and a chart of the " +
                        "depth with the change over the same span: “24h” or “48h” of hourly " +
                        "readings, or “7d” of daily values. Pull down there to refresh just that " +
                        "station. Back returns to the list.",
                ),
                InstructionTopic(
                    "Forecast on a station",
                    "Below the readings, a station shows the National Weather Service forecast " +
                        "for the current hour at its position. It is a forecast, not a " +
                        "measurement, and is kept apart from the station's readings. " +
                        "“Forecast updated” is when NWS issued it; “Last downloaded” is when " +
                        "SnoTeX last received it. If it cannot be refreshed, the saved one is " +
                        "marked as saved.",
                ),
                InstructionTopic(
                    "Seven-day forecast",
                    "Under the forecast for the hour, “Seven-Day Weather Forecast (NWS)” lists " +
                        "each day and night of the coming week at the same position, as NWS " +
                        "forecasts them. Tap a day to read NWS's own wording for it. It is a " +
                        "general weather forecast: SnoTeX does not estimate snowfall from it.",
                ),
            ),
        ),
        InstructionsSection(
            id = "resorts",
            title = "Resorts",
            topics = listOf(
                InstructionTopic(
                    "Add a resort",
                    "At the top of the Dashboard, switch from “Stations” to “Resorts”, then " +
                        "tap “Add resorts” (once you have some, “+ Add resort”). " +
                        "Search by name or state, or browse by state, and tap “Add”. To take a " +
                        "resort off, tap its “⋮” and choose “Remove from Dashboard”.",
                ),
                InstructionTopic(
                    "Weather, nearby snow and official links",
                    "A resort shows the National Weather Service forecast for the current hour " +
                        "and snow from the nearest SNOTEL station that reports depth, named " +
                        "with its distance. That station measures its own site, not the resort. " +
                        "SnoTeX does not show resort-reported snow figures: use “Open Official " +
                        "Report” or the resort's website.",
                ),
                InstructionTopic(
                    "Nearby stations",
                    "Tap a resort for its detail, which lists the nearest SNOTEL stations " +
                        "with their depth and distance. Tap “Add” to put one on your " +
                        "Dashboard; a station already there opens its own detail. Pull down to " +
                        "refresh.",
                ),
            ),
        ),
        InstructionsSection(
            id = "compare",
            title = "Compare",
            topics = listOf(
                InstructionTopic(
                    "Side-by-side decisions",
                    "Compare has four tiles for saved stations and resorts. Tap an empty tile, " +
                        "then switch between “Stations” and “Resorts” to choose a saved place; " +
                        "the same typed place can be in only one tile. A resort tile names the " +
                        "nearby SNOTEL station behind its snow readings—it is not a measurement " +
                        "at the resort. Tap a filled tile for its detail. To change it, touch " +
                        "and hold the tile or tap its “⋮”, then choose “Replace place” or " +
                        "“Clear tile”.",
                ),
            ),
        ),
        InstructionsSection(
            id = "groups",
            title = "Groups",
            topics = listOf(
                InstructionTopic(
                    "Organize by area or trip",
                    "Use Groups to collect related stations and resorts, like Tahoe or a " +
                        "weekend plan. Tap “+ New group”, name it, then “Choose saved places” " +
                        "to tick the ones that belong. A place can be in as many groups as you " +
                        "like. Inside a group, “Add station” and “Add resort” find a new place " +
                        "in the corresponding catalog and save it to the Dashboard too.",
                ),
                InstructionTopic(
                    "Rename, reorder and remove",
                    "A group's “⋮” menu has “Rename”, “Choose saved places” and “Delete”; " +
                        "deleting removes only the memberships, never saved stations or resorts. " +
                        "“Edit” adds arrows to change the order. Inside a group, swipe a station " +
                        "left and tap “Remove from group” (or use its “⋮” menu) to take it out of " +
                        "this group only; it stays on the Dashboard, and “Undo” puts it back.",
                ),
            ),
        ),
        InstructionsSection(
            id = "checklists",
            title = "Checklists",
            topics = listOf(
                InstructionTopic(
                    "Repeatable prep lists",
                    "Open Tools, then “Checklists”, for gear and trip prep. Tick the check box " +
                        "to mark an item complete; the time is shown. Tap an item's name to " +
                        "rename it. “Add custom item” adds your own to a list.",
                ),
                InstructionTopic(
                    "Starting fresh each trip",
                    "“Checklist reset” unchecks completed items automatically after the time you " +
                        "pick (Never, 12 hours, 24 hours, 48 hours or 7 days); the items stay. " +
                        "“Reset default templates” replaces every checklist with the defaults " +
                        "and cannot be undone.",
                ),
            ),
        ),
        InstructionsSection(
            id = "slope-angle",
            title = "Slope Angle",
            topics = listOf(
                InstructionTopic(
                    "The angle of your phone",
                    "Open Tools, then “Slope Angle”. Lay the phone flat on the slope surface " +
                        "for best results. The number is the angle of the phone in whole " +
                        "degrees, from its motion sensor. It is not a measurement of the terrain " +
                        "and not an avalanche forecast: an angle alone does not tell you " +
                        "whether a slope is safe.",
                ),
            ),
        ),
        InstructionsSection(
            id = "more",
            title = "More and Settings",
            topics = listOf(
                InstructionTopic(
                    "Settings and About",
                    "“${MoreDestination.SETTINGS.title}” offers System, On (dark) and Off " +
                        "(light) appearance, the checklist reset interval, “Starter Packages”, " +
                        "Feedback, “Data Sources & Safety”, “Privacy " +
                        "Policy” and “Support”. “${MoreDestination.ABOUT.title}” shows the " +
                        "official icon, version, publisher and website links. Website links " +
                        "open in your browser.",
                ),
                InstructionTopic(
                    "Station Catalog and health",
                    "Station Catalog offers “SNOTEL Only”, “All Networks” and “Reload Station " +
                        "Catalog”. The current provider supplies SNOTEL stations only; All " +
                        "Networks filters the available catalog and does not download " +
                        "additional networks. Saved Data and Refresh Status appear only for " +
                        "verified problems, grouped by their affected category.",
                ),
                InstructionTopic(
                    "Community",
                    "“${MoreDestination.COMMUNITY.title}” lists forums and avalanche centers " +
                        "run by other people. Links open in your browser. What people post " +
                        "there is not SnoTeX data and not an avalanche forecast. If you know a " +
                        "good site, use “Suggest a site to add”.",
                ),
                InstructionTopic(
                    "Feedback",
                    "“${MoreDestination.FEEDBACK.title}” opens your email app with your " +
                        "message ready, addressed to support@app.example. Choose the kind, " +
                        "write your message and tap “Open email app”. Nothing is sent until you " +
                        "press Send in your email app. If your phone has no email app, Feedback " +
                        "offers to share your message or copy it instead, and your message " +
                        "stays until you leave Feedback. You choose whether to include the app " +
                        "version and phone model.",
                ),
            ),
        ),
        InstructionsSection(
            id = "tips",
            title = "Tips",
            topics = listOf(
                InstructionTopic(
                    "Move around",
                    "The bar at the bottom (at the side in landscape) switches between $tabs. " +
                        "Tap the tab you are on to return to its first screen. Back goes up one " +
                        "screen; from a tab's first screen it returns to the Dashboard, and " +
                        "from the Dashboard it leaves the app.",
                ),
                InstructionTopic(
                    "How old is this reading?",
                    "Each station shows when its depth was observed, in the station's own time " +
                        "zone. Most stations report every hour, an hour or two behind; some " +
                        "report once a day, marked daily value. A refresh does not always bring " +
                        "a newer reading. An older reading is marked with its age. A weather " +
                        "forecast saved earlier says so, with its age. For more, see “Data " +
                        "Sources & Safety”.",
                ),
            ),
        ),
        InstructionsSection(
            id = "safety",
            title = "Safety",
            topics = listOf(
                InstructionTopic(
                    "SnoTeX is not an avalanche forecast",
                    "SnoTeX shows measurements from SNOTEL stations, which can be delayed, " +
                        "incomplete or inaccurate, and a station measures only its own site. " +
                        "A weather forecast can be wrong. Check with your local avalanche " +
                        "center before you go. “Data Sources & Safety”, in " +
                        "“${MoreDestination.SETTINGS.title}”, says where the data comes from " +
                        "and what it cannot tell you.",
                ),
            ),
        ),
    )
}
