/*
 * Gathers the fixed copy and external links for the community about-dialog. sections is an ordered
 * list of three groups (snowmobiling, backcountry ski and snowboard, and avalanche resources),
 * each made of CommunityLink entries that carry a title, a short description and a URL. Everything
 * here is plain strings and data: nothing opens a link or checks that a URL is valid. The
 * avalanche center link is read from StationDetailSafety, so this dialog and that screen share one
 * value rather than each keeping its own copy.
 */
package com.selvilix.snotex.presentation

/**
 * Community about-dialog content — links to external forum communities and avalanche resources,
 * plus a goal note.
 */
object CommunityContent {

    /** Encourage real forum communities over algorithmic feeds — copy only, not a control. */
    const val GOAL_NOTE =
        "Goal: encourage real forum communities and reduce reliance on " +
            "algorithmic feeds. More communities can be added here later."

    /**
     * States that the linked sites hold personal experience and opinion, not forecasts or SnoTeX
     * data, and points the user to a local avalanche center for a forecast.
     */
    const val SAFETY_NOTE =
        "These links open other websites in your browser. What people post there is personal " +
            "experience and opinion. It is not an avalanche forecast and it is not SnoTeX data. " +
            "For a forecast, go to your local avalanche center."

    /**
     * Same URL as the SnoWest Forums entry in sections, but the two are separate literals, so
     * editing one leaves the other unchanged.
     */
    const val SNOWEST_FORUM = "https://www.snowest.com/forum/"

    /** Prompt pointing users to Feedback for site suggestions. */
    const val SUGGEST_PROMPT =
        "Don\u2019t see a site or resource you use? Suggest it through Feedback and we may add " +
            "it in a future update."

    /**
     * Short action label; the longer suggestion text that mentions Feedback is SUGGEST_PROMPT.
     */
    const val SUGGEST_ACTION = "Suggest a site to add"

    /**
     * Built once when the object is first initialised. Sections and the links inside each one stay
     * in the order they are written here. Only the Avalanche Resources section passes a note; the
     * other two keep the default null, so any caller that shows notes must handle a section with
     * none.
     */
    val sections: List<CommunitySection> = listOf(
        CommunitySection(
            title = "Snowmobiling",
            links = listOf(
                CommunityLink(
                    title = "SnoWest Forums",
                    description = "Snowmobiling discussions, ride reports, tech talk",
                    url = "https://www.snowest.com/forum/",
                ),
                CommunityLink(
                    title = "SierraSledders",
                    description = "Sierra-focused snowmobiling community",
                    url = "https://sierrasledders.com",
                ),
                CommunityLink(
                    title = "HardcoreSledders",
                    description = "Performance sledding, builds, and tech discussion",
                    url = "https://www.hardcoresledder.com",
                ),
                CommunityLink(
                    title = "Arctic Chat",
                    description = "Arctic Cat rider community and forums",
                    url = "https://www.arcticchat.com",
                ),
            ),
        ),
        CommunitySection(
            title = "Backcountry Ski & Snowboard",
            links = listOf(
                CommunityLink(
                    title = "Teton Gravity Research Forums",
                    description = "Backcountry skiing + splitboarding discussion and trip reports",
                    url = "https://forums.tetongravity.com",
                ),
                CommunityLink(
                    title = "r/Backcountry",
                    description = "Backcountry conditions, gear, and safety discussions",
                    url = "https://www.reddit.com/r/Backcountry/",
                ),
                CommunityLink(
                    title = "r/skiing",
                    description = "General ski community (includes touring + conditions)",
                    url = "https://www.reddit.com/r/skiing/",
                ),
                CommunityLink(
                    title = "r/Spliddit",
                    description = "Splitboard-focused backcountry community",
                    url = "https://www.reddit.com/r/Spliddit/",
                ),
            ),
        ),
        CommunitySection(
            title = "Avalanche Resources",
            links = listOf(
                CommunityLink(
                    title = "Sierra Avalanche Center",
                    description = "Forecasts, observations, and avalanche education for the central Sierra",
                    url = "https://www.sierraavalanchecenter.org",
                ),
                CommunityLink(
                    title = "Bridgeport Avalanche Center",
                    description = "Eastern Sierra avalanche advisories and weather observations",
                    url = "https://www.bridgeportavalanchecenter.org",
                ),
                CommunityLink(
                    title = "Aspect Avy",
                    description = "Community-oriented avalanche education and safety content",
                    url = "https://www.aspectavy.com",
                ),
            ),
            note = "Forecasts and advisories are published by the avalanche centers themselves, " +
                "not by SnoTeX.",
        ),
    )

    /** The avalanche center link, shared with [StationDetailSafety]. */
    val AVALANCHE_CENTER_LINK = StationDetailSafety.AVALANCHE_CENTER
}
