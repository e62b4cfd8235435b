package com.selvilix.snotex.data

import com.selvilix.snotex.data.api.AxysWeatherSnowSource
import com.selvilix.snotex.data.api.OkHttpAxysWeatherClient
import com.selvilix.snotex.data.local.MonitoredStores
import com.selvilix.snotex.data.local.stationTransactionStore
import com.selvilix.snotex.data.weather.OkHttpNwsClient
import com.selvilix.snotex.domain.ComparePlace
import com.selvilix.snotex.domain.PlaceType
import com.selvilix.snotex.domain.Resort
import com.selvilix.snotex.domain.Station
import com.selvilix.snotex.domain.StationId
import com.selvilix.snotex.domain.Units
import com.selvilix.snotex.testing.FakeWeatherServer
import java.io.File
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers

/** A clock that stands still until a test moves it. */
class TestClock(var now: Instant, private val zone: ZoneId = ZoneOffset.UTC) : Clock() {
    override fun instant(): Instant = now
    override fun getZone(): ZoneId = zone
    override fun withZone(zone: ZoneId): Clock = TestClock(now, zone)
    fun advance(by: Duration) { now += by }
}

/** Makes the next save of [fileName] in [dir] fail: its temporary file's place is taken by a folder. */
fun blockWrites(dir: File, fileName: String) {
    File(dir, "$fileName.tmp").mkdirs()
    File(dir, "$fileName.tmp/blocker").createNewFile()
}

/** The data layer wired the way AppContainer wires it, over [dir], the fake services and [clock]. */
class DataHarness(
    val dir: File,
    val server: FakeWeatherServer,
    val clock: Clock,
    private val resortCatalog: List<Resort> = emptyList(),
) {
    private val stores = MonitoredStores(dir)
    private val source = AxysWeatherSnowSource(OkHttpAxysWeatherClient(server.url, "SnoTeX-Test"), clock)

    val groups: GroupsRepository by lazy { GroupsRepository(stores.groups).also { it.bindStationOwner(repository) } }

    val compare: CompareRepository by lazy {
        CompareRepository(
            stores.compare,
            { stationId -> repository.state.value.entries.any { it.station.id == stationId } },
            { resortId -> resorts.state.value.resorts.any { it.id == resortId } },
        ).also { it.bindStationOwner(repository) }
    }

    val checklists: ChecklistsRepository by lazy { ChecklistsRepository(stores.checklists, clock) }

    private val stationTransactions by lazy {
        StationTransactionManager(store = stationTransactionStore(dir), groups = groups, compare = compare, io = Dispatchers.IO)
    }

    val repository: SnowRepository by lazy {
        SnowRepository(
            source = source,
            saved = stores.stations,
            observations = stores.observations,
            catalogCache = stores.catalog,
            clock = clock,
            onStationRemoved = StationRemovalCleanup(
                StationRemovalCleanup.Step("groups") { groups.removePlace(PlaceType.STATION, it) },
                StationRemovalCleanup.Step("Compare") { compare.removeStation(it) },
            )::invoke,
            transactionManager = { stationTransactions },
        )
    }

    val stationRemovals: StationRemovals by lazy { StationRemovals(repository, groups, compare) }

    val resorts: ResortsRepository by lazy {
        ResortsRepository(
            stores.resorts,
            resortCatalog,
            onResortRemoved = PlaceRemovalCleanup(
                "resort",
                PlaceRemovalCleanup.Step("groups") { groups.removePlace(PlaceType.RESORT, it) },
                PlaceRemovalCleanup.Step("Compare") { compare.removePlace(ComparePlace(PlaceType.RESORT, it)) },
            )::invoke,
        )
    }

    val forecasts: ForecastRepository by lazy {
        ForecastRepository(OkHttpNwsClient("SnoTeX-Test", clock, server.url), stores.forecasts, clock)
    }

    val nearby: NearbySnowRepository by lazy { NearbySnowRepository(source, repository, stores.nearby, clock) }

    /** The catalog's station for a fake site id such as `1050-CO-SNTL`, as the catalog maps it. */
    fun station(siteId: String): Station {
        val site = server.sites.first { it.id == siteId }
        return Station(
            StationId.tripletFromCanonical(site.id), site.name, site.id.split("-")[1], Units.feetFromMeters(site.elevationMeters),
            site.latitude, site.longitude, "SNTL", FakeWeatherServer.ZONE.id,
        )
    }

    /** The same files opened again, as after a process restart. */
    fun restart(catalog: List<Resort> = resortCatalog) = DataHarness(dir, server, clock, catalog)
}
