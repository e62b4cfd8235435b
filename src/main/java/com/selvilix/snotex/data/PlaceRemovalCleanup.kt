package com.selvilix.snotex.data

import com.selvilix.snotex.util.AppLog
import java.util.concurrent.CancellationException

/**
 * A "remove this place" cleanup made of named steps. Each step carries a display [Step.name] for the log and a
 * [Step.run] that performs that one clear; each step is isolated, so one failing step is logged (tagged TAG
 * with [placeName] and [Step.name]) and the remaining steps still run.
 */
class PlaceRemovalCleanup(
    private val placeName: String,
    private vararg val steps: Step,
) {
    class Step(val name: String, val run: suspend (String) -> Unit)

    suspend operator fun invoke(placeId: String) {
        /**
         * Steps run in the order they were passed, and each one gets the same placeId.
         */
        for (step in steps) {
            try {
                step.run(placeId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled removal stops here, rather than
                // being logged as a failed step while the later steps still run.
                throw e
            } catch (e: Exception) {
                AppLog.e(
                    TAG,
                    "Could not clean up ${step.name} after a $placeName was removed",
                    e,
                )
            }
        }
    }

    private companion object {
        const val TAG = "PlaceRemoval"
    }
}
