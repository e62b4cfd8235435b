package com.selvilix.snotex.presentation

import com.selvilix.snotex.domain.RefreshFailure

/**
 * Text for the data sources screen: the sections in display order, followed
 * by external links.
 */
internal object DataSourcesContent {
    /** In display order. */
    val sections: List<DataSourcesSection> = listOf(
        DataSourcesSection(
            id = "safety",
            title = "Safety",
            paragraphs = listOf(
                "SnoTeX is an information tool. It is not an avalanche or " +
                    "backcountry hazard forecast. Snow and weather data can be " +
                    "delayed, incomplete or inaccurate, and an observation is " +
                    "not a guarantee of safe conditions.",
                "Do not use SnoTeX as the sole basis for any safety decision. " +
                    "Check your local avalanche center's forecast, carry and " +
                    "know how to use rescue gear, and use your own judgment.",
            ),
        ),
        DataSourcesSection(
            id = "snotel",
            title = "SNOTEL station observations",
            paragraphs = listOf(
                "Snow depth, snow water equivalent and temperature come from " +
                    "SNOTEL stations operated by the USDA Natural Resources " +
                    "Conservation Service (NRCS). SnoTeX receives them through " +
                    "NimbusFeed, a service operated by Northwind Data Co.",
                "A station measures conditions at its own site, not at the " +
                    "place you plan to ride or ski. Snow can differ a lot over " +
                    "short distances.",
                "SNOTEL data are provisional and subject to revision regardless " +
                    "of quality-assurance level, and SNOTEL air temperature has " +
                    "a known bias. NRCS states that its data are released on " +
                    "condition that neither NRCS nor the United States " +
                    "Government may be held liable for any damages resulting " +
                    "from its use.",
            ),
        ),
        DataSourcesSection(
            id = "resort",
            title = "Resort conditions",
            paragraphs = listOf(
                "SnoTeX does not display snow figures reported by resorts. A " +
                    "resort screen shows weather from the National Weather " +
                    "Service and snow from a nearby SNOTEL station that reports " +
                    "snow depth, labeled with that station's name and distance " +
                    "— not the resort's own measurement.",
                "Each resort screen links to the resort's own website and, " +
                    "where SnoTeX has one, its official report page. The " +
                    "resort is the authority for its own snow report, lift " +
                    "status and closures.",
                "Resort names belong to their owners. SnoTeX is not " +
                    "affiliated with any ski resort.",
            ),
        ),
        DataSourcesSection(
            id = "weather",
            title = "Weather and forecasts",
            paragraphs = listOf(
                "Weather comes from the National Weather Service (weather." +
                    "gov), part of NOAA: its hourly forecast for the resort or " +
                    "SNOTEL station being viewed. The temperature, wind and " +
                    "humidity shown are the forecast for the current hour, not " +
                    "a measurement at that spot. Forecasts change and can be " +
                    "wrong, and conditions in the mountains can differ sharply " +
                    "from the forecast point.",
                "On a station's detail the forecast has its own card, " +
                    "“This Hour's Forecast (NWS)”, for the coordinates in the " +
                    "station list; SnoTeX never asks where you are. It is a " +
                    "forecast, not a SNOTEL measurement: the station's own " +
                    "readings are shown separately, each with the time it was " +
                    "observed, and a forecast says nothing about how much snow " +
                    "has fallen or about avalanche conditions.",
                "Below it, a second card, “Seven-Day Weather Forecast (NWS)”, " +
                    "shows the National Weather Service's day and night " +
                    "forecast for the coming week at the same coordinates; tap " +
                    "a day to read NWS's own wording for it. It is NWS's " +
                    "general weather forecast: SnoTeX does not estimate " +
                    "snowfall from it, and a chance of precipitation is not an " +
                    "amount of snow. It has its own update and download times " +
                    "and the same saved-copy notice as the card above.",
                "If a refresh fails, SnoTeX can show the last forecast it " +
                    "saved, which may be hours old; it says so (“couldn't " +
                    "update”, or “Showing a saved forecast”) with its age. " +
                    "Check the time before relying on it. On a station, " +
                    "“Forecast updated” is when NWS issued the forecast and " +
                    "“Last downloaded” is when SnoTeX last received it; neither " +
                    "is the time of a station's reading.",
            ),
        ),
        DataSourcesSection(
            id = "historical",
            title = "Historical observations",
            paragraphs = listOf(
                "Charts and changes such as “6.0\" last 7d” are calculated " +
                    "by SnoTeX from SNOTEL observations: hourly readings for " +
                    "the 24-hour and 48-hour views, daily values for 7 days. " +
                    "They show how a station's reading changed over that " +
                    "period. They are not a measurement of new snowfall or of " +
                    "snow stability on a slope. A gap in a chart is a " +
                    "reading the station did not report; SnoTeX never fills " +
                    "it in.",
                "A station with bare ground can fluctuate by about an inch " +
                    "from sensor noise alone.",
            ),
        ),
        DataSourcesSection(
            id = "missing",
            title = "Zero, missing and failed readings",
            paragraphs = listOf(
                "A depth of 0\" is a real reading: the station measured no " +
                    "snow on the ground at its site.",
                "“No snow depth reported” means the station answered but " +
                    "sent no snow depth. Not every SNOTEL station measures " +
                    "depth, and a sensor can be offline. SnoTeX shows what " +
                    "the station reports and does not fill in a missing " +
                    "value. Other readings the station did send, such as " +
                    "snow water equivalent, are still shown.",
                "“Snow: N/A” means nothing has loaded for the station yet, " +
                    "or it could not be loaded. A line such as “" +
                    MissingDataText.cardFailure(RefreshFailure.Network) +
                    "” or “" +
                    MissingDataText.cardFailure(RefreshFailure.Http(503)) +
                    "” means the update itself failed. That says nothing " +
                    "about the snow. A reading saved earlier stays on screen " +
                    "and is marked “couldn't update”. " +
                    "“Station network unreachable” means SnoTeX's data " +
                    "service could not reach the SNOTEL network for that " +
                    "station; it says nothing about the station either.",
            ),
        ),
        DataSourcesSection(
            id = "freshness",
            title = "Saved and out-of-date information",
            paragraphs = listOf(
                "SnoTeX saves the latest data on your device so it opens " +
                    "without a connection. A saved value may be out of date.",
                "Each station shows when its snow depth was observed, in " +
                    "the station's local time, for example “Observed 9:00 " +
                    "AM PST” or “Observed yesterday 11:00 PM PST”. Most " +
                    "stations report every hour, usually an hour or two " +
                    "behind; some report once a day, and “daily value” marks " +
                    "a station's daily reading rather than an hourly one. " +
                    "Sensors at one station can report at different times, " +
                    "so snow water equivalent and temperature show their own " +
                    "time when it differs. A refresh does not always bring a " +
                    "newer reading.",
                "An older observation is marked with its age, for example " +
                    "“Observed Oct 26 · 6 days ago”. “couldn't update” means " +
                    "the latest refresh failed and the saved reading is " +
                    "shown, and “source unreachable” means SnoTeX's data " +
                    "service could not reach the station network, so the " +
                    "reading shown is that station's last one. A reading " +
                    "counts as out of date once it is 3 or more days old. " +
                    "Check the time before relying on any value.",
                "The status line above the Dashboard says “Offline” when Android " +
                    "reports that the phone has no network connection, or when " +
                    "none of SnoTeX's requests could connect while Android has " +
                    "not verified the network. When Android reports a working " +
                    "connection but SnoTeX's data service cannot be reached, it " +
                    "says “Service unreachable” instead: the phone is online and " +
                    "the service is not answering. Either way the saved readings " +
                    "stay, and “Last checked” shows when SnoTeX last confirmed " +
                    "them. If a saved reading is itself old it says so as well. " +
                    "“Up to date” shows when SnoTeX last checked, which may be " +
                    "minutes ago: it is not a promise that a reading is current, " +
                    "and while Android has not verified the connection and " +
                    "nothing has replied it adds “Connection not verified”. A " +
                    "forecast shown while the phone is offline is labelled as " +
                    "saved. To say this, SnoTeX asks Android only whether the " +
                    "phone has a connection: never which network, and never " +
                    "where you are.",
                "When a lost connection returns, SnoTeX looks at the stations " +
                    "that are due, once. Data checked in the last 15 minutes is " +
                    "not asked for again, a station that just failed is left " +
                    "until its wait is over, and SnoTeX does not poll in the " +
                    "background.",
            ),
        ),
        DataSourcesSection(
            id = "attribution",
            title = "Attribution",
            paragraphs = listOf(
                "SNOTEL data: USDA Natural Resources Conservation Service " +
                    "(NRCS), National Water and Climate Center. Weather: NOAA " +
                    "National Weather Service.",
                "SnoTeX is not affiliated with or endorsed by USDA, NRCS, " +
                    "NOAA, the National Weather Service or any ski resort.",
            ),
        ),
    )

    /** External links shown with the sections. */
    val links: List<DataSourcesLink> = listOf(
        DataSourcesLink(title = "Find your local avalanche center", url = "https://avalanche.org/"),
        DataSourcesLink(title = "National Weather Service", url = "https://www.weather.gov/"),
        DataSourcesLink(title = "USDA NRCS", url = "https://www.nrcs.usda.gov/"),
    )
}
