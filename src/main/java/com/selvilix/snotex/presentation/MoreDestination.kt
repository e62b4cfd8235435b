package com.selvilix.snotex.presentation

/**
 * The destinations listed under More, each with a title and a one-line detail.
 */
enum class MoreDestination(val title: String, val detail: String) {
    /**
     * Entries keep declaration order in entries and ordinal, so moving one reorders any list built
     * from them.
     */
    COMMUNITY("Community", "Forums and avalanche centers run by other people"),
    INSTRUCTIONS("Instructions", "How to use SnoTeX"),
    FEEDBACK("Feedback", "Send a suggestion or bug report by email"),
    SETTINGS("Settings", "Appearance, checklist reset, Starter Packages, contact and privacy"),
    ABOUT("About", "SnoTeX, version, publisher and official links"),
}
