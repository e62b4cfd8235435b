package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.SlopeAngle

/**
 * The Slope Angle screen copy, in one place.
 *
 * It states what the angle is (an orientation reading from the phone, not terrain measured on
 * the slope) and reuses [StationDetailSafety] so this screen and the rest of the tool say the
 * same thing about the Avalanche Center.
 */
object SlopeAngleContent {

    /** The tool entry and screen title. */
    const val TITLE: String = "Slope Angle"

    /** What the value is, and what it is not. */
    const val WHAT_IT_IS: String =
        "This is the angle of the phone, measured by its motion sensor and shown in whole " +
            "degrees. A phone case, uneven snow or how the phone sits on the surface can change it."

    /** The reason a slope angle can never stand in for the whole forecast. */
    const val WHAT_IT_IS_NOT: String =
        "It is not a measurement of the terrain and not an avalanche forecast. A slope angle on " +
            "its own does not tell you whether a slope is safe."

    /** How to hold the phone for a reading. */
    const val HINT: String =
        "Lay the phone flat on the slope surface for best results."

    /** Shown while the sensor has not produced a first reading. */
    const val STATUS_WAITING: String = "Waiting for the motion sensor"

    /** Shown once a reading is arriving. */
    const val STATUS_RUNNING: String = "Running"

    /** Shown when the phone has no usable motion sensor. */
    const val STATUS_UNAVAILABLE: String = "This phone has no motion sensor the tool can use"

    /** The em dash a value shows before there is a reading to read. */
    const val NO_VALUE: String = "\u2014"

    /** Shown in place of a value when the phone has no sensor at all. */
    const val UNAVAILABLE: String = "Unavailable"

    /** Section titles. */
    const val LIVE_DATA_TITLE: String = "Live sensor data"
    const val ABOUT_TITLE: String = "About this reading"

    /** The label for the shared Data Sources & Safety section. */
    const val DATA_SOURCES_LABEL: String = "Data Sources & Safety"

    /**
     * The safety warning, pulled from the same [DataSourcesContent] every other place shows it,
     * so it cannot drift.
     */
    val SAFETY: String =
        DataSourcesContent.sections.first { it.id == "safety" }.paragraphs
            .first { it.startsWith("Do not use SnoTeX as the sole basis") }

    /** The Avalanche Center for the slope-specific forecast, for the link button. */
    val AVALANCHE_CENTER: DataSourcesLink = StationDetailSafety.AVALANCHE_CENTER

    /** The values the screen shows for a reading. Never invented: a missing reading is as-is. */
    fun model(reading: SlopeReading): SlopeAngleModel = when (reading) {
        // With no sensor the headline says Unavailable in words, but pitch and roll show only the
        // dash. The spoken text names the state so a screen reader does not read out a bare
        // placeholder.
        SlopeReading.Unavailable -> SlopeAngleModel(
            angleText = UNAVAILABLE,
            angleSpoken = "Slope angle unavailable",
            pitchText = NO_VALUE,
            rollText = NO_VALUE,
            statusText = STATUS_UNAVAILABLE,
        )

        // Before the first sample the angle is a dash rather than zero, so an unmeasured slope
        // never looks flat. The spoken line and the status both say that no measurement exists
        // yet.
        SlopeReading.Waiting -> SlopeAngleModel(
            angleText = NO_VALUE,
            angleSpoken = "Slope angle not measured yet",
            pitchText = NO_VALUE,
            rollText = NO_VALUE,
            statusText = STATUS_WAITING,
        )

        is SlopeReading.Live -> {
            // The whole-degree value is computed once, so the spoken number and the singular or
            // plural choice always agree. A value of 1 gives "1 degree" and 2 gives "2 degrees".
            val whole = SlopeAngle.wholeDegrees(reading.angle.slopeDegrees)
            // Angle, pitch and roll all come from the same reading, so the three values shown
            // always belong to one sample.
            SlopeAngleModel(
                angleText = SlopeAngle.degreesText(reading.angle.slopeDegrees),
                // Spoken in whole degrees, with the singular for exactly one degree.
                angleSpoken = "Slope angle $whole ${if (whole == 1) "degree" else "degrees"}",
                pitchText = SlopeAngle.degreesText(reading.angle.pitchDegrees),
                rollText = SlopeAngle.degreesText(reading.angle.rollDegrees),
                statusText = STATUS_RUNNING,
            )
        }
    }
}
