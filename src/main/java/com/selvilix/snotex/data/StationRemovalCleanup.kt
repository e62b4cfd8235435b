package com.selvilix.snotex.data

// A station-typed wrapper around the shared [PlaceRemovalCleanup] engine,
// labelling its steps with "station".
class StationRemovalCleanup(private vararg val steps: Step) {
    // Each step is handed to the engine unchanged, in the same order.
    private val cleanup = PlaceRemovalCleanup(
        "station",
        *steps.map { PlaceRemovalCleanup.Step(it.name, it.run) }.toTypedArray(),
    )

    /**
     * Forwards the removed station's id to the engine built from the steps above and returns the
     * engine's result.
     */
    suspend operator fun invoke(stationId: String) = cleanup(stationId)

    /** One named cleanup action, run with the id of the removed station. */
    class Step(val name: String, val run: suspend (stationId: String) -> Unit)
}
