/*
 * Holds an immutable snapshot that joins the system's connectivity report with proof from real
 * requests, and derives a single connection state from both. Each system change bumps a generation
 * counter. Request results are applied only if they began under the current generation, which
 * discards stale outcomes. A troubled flag is set by non-online states and cleared by online ones,
 * which is how reconnection is detected.
 */
package com.selvilix.snotex.domain

data class NetworkReach(
  val system: Connectivity = Connectivity.UNKNOWN,
  val proof: RequestProof = RequestProof.NONE,
  val generation: Int = 0,
  val troubled: Boolean = false,
  val repliedAt: Long = 0L,
) {
  /** A truthfully unreachable service must not be mistaken for a phone/network outage. */
  val state: ConnectionState get() =
    when {
      // A reply overrides the system report, so the state is ONLINE even while the system says
      // OFFLINE.
      proof == RequestProof.REPLIED -> ConnectionState.ONLINE
      proof == RequestProof.UNREACHABLE ->
        if (system == Connectivity.ONLINE) ConnectionState.SERVICE_UNREACHABLE
        else ConnectionState.OFFLINE
      system == Connectivity.ONLINE -> ConnectionState.ONLINE
      system == Connectivity.OFFLINE -> ConnectionState.OFFLINE
      system == Connectivity.UNVERIFIED -> ConnectionState.NOT_VERIFIED
      else -> ConnectionState.UNKNOWN
    }

  val isOffline: Boolean get() = state == ConnectionState.OFFLINE

  fun withSystem(connectivity: Connectivity, replaced: Boolean = false): NetworkReach =
    if (connectivity != system || replaced) {
      // Building a fresh instance resets proof to NONE and repliedAt to 0 and keeps only troubled,
      // and the new generation makes in-flight requests stale.
      NetworkReach(connectivity, generation = generation + 1, troubled = troubled).remembered()
    } else this

  fun afterRequests(
    replied: Boolean,
    transportFailed: Boolean,
    startedAt: Int,
    began: Long = Long.MAX_VALUE,
    ended: Long = 0L,
  ): NetworkReach =
    if (isCurrent(startedAt)) {
      when {
        replied -> copy(proof = RequestProof.REPLIED, repliedAt = ended).remembered()
        // A failure downgrades a REPLIED proof only if its batch began at or after the last reply.
        // For example, with repliedAt 100 and began 90, the proof stays REPLIED, while the default
        // began of Long.MAX_VALUE always downgrades.
        transportFailed && (proof != RequestProof.REPLIED || began >= repliedAt) ->
          copy(proof = RequestProof.UNREACHABLE).remembered()
        else -> this
      }
    } else this

  /** Marks the reach as troubled unless it already is or the state is online. */
  fun afterSetAside(): NetworkReach =
    if (!troubled && state != ConnectionState.ONLINE) copy(troubled = true) else this

  fun isCurrent(startedAt: Int): Boolean = startedAt == generation

  /**
   * This is true only when the earlier snapshot was troubled and this one is online.
   */
  fun isReconnectionFrom(before: NetworkReach): Boolean =
    before.troubled && state == ConnectionState.ONLINE

  /**
   * The troubled flag stays set until the state is ONLINE, and an UNKNOWN state leaves it as it
   * was.
   */
  private fun remembered(): NetworkReach =
    when (state) {
      ConnectionState.ONLINE -> if (troubled) copy(troubled = false) else this
      ConnectionState.UNKNOWN -> this
      ConnectionState.OFFLINE,
      ConnectionState.SERVICE_UNREACHABLE,
      ConnectionState.NOT_VERIFIED -> if (!troubled) copy(troubled = true) else this
    }
}
