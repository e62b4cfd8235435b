/*
 * Root composable that holds the app's navigation and draws the current screen inside a Scaffold,
 * with a navigation rail on wide windows or a bottom bar otherwise. All navigation goes through
 * one saveable MutableState<NavState>. Each callback asks the current NavState for a successor
 * (goTo, select, back, openStation and so on) and writes the result back into that state. ScreenOf
 * maps the topmost overlay, or else the place, to a screen and obtains its view model from a
 * viewModel factory fed by AppContainer. Per-screen saved state is keyed by screenKey and pruned
 * when a key leaves openScreenKeys. ClearWhenClosed runs reset hooks when a screen leaves
 * composition, but not during a configuration change.
 */
package com.selvilix.snotex.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.selvilix.snotex.AppContainer
import com.selvilix.snotex.data.GroupResortAdder
import com.selvilix.snotex.data.GroupStationAdder
import com.selvilix.snotex.data.PlaceRemovalVerifier
import com.selvilix.snotex.presentation.MoreDestination

/**
 * Lets rememberSaveable persist NavState across activity recreation and process death. save must
 * return a list of saveable values, and restore rebuilds the NavState from that same list.
 */
private val NavStateSaver: Saver<NavState, Any> = listSaver(
    save = { it.save() },
    restore = { NavState.restore(it) },
)

@Composable
fun SnoTeXApp(container: AppContainer) {
    // The saver is passed as stateSaver, so it applies to the NavState inside the MutableState
    // rather than to the state object. Every navigation in this file assigns a new value to
    // navState.value.
    val navState = rememberSaveable(stateSaver = NavStateSaver) { mutableStateOf(NavState()) }
    // Holds one saved-state bucket per screen key. SaveableStateProvider below fills the bucket,
    // and the LaunchedEffect prunes it.
    val screenStates = rememberSaveableStateHolder()
    // Drop a screen's saved state once its key is no longer open; while it stays open, even
    // under a pushed detail, the state survives. The set diff covers every close path, system
    // back included.
    val openKeys = navState.value.openScreenKeys()
    // A plain remembered set, not saved and not observed, holding the keys open at the effect's
    // last run. After recreation it starts empty, so that first run removes nothing.
    val wasOpen = remember { mutableSetOf<String>() }
    // Restarts whenever openKeys changes by equality. Example: with wasOpen {a, b} and openKeys
    // {a}, the state for b is removed, and wasOpen becomes {a}.
    LaunchedEffect(openKeys) {
        (wasOpen - openKeys).forEach(screenStates::removeState)
        wasOpen.clear()
        wasOpen.addAll(openKeys)
    }
    // Enabled only while canGoBack, so at the root the system back falls through to the default
    // handling. A null from back() leaves the state untouched.
    BackHandler(navState.value.canGoBack) {
        navState.value.back()?.let { navState.value = it }
    }
    // Offer the starter packages only while the user is on the dashboard home with nothing
    // pushed. The check runs again after the suspending query, since the user may have moved on
    // while it ran.
    val latestNav = rememberUpdatedState(navState.value)
    // Keyed on container, so this runs when the composable enters composition, not on every
    // navigation. It reads through latestNav so both checks see the live NavState rather than the
    // value captured at launch. The first check skips the shouldOffer query entirely off the
    // dashboard home.
    LaunchedEffect(container) {
        fun onDashboardHome() = latestNav.value.selected == Tab.DASHBOARD &&
            latestNav.value.place == Place.DashboardHome &&
            latestNav.value.overlays.isEmpty()
        if (!onDashboardHome()) return@LaunchedEffect
        if (!container.firstRun.shouldOffer() || !onDashboardHome()) {
            return@LaunchedEffect
        }
        // Builds on latestNav.value rather than a captured state, so navigation made while the
        // query ran is kept.
        navState.value = latestNav.value.openStarterPackages(fromSettings = false)
    }

    // Picks between the side rail and the bottom bar.
    val wideWindow = rememberIsWideWindow()
    // True as soon as the IME bottom inset is above zero pixels. Reading the inset here recomposes
    // this function as the keyboard shows and hides.
    val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            // Keep content out from under a display cutout on a side edge.
            .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)),
        verticalAlignment = Alignment.Top,
    ) {
        // The rail takes its own width in the Row, and the Scaffold's weight(1f) fills the rest.
        if (wideWindow) {
            AppNavigationRail(
                selected = navState.value.selected,
                onSelect = { navState.value = navState.value.select(it) },
            )
        }
        // The bottom bar yields to the keyboard; on wide windows the rail stays.
        Scaffold(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            bottomBar = {
                if (!wideWindow && !keyboardVisible) {
                    // select returns the state for the chosen tab, which replaces the current one.
                    AppNavigationBar(
                        selected = navState.value.selected,
                        onSelect = { navState.value = navState.value.select(it) },
                    )
                }
            },
            // The host consumes no insets and passes none down, so each child handles its own,
            // the keyboard included.
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { inner ->
            Box(
                modifier = Modifier.padding(inner).consumeWindowInsets(inner),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each screen key gets its own saved state, so a second record of the same kind
                // does not inherit the first one's.
                screenStates.SaveableStateProvider(navState.value.screenKey()) {
                    // Every screen navigates by handing a whole new NavState to this lambda.
                    ScreenOf(container, navState.value) { navState.value = it }
                }
            }
        }
    }
}

/**
 * Resolves a NavState to one screen, creating its view model through viewModel with a factory that
 * pulls dependencies from the container. Unkeyed view models use the default class-based key, so
 * one instance per class is reused for as long as the same ViewModelStoreOwner lives. Keyed ones
 * get one instance per key.
 */
@Composable
internal fun ScreenOf(
    container: AppContainer,
    state: NavState,
    onNavigate: (NavState) -> Unit,
) {
    // Does nothing when back() returns null.
    val back: () -> Unit = { state.back()?.let(onNavigate) }
    // The topmost pushed overlay picks the screen; without one, the place does.
    when (val overlay = state.overlays.lastOrNull()) {
        is Overlay.DataSources -> DataSourcesScreen(back = back)
        is Overlay.Station -> {
            // The key includes the station id, so each station gets its own instance. Without it,
            // the class-based default key would hand the first station's model to every later
            // station.
            val model: StationDetailViewModel = viewModel(
                key = "station-detail-${overlay.id}",
                factory = viewModelFactory {
                    initializer {
                        StationDetailViewModel(
                            repository = container.repository,
                            clock = container.clock,
                            stationId = overlay.id,
                            forecasts = container.forecasts,
                        )
                    }
                },
            )
            // Data sources opens as an overlay on top of this station.
            StationDetailScreen(
                viewModel = model,
                onBack = back,
                onOpenDataSources = { onNavigate(state.openDataSources()) },
            )
        }
        is Overlay.Resort -> {
            // Keyed by resort id for the same reason as the station detail above.
            val model: ResortDetailViewModel = viewModel(
                key = "resort-detail-${overlay.id}",
                factory = viewModelFactory {
                    initializer {
                        // Constructed from resort sources, the clock and the id only.
                        ResortDetailViewModel(container.resortSources, container.clock, overlay.id)
                    }
                },
            )
            // Opening a station from here pushes a station overlay above this resort.
            ResortDetailScreen(
                model = model,
                onBack = back,
                onOpenStation = { onNavigate(state.openStation(it)) },
                onOpenDataSources = { onNavigate(state.openDataSources()) },
            )
        }
        is Overlay.StarterPackages -> {
            // Unkeyed, so the picker opened from Settings and the one opened automatically share
            // one instance. createSavedStateHandle reads the creation extras available inside
            // initializer.
            val model: StarterPackagesViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        // The SavedStateHandle lets the picks survive process death while the
                        // screen is open. ClearWhenClosed below resets them when it leaves.
                        StarterPackagesViewModel(
                            repository = container.repository,
                            packages = container.featuredGroups,
                            handle = createSavedStateHandle(),
                        )
                    }
                },
            )
            // Reset the picks once the screen leaves.
            ClearWhenClosed(model) { model.reset() }
            // fromSettings tells the screen how it was opened, and onDone simply goes back.
            StarterPackagesScreen(
                viewModel = model,
                fromSettings = overlay.fromSettings,
                onDone = back,
            )
        }
        is Overlay.DiagnosticsLog -> if (container.diagnostics.available) {
            // The same class is created under Place.DiagnosticsEvents below. Both use the default
            // key, so both share one instance.
            val model: DiagnosticsEventsViewModel = viewModel(
                factory = viewModelFactory {
                    initializer { DiagnosticsEventsViewModel(container.diagnostics) }
                },
            )
            // screenClosed runs on leaving, but not on a configuration change.
            ClearWhenClosed(model) { model.screenClosed() }
            // The log screen's back pops this overlay.
            DiagnosticsEventsScreen(model = model, onBack = back)
        } else {
            // Without diagnostics there is no log to show; pop back instead.
            LaunchedEffect(Unit) { state.back()?.let(onNavigate) }
        }
        // With no overlay pushed, the current place picks the screen.
        null -> when (val place = state.place) {
            is Place.DashboardHome -> {
                // Dashboard station and resort models are both unkeyed, so their state is reused
                // whenever the dashboard home is shown again.
                val dashboard: DashboardViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer {
                            DashboardViewModel(
                                repository = container.repository,
                                clock = container.clock,
                                groupFilter = container.dashboardGroupFilter,
                                removals = container.stationRemovals,
                                forecasts = container.forecasts,
                            )
                        }
                    },
                )
                // Shares container.dashboardGroupFilter with the station dashboard model.
                val resortDashboard: ResortsDashboardViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer {
                            ResortsDashboardViewModel(
                                container.resortSources,
                                container.clock,
                                container.dashboardGroupFilter,
                            )
                        }
                    },
                )
                // Adding moves to another place, while opening a station or resort pushes an
                // overlay.
                DashboardScreen(
                    viewModel = dashboard,
                    resortsViewModel = resortDashboard,
                    onAddStations = { onNavigate(state.goTo(Place.AddStation)) },
                    onOpenStation = { onNavigate(state.openStation(it)) },
                    onAddResorts = { onNavigate(state.goTo(Place.AddResort)) },
                    onOpenResort = { onNavigate(state.openResort(it)) },
                )
            }
            is Place.Groups -> GroupsScreenOf(container, state, place.route, onNavigate)
            is Place.AddStation -> {
                // Default key, so this instance is separate from the "add-station-to-<id>" ones
                // under Groups. The verifier reference is built once, when the model is created.
                val model: AddStationViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer {
                            AddStationViewModel(
                                container.repository,
                                container.featuredGroups,
                                scopePreference = container.catalogScope,
                                verifyRemoval = PlaceRemovalVerifier(container.groups, container.compare)::isClean,
                            )
                        }
                    },
                )
                // Resets this model's search when the screen leaves composition.
                ClearSearchWhenClosed(model)
                // onDone simply goes back.
                AddStationScreen(viewModel = model, onDone = back)
            }
            is Place.AddResort -> {
                // Default key, distinct from the "add-resort-to-<id>" instances used by Groups.
                val model: AddResortViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer {
                            AddResortViewModel(
                                repository = container.resorts,
                                catalog = container.resortCatalog,
                                verifyRemoval = PlaceRemovalVerifier(container.groups, container.compare)::isClean,
                            )
                        }
                    },
                )
                // Same rule as the station add surface: leaving clears the search.
                ClearWhenClosed(model) { model.resetSearch() }
                // back is the shared callback that goes back.
                AddResortScreen(model = model, back = back)
            }
            is Place.ToolsHome -> {
                // Same instance as in Settings, because both calls resolve to the same class-based
                // key.
                val tools = sharedChecklistsViewModel(container)
                ToolsScreen(
                    model = tools,
                    onOpenDataSources = { onNavigate(state.openDataSources()) },
                )
            }
            is Place.MoreHome -> MoreScreen { target ->
                val place = when (target) {
                    // The when is an expression without else, so adding a MoreDestination fails to
                    // compile until it is mapped here.
                    MoreDestination.COMMUNITY -> Place.Community
                    MoreDestination.INSTRUCTIONS -> Place.Instructions
                    MoreDestination.FEEDBACK -> Place.Feedback(false)
                    MoreDestination.SETTINGS -> Place.Settings
                    MoreDestination.ABOUT -> Place.About
                }
                // goTo moves to the mapped place.
                onNavigate(state.goTo(place))
            }
            is Place.About -> AboutScreen(
                onBack = back,
                onOpenDataSources = { onNavigate(state.openDataSources()) },
                onFeedback = { onNavigate(state.goTo(Place.Feedback(FeedbackOrigin.ABOUT))) },
            )
            is Place.Community -> CommunityScreen(
                back = back,
                onOpenFeedback = { onNavigate(state.goTo(Place.Feedback(true))) },
            )
            is Place.Instructions -> InstructionsScreen(
                back = back,
                onOpenDataSources = { onNavigate(state.openDataSources()) },
            )
            is Place.Settings -> {
                // inspect is a reference bound to this container.
                val settings: SettingsCatalogViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer {
                            SettingsCatalogViewModel(
                                snow = container.repository,
                                preference = container.catalogScope,
                                storage = container.storageHealth,
                                forecasts = container.forecasts.state,
                                nearby = container.nearbySnow.state,
                                clock = container.clock,
                                authoredUnreadable = container.authoredDataUnreadable,
                                inspect = container::inspectSettingsStorage,
                            )
                        }
                    },
                )
                // Wraps container.appearance alone.
                val appearance: AppearanceViewModel = viewModel(
                    factory = viewModelFactory { initializer { AppearanceViewModel(container.appearance) } },
                )
                // Shared with Tools.
                val checklists = sharedChecklistsViewModel(container)
                // The same screen gets three separate models: appearance, checklists and catalog.
                SettingsScreen(
                    appearance = appearance,
                    checklists = checklists,
                    catalog = settings,
                    onBack = back,
                    onOpenDataSources = { onNavigate(state.openDataSources()) },
                    onOpenStarterPackages = { onNavigate(state.openStarterPackages(fromSettings = true)) },
                    onFeedback = { onNavigate(state.goTo(Place.Feedback(FeedbackOrigin.SETTINGS))) },
                    // The Diagnostics link is absent where diagnostics aren't available.
                    onOpenDiagnostics = if (container.diagnostics.available) {
                        { onNavigate(state.goTo(Place.Diagnostics)) }
                    } else {
                        // A null callback hides the Diagnostics entry.
                        null
                    },
                )
            }
            is Place.Diagnostics -> if (container.diagnostics.available) {
                // Shown only while diagnostics are available.
                val model: DiagnosticsViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer { DiagnosticsViewModel(container.diagnostics) }
                    },
                )
                ClearWhenClosed(model) { model.screenClosed() }
                DiagnosticsScreen(
                    model = model,
                    details = currentAppDetails(),
                    back = back,
                    onOpenEvents = { onNavigate(state.goTo(Place.DiagnosticsEvents)) },
                )
            } else {
                // Runs once each time this branch enters composition, replacing the unreachable
                // place with Settings.
                LaunchedEffect(Unit) { onNavigate(state.goTo(Place.Settings)) }
            }
            is Place.DiagnosticsEvents -> if (container.diagnostics.available) {
                // Unkeyed, so this shares its instance with the DiagnosticsLog overlay above.
                val model: DiagnosticsEventsViewModel = viewModel(
                    factory = viewModelFactory {
                        initializer { DiagnosticsEventsViewModel(container.diagnostics) }
                    },
                )
                ClearWhenClosed(model) { model.screenClosed() }
                DiagnosticsEventsScreen(model = model, onBack = back)
            } else {
                // Same redirect to Settings as for the diagnostics place.
                LaunchedEffect(Unit) { onNavigate(state.goTo(Place.Settings)) }
            }
            // Attachments are only offered where diagnostics are available.
            is Place.Feedback -> {
                // Null when diagnostics are unavailable, so FeedbackScreen is given no attachment
                // model.
                val attachments = if (container.diagnostics.available) {
                    // Wraps container.diagnostics alone.
                    val attachment: FeedbackAttachmentViewModel = viewModel(
                        factory = viewModelFactory {
                            initializer { FeedbackAttachmentViewModel(container.diagnostics) }
                        },
                    )
                    // Abandon the attachment once the screen leaves.
                    ClearWhenClosed(attachment) { attachment.abandon() }
                    // This is the value of the if branch.
                    attachment
                } else {
                    null
                }
                // Reviewing the log pushes the DiagnosticsLog overlay above this screen.
                FeedbackScreen(
                    onBack = back,
                    attachment = attachments,
                    onReviewLog = { onNavigate(state.openDiagnosticsLog()) },
                )
            }
            is Place.CompareChooser, Place.CompareHome -> {
                // Both compare entries share one instance.
                val vm: CompareViewModel = viewModel(
                    factory = viewModelFactory {
                        // Because both places share one key, state set in the chooser is visible
                        // on returning to the compare screen.
                        initializer {
                            CompareViewModel(
                                container.repository,
                                container.compare,
                                container.clock,
                                resorts = container.resorts,
                                nearby = container.nearbySnow,
                            )
                        }
                    },
                )
                // The smart cast to CompareChooser is what makes slot readable.
                if (place is Place.CompareChooser) {
                    CompareChooserScreen(
                        model = vm,
                        slot = place.slot,
                        onBack = back,
                        onLeaveCompare = { onNavigate(state.select(Tab.DASHBOARD)) },
                    )
                } else {
                    // The details open as overlays, and the chooser opens as a place carrying the
                    // picked slot.
                    CompareScreen(
                        model = vm,
                        onOpenStationDetail = { onNavigate(state.openStation(it)) },
                        onOpenResortDetail = { onNavigate(state.openResort(it)) },
                        onOpenChooser = { onNavigate(state.goTo(Place.CompareChooser(it))) },
                    )
                }
            }
        }
    }
}

/** Runs [onClose] when the screen holding [key] leaves composition, but not across a
 * configuration change. */
@Composable
private fun ClearWhenClosed(key: Any, onClose: () -> Unit) {
    // Captured during composition so the dispose callback can reach the activity.
    val context = LocalContext.current
    // Also disposes when key changes to a different object. The old callback then runs for the old
    // model.
    DisposableEffect(key) {
        onDispose {
            // isChangingConfigurations is true while the activity is recreated, so the model's
            // state is kept across rotation. When no activity is found, the comparison is not true
            // and onClose runs.
            if (context.findActivity()?.isChangingConfigurations != true) onClose()
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it meets an Activity.
 */
internal fun Context.findActivity(): Activity? {
    // Starts from the receiver itself, which may already be the activity.
    var context: Context? = this
    while (context is ContextWrapper) {
        // Activity is itself a ContextWrapper, so this check has to sit inside the loop.
        if (context is Activity) return context
        context = context.baseContext
    }
    // Reached when the chain ends at a context that is not a wrapper, without finding an activity.
    return null
}

/**
 * Tools and Settings both call this, and the class-based default key gives them the same instance.
 */
@Composable
private fun sharedChecklistsViewModel(container: AppContainer): ChecklistsViewModel = viewModel(
    factory = viewModelFactory {
        // The initializer runs only when no instance exists yet for this owner.
        initializer {
            // Needs the checklists repository, the reset preference and the clock.
            ChecklistsViewModel(
                repository = container.checklists,
                resetPreference = container.checklistReset,
                clock = container.clock,
            )
        }
    },
)

/**
 * The group screens, sharing one model across every Groups route. The add surfaces host their
 * own search models.
 */
@Composable
private fun GroupsScreenOf(
    container: AppContainer,
    state: NavState,
    route: GroupsRoute,
    onNavigate: (NavState) -> Unit,
) {
    // Unkeyed, so every Groups route, including the list, detail and chooser, works on the same
    // instance.
    val model: GroupsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                GroupsViewModel(
                    container.repository,
                    container.groups,
                    container.resorts,
                    container.clock,
                )
            }
        },
    )
    // Wraps the route in Place.Groups, then moves there with goTo.
    fun go(next: GroupsRoute) = onNavigate(state.goTo(Place.Groups(next)))
    // Does nothing when back() returns null.
    val back: () -> Unit = { state.back()?.let(onNavigate) }
    // List is matched by equality, and the other routes by type.
    when (route) {
        // The list opens a group's chooser with Choose(id, true); adding from an existing group
        // uses Choose(id, false).
        GroupsRoute.List -> GroupsScreen(
            model = model,
            onOpenGroup = { go(GroupsRoute.Group(it)) },
            onChoosePlaces = { go(GroupsRoute.Choose(it, true)) },
        )
        is GroupsRoute.Group -> GroupDetailScreen(
            model = model,
            groupId = route.id,
            onBack = back,
            onOpenStation = { onNavigate(state.openStation(it)) },
            onOpenResort = { onNavigate(state.openResort(it)) },
            onAddStation = { go(GroupsRoute.AddTo(it)) },
            onAddResort = { go(GroupsRoute.AddResortTo(it)) },
            onAddFromExisting = { go(GroupsRoute.Choose(it, false)) },
        )
        is GroupsRoute.Choose -> ChoosePlacesScreen(
            model = model,
            groupId = route.id,
            onBack = back,
        )
        // Each add surface hosts its own search model, keyed to its group.
        is GroupsRoute.AddTo -> {
            // Keyed by group id, so adding to one group never reuses another group's search or
            // target.
            val addModel: AddStationViewModel = viewModel(
                key = "add-station-to-${route.id}",
                factory = viewModelFactory {
                    initializer {
                        // The third positional argument binds the add action to this group.
                        AddStationViewModel(
                            container.repository,
                            container.featuredGroups,
                            AddToGroup(
                                GroupStationAdder(container.repository, container.groups),
                                container.groups,
                                route.id,
                            ),
                            scopePreference = container.catalogScope,
                        )
                    }
                },
            )
            // Leaving this add surface clears its search.
            ClearSearchWhenClosed(addModel)
            // onDone simply goes back.
            AddStationScreen(viewModel = addModel, onDone = back)
        }
        is GroupsRoute.AddResortTo -> {
            // Keyed by group id, like the station add surface.
            val addModel: AddResortViewModel = viewModel(
                key = "add-resort-to-${route.id}",
                factory = viewModelFactory {
                    initializer {
                        // The third argument binds resort additions to this group.
                        AddResortViewModel(
                            repository = container.resorts,
                            catalog = container.resortCatalog,
                            AddResortToGroup(
                                GroupResortAdder(container.resorts, container.groups),
                                container.groups,
                                route.id,
                            ),
                        )
                    }
                },
            )
            // Same as the station surface: leaving clears the search.
            ClearWhenClosed(addModel) { addModel.resetSearch() }
            // back is the shared callback that goes back.
            AddResortScreen(model = addModel, back = back)
        }
    }
}

/** Clears the station search once its screen leaves composition. */
@Composable
private fun ClearSearchWhenClosed(model: AddStationViewModel) {
    // A shorthand kept for the station add surfaces; resort surfaces call ClearWhenClosed
    // directly.
    ClearWhenClosed(model) { model.resetSearch() }
}
