/*
 * Shows the kwitansi report for a start and end date held as yyyy-MM-dd text in two labels. Both
 * labels start at today's date. onResume and the filter button pass the label text to the view
 * model. A LaporanSuccess state carries a total plus two JSON array strings: the recap array is
 * read with org.json, and the detail array is mapped by Gson into PenerimaanItem. Both are drawn
 * as plain TextViews in their containers.
 */
package com.example.bansosbekasi

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Receipt (kwitansi) hand-over report for a date range: total scans, a recap per kelurahan and
 * the scan details. The scan button opens ScannerActivity.
 */
class ReceivingActivity : BaseActivity() {

    private lateinit var viewModel: ReceivingViewModel
    private lateinit var tvStartDate: TextView
    private lateinit var tvEndDate: TextView
    /**
     * Locale.US keeps the digits ASCII, so the label text can be sent to the server unchanged.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiving)

        val sessionManager = SessionManager(this)
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return ReceivingViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory)[ReceivingViewModel::class.java]

        tvStartDate = findViewById(R.id.tvStartDate)
        tvEndDate = findViewById(R.id.tvEndDate)
        // Both labels start at today's date, so the first report covers a single day.
        val hariIni = sdf.format(Date())
        tvStartDate.text = hariIni
        tvEndDate.text = hariIni

        val tvTotal = findViewById<TextView>(R.id.tvTotalScanHariIni)
        val containerRekap = findViewById<LinearLayout>(R.id.containerRekapKelurahan)
        val containerDetil = findViewById<LinearLayout>(R.id.containerDetilPekerjaan)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.btnStartDate).setOnClickListener { pilihTanggal(tvStartDate) }
        findViewById<LinearLayout>(R.id.btnEndDate).setOnClickListener { pilihTanggal(tvEndDate) }
        findViewById<ImageButton>(R.id.btnFilterTanggal).setOnClickListener { muatLaporan() }
        findViewById<FloatingActionButton>(R.id.fabScanReceiving).setOnClickListener {
            startActivity(Intent(this, ScannerActivity::class.java))
        }

        lifecycleScope.launch {
            viewModel.state.collect { state ->
                when (state) {
                    is ReceivingState.LaporanSuccess -> {
                        tvTotal.text = state.total.toString()
                        // Old rows are cleared first, so each reload replaces the list instead of
                        // adding to it.
                        containerRekap.removeAllViews()
                        val rekap = JSONArray(state.rekapJsonArray)
                        for (i in 0 until rekap.length()) {
                            val row = rekap.getJSONObject(i)
                            // Each recap object needs kelurahan and jumlah; for example, kelurahan
                            // X with jumlah 3 shows as "X: 3 kwitansi".
                            containerRekap.addView(baris("${row.getString("kelurahan")}: ${row.getInt("jumlah")} kwitansi"))
                        }
                        containerDetil.removeAllViews()
                        // Gson maps each array element onto PenerimaanItem by field name.
                        Gson().fromJson(state.detilJsonArray, Array<PenerimaanItem>::class.java).forEach {
                            containerDetil.addView(baris("${it.nokpm} - ${it.nama}\n${it.waktu} • ${it.petugas}"))
                        }
                    }
                    is ReceivingState.LaporanError -> DialogUtils.showModernDialog(this@ReceivingActivity, "Gagal Muat", state.message, false)
                    else -> Unit
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Juga memuat laporan saat layar pertama dibuka dan setelah kembali dari scanner
        muatLaporan()
    }

    private fun muatLaporan() {
        // The label texts are sent exactly as shown, with no check between the two dates.
        viewModel.fetchLaporan(tvStartDate.text.toString(), tvEndDate.text.toString())
    }

    private fun pilihTanggal(target: TextView) {
        val cal = Calendar.getInstance()
        // The picker always opens on today's date, not the date in the label. Its month is
        // zero-based, which matches what Calendar.set expects.
        DatePickerDialog(this, { _, year, month, day ->
            cal.set(year, month, day)
            target.text = sdf.format(cal.time)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun baris(teks: String) = TextView(this).apply {
        text = teks
        setTextColor(ContextCompat.getColor(this@ReceivingActivity, R.color.text_primary))
        // Padding is in raw pixels, so row spacing changes with screen density.
        setPadding(0, 12, 0, 12)
    }
}
