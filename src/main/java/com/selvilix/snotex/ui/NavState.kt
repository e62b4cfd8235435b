package com.selvilix.snotex.ui

/**
 * All app navigation state, as one immutable value.
 *
 * [selected] is the current tab and [stacks] holds each tab's own place, so switching tabs and
 * back preserves where you were. [overlays] is the *current tab's* overlay stack, layered on top
 * of that place: back pops the overlays first. Screens are typed [Place]/[Overlay] values rather
 * than strings.
 *
 * Navigation is done through [select], [goTo], the `open*` calls and [back]; [save] and
 * [restore] give a portable form.
 */
data class NavState(
    val selected: Tab = Tab.DASHBOARD,
    private val stacks: Map<Tab, TabStack> = emptyMap(),
) {
    val place: Place get() = stack(selected).place
    val overlays: List<Overlay> get() = stack(selected).overlays
    /** Whether [back] would move anywhere (an overlay pop, a place step or a tab hop). */
    val canGoBack: Boolean get() = back() != null

    /**
     * A tab with no entry in stacks sits at its root with no overlays, so only tabs that have
     * moved need storing.
     */
    private fun stack(tab: Tab): TabStack = stacks[tab] ?: TabStack(Place.root(tab))

    // Compares effective stacks, so a missing entry equals a tab sitting at its root.
    override fun equals(other: Any?): Boolean =
        other is NavState && selected == other.selected && Tab.entries.all { stack(it) == other.stack(it) }

    /**
     * Folds the effective stack of every tab, so two states that equals treats as the same always
     * hash alike.
     */
    override fun hashCode(): Int =
        Tab.entries.fold(selected.hashCode()) { hash, tab -> hash * 31 + stack(tab).hashCode() }

    private fun with(tab: Tab, stack: TabStack): NavState = copy(stacks = stacks + (tab to stack))

    /**
     * Selects a tab. Selecting the current tab restarts it: overlays clear and its place resets
     * to the root.
     */
    fun select(tab: Tab): NavState {
        // Switching to another tab leaves both stacks as they were, so the old tab resumes later.
        if (tab != selected) return copy(selected = tab)
        val stack = stack(tab)
        val root = Place.root(tab)
        // Returns the same instance when nothing would change.
        if (stack.place == root && stack.overlays.isEmpty()) return this
        return with(tab, TabStack(root))
    }

    /** Moves the current tab to [place]; ignored when [place] belongs to another tab. */
    fun goTo(place: Place): NavState =
        if (place.tab == selected && stack(selected).place != place) {
            with(selected, stack(selected).copy(place = place))
        } else {
            this
        }

    fun openStation(stationId: String): NavState = open(Overlay.Station(stationId))
    fun openResort(resortId: String): NavState = open(Overlay.Resort(resortId))
    fun openStarterPackages(fromSettings: Boolean): NavState = open(Overlay.StarterPackages(fromSettings))
    fun openDiagnosticsLog(): NavState = open(Overlay.DiagnosticsLog)
    fun openDataSources(): NavState = open(Overlay.DataSources)

    private fun open(overlay: Overlay): NavState {
        val stack = stack(selected)
        if (stack.overlays.lastOrNull() == overlay) return this // re-tap doesn't stack a twin
        return with(selected, stack.copy(overlays = stack.overlays + overlay))
    }

    /**
     * Single-step Back: top overlay → current tab's parent place → the Dashboard. Returns null
     * when there is nowhere left to go.
     */
    fun back(): NavState? {
        // Order matters: overlays pop first, then the place climbs its parent chain, then the app
        // hops to the Dashboard.
        val stack = stack(selected)
        if (stack.overlays.isNotEmpty()) {
            return with(selected, stack.copy(overlays = stack.overlays.dropLast(1)))
        }
        val parentPlace = stack.place.parent()
        if (parentPlace != null) return with(selected, stack.copy(place = parentPlace))
        // The hop keeps the left tab's stack, so reselecting it resumes there.
        if (selected != Tab.DASHBOARD) return copy(selected = Tab.DASHBOARD)
        return null
    }

    /** The identity of what is on screen: topmost overlay if open, else the current place. */
    fun screenKey(): String {
        val top = overlays.lastOrNull()?.encode() ?: place.encode()
        return keyOf(selected, top)
    }

    /** Every screen key currently on the stack, across all tabs: parent place chains plus overlays. */
    fun openScreenKeys(): Set<String> = buildSet {
        for (tab in Tab.entries) {
            val stack = stack(tab)
            (generateSequence(stack.place) { it.parent() }).forEach { place ->
                add(keyOf(tab, place.encode()))
            }
            for (overlay in stack.overlays) add(keyOf(tab, overlay.encode()))
        }
    }

    /**
     * The tab prefix keeps the same screen in two tabs distinct, e.g. "DASHBOARD|station/abc".
     */
    private fun keyOf(tab: Tab, encodedScreen: String): String = "${tab.name}|$encodedScreen"

    /** Portable restore form, read back by [restore]. */
    fun save(): List<String> = buildList {
        // Layout: the selected tab, then for every tab its name, place, overlay count and that
        // many overlays. A tab with two overlays adds five entries.
        add(selected.name)
        for (tab in Tab.entries) {
            val stack = stack(tab)
            add(tab.name)
            add(stack.place.encode())
            add(stack.overlays.size.toString())
            stack.overlays.forEach { add(it.encode()) }
        }
    }

    companion object {
        /**
         * Inverse of [save]. A null, empty or unrecognized value rebuilds the initial state.
         */
        fun restore(saved: List<String>?): NavState {
            if (saved.isNullOrEmpty()) return NavState()
            return try {
                parse(saved)
            } catch (_: IllegalArgumentException) {
                NavState()
            }
        }

        private fun parse(s: List<String>): NavState {
            var i = 1
            // Safe to index because restore has already rejected an empty list.
            val selected = Tab.entries.firstOrNull { it.name == s[0] } ?: throw IllegalArgumentException("unknown tab")
            val stacks = mutableMapOf<Tab, TabStack>()
            while (i < s.size) {
                val tab = Tab.entries.firstOrNull { it.name == s[i] } ?: throw IllegalArgumentException("unknown tab")
                // A place saved under another tab's name is rejected rather than moved.
                val place = s.getOrNull(i + 1)?.let(Place::decode)?.takeIf { it.tab == tab }
                    ?: throw IllegalArgumentException("bad screen")
                val overlayCount = s.getOrNull(i + 2)?.toIntOrNull()?.takeIf { it >= 0 }
                    ?: throw IllegalArgumentException("bad count")
                // Keeps every overlay index in range. For example, with i = 1 and a count of 2,
                // the list needs at least 6 entries.
                if (i + 3 + overlayCount > s.size) throw IllegalArgumentException("too few overlays")
                val overlays = (0 until overlayCount).map { s[i + 3 + it].let(Overlay::decode) ?: throw IllegalArgumentException("bad overlay") }
                stacks[tab] = TabStack(place, overlays)
                i += 3 + overlayCount
            }
            // Tabs missing from the list fall back to their root through stack.
            return NavState(selected, stacks)
        }
    }
}
