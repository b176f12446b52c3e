/*
 * Records a scanned receipt through ReceivingViewModel and rejects a second scan of the same KPM.
 * It then checks that the receiving report counts the receipt per kelurahan and lists it in detail
 * until a date filter excludes it.
 */
package com.example.bansosbekasi

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceivingTest : BansosTest() {

    /**
     * Reads the text of every child, assuming each row is a TextView.
     */
    private fun LinearLayout.rows() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    @Test
    fun aScannedReceiptIsRecordedOnceAndReportedPerKelurahan() {
        val vm = ReceivingViewModel(login())
        vm.prosesScanKwitansi("KPM3275001")
        waitUntil { vm.state.value is ReceivingState.ScanSuccess }
        assertEquals("Kwitansi KPM3275001 a.n. Sri Wahyuni berhasil diterima", (vm.state.value as ReceivingState.ScanSuccess).message)
        vm.prosesScanKwitansi("KPM3275001")
        waitUntil { vm.state.value is ReceivingState.ScanError }
        assertEquals("Kwitansi KPM3275001 sudah pernah discan.", (vm.state.value as ReceivingState.ScanError).message)

        val laporan = start(ReceivingActivity::class.java)
        val total = laporan.findViewById<TextView>(R.id.tvTotalScanHariIni)
        val rekap = laporan.findViewById<LinearLayout>(R.id.containerRekapKelurahan)
        val detil = laporan.findViewById<LinearLayout>(R.id.containerDetilPekerjaan)
        waitUntil { total.text == "1" }
        assertEquals(listOf("Margahayu: 1 kwitansi"), rekap.rows())
        assertTrue(detil.rows().single().let { it.startsWith("KPM3275001 - Sri Wahyuni") && it.endsWith("Budi Santoso") })

        // The filter reads its dates from these text views, so setting their text stands in for
        // the date pickers. January holds no scans, which leaves a total of 0 and no rows.
        laporan.findViewById<TextView>(R.id.tvStartDate).text = "2026-01-01"
        laporan.findViewById<TextView>(R.id.tvEndDate).text = "2026-01-31"
        laporan.findViewById<ImageButton>(R.id.btnFilterTanggal).performClick()
        waitUntil { total.text == "0" }
        assertEquals(0, rekap.childCount + detil.childCount)
    }
}
