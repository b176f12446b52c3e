/*
 * Shows a dashboard of today's paid KPM count, the money total and two line charts, all filled
 * from one authenticated API call. onCreate makes the status bar transparent, binds the views,
 * styles both charts the same way and then starts the fetch in lifecycleScope. On success the
 * body's data fills the two text views and is handed to the two render methods. An HTTP error or
 * an exception instead builds a message that is shown in a copyable error dialog. Each render
 * method uses list positions as x values and pairs them with labels through an index formatter.
 */
package com.example.bansosbekasi

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class DashboardActivity : BaseActivity() {

    private lateinit var sessionManager: SessionManager
    /**
     * Both charts and both text views are bound in onCreate before fetchRealitaDashboard runs, so
     * the coroutine can use them without checks.
     */
    private lateinit var chartTrendHarian: LineChart
    private lateinit var chartKecepatanLayanan: LineChart
    private lateinit var tvDashTotalKpm: TextView
    private lateinit var tvDashTotalUang: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // These layout flags let the content draw under the status bar, which is then made
            // transparent just below.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            statusBarColor = Color.TRANSPARENT
        }
        setContentView(R.layout.activity_dashboard)

        sessionManager = SessionManager(this)
        chartTrendHarian = findViewById(R.id.chartTrendHarian)
        chartKecepatanLayanan = findViewById(R.id.chartKecepatanLayanan)
        tvDashTotalKpm = findViewById(R.id.tvDashTotalKpm)
        tvDashTotalUang = findViewById(R.id.tvDashTotalUang)

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        btnBack.setOnClickListener { finish() }

        setupChartStyle(chartTrendHarian)
        setupChartStyle(chartKecepatanLayanan)

        fetchRealitaDashboard()
    }

    private fun setupChartStyle(chart: LineChart) {
        chart.description.isEnabled = false
        chart.legend.textColor = Color.WHITE
        chart.setDrawGridBackground(false)
        chart.setTouchEnabled(true)
        chart.isDragEnabled = true
        chart.setScaleEnabled(true)
        chart.setPinchZoom(true)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.textColor = Color.parseColor("#94A3B8")
        xAxis.setDrawGridLines(false)
        // Granularity 1 keeps x ticks on whole indexes, so each IndexAxisValueFormatter label
        // matches exactly one entry instead of being repeated or skipped on fractional ticks.
        xAxis.granularity = 1f

        val yLeft = chart.axisLeft
        yLeft.textColor = Color.parseColor("#94A3B8")
        yLeft.setDrawGridLines(true)
        yLeft.gridColor = Color.parseColor("#33FFFFFF")
        // Both series, payment counts and minutes, are plotted from zero upward.
        yLeft.axisMinimum = 0f

        val yRight = chart.axisRight
        yRight.isEnabled = false
    }

    private fun fetchRealitaDashboard() {
        lifecycleScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val apiService = ApiConfig.getApiService()
                val response = apiService.getDashboardData(token)

                // body() is checked for null first, so the !! on the next line cannot throw.
                if (response.isSuccessful && response.body() != null) {
                    val dataReal = response.body()!!.data

                    // Gson can leave data null even though it is declared non-null; if so, nothing
                    // is drawn and no dialog appears.
                    dataReal?.let {
                        tvDashTotalKpm.text = it.totalKpm.toString()

                        val format = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
                        // A space is inserted after every "Rp" in the formatted text, so an output
                        // such as Rp150.000,00 becomes Rp 150.000,00.
                        tvDashTotalUang.text = format.format(it.totalUang).replace("Rp", "Rp ")

                        renderGrafikDetakJantung(it.trendHarian)
                        renderGrafikKecepatan(it.kecepatanLayanan)
                    }

                } else {
                    // The error body can be read only once, so it is kept in this string; an
                    // absent body gives an empty string.
                    val errorBodyStr = response.errorBody()?.string() ?: ""
                    var errorMessage = "Gagal memuat data (Kode: ${response.code()})\n\nBody: $errorBodyStr"

                    // An HTML error page: show only its title
                    if (errorBodyStr.contains("<title>", ignoreCase = true)) {
                        // The non-greedy group takes the first title only, and without DOTALL a
                        // title that spans lines does not match, so the full code-and-body message
                        // is kept.
                        val match = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE).find(errorBodyStr)
                        if (match != null) errorMessage = "Server Crash: ${match.groupValues[1]}"
                    } else {
                        try {
                            val json = JSONObject(errorBodyStr)
                            // If the body parses as JSON but has no message field, the generic
                            // server text replaces the code-and-body message; if parsing fails,
                            // that message stays.
                            errorMessage = json.optString("message", "Terjadi kesalahan pada server")
                        } catch (e: Exception) { }
                    }

                    tampilkanDialogError(errorMessage)
                }
            } catch (e: Exception) {
                // Any failure inside the block, including network errors and parsing errors, ends
                // here with its full stack trace.
                tampilkanDialogError("Terjadi kesalahan sistem:\n" + e.stackTraceToString())
            }
        }
    }

    private fun tampilkanDialogError(pesan: String) {
        DialogUtils.showErrorWithCopyDialog(this, "Sistem Error Terdeteksi", pesan)
    }

    /**
     * An empty list clears the chart and returns. Otherwise each item becomes a point at its list
     * index, with jumlah on y and the last two characters of tanggal as its label.
     */
    private fun renderGrafikDetakJantung(trendList: List<TrendItem>) {
        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        if (trendList.isEmpty()) {
            chartTrendHarian.clear()
            return
        }

        trendList.forEachIndexed { index, item ->
            labels.add(item.tanggal.takeLast(2))
            entries.add(Entry(index.toFloat(), item.jumlah.toFloat()))
        }

        val dataSet = LineDataSet(entries, "Total KPM Terbayar").apply {
            color = Color.parseColor("#10B981")
            setCircleColor(Color.parseColor("#10B981"))
            lineWidth = 3f
            circleRadius = 5f
            setDrawCircleHole(true)
            valueTextColor = Color.WHITE
            valueTextSize = 10f
            // Cubic bezier smooths this curve, while the speed chart keeps straight LINEAR
            // segments.
            mode = LineDataSet.Mode.CUBIC_BEZIER
            setDrawFilled(true)
            fillColor = Color.parseColor("#10B981")
            fillAlpha = 50
        }

        // The labels list has the same order as entries, so x index i shows labels[i].
        chartTrendHarian.xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        chartTrendHarian.data = LineData(dataSet)
        // animateX starts a one-second left-to-right draw, and invalidate forces a redraw with the
        // new data.
        chartTrendHarian.animateX(1000)
        chartTrendHarian.invalidate()
    }

    /**
     * Follows the same steps as the trend chart. For example, an item with kpmKe 3 and
     * selisihMenit 4 at index 0 becomes the point (0, 4) labelled "KPM 3".
     */
    private fun renderGrafikKecepatan(kecepatanList: List<KecepatanItem>) {
        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        if (kecepatanList.isEmpty()) {
            chartKecepatanLayanan.clear()
            return
        }

        kecepatanList.forEachIndexed { index, item ->
            labels.add("KPM ${item.kpmKe}")
            entries.add(Entry(index.toFloat(), item.selisihMenit.toFloat()))
        }

        val dataSet = LineDataSet(entries, "Jeda Waktu (Menit)").apply {
            color = Color.parseColor("#F97316")
            setCircleColor(Color.parseColor("#F97316"))
            lineWidth = 3f
            circleRadius = 5f
            setDrawCircleHole(true)
            valueTextColor = Color.WHITE
            valueTextSize = 10f
            mode = LineDataSet.Mode.LINEAR
            setDrawFilled(true)
            fillColor = Color.parseColor("#F97316")
            fillAlpha = 50
        }

        chartKecepatanLayanan.xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        chartKecepatanLayanan.data = LineData(dataSet)
        chartKecepatanLayanan.animateX(1000)
        chartKecepatanLayanan.invalidate()
    }
}
