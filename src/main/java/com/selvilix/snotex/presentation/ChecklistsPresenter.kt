/*
 * Holds the fixed screen copy for the checklists and turns a loaded Checklists into display
 * models. models walks every list and every item in order, copying ids, titles and check state. It
 * asks completedText for a completion line only when an item is checked and also has a
 * lastCheckedAt time; otherwise completedText is null. completedText judges "today" by the local
 * calendar date in the given zone, so the same instant can read as today in one zone and as
 * another day in a different zone.
 */
package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.Checklists
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Copy and display rules for the checklists. */
object ChecklistsPresenter {
    const val AUTO_RESET_LABEL = "Checklist reset"
    /**
     * Caption for the auto-reset setting: only check marks are cleared after the interval, and the
     * items themselves stay.
     */
    const val AUTO_RESET_CAPTION =
        "Automatically unchecks completed checklist items after the selected interval. " +
            "Checklist contents stay in place."
    const val RESET_BUTTON = "Reset default templates"
    const val RESET_TITLE = "Reset default templates?"
    /**
     * Confirmation body for the template reset, stating that edits, custom items and check marks
     * are lost and cannot be restored.
     */
    const val RESET_MESSAGE =
        "This replaces every checklist with the defaults. Your edits, custom items and " +
            "check marks are lost. This can't be undone."
    const val HINT = "Tap an item to rename it. Use the check box to mark it complete."
    const val ADD_ITEM = "Add custom item"
    const val EMPTY_LIST = "No items in this list."

    /**
     * Copy for the state where stored checklists could not be read, telling the user that nothing
     * was deleted and the unreadable file is kept aside.
     */
    const val UNREADABLE_TITLE = "Your checklists couldn't be read"
    const val UNREADABLE_BODY =
        "Nothing has been deleted, and your saved stations are not affected, but your " +
            "checklists can't be shown or changed right now. You can start again from the " +
            "default checklists; the file that couldn't be read is kept aside."
    const val START_FRESH = "Start new checklists"
    const val RESET_CONFIRM = "Reset"

    /**
     * The view models for a loaded [Checklists], with each checked item's completion time rendered
     * relative to [now] — "Completed 10:42 AM" today, "Completed Apr 8, 10:42 AM" otherwise.
     */
    fun models(
        checklists: Checklists,
        now: Instant,
        zone: ZoneId,
        locale: Locale = Locale.getDefault(),
    ): List<ChecklistModel> = checklists.lists.map { list ->
        ChecklistModel(
            id = list.id,
            title = list.title,
            items = list.items.map { item ->
                ChecklistItemModel(
                    id = item.id,
                    title = item.title,
                    isChecked = item.isChecked,
                    completedText = item.lastCheckedAt
                        ?.takeIf { item.isChecked }
                        ?.let { completedText(it, now, zone, locale) },
                )
            },
        )
    }

    /** "Completed 10:42 AM" on the same calendar day, "Completed Apr 8, 10:42 AM" otherwise. */
    fun completedText(
        at: Instant,
        now: Instant,
        zone: ZoneId,
        locale: Locale = Locale.getDefault(),
    ): String {
        // Converting to the zone first means both the time text and the day comparison use local
        // wall-clock time rather than UTC.
        val then = at.atZone(zone)
        // SHORT localized time follows the locale, for example "10:42 AM" in en-US but "10:42" in
        // locales that use a 24-hour clock.
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(then)
        // Compares calendar dates, not a 24-hour window: an item checked at 23:50 yesterday and
        // viewed at 00:10 today falls on a different date, so it gets a date prefix even though
        // only 20 minutes have passed.
        return if (then.toLocalDate() == now.atZone(zone).toLocalDate()) {
            "Completed $time"
        } else {
            // The pattern has no year, so an item checked on Apr 8 of an earlier year reads the
            // same as one checked on Apr 8 of this year.
            val date = DateTimeFormatter.ofPattern("MMM d", locale).format(then)
            "Completed $date, $time"
        }
    }
}
