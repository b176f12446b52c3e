/*
 * Lets the user check a KPM number, either typed in or returned by the scanner screen, and go on
 * to the payment form when the result is valid. Both input paths end in viewModel.cekKpmRealtime.
 * A coroutine collects cekKpmState and turns Idle, Loading, Success and Error into changes to the
 * button and spinner, plus a dialog. On Success, the confirm action passes the record as JSON
 * under KPM_DATA to FormPenyaluranActivity and closes this screen. sessionManager must exist
 * before the view model is built, because the factory hands it to KpmViewModel.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlinx.coroutines.launch

class InputManualActivity : BaseActivity() {

    private lateinit var viewModel: KpmViewModel
    private lateinit var sessionManager: SessionManager

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires. A cancelled scan or any non-OK result leaves the input field untouched.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val scannedCode = result.data?.getStringExtra("SCAN_RESULT")
            // A missing or empty SCAN_RESULT extra is ignored. A scanned code is checked as it is,
            // without the trim that typed input gets.
            if (!scannedCode.isNullOrEmpty()) {
                findViewById<EditText>(R.id.etNokpm).setText(scannedCode)
                viewModel.cekKpmRealtime(scannedCode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These window settings let the layout draw underneath a transparent status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_input_manual)

        // Created before get() runs the factory, because create() reads this lateinit field.
        sessionManager = SessionManager(this)

        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // modelClass is ignored: whatever class is asked for, a KpmViewModel is returned.
                return KpmViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory).get(KpmViewModel::class.java)

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        val etNokpm = findViewById<EditText>(R.id.etNokpm)
        val btnScanKpm = findViewById<ImageButton>(R.id.btnScanKpm)
        val btnCekKpm = findViewById<Button>(R.id.btnCekKpm)
        val progressBarCek = findViewById<ProgressBar>(R.id.progressBarCek)

        btnBack.setOnClickListener { finish() }

        btnScanKpm.setOnClickListener {
            scanLauncher.launch(Intent(this, ScannerTrackingActivity::class.java))
        }

        btnCekKpm.setOnClickListener {
            // Whitespace is trimmed first, so input made only of spaces counts as empty and only
            // the warning dialog appears.
            val nokpm = etNokpm.text.toString().trim()
            if (nokpm.isEmpty()) {
                DialogUtils.showModernDialog(this, "Peringatan", "No KPM harus diisi!", isSuccess = false)
                return@setOnClickListener
            }
            viewModel.cekKpmRealtime(nokpm)
        }

        // Runs for the activity's lifetime. Every state sets the button label, the button's
        // enabled flag and the spinner together.
        lifecycleScope.launch {
            viewModel.cekKpmState.collect { state ->
                when (state) {
                    is CekKpmState.Idle -> {
                        btnCekKpm.text = "CEK STATUS KPM"
                        btnCekKpm.isEnabled = true
                        progressBarCek.visibility = View.GONE
                    }
                    is CekKpmState.Loading -> {
                        // The label is cleared and the button disabled so the spinner shows
                        // through and taps cannot start a second check.
                        btnCekKpm.text = ""
                        btnCekKpm.isEnabled = false
                        progressBarCek.visibility = View.VISIBLE
                    }
                    is CekKpmState.Success -> {
                        btnCekKpm.text = "CEK STATUS KPM"
                        btnCekKpm.isEnabled = true
                        progressBarCek.visibility = View.GONE
                        tampilkanDialogSukses(state.kpmData)
                        // Called only after the dialog is shown; the Error branch follows the same
                        // order.
                        viewModel.resetState()
                    }
                    is CekKpmState.Error -> {
                        btnCekKpm.text = "CEK STATUS KPM"
                        btnCekKpm.isEnabled = true
                        progressBarCek.visibility = View.GONE
                        tampilkanDialogError(state.message)
                        viewModel.resetState()
                    }
                }
            }
        }
    }

    fun tampilkanDialogSukses(kpm: KpmData) {
        // A null rt or rw prints as a dash, so rt null and rw "05" give "RT - / RW 05". besaruang
        // is printed unformatted, so 600000 shows as "Rp 600000".
        val pesan = "Nama: ${kpm.nama}\nNIK: ${kpm.nik}\nWilayah: RT ${kpm.rt ?: "-"} / RW ${kpm.rw ?: "-"}\nKelurahan: ${kpm.namaKel}\nNominal: Rp ${kpm.besaruang}"

        // Gson writes the @SerializedName keys, such as nama_kel. Calling finish() after
        // startActivity keeps Back from returning to this screen.
        DialogUtils.showConfirmationDialog(
            activity = this,
            title = "KPM Valid!",
            message = "Data ditemukan dan belum dibayarkan.\n\n$pesan",
            positiveText = "Lanjut Pembayaran",
            negativeText = "Batal",
            onConfirm = {
                val intent = Intent(this@InputManualActivity, FormPenyaluranActivity::class.java)
                intent.putExtra("KPM_DATA", Gson().toJson(kpm))
                startActivity(intent)
                finish()
            }
        )
    }

    fun tampilkanDialogError(pesanError: String) {
        DialogUtils.showModernDialog(this, "Peringatan Sistem", pesanError, isSuccess = false)
    }
}
