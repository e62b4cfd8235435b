package com.selvilix.snotex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.selvilix.snotex.presentation.DepthAxis
import com.selvilix.snotex.presentation.HourlySnowChart
import com.selvilix.snotex.presentation.SnowHistoryChart
import com.selvilix.snotex.presentation.SnowHistoryChartBuilder

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/**
 * Hand-drawn line chart for [SnowHistoryChart]: a y-axis with a light grid at the tick values,
 * day labels along the bottom, dashed vertical lines for days without a reading, the snow-depth
 * line and a dot for every reading. Colors read from `MaterialTheme.colorScheme`.
 */
@Composable
fun SnowHistoryChartView(chart: SnowHistoryChart, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = labelColor)
    val quietLabelStyle = labelStyle.copy(color = labelColor.copy(alpha = 0.55f))
    val lineColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val gapColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
    val locale = Locale.getDefault()

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(CHART_HEIGHT)
            .semantics { contentDescription = chart.description },
    ) {
        drawSnowHistory(chart, lineColor, textMeasurer, labelStyle, gridColor, locale, quietLabelStyle, gapColor)
    }
}

private fun DrawScope.drawSnowHistory(
    chart: SnowHistoryChart,
    lineColor: Color,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    gridColor: Color,
    locale: Locale,
    quietLabelStyle: TextStyle,
    gapColor: Color,
) {
    val axis = chart.axis
    val days = chart.days

    val ticks = axis.ticksInches
    val tickLabels = ticks.map { textMeasurer.measure(tickText(it), labelStyle) }
    // maxOf throws on an empty list, so the axis must supply at least one tick.
    val labelHeight = tickLabels.maxOf { it.size.height }.toFloat()
    val labelGap = 6.dp.toPx()
    // The plot starts right of the widest tick label plus its gap, so right-aligned tick labels
    // never cross the plot edge.
    val plotLeft = tickLabels.maxOf { it.size.width }.toFloat() + labelGap + 4.dp.toPx()
    val plotRight = size.width - 8.dp.toPx()
    // Half a label height of headroom keeps the top tick label, centred on its grid line, inside
    // the canvas.
    val plotTop = labelHeight / 2f + 2.dp.toPx()
    // Room below the plot is reserved for one row of day labels plus the gap.
    val plotBottom = size.height - labelHeight - labelGap - 4.dp.toPx()
    val plotHeight = plotBottom - plotTop
    // A single day still gets a whole plot width as its step, so its column stays at plotLeft.
    val stepX = (plotRight - plotLeft) / max(1, days.size - 1)

    // Y grid + labels.
    for ((i, tick) in ticks.withIndex()) {
        val y = snowYAt(plotBottom, axis, plotHeight, tick)
        drawLine(
            color = gridColor,
            start = Offset(plotLeft, y),
            end = Offset(plotRight, y),
            strokeWidth = 1.dp.toPx(),
        )
        val label = tickLabels[i]
        drawText(
            textLayoutResult = label,
            topLeft = Offset(plotLeft - labelGap - label.size.width, y - label.size.height / 2f),
        )
    }

    val dayLabels = days.map { textMeasurer.measure(SnowHistoryChartBuilder.dayLabel(it.day, locale), labelStyle) }
    val dayNumbers = days.map { textMeasurer.measure(SnowHistoryChartBuilder.dayNumber(it.day), labelStyle) }
    val labelPadding = 6.dp.toPx()
    // Full day labels when the widest one fits a column, bare day numbers otherwise.
    val labels = if (dayLabels.maxOf { it.size.width } + labelPadding <= stepX) dayLabels else dayNumbers
    // The same texts in the quiet style, used for days without a reading.
    val quietLabels = days.map { column ->
        val text = if (labels === dayLabels) {
            // Identity comparison tells which label set was chosen above, so the quiet label uses
            // the same text as the normal one.
            SnowHistoryChartBuilder.dayLabel(column.day, locale)
        } else {
            SnowHistoryChartBuilder.dayNumber(column.day)
        }
        textMeasurer.measure(text, quietLabelStyle)
    }
    // Label every stride-th day, counting back from the last one, so labels don't overlap.
    val stride = max(1, ceil((labels.maxOf { it.size.width } + labelPadding) / stepX).toInt())
    // X labels.
    for (i in generateSequence(days.size - 1) { it - stride }.takeWhile { it >= 0 }) {
        // Labels are pre-measured in both styles and picked per day, so only the colour differs.
        val label = if (days[i].depthInches == null) quietLabels[i] else labels[i]
        // The x position is clamped to the canvas so the first and last labels are not cut off at
        // the edges.
        drawText(
            textLayoutResult = label,
            topLeft = Offset(
                (snowXAt(plotLeft, stepX, i) - label.size.width / 2f).coerceIn(0f, size.width - label.size.width),
                plotBottom + labelGap,
            ),
        )
    }

    // Dashed vertical line for each day without a reading.
    for ((i, column) in days.withIndex()) {
        if (column.depthInches == null) {
            val x = snowXAt(plotLeft, stepX, i)
            drawLine(
                color = gapColor,
                start = Offset(x, plotTop),
                end = Offset(x, plotBottom),
                strokeWidth = 1.dp.toPx(),
                pathEffect =
                    PathEffect.dashPathEffect(
                        floatArrayOf(4.dp.toPx(), 6.dp.toPx()),
                    ),
            )
        }
    }

    // Line: only between adjacent days with readings; a missing day breaks the run.
    val run = Path()
    var previous: Int? = null
    for ((i, column) in days.withIndex()) {
        val depth = column.depthInches
        if (depth != null) {
            val point = Offset(snowXAt(plotLeft, stepX, i), snowYAt(plotBottom, axis, plotHeight, depth))
            // moveTo opens a new subpath, so a day without a reading leaves a visible break
            // instead of a bridging segment.
            if (previous == null) run.moveTo(point.x, point.y) else run.lineTo(point.x, point.y)
            // Only the nullness of previous matters; the index itself is never read.
            previous = i
        } else {
            previous = null
        }
    }
    drawPath(
        path = run,
        color = lineColor,
        style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )

    // A dot for every reading, so single days without neighbors still show.
    for ((index, column) in days.withIndex()) {
        val depth = column.depthInches ?: continue
        // Dots are drawn after the path so they sit on top of the line.
        drawCircle(
            color = lineColor,
            radius = 4.dp.toPx(),
            center = Offset(snowXAt(plotLeft, stepX, index), snowYAt(plotBottom, axis, plotHeight, depth)),
        )
    }
}

private fun snowXAt(plotLeft: Float, stepX: Float, index: Int): Float = plotLeft + index * stepX

/**
 * Maps minInches to plotBottom and maxInches to plotTop; with min 0, max 20 and plotHeight 200 px,
 * 5 inches sits 50 px above plotBottom.
 */
private fun snowYAt(plotBottom: Float, axis: DepthAxis, plotHeight: Float, inches: Double): Float =
    plotBottom - ((inches - axis.minInches) / (axis.maxInches - axis.minInches)).toFloat() * plotHeight

/**
 * Hand-drawn line chart for [HourlySnowChart]: a y-axis with a light grid at the tick values,
 * hour tick labels that are skipped when they would collide, short notches for covered hours
 * without a reading, the snow-depth line, and dots that are larger where a reading has no
 * neighboring reading. Colors read from `MaterialTheme.colorScheme` like [SnowHistoryChartView].
 */
@Composable
fun HourlySnowChartView(chart: HourlySnowChart, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelSmall.copy(color = labelColor)
    val lineColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val gapColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(CHART_HEIGHT)
            .semantics { contentDescription = chart.description },
    ) {
        drawHourlySnow(chart, lineColor, textMeasurer, labelStyle, gridColor, gapColor)
    }
}

private fun DrawScope.drawHourlySnow(
    chart: HourlySnowChart,
    lineColor: Color,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
    gridColor: Color,
    gapColor: Color,
) {
    val axis = chart.axis
    val slots = chart.slots

    val ticks = axis.ticksInches
    val tickLabels = ticks.map { textMeasurer.measure(tickText(it), labelStyle) }
    val labelHeight = tickLabels.maxOf { it.size.height }.toFloat()
    val labelGap = 6.dp.toPx()
    val plotLeft = tickLabels.maxOf { it.size.width }.toFloat() + labelGap + 4.dp.toPx()
    val plotRight = size.width - 8.dp.toPx()
    val plotTop = labelHeight / 2f + 2.dp.toPx()
    val plotBottom = size.height - labelHeight - labelGap - 4.dp.toPx()
    val plotHeight = plotBottom - plotTop
    val stepX = (plotRight - plotLeft) / (slots.size - 1)

    // Y grid + labels.
    for ((i, tick) in ticks.withIndex()) {
        val y = hourlyYAt(plotBottom, axis, plotHeight, tick)
        drawLine(
            color = gridColor,
            start = Offset(plotLeft, y),
            end = Offset(plotRight, y),
            strokeWidth = 1.dp.toPx(),
        )
        val label = tickLabels[i]
        drawText(
            textLayoutResult = label,
            topLeft = Offset(plotLeft - labelGap - label.size.width, y - label.size.height / 2f),
        )
    }

    // Hour ticks: a label is skipped when it would collide with the one drawn to its right.
    val hourTicks = chart.ticks
    val tickXLabels = hourTicks.map { tick ->
        tick.index to textMeasurer.measure(tick.label, labelStyle)
    }
    val keepGap = 6.dp.toPx()
    // Starting at Float.MAX_VALUE lets the first label checked, the rightmost, always pass.
    var lastEnd = Float.MAX_VALUE
    for ((index, label) in tickXLabels.asReversed()) { // right-to-left so the rightmost label always shows
        val left = (hourlyXAt(plotLeft, stepX, index) - label.size.width / 2f)
            .coerceIn(0f, size.width - label.size.width.toFloat())
        // A label is kept only if its right edge plus keepGap stays left of the last kept label's
        // left edge; skipped labels do not move lastEnd.
        if (left + label.size.width + keepGap <= lastEnd) {
            drawText(label, topLeft = Offset(left, plotBottom + labelGap))
            // The next label to the left is measured against this one's left edge.
            lastEnd = left
        }
    }

    // Short vertical notch for each covered slot without a reading.
    for (i in slots.indices) {
        val slot = slots[i]
        // Only covered slots get a notch; an uncovered slot without a reading is left unmarked.
        if (slot.depthInches == null && slot.covered) {
            val x = hourlyXAt(plotLeft, stepX, i)
            drawLine(
                color = gapColor,
                start = Offset(x, plotBottom - 5.dp.toPx()),
                end = Offset(x, plotBottom),
                strokeWidth = 1.5.dp.toPx(),
            )
        }
    }

    // Line: only slot-to-adjacent-slot; a slot without a reading breaks the run.
    val run = Path()
    var previous: Int? = null
    for ((i, slot) in slots.withIndex()) {
        val depth = slot.depthInches
        if (depth != null) {
            val pt = Offset(hourlyXAt(plotLeft, stepX, i), hourlyYAt(plotBottom, axis, plotHeight, depth))
            if (previous == null) run.moveTo(pt.x, pt.y) else run.lineTo(pt.x, pt.y)
            previous = i
        } else {
            previous = null
        }
    }
    drawPath(run, lineColor, style = Stroke(
        width = 2.dp.toPx(),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round
    ))

    // Dots: larger where neither neighbor has a reading, so isolated readings stand out.
    for ((i, slot) in slots.withIndex()) {
        val depth = slot.depthInches
        if (depth != null) {
            // getOrNull treats a missing neighbor past either end as having no reading, so a lone
            // reading at the first or last slot also gets the larger dot.
            val isolated = slots.getOrNull(i - 1)?.depthInches == null && slots.getOrNull(i + 1)?.depthInches == null
            val radius = if (isolated) 4f else 2.5f
            drawCircle(
                color = lineColor,
                radius = radius.dp.toPx(),
                center = Offset(hourlyXAt(plotLeft, stepX, i), hourlyYAt(plotBottom, axis, plotHeight, depth)),
            )
        }
    }
}

private fun hourlyXAt(plotLeft: Float, stepX: Float, index: Int): Float = plotLeft + index * stepX

private fun hourlyYAt(plotBottom: Float, axis: DepthAxis, plotHeight: Float, inches: Double): Float =
    plotBottom - ((inches - axis.minInches) / (axis.maxInches - axis.minInches)).toFloat() * plotHeight

/**
 * Whole values drop the fraction, so 12.0 prints as "12" while 12.5 stays "12.5".
 */
private fun tickText(inches: Double): String =
    if (inches == kotlin.math.round(inches)) inches.toInt().toString() else inches.toString()

private val CHART_HEIGHT = 224.dp
