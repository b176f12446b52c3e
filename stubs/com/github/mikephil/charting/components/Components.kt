// Stand-in for MPAndroidChart's chart parts (com.github.mikephil.charting, JitPack only): just the
// members the app sets; LineChart draws with them.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class Description { var isEnabled = true }

class Legend { var textColor = Color.BLACK }

open class AxisBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var gridColor = Color.LTGRAY
    var granularity = 0f
    var axisMinimum: Float? = null
    var drawGridLines = true
        private set

    fun setDrawGridLines(enabled: Boolean) { drawGridLines = enabled }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var valueFormatter: IndexAxisValueFormatter? = null
}

class YAxis : AxisBase()
