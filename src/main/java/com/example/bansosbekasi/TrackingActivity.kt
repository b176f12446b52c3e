/*
 * Looks up an aid recipient by a typed or scanned identifier and shows the result on one screen.
 * Both the search button and a successful scan call cariKpm on a TrackingViewModel built with a
 * SessionManager. The activity collects that view model's trackingState flow and switches between
 * a loading spinner, a result card and an error dialog. tampilkanData fills the card, turns the
 * status string into a badge label, and wires a button that sends the available photo URLs, with
 * matching titles, to PhotoGalleryActivity.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.launch

class TrackingActivity : BaseActivity() {

    private lateinit var viewModel: TrackingViewModel

    private lateinit var etSearch: EditText
    lateinit var pbLoading: ProgressBar
    lateinit var cardHasil: CardView
    private lateinit var tvNama: TextView
    private lateinit var tvNokpm: TextView
    private lateinit var tvAlamat: TextView
    private lateinit var tvNominal: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnLihatDokumen: Button

    /**
     * Registered as a field initializer because the result API requires registration before the
     * activity starts. A cancelled scan, or a missing or empty SCAN_RESULT extra, changes nothing;
     * otherwise the code fills the search field and searches at once.
     */
    private val mlKitScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ){ result ->
        if (result.resultCode == RESULT_OK) {
            val scannedCode = result.data?.getStringExtra("SCAN_RESULT")
            if (!scannedCode.isNullOrEmpty()) {
                etSearch.setText(scannedCode)
                viewModel.cariKpm(scannedCode)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout draw behind a transparent status bar, with stable insets, before the
        // content view is set.
        window.apply{
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            statusBarColor = android.graphics.Color.TRANSPARENT
        }

        setContentView(R.layout.activity_tracking)

        val sessionManager = SessionManager(this)
        // Passes the SessionManager into the view model's constructor. The unchecked cast holds
        // only because this provider is asked for TrackingViewModel alone. ViewModelProvider calls
        // create only when no stored instance exists for this activity.
        val factory = object : ViewModelProvider.Factory{
            override fun <T : ViewModel> create(modelClass: Class<T>): T{
                return TrackingViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory)[TrackingViewModel::class.java]

        etSearch = findViewById(R.id.etSearchNokpm)
        pbLoading = findViewById(R.id.pbTrackingLoading)
        cardHasil = findViewById(R.id.cardHasilTracking)
        tvNama = findViewById(R.id.tvTrackNama)
        tvNokpm = findViewById(R.id.tvTrackNokpm)
        tvAlamat = findViewById(R.id.tvTrackAlamat)
        tvNominal = findViewById(R.id.tvTrackNominal)
        tvStatus = findViewById(R.id.tvTrackStatus)
        btnLihatDokumen = findViewById(R.id.btnLihatDokumen)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.btnScanTracking).setOnClickListener {
            val intent = Intent(this, ScannerTrackingActivity::class.java)
            mlKitScannerLauncher.launch(intent)
        }

        findViewById<ImageButton>(R.id.btnCariTracking).setOnClickListener {
            // The raw text is passed as typed, with no trimming and no empty check in this method.
            val keyword = etSearch.text.toString()
            viewModel.cariKpm(keyword)
        }

        // Runs for the activity's lifetime in lifecycleScope. Loading hides the card so an old
        // result is not shown during a new search. Error leaves the card's visibility as it was,
        // and Idle changes nothing.
        lifecycleScope.launch {
            viewModel.trackingState.collect{state ->
                when(state){
                    is TrackingState.Loading -> {
                        pbLoading.visibility = View.VISIBLE
                        cardHasil.visibility = View.GONE
                    }

                    is TrackingState.Success -> {
                        pbLoading.visibility = View.GONE

                        tampilkanData(state.data)
                    }

                    is TrackingState.Error -> {
                        pbLoading.visibility = View.GONE
                        DialogUtils.showModernDialog(
                            this@TrackingActivity,
                            "Gagal Cari",
                            state.message,
                             false
                        )
                    }
                    is TrackingState.Idle -> Unit
                }
            }
        }
    }

    fun tampilkanData(data: TrackingData){
        cardHasil.visibility = View.VISIBLE
        tvNama.text = data.nama
        tvNokpm.text = data.nokpm
        tvAlamat.text = data.alamat

        // Formats besaruang in the Indonesian locale's currency style and inserts a space after
        // the symbol, so a formatted "Rp300.000" becomes "Rp 300.000".
        val format = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        tvNominal.text = format.format(data.besaruang).replace("Rp", "Rp ")

        // Only the exact strings "terbayar" and "gagal_salur" show the document button. Any other
        // value, including a different letter case, shows BELUM DISALURKAN and hides the button.
        // All three branches use the same badge background.
        when(data.status){
            "terbayar" -> {
                tvStatus.text = "SUKSES TERBAYAR"
                tvStatus.setBackgroundResource(R.drawable.bg_badge_orange)
                btnLihatDokumen.visibility = View.VISIBLE
            }

            "gagal_salur" -> {
                tvStatus.text = "GAGAL SALUR"
                tvStatus.setBackgroundResource(R.drawable.bg_badge_orange)
                btnLihatDokumen.visibility = View.VISIBLE
            }

            else -> {
                tvStatus.text = "BELUM DISALURKAN"
                tvStatus.setBackgroundResource(R.drawable.bg_badge_orange)
                btnLihatDokumen.visibility = View.GONE
            }
        }
        // The listener is replaced on every call, so it always reads the latest data. It builds
        // parallel lists, adding a URL and its title only for a non-empty photo field, so each
        // title matches the URL at the same index. For example, if only fotokpm and fotopendukung
        // are set, the result is two entries in that order. With no photos, an information dialog
        // opens instead of the gallery.
        btnLihatDokumen.setOnClickListener {
            val urls = arrayListOf<String>()
            val titles = arrayListOf<String>()
            if (!data.fotokpm.isNullOrEmpty()){
                urls.add(data.fotokpm)
                titles.add("Foto Penerima Bantuan")
            }
            if (!data.fotoktp.isNullOrEmpty()){
                urls.add(data.fotoktp)
                titles.add("Foto Identitas KTP")
            }
            if (!data.fotopendukung.isNullOrEmpty()){
                urls.add(data.fotopendukung)
                titles.add("Foto Dokumen Pendukung")
            }
            if (urls.isNotEmpty()){
                val intent = Intent(this, PhotoGalleryActivity::class.java)
                intent.putStringArrayListExtra("EXTRA_URLS", urls)
                intent.putStringArrayListExtra("EXTRA_TITLES", titles)
                startActivity(intent)
            } else {
                DialogUtils.showModernDialog(
                    this,
                    "Informasi",
                    "Foto bukti belum disinkronkan ke server.",
                    true
                )
            }
            }
    }
}
