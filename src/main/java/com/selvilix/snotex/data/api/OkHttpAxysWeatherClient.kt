/*
 * Fetches a station catalog, latest readings and daily or hourly observation series over HTTP GET,
 * and decodes the JSON into DTOs. Each public method builds an HttpUrl from the parsed base and
 * hands it, with a serializer, to get. get calls fetchBody to send the request and sort the status
 * codes, then decodes the text. Failures surface as SnowDataException with a Kind, and
 * notFoundKind reads a 404 body to tell a missing station from an unmatched route. The call
 * factory is either injected or built once per instance by the companion.
 */
package com.selvilix.snotex.data.api

import java.io.IOException
import java.net.HttpURLConnection
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp + kotlinx.serialization [AxysWeatherClient]. Decoding runs on `Dispatchers.Default`;
 * transport on OkHttp's own pool, body reads on `Dispatchers.IO`.
 *
 * [baseUrl] and [userAgent] are plain injected values; no auth is done here.
 */
class OkHttpAxysWeatherClient(
    baseUrl: String,
    private val userAgent: String,
    callFactory: Call.Factory? = null,
) : AxysWeatherClient {
    /**
     * toHttpUrl throws IllegalArgumentException on an unparsable baseUrl, so a bad value fails at
     * construction rather than on the first request.
     */
    private val base: HttpUrl = baseUrl.toHttpUrl()

    /**
     * An injected Call.Factory lets callers share one client or substitute a fake; without one,
     * each instance builds its own client with the companion's timeouts.
     */
    private val calls: Call.Factory = callFactory ?: defaultClient()

    override suspend fun stations(): StationCatalogDto = get(url("v1/snotel/stations"), StationCatalogDto.serializer())

    override suspend fun latest(canonicalId: String): LatestDto =
        get(url("v1/snotel/stations/$canonicalId/latest"), LatestDto.serializer())

    override suspend fun observations(canonicalId: String, elementCode: String, start: LocalDate, end: LocalDate): ObservationSeriesDto =
        get(
            base.newBuilder()
                .addPathSegments("v1/snotel/stations/$canonicalId/observations")
                .addQueryParameter("element", elementCode)
                .addQueryParameter("start", start.toString())
                .addQueryParameter("end", end.toString())
                .build(),
            ObservationSeriesDto.serializer(),
        )

    override suspend fun hourlyObservations(canonicalId: String, elementCode: String, hours: Int): HourlySeriesDto =
        get(
            base.newBuilder()
                .addPathSegments("v1/snotel/stations/$canonicalId/observations/hourly")
                .addQueryParameter("element", elementCode)
                .addQueryParameter("hours", AxysWeatherClient.clampedHourlyHours(hours).toString())
                .build(),
            HourlySeriesDto.serializer(),
        )

    /**
     * addPathSegments splits the path on '/' and appends each piece after any segments already in
     * base.
     */
    private fun url(path: String): HttpUrl = base.newBuilder().addPathSegments(path).build()

    private suspend fun <T> get(url: HttpUrl, serializer: KSerializer<T>): T {
        val body = fetchBody(url)
        return try {
            // Only decoding is inside this try, so SnowDataExceptions from fetchBody pass through
            // unchanged, while kotlinx.serialization's SerializationException, a subclass of
            // IllegalArgumentException, becomes MALFORMED.
            withContext(Dispatchers.Default) { axysWeatherJson.decodeFromString(serializer, body) }
        } catch (e: IllegalArgumentException) {
            throw SnowDataException(SnowDataException.Kind.MALFORMED, "Response did not match the expected shape (${e::class.simpleName})", cause = e)
        }
    }

    private suspend fun fetchBody(url: HttpUrl): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .get()
            .build()
        val response =
            try {
                calls.newCall(request).await()
            } catch (e: IOException) {
                // ensureActive throws CancellationException if the coroutine was cancelled, so a
                // cancellation that surfaced as an IOException stays a cancellation instead of
                // becoming TRANSPORT.
                coroutineContext.ensureActive()
                throw SnowDataException(SnowDataException.Kind.TRANSPORT, "Request failed (${e::class.simpleName})", cause = e)
            }
        // use closes the response on every exit, including the throws from the status check below.
        response.use { r ->
            val code = r.code
            when {
                // Any 2xx, 204 included, falls through to the body read.
                code in 200..299 -> Unit
                // Malformed request.
                code == HttpURLConnection.HTTP_BAD_REQUEST -> throw SnowDataException(SnowDataException.Kind.BAD_REQUEST, "HTTP $code", code)
                // A 404 is either an unknown station (NOT_FOUND) or an unmatched route
                // (ROUTE_NOT_FOUND), told apart by the error body.
                code == HttpURLConnection.HTTP_NOT_FOUND -> throw SnowDataException(notFoundKind(r), "HTTP $code", code)
                else -> throw SnowDataException(SnowDataException.Kind.SERVER, "HTTP $code", code)
            }
            val serverBody = r.body ?: throw SnowDataException(SnowDataException.Kind.MALFORMED, "Empty response body")
            return try {
                // string() buffers the whole body into memory, which is why it runs on the IO
                // dispatcher.
                withContext(Dispatchers.IO) { serverBody.string() }
            } catch (e: IOException) {
                coroutineContext.ensureActive()
                throw SnowDataException(SnowDataException.Kind.TRANSPORT, "Reading the response failed (${e::class.simpleName})", cause = e)
            }
        }
    }

    /**
     * Tells the two 404 meanings apart: an `error` code of [STATION_NOT_FOUND] in the body means
     * [SnowDataException.Kind.NOT_FOUND]; anything else (another code, an absent code, or an
     * unreadable body) means [SnowDataException.Kind.ROUTE_NOT_FOUND].
     */
    private suspend fun notFoundKind(response: Response): SnowDataException.Kind {
        val body =
            try {
                withContext(Dispatchers.IO) { response.body?.string() }
            } catch (e: IOException) {
                coroutineContext.ensureActive()
                // A failed read gives a null body, which ends as ROUTE_NOT_FOUND below.
                null
            }
        val code =
            body?.let {
                try {
                    axysWeatherJson.decodeFromString(ErrorBodyDto.serializer(), it).error
                } catch (e: IllegalArgumentException) {
                    null // Not the error body shape — treated as a routing miss.
                }
            }
        return if (code == STATION_NOT_FOUND) SnowDataException.Kind.NOT_FOUND else SnowDataException.Kind.ROUTE_NOT_FOUND
    }

    private companion object {
        // Internal error code — never rendered to the UI.
        const val STATION_NOT_FOUND = "station_not_found"

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false) // no silent retries
                .build()
    }
}
