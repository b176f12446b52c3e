/*
 * Shows a list of RiwayatItem records for a chosen date range. onCreate wires the views, builds
 * LaporanViewModel with a SessionManager through an inline factory, and requests today's records
 * straight away. The search button sends the text of the two date TextViews to fetchRiwayat. A
 * coroutine collecting laporanState switches the progress bar, list and empty text, and passes
 * Success data to LaporanAdapter. Both date pickers share one Calendar and one yyyy-MM-dd
 * formatter, and tapping a row opens PhotoGalleryActivity with that row's available photos.
 */
package com.example.bansosbekasi

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class LaporanActivity : BaseActivity() {

    private lateinit var viewModel: LaporanViewModel
    private lateinit var adapter: LaporanAdapter

    private lateinit var rvLaporan: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvDataKosong: TextView
    private lateinit var tvTglAwal: TextView
    private lateinit var tvTglAkhir: TextView

    /**
     * Shared by both pickers: every picked date is written back here, so the next dialog opens on
     * the last picked date, whichever field it was picked for.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Locale.US keeps the digits ASCII whatever the device locale is, because the same string is
     * both displayed and sent as the query value.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        setContentView(R.layout.activity_laporan)

        val sessionManager = SessionManager(this)
        // The factory ignores modelClass and always builds LaporanViewModel around the session.
        // ViewModelProvider reuses an existing instance for this activity, so create runs only
        // when none exists yet.
        val viewModelFactory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return LaporanViewModel(sessionManager) as T
            }  }
        viewModel = ViewModelProvider(this, viewModelFactory).get(LaporanViewModel::class.java)

        rvLaporan = findViewById(R.id.rvLaporan)
        pbLoading = findViewById(R.id.pbLoading)
        tvDataKosong = findViewById(R.id.tvDataKosong)
        tvTglAwal = findViewById(R.id.tvTglAwal)
        tvTglAkhir = findViewById(R.id.tvTglAkhir)

        // Set tanggal default ke hari ini
        val hariIni = sdf.format(Date())
        // Both fields start on the same day, so the first query covers a single day.
        tvTglAwal.text = hariIni
        tvTglAkhir.text = hariIni

        // 1. Setup Adapter & RecyclerView
        adapter = LaporanAdapter(emptyList()) { item -> bukaGaleriMemukau(item)
        }

        rvLaporan.layoutManager = LinearLayoutManager(this)
        rvLaporan.adapter = adapter

        // 2. Klik Calendar Tanggal Awal
        findViewById<LinearLayout>(R.id.btnTglAwal).setOnClickListener {
            showDatePicker { date -> tvTglAwal.text = date }
        }

        // 3. Klik Calendar Tanggal Akhir
        findViewById<LinearLayout>(R.id.btnTglAkhir).setOnClickListener {
            showDatePicker { date -> tvTglAkhir.text = date }
        }

        // 4. Klik Tombol Cari
        findViewById<ImageButton>(R.id.btnCariRiwayat).setOnClickListener {
            // The query uses exactly the displayed strings: today's default, or whatever the
            // pickers last wrote.
            val tglAwalStr = tvTglAwal.text.toString()
            val tglAkhirStr = tvTglAkhir.text.toString()
            viewModel.fetchRiwayat(tglAwalStr, tglAkhirStr)
        }

        // 5. Tombol Back
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish() // Tutup layar laporan
        }


        // Initial load, using today as both the start and the end of the range.
        viewModel.fetchRiwayat(hariIni, hariIni)

        // 7. Observer StateFlow dari ViewModel
        lifecycleScope.launch {
            // Each emitted state sets the visibility of the progress bar, list and empty text.
            // Loading hides the list and the empty text, so earlier rows are not shown while a
            // fetch runs.
            viewModel.laporanState.collect { state ->
                when (state) {
                    is LaporanState.Loading -> {
                        pbLoading.visibility = View.VISIBLE
                        rvLaporan.visibility = View.GONE
                        tvDataKosong.visibility = View.GONE
                    }
                    is LaporanState.Success -> {
                        pbLoading.visibility = View.GONE
                        rvLaporan.visibility = View.VISIBLE
                        tvDataKosong.visibility = View.GONE
                        // Rows are replaced only on Success. Empty hides the list but leaves the
                        // adapter's previous rows in place.
                        adapter.updateData(state.data)
                    }
                    is LaporanState.Empty -> {
                        pbLoading.visibility = View.GONE
                        rvLaporan.visibility = View.GONE
                        tvDataKosong.visibility = View.VISIBLE
                    }
                    is LaporanState.Error -> {
                        pbLoading.visibility = View.GONE
                        // Error hides only the progress bar and shows a non-cancelable-style
                        // dialog with the message. The list and the empty text keep whatever
                        // visibility the previous state left.
                        DialogUtils.showModernDialog(this@LaporanActivity, "Gagal Muat", state.message, false)
                    }
                    is LaporanState.Idle -> Unit
                }  }  } }
    /**
     * Opens a DatePickerDialog preset to the shared calendar. On confirmation, the picked year,
     * zero-based month and day are stored in calendar, formatted with sdf and handed to
     * onDateSelected. For example, the fifth day of the third month arrives as month=2 and is
     * formatted with -03-05 at the end.
     */
    private fun showDatePicker(onDateSelected: (String) -> Unit) {
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            val dateStr = sdf.format(calendar.time)
            onDateSelected(dateStr)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Builds two index-aligned lists in the fixed order KPM, KTP, supporting document, skipping
     * null or empty URLs. For example, if only fotoktp and fotopendukung are set, the URLs are
     * [fotoktp, fotopendukung] and the titles match at indexes 0 and 1. With no photos, a dialog
     * is shown instead of navigating.
     */
    private fun bukaGaleriMemukau(item: RiwayatItem) {
        val urlList = arrayListOf<String>()
        val titleList = arrayListOf<String>()

        // Saring foto mana saja yang tersedia
        if (!item.fotokpm.isNullOrEmpty()) {
            urlList.add(item.fotokpm)
            titleList.add("Foto Penerima Bantuan")
        }
        if (!item.fotoktp.isNullOrEmpty()) {
            urlList.add(item.fotoktp)
            titleList.add("Foto Identitas KTP")
        }
        if (!item.fotopendukung.isNullOrEmpty()) {
            urlList.add(item.fotopendukung)
            titleList.add("Foto Dokumen Pendukung")
        }

        if (urlList.isEmpty()) {
            DialogUtils.showModernDialog(this, "Informasi", "Tidak ada lampiran foto untuk transaksi ini.", true)
        } else {
            // Lempar ke Activity Galeri
            val intent = Intent(this, PhotoGalleryActivity::class.java).apply {
                // Titles travel under a separate key in the same order as the URLs, so each
                // position pairs a photo with its caption.
                putStringArrayListExtra("EXTRA_URLS", urlList)
                putStringArrayListExtra("EXTRA_TITLES", titleList)
            }
            startActivity(intent)  }  }
}
