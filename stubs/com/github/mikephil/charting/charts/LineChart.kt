// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting, JitPack only): a view that
// draws the given lines, points, value labels and axis labels. Touch, zoom and animation are
// accepted and left out.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: LineData? = null
        set(value) { field = value; invalidate() }
    var isDragEnabled = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    /**
     * These four setters ignore their argument in this stub, whereas MPAndroidChart uses them to
     * turn grid background drawing, touch handling, scaling and pinch zoom on or off.
     */
    fun setDrawGridBackground(enabled: Boolean) {}
    fun setTouchEnabled(enabled: Boolean) {}
    fun setScaleEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}
    /**
     * In MPAndroidChart this animates the drawing of the chart along the x axis over the given
     * milliseconds; this stub ignores the duration and only redraws once.
     */
    fun animateX(durationMillis: Int) { invalidate() }

    fun clear() {
        data = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.dataSets?.filter { it.entries.isNotEmpty() }
        if (sets.isNullOrEmpty()) {
            paint.color = legend.textColor
            paint.textSize = 14 * density
            paint.textAlign = Paint.Align.CENTER
            // Where there is no data, MPAndroidChart draws its settable no-data text, by default
            // "No chart data available."; this stub draws this fixed text instead.
            canvas.drawText("Belum ada data grafik", width / 2f, height / 2f, paint)
            return
        }
        val all = sets.flatMap { it.entries }
        val minX = all.minOf { it.x }
        val maxX = all.maxOf { it.x }
        val minY = axisLeft.axisMinimum ?: all.minOf { it.y }
        val maxY = maxOf(all.maxOf { it.y }, minY + 1f)
        val left = 40 * density
        val right = width - 16 * density
        val top = 16 * density
        val bottom = height - 40 * density
        fun px(x: Float) = if (maxX == minX) (left + right) / 2 else left + (x - minX) / (maxX - minX) * (right - left)
        fun py(y: Float) = bottom - (y - minY) / (maxY - minY) * (bottom - top)

        paint.textSize = 10 * density
        paint.style = Paint.Style.FILL
        if (axisLeft.isEnabled) {
            paint.textAlign = Paint.Align.RIGHT
            for (i in 0..4) {
                val v = minY + (maxY - minY) * i / 4
                if (axisLeft.drawGridLines) {
                    paint.color = axisLeft.gridColor
                    canvas.drawLine(left, py(v), right, py(v), paint)
                }
                paint.color = axisLeft.textColor
                canvas.drawText(String.format("%.0f", v), left - 4 * density, py(v), paint)
            }
        }
        paint.color = xAxis.textColor
        paint.textAlign = Paint.Align.CENTER
        val xLabelY = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) bottom + 16 * density else top
        all.map { it.x }.distinct().forEach { x ->
            val label = xAxis.valueFormatter?.getFormattedValue(x) ?: String.format("%.0f", x)
            canvas.drawText(label, px(x), xLabelY, paint)
        }

        for ((index, set) in sets.withIndex()) {
            drawSet(canvas, set, ::px, ::py, bottom)
            // Legenda: kotak warna dan nama garis
            val legendX = left + index * 140 * density
            paint.style = Paint.Style.FILL
            paint.color = set.color
            canvas.drawRect(legendX, height - 14 * density, legendX + 10 * density, height - 4 * density, paint)
            paint.color = legend.textColor
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText(set.label, legendX + 14 * density, height - 4 * density, paint)
        }
    }

    private fun drawSet(canvas: Canvas, set: LineDataSet, px: (Float) -> Float, py: (Float) -> Float, bottom: Float) {
        val points = set.entries.sortedBy { it.x }.map { px(it.x) to py(it.y) }
        val line = Path()
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) line.moveTo(x, y)
            else if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                val (x0, y0) = points[i - 1]
                val mid = (x0 + x) / 2
                line.cubicTo(mid, y0, mid, y, x, y)
            } else line.lineTo(x, y)
        }
        if (set.drawFilled) {
            val fill = Path(line)
            fill.lineTo(points.last().first, bottom)
            fill.lineTo(points.first().first, bottom)
            fill.close()
            paint.style = Paint.Style.FILL
            paint.color = set.fillColor
            paint.alpha = set.fillAlpha
            canvas.drawPath(fill, paint)
            paint.alpha = 255
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = set.lineWidth * density
        paint.color = set.color
        canvas.drawPath(line, paint)

        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = set.valueTextSize * density
        for ((i, entry) in set.entries.sortedBy { it.x }.withIndex()) {
            val (x, y) = points[i]
            paint.color = set.circleColor
            canvas.drawCircle(x, y, set.circleRadius * density, paint)
            if (set.drawCircleHole) {
                paint.color = android.graphics.Color.WHITE
                canvas.drawCircle(x, y, set.circleRadius * density / 2, paint)
            }
            paint.color = set.valueTextColor
            canvas.drawText(String.format("%.0f", entry.y), x, y - (set.circleRadius + 4) * density, paint)
        }
    }
}
