// Stand-in for MPAndroidChart's label formatter (JitPack only): the label of each x index.
package com.github.mikephil.charting.formatter

class IndexAxisValueFormatter(private val values: List<String>) {
    fun getFormattedValue(value: Float): String = values.getOrNull(Math.round(value)) ?: ""
}
