package com.selvilix.snotex.domain

import java.time.Duration
import java.time.Instant

/**
 * A place's checklists and their resets, as a value.
 *
 * Every mutation returns a new [Checklists]. The mutations that need "now"
 * take the instant as a parameter.
 */
data class Checklists(val lists: List<Checklist>) {

    /** The checklist with [listId], if it exists. */
    fun list(listId: String): Checklist? =
        lists.firstOrNull { it.id == listId }

    /**
     * Searches only [listId]; an item with this id in another list is not found.
     */
    fun item(listId: String, itemId: String): ChecklistItem? =
        list(listId)?.items?.firstOrNull { it.id == itemId }

    /**
     * Check an item, stamping it with [now]. Checking a checked item unchecks
     * it and keeps its stamp.
     */
    fun toggled(listId: String, itemId: String, now: Instant): Checklists =
        updatingItem(listId, itemId) { item ->
            if (item.isChecked) item.copy(isChecked = false)
            else item.copy(isChecked = true, lastCheckedAt = now)
        }

    fun renamed(listId: String, itemId: String, title: String): Checklists {
        // Surrounding whitespace is dropped, so "  Milk " is stored as "Milk"; a blank title
        // leaves the item unchanged.
        val trimmed = title.trim()
        return if (trimmed.isEmpty()) this
        else updatingItem(listId, itemId) { item ->
            if (item.title == trimmed) item else item.copy(title = trimmed)
        }
    }

    /**
     * Add an item to [listId] with [itemId], created at [now].
     *
     * Unknown list, blank title, blank [itemId] or an [itemId] already used
     * in any list ⇒ no-op.
     */
    fun withItem(listId: String, itemId: String, title: String, now: Instant): Checklists {
        val trimmed = title.trim()
        // Ids are checked across all lists, which keeps an item id unique in the whole set.
        if (trimmed.isEmpty() || itemId.isBlank() || hasItemId(itemId) || list(listId) == null)
            return this
        val item = ChecklistItem(
            id = itemId,
            title = trimmed,
            createdAt = now,
        )
        return Checklists(lists.map { checklist ->
            if (checklist.id == listId) checklist.copy(items = checklist.items + item)
            else checklist
        })
    }

    /** Remove an item, if it exists. */
    fun withoutItem(listId: String, itemId: String): Checklists {
        if (item(listId, itemId) == null) return this
        return Checklists(lists.map { checklist ->
            if (checklist.id == listId) {
                checklist.copy(items = checklist.items.filterNot { it.id == itemId })
            } else checklist
        })
    }

    private fun hasItemId(itemId: String): Boolean =
        lists.any { checklist -> checklist.items.any { it.id == itemId } }

    /**
     * Apply [interval]'s reset against [now]: uncheck every item that was
     * checked at least one interval ago.
     *
     * Returns `this` unchanged when nothing is due.
     */
    fun uncheckedAfter(interval: ChecklistResetInterval, now: Instant): Checklists {
        // A null duration means this interval never resets anything.
        val duration = interval.duration ?: return this
        val anyDue = lists.any { checklist ->
            checklist.items.any { it.uncheckedAfterDue(now, duration) }
        }
        // Returns the same instance when nothing is due, instead of an equal copy.
        if (!anyDue) return this
        return Checklists(lists.map { checklist ->
            checklist.copy(items = checklist.items.map { item ->
                if (item.uncheckedAfterDue(now, duration)) item.copy(isChecked = false) else item
            })
        })
    }

    /** Whether both hold the same lists and items, ignoring when each item was created. */
    fun sameContentAs(other: Checklists): Boolean =
        withoutCreationTimes() == other.withoutCreationTimes()

    /**
     * Every createdAt is set to the same instant, so creation times drop out of the equality
     * check.
     */
    private fun withoutCreationTimes(): List<Checklist> =
        lists.map { checklist ->
            checklist.copy(items = checklist.items.map { item ->
                item.copy(createdAt = Instant.EPOCH)
            })
        }

    /**
     * Checked, with a check stamp that is not after `now` and at least
     * `duration` before it.
     */
    private fun ChecklistItem.uncheckedAfterDue(
        now: Instant,
        duration: Duration,
    ): Boolean {
        // Unchecking keeps the stamp, so a stamp alone does not mean checked and isChecked is
        // tested too.
        val stamp = lastCheckedAt ?: return false
        // A stamp after now is never due, even with a zero duration. For a 24h interval, an item
        // checked at 09:00 yesterday is due at 09:00 today, since exactly 24h counts.
        return isChecked && !stamp.isAfter(now) && Duration.between(stamp, now) >= duration
    }

    /**
     * Apply [change] to one item, but only when it actually differs.
     *
     * Returns `this` unchanged when the item is missing or the change leaves
     * it equal.
     */
    private fun updatingItem(
        listId: String,
        itemId: String,
        change: (ChecklistItem) -> ChecklistItem,
    ): Checklists {
        val item = item(listId, itemId) ?: return this
        val changed = change(item)
        // Returns the same instance for a no-op, such as renaming to the current trimmed title or
        // toggling a missing item.
        if (changed == item) return this
        return Checklists(lists.map { checklist ->
            if (checklist.id != listId) checklist
            else checklist.copy(items = checklist.items.map { candidate ->
                if (candidate.id == itemId) changed else candidate
            })
        })
    }
}
