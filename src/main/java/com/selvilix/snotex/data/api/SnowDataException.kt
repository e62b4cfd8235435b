package com.selvilix.snotex.data.api

/**
 * Failures from the snow-data API. [kind] lets callers branch without parsing
 * messages; [statusCode] carries the HTTP status where there is one.
 */
class SnowDataException(
    val kind: Kind,
    message: String,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * ROUTE_NOT_FOUND is separate from NOT_FOUND so callers can tell a missing resource from an
     * endpoint that does not exist, and handle each differently.
     */
    enum class Kind {
        /** Network/transport failure. */
        TRANSPORT,

        /** The request was rejected as malformed. */
        BAD_REQUEST,

        /** The requested resource was not found. */
        NOT_FOUND,

        /** The endpoint/route itself doesn't exist. */
        ROUTE_NOT_FOUND,

        /** The server or its upstream source failed. */
        SERVER,

        /** Response could not be decoded into the expected shape. */
        MALFORMED,
    }
}
