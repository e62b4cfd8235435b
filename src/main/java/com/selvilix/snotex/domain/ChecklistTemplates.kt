/*
 * Builds the starting checklists from two fixed templates, stamping every generated item with the
 * single supplied time. defaults maps each private Template to a Checklist and each title string
 * to an unchecked ChecklistItem. Every call returns new objects with the same ids.
 */
package com.selvilix.snotex.domain

import java.time.Instant

object ChecklistTemplates {
    const val NEW_ITEM_TITLE = "Custom Item"

    fun defaults(now: Instant): Checklists {
        return Checklists(
            lists = templates.map { template ->
                Checklist(
                    id = template.id,
                    title = template.title,
                    items = template.items.mapIndexed { index, title ->
                        ChecklistItem(
                            id = "${template.id}-${index + 1}",
                            title = title,
                            createdAt = now,
                        )
                    },
                )
            },
        )
    }

    private class Template(
        val id: String,
        val title: String,
        val items: List<String>,
    )

    /**
     * The two templates repeat several item titles. Their item ids still differ because each id is
     * prefixed with its own template id.
     */
    private val templates = listOf(
        Template(
            id = "snowmobiling",
            title = "Snowmobiling",
            items = listOf(
                "Beacon battery above 60%",
                "Airbag battery/canister checked",
                "Radio charged and paired",
                "InReach charged and synced",
                "Probe and shovel packed",
                "Spare belt and tool kit packed",
            ),
        ),
        Template(
            id = "backcountry-skiing",
            title = "Backcountry Skiing",
            items = listOf(
                "Beacon battery above 60%",
                "Airbag battery/canister checked",
                "Radio charged",
                "InReach charged",
                "Skins and glue condition checked",
                "Probe and shovel packed",
            ),
        ),
    )
}
