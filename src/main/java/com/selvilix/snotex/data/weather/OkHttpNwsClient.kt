package com.selvilix.snotex.data.weather

import com.selvilix.snotex.data.api.await
import com.selvilix.snotex.domain.Coordinates
import com.selvilix.snotex.domain.NwsForecastDocument
import com.selvilix.snotex.domain.NwsSevenDayDocument
import com.selvilix.snotex.domain.RefreshFailure
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Clock
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The real [NwsClient], over OkHttp and the NWS api. It fetches the [NwsParsing] format documents
 * and parses them to the domain types; it caches nothing and holds no state beyond its collaborators.
 *
 * When following the point's forecast links, a link pointing anywhere but the configured api is
 * treated as unreadable rather than requested, so the request cannot be sent to another host.
 *
 * A 404 response may carry a problem document saying the coordinates are invalid. We read that body
 * on the way to the error and surface it as [NwsException.invalidPoint]. Any other non-2xx status
 * throws a plain [RefreshFailure.Http].
 *
 * [IOException]s from the request or from reading the response body map to
 * [RefreshFailure.Network]; if the coroutine was cancelled meanwhile, the cancellation is rethrown
 * instead. The injected [clock] supplies the instant the parsed forecasts are judged against.
 */
class OkHttpNwsClient(
    private val userAgent: String,
    private val clock: Clock,
    baseUrl: String = BASE_URL,
    callFactory: Call.Factory? = null,
) : NwsClient {

    // The configured base host, as an `HttpUrl` so the absolute links NWS returns can be compared
    // by scheme/host/port. A malformed base throws at construction.
    private val base: HttpUrl = baseUrl.toHttpUrl()
    /**
     * An injected factory replaces this client entirely, so its timeouts and retry setting do not
     * apply.
     */
    private val calls: Call.Factory = callFactory ?: defaultClient()

    /**
     * Fetches `/points/{x},{y}`, parses the links, and throws [NwsException.invalidPoint] when NWS
     * reports these coordinates invalid.
     */
    override suspend fun point(coordinates: Coordinates): NwsPoint {
        val url =
            base.newBuilder()
                .addPathSegment("points")
                .addPathSegment(pointPath(coordinates))
                .build()
        return NwsParsing.point(fetch(url))
    }

    /** Fetches the point's hourly forecast and parses it on the default dispatcher. */
    override suspend fun hourlyForecast(point: NwsPoint): NwsForecastDocument {
        // The link points at the NWS api we configured; refuse to follow one that does not rather than
        // turning NWS's own answer into a request to wherever it named.
        val url =
            nwsApiUrl(point.forecastHourlyUrl)
                ?: throw NwsException(RefreshFailure.Unreadable, "The point's hourly forecast is not an NWS API address")
        val body = fetch(url)
        // Parsing is CPU work, so it runs on Default after the fetch has finished on IO.
        return withContext(Dispatchers.Default) {
            NwsParsing.hourly(body, clock.instant(), point.timeZoneId)
        }
    }

    /** As [hourlyForecast], but of the point's seven-day forecast. */
    override suspend fun sevenDayForecast(point: NwsPoint): NwsSevenDayDocument {
        // A point that names no seven-day link is unusable, which the client signals as an unreadable
        // response.
        val link =
            point.forecastUrl ?: throw NwsException(RefreshFailure.Unreadable, "The point names no seven-day forecast")
        val url =
            nwsApiUrl(link)
                ?: throw NwsException(RefreshFailure.Unreadable, "The point's forecast is not an NWS API address")
        val body = fetch(url)
        return withContext(Dispatchers.Default) {
            NwsParsing.sevenDay(body, clock.instant(), point.timeZoneId)
        }
    }

    /**
     * The address at [address] parsed as an `HttpUrl`, but only when it is an address on the configured
     * api. Comparing scheme, host and port — rather than reading the link's own authority to decide
     * where to send the request — is what keeps NWS's link from naming a host of its choosing.
     */
    private fun nwsApiUrl(address: String): HttpUrl? {
        // A malformed link or a non-http(s) link yields null and so surfaces as unreadable.
        val url = address.toHttpUrlOrNull() ?: return null
        // OkHttp fills in the scheme's default port, so an explicit `:443` on an https link still
        // matches a base that omits it.
        return if (url.scheme == base.scheme && url.host == base.host && url.port == base.port) url else null
    }

    // MARK: - HTTP

    private suspend fun fetch(url: HttpUrl): String {
        val request =
            Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept", "application/geo+json")
                .get()
                .build()

        val response =
            try {
                calls.newCall(request).await()
            } catch (e: IOException) {
                // OkHttp reports a cancelled call as an IOException, so if the coroutine was
                // cancelled this rethrows the cancellation rather than reporting it as a network
                // failure.
                coroutineContext.ensureActive()
                throw NwsException(RefreshFailure.Network, "Request failed (${e::class.simpleName})", e)
            }

        // `use` closes the response on every path, including the throw for a non-2xx status, so
        // the 404 body has to be read inside this block.
        return response.use { resp ->
            if (resp.code !in 200..299) {
                val failure = RefreshFailure.Http(resp.code)
                // A 404 may explain itself in its body; read that explanation before the response closes.
                throw NwsException(
                    failure,
                    "HTTP ${resp.code}",
                    invalidPoint = resp.code == 404 && isInvalidPoint(resp),
                )
            }
            // A response without a body counts as unreadable, not as a network failure.
            val body = resp.body ?: throw NwsException(RefreshFailure.Unreadable, "Empty response body")
            try {
                // The whole body is read into memory; the blocking read runs on the IO dispatcher
                // so the caller's thread never waits on the socket.
                withContext(Dispatchers.IO) { body.string() }
            } catch (e: IOException) {
                // A failure reading the body is a failure to talk to NWS.
                coroutineContext.ensureActive()
                throw NwsException(RefreshFailure.Network, "Reading the response failed (${e::class.simpleName})", e)
            }
        }
    }

    /**
     * Reads [response]'s body best-effort and reports whether it names the coordinates invalid. A body
     * that cannot be read simply is not recognised: the failure surfaces as an ordinary HTTP failure
     * instead.
     */
    private suspend fun isInvalidPoint(response: Response): Boolean =
        try {
            val body = response.body?.let { withContext(Dispatchers.IO) { it.string() } }
            // No body, or a body that is not the invalid-point problem, leaves the 404 an ordinary
            // HTTP failure.
            body?.let(NwsParsing::isInvalidPointProblem) ?: false
        } catch (e: IOException) {
            // A read interrupted by cancellation must still cancel, not quietly answer false.
            coroutineContext.ensureActive()
            false
        }

    /**
     * `fourPlaces(-104.99995)` rounds HALF_UP away from zero to `-105.0000`. Stripping the zeros
     * gives `1.05E+2` in scientific form, which `toPlainString` turns back into `-105`.
     */
    companion object {
        /** The production api. */
        const val BASE_URL = "https://api.weather.gov"

        /**
         * The `/points` path segment for [coordinates]: latitude and longitude to four decimal places,
         * comma-separated.
         */
        fun pointPath(coordinates: Coordinates): String =
            "${fourPlaces(coordinates.latitude)},${fourPlaces(coordinates.longitude)}"

        /** [value] to four decimals with trailing zeros dropped: `39.7456`, and `37` for a whole one. */
        private fun fourPlaces(value: Double): String =
            BigDecimal
                .valueOf(value) // shortest round-trip form, so 39.7456 stays 39.7456
                .setScale(4, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString() // never scientific notation

        /**
         * Each connect, read or write phase may take 12 seconds, but `callTimeout` caps the whole
         * call at 20. A timeout arrives as an IOException, and so as a network failure.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                // A single attempt; no retry on connection failure.
                .retryOnConnectionFailure(false)
                .build()
    }
}
