package com.selvilix.snotex

import android.content.Context
import com.selvilix.snotex.data.AppDiagnostics
import com.selvilix.snotex.data.ChecklistsRepository
import com.selvilix.snotex.data.CompareRepository
import com.selvilix.snotex.data.DiagnosticsRecorder
import com.selvilix.snotex.data.FeaturedGroup
import com.selvilix.snotex.data.FeaturedStations
import com.selvilix.snotex.data.FirstRunStarterPackages
import com.selvilix.snotex.data.ForecastRepository
import com.selvilix.snotex.data.GroupsRepository
import com.selvilix.snotex.data.NearbySnowRepository
import com.selvilix.snotex.data.PlaceRemovalCleanup
import com.selvilix.snotex.data.ResortCatalog
import com.selvilix.snotex.data.ResortsRepository
import com.selvilix.snotex.data.SnowRepository
import com.selvilix.snotex.data.StationRemovalCleanup
import com.selvilix.snotex.data.StationRemovals
import com.selvilix.snotex.data.StationTransactionManager
import com.selvilix.snotex.data.api.AxysWeatherSnowSource
import com.selvilix.snotex.data.api.OkHttpAxysWeatherClient
import com.selvilix.snotex.data.api.SnowDataSource
import com.selvilix.snotex.data.local.AppearancePreference
import com.selvilix.snotex.data.local.CatalogScopePreference
import com.selvilix.snotex.data.local.ChecklistResetPreference
import com.selvilix.snotex.data.local.DashboardFilterPreference
import com.selvilix.snotex.data.local.DiagnosticsExportStore
import com.selvilix.snotex.data.local.DiagnosticsPreference
import com.selvilix.snotex.data.local.FileDiagnosticsLogStore
import com.selvilix.snotex.data.local.MonitoredStores
import com.selvilix.snotex.data.local.OnboardingPreference
import com.selvilix.snotex.data.local.StorageDomain
import com.selvilix.snotex.data.local.StorageHealth
import com.selvilix.snotex.data.local.diagnosticsPreferenceStore
import com.selvilix.snotex.data.local.stationTransactionStore
import com.selvilix.snotex.data.weather.OkHttpNwsClient
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.ui.DashboardGroupFilter
import com.selvilix.snotex.ui.ResortSources
import com.selvilix.snotex.ui.SystemConnectivity
import com.selvilix.snotex.util.AppLog
import java.io.File
import java.time.Clock
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The composition root: lazily builds the app's shared instances once per
 * container and wires them together with the Android file system.
 */
class AppContainer(private val context: Context) {
    /** The clock shared by every component; the system default zone. */
    val clock: Clock = Clock.systemDefaultZone()

    /** The app's data directory under the files dir. */
    private val dir: File by lazy { File(context.filesDir, "snotex") }

    /** One store set shared by every repository. */
    private val stores: MonitoredStores by lazy { MonitoredStores(dir) }

    /** Health across the monitored stores. */
    val storageHealth: StorageHealth get() = stores.health

    /**
     * Domains whose user-authored data is currently unreadable, derived from
     * each owning repository's state.
     */
    val authoredDataUnreadable: Flow<Set<StorageDomain>> by lazy {
        // Collecting this forces all five repositories to be built. combine emits nothing until
        // every one of the five state flows has produced a value.
        combine(
            repository.state,
            groups.state,
            resorts.state,
            compare.state,
            checklists.state,
        ) { stations, groupsState, resortsState, compareState, checklistsState ->
            buildSet {
                if (stations.savedStationsUnreadable) add(StorageDomain.STATIONS)
                if (groupsState.unreadable) add(StorageDomain.GROUPS)
                if (resortsState.unreadable) add(StorageDomain.RESORTS)
                if (compareState.unreadable) add(StorageDomain.COMPARE)
                if (checklistsState.unreadable) add(StorageDomain.CHECKLISTS)
            }
        }
    }

    /** The catalog scope preference. */
    val catalogScope: CatalogScopePreference by lazy {
        CatalogScopePreference(stores.scope)
    }

    /** The user's appearance preference. */
    val appearance: AppearancePreference by lazy {
        AppearancePreference(stores.appearance)
    }

    /** Diagnostic recording and export. */
    val diagnostics: AppDiagnostics by lazy {
        // The log file lives under the cache dir, so the system may clear it independently of the
        // app's data directory.
        val logStore = FileDiagnosticsLogStore(
            file = File(File(context.cacheDir, "snotex-diagnostics"), "diagnostics.jsonl"),
        )
        // A single daemon thread for diagnostics disk I/O.
        val executor: Executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "snotex-diagnostics").apply { isDaemon = true }
        }
        val exportStore = DiagnosticsExportStore(
            folder = File(context.cacheDir, "snotex-diagnostics-exports"),
            clock = clock,
        )
        AppDiagnostics(
            BuildConfig.DIAGNOSTICS_AVAILABLE,
            DiagnosticsPreference(diagnosticsPreferenceStore(dir)),
            DiagnosticsRecorder(BuildConfig.DIAGNOSTICS_AVAILABLE, logStore, clock, executor),
            logStore,
            exportStore,
        )
    }

    /**
     * Binding to repository builds the station repository on first access to groups. Only
     * repository's cleanup lambdas refer back to groups, so there is no construction cycle.
     */
    val groups: GroupsRepository by lazy { GroupsRepository(stores.groups).also { it.bindStationOwner(repository) } }

    val compare: CompareRepository by lazy {
        // Both predicates read the current state value at call time, so the answer changes as
        // stations and resorts change. resorts is built only on the first resort check.
        CompareRepository(
            stores.compare,
            { stationId -> repository.state.value.entries.any { it.station.id == stationId } },
            { resortId -> resorts.state.value.resorts.any { it.id == resortId } },
        ).also { it.bindStationOwner(repository) }
    }

    val checklists: ChecklistsRepository by lazy { ChecklistsRepository(stores.checklists, clock) }

    val checklistReset: ChecklistResetPreference by lazy { ChecklistResetPreference(stores.checklistReset) }

    /** The dashboard's persisted filter. */
    val dashboardFilter: DashboardFilterPreference by lazy { DashboardFilterPreference(stores.dashboardFilter) }

    /** The dashboard's group scope, alongside the station filter. */
    val dashboardGroupFilter: DashboardGroupFilter by lazy { DashboardGroupFilter(groups, dashboardFilter) }

    /** First-run completion, persisted. */
    val onboarding: OnboardingPreference by lazy { OnboardingPreference(stores.onboarding) }

    /**
     * First-run starter packages. The check passed in reports whether any
     * user data file already exists on disk.
     */
    val firstRun: FirstRunStarterPackages by lazy {
        // The check suspends and does its file lookups on the IO dispatcher. Any one listed file
        // being present counts as existing user data.
        FirstRunStarterPackages(repository, onboarding, featuredGroups) {
            withContext(Dispatchers.IO) {
                listOf(
                    "saved_resorts.v1.json",
                    "groups.v1.json",
                    "compare_slots.v1.json",
                    "checklists.v1.json",
                    "checklist_reset.v1.json",
                ).any { File(dir, it).exists() }
            }
        }
    }

    /** The app's snow data source, backed by the weather service client. */
    private val snowSource: SnowDataSource by lazy {
        AxysWeatherSnowSource(
            client = OkHttpAxysWeatherClient(
                baseUrl = System.getProperty("snotex.snowApiUrl") ?: "https://api.weather.example",
                userAgent = "SnoTeX-Android/1.0.0",
            ),
            clock = clock,
        )
    }

    /** Transaction persistence for station removal. */
    private val stationTransactions: StationTransactionManager by lazy {
        // StationTransactionManager needs groups and compare, which in turn need repository. It is
        // therefore reached only through the coordinator lambda passed to SnowRepository.
        StationTransactionManager(
            store = stationTransactionStore(dir),
            groups = groups,
            compare = compare,
            io = Dispatchers.IO,
        )
    }

    /**
     * Cleanup steps and the transaction coordinator are lambdas, so groups, compare and
     * stationTransactions are resolved only when used. Resolving them here would re-enter this
     * lazy, since groups and compare bind to repository.
     */
    val repository: SnowRepository by lazy {
        SnowRepository(
            source = snowSource,
            saved = stores.stations,
            observations = stores.observations,
            catalogCache = stores.catalog,
            clock = clock,
            // A removed station is stripped from groups and Compare.
            onStationRemoved = StationRemovalCleanup(
                StationRemovalCleanup.Step("groups") { stationId ->
                    groups.removePlace(PlaceType.STATION, stationId)
                },
                StationRemovalCleanup.Step("Compare") { stationId ->
                    compare.removeStation(stationId)
                },
            )::invoke,
            transactionManager = { stationTransactions },
        )
    }

    /** Shared station-removal orchestrator. */
    val stationRemovals: StationRemovals by lazy { StationRemovals(repository, groups, compare) }

    /** The bundled resort catalog, read once on first access. */
    val resortCatalog: List<Resort> by lazy {
        // Any exception, not only a missing asset, yields an empty list. The failure is cached by
        // the lazy, so the read is not retried for this container.
        try {
            context.assets.open("resorts_seed.json")
                .bufferedReader().use { ResortCatalog.parse(it.readText()) }
        } catch (e: Exception) {
            // A missing or unparseable seed degrades to an empty catalog.
            AppLog.e("AppContainer", "The resort catalog could not be loaded", e)
            emptyList()
        }
    }

    /**
     * Its first access also triggers the resortCatalog asset read on the calling thread. After a
     * load failure the repository starts with an empty catalog.
     */
    val resorts: ResortsRepository by lazy {
        ResortsRepository(
            stores.resorts,
            resortCatalog,
            // A removed resort is stripped from groups and Compare.
            onResortRemoved = PlaceRemovalCleanup(
                "resort",
                PlaceRemovalCleanup.Step("groups") { id ->
                    groups.removePlace(PlaceType.RESORT, id)
                },
                PlaceRemovalCleanup.Step("Compare") { id ->
                    compare.removePlace(ComparePlace(PlaceType.RESORT, id))
                },
            )::invoke,
        )
    }

    val forecasts: ForecastRepository by lazy {
        ForecastRepository(
            client = OkHttpNwsClient(
                userAgent = "SnoTeX-Android/1.0.0 (https://app.example; support@app.example)",
                clock = clock,
                baseUrl = System.getProperty("snotex.nwsApiUrl") ?: OkHttpNwsClient.BASE_URL,
            ),
            store = stores.forecasts,
            clock = clock,
        )
    }

    /** The system connectivity source. */
    val connectivity: SystemConnectivity by lazy {
        // Every connectivity report is forwarded to the station repository, so the first access
        // here also builds repository.
        SystemConnectivity(context) { report ->
            repository.onConnectivityChanged(report.connectivity, report.replaced)
        }
    }

    /** Apparent snow around each resort. */
    val nearbySnow: NearbySnowRepository by lazy {
        // This shares the same snowSource instance and station repository as SnowRepository rather
        // than creating its own client.
        NearbySnowRepository(
            snowSource,
            repository,
            stores.nearby,
            clock,
        )
    }

    /** The resort detail's data sources. */
    val resortSources: ResortSources by lazy {
        // Building this forces resorts, nearbySnow, forecasts and repository, along with
        // everything those pull in.
        ResortSources(resorts, nearbySnow, forecasts, repository)
    }

    /**
     * The bundled featured station groups, parsed once from a local asset. A
     * missing or unparseable asset degrades to no featured groups.
     */
    val featuredGroups: List<FeaturedGroup> by lazy {
        // Same fallback as resortCatalog. An empty list is cached for the container's lifetime,
        // and first-run packages then see no featured groups.
        try {
            context.assets.open("featured_station_groups.json")
                .bufferedReader().use { FeaturedStations.parse(it.readText()) }
        } catch (error: Exception) {
            AppLog.e("AppContainer", "Featured stations could not be loaded", error)
            emptyList()
        }
    }

    /**
     * Loads every store, then inspects the store set off the main thread.
     */
    suspend fun inspectSettingsStorage() {
        // Loads run one after another, each finishing before the next starts. Store inspection
        // runs only after all six have returned.
        repository.loadIfNeeded()
        groups.loadIfNeeded()
        resorts.loadIfNeeded()
        compare.loadIfNeeded()
        checklists.loadIfNeeded()
        forecasts.loadIfNeeded()
        // Inspection touches the disk, so it is moved to the IO dispatcher whatever dispatcher the
        // caller uses.
        withContext(Dispatchers.IO) { stores.inspect() }
    }
}
