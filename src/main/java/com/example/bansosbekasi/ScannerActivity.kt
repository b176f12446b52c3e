package com.example.bansosbekasi

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Scans receipts (kwitansi) one after another; each new code is recorded at the server.
 */
class ScannerActivity : BaseActivity() {

    private lateinit var viewModel: ReceivingViewModel
    private var kodeTerakhir: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        val sessionManager = SessionManager(this)
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return ReceivingViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory)[ReceivingViewModel::class.java]

        val tvStatusScan = findViewById<TextView>(R.id.tvStatusScan)
        val pbStatus = findViewById<ProgressBar>(R.id.pbStatus)

        denganIzinKamera {
            mulaiScanBarcode(findViewById<PreviewView>(R.id.viewFinder)) { kode ->
                // Kode yang sama terbaca berturut-turut hanya dikirim sekali
                if (kode != kodeTerakhir) {
                    kodeTerakhir = kode
                    viewModel.prosesScanKwitansi(kode)
                }
            }
        }

        lifecycleScope.launch {
            viewModel.state.collect { state ->
                when (state) {
                    is ReceivingState.LoadingScan -> {
                        pbStatus.visibility = View.VISIBLE
                        tvStatusScan.text = "Memproses kwitansi..."
                    }
                    is ReceivingState.ScanSuccess -> {
                        pbStatus.visibility = View.GONE
                        tvStatusScan.text = "✔ ${state.message}"
                        viewModel.resetState()
                    }
                    is ReceivingState.ScanError -> {
                        pbStatus.visibility = View.GONE
                        tvStatusScan.text = "✖ ${state.message}"
                        viewModel.resetState()
                    }
                    else -> Unit
                }
            }
        }
    }
}
