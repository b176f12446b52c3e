package com.example.bansosbekasi

import android.content.Intent
import android.os.Bundle
import androidx.camera.view.PreviewView

/**
 * Reads one KPM barcode and hands it back as the extra "SCAN_RESULT" with RESULT_OK.
 */
class ScannerTrackingActivity : BaseActivity() {

    private var sudahTerbaca = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner_tracking)
        val viewFinder = findViewById<PreviewView>(R.id.viewFinder)

        denganIzinKamera {
            mulaiScanBarcode(viewFinder) { kode ->
                // Hanya kode pertama yang dikembalikan
                if (!sudahTerbaca) {
                    sudahTerbaca = true
                    setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", kode))
                    finish()
                }
            }
        }
    }
}
