// Stand-in for MPAndroidChart's data classes (JitPack only): points, one styled line, its data.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    /**
     * Only two modes here; the library's LineDataSet.Mode also has STEPPED and HORIZONTAL_BEZIER.
     */
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var color = Color.BLUE
    var circleColor = Color.BLUE
        private set
    var lineWidth = 1f
    var circleRadius = 4f
    var drawCircleHole = true
        private set
    var valueTextColor = Color.BLACK
    var valueTextSize = 9f
    var mode = Mode.LINEAR
    var drawFilled = false
        private set
    var fillColor = Color.BLUE
    var fillAlpha = 85

    fun setCircleColor(color: Int) { circleColor = color }
    fun setDrawCircleHole(enabled: Boolean) { drawCircleHole = enabled }
    fun setDrawFilled(enabled: Boolean) { drawFilled = enabled }
}

class LineData(vararg sets: LineDataSet) {
    val dataSets: List<LineDataSet> = sets.toList()
}
