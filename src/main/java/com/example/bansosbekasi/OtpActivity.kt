/*
 * Screen where the user enters a six-digit one-time code for the identifier passed in the
 * launching intent under "NIPPOS". It builds an AuthViewModel through a custom factory that
 * supplies the SessionManager, sends the code on button press, and reacts to the view model's
 * authState flow. Loading locks the button and shows progress, Idle restores it, Error shows a
 * dialog, and Success moves on to face verification. A ten-minute countdown runs alongside and
 * locks the screen when it expires; success and onDestroy both cancel it.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class OtpActivity : AppCompatActivity() {

    private lateinit var viewModel: AuthViewModel
    private lateinit var sessionManager: SessionManager
    private var countDownTimer: CountDownTimer? = null
    /**
     * Empty when the extra is absent, which ends setup early in onCreate.
     */
    private lateinit var nippos: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        sessionManager = SessionManager(this)
        nippos = intent.getStringExtra("NIPPOS") ?: ""

        // Returning here leaves viewModel uninitialized, so no timer, listener or collector that
        // would read it is ever set up.
        if (nippos.isEmpty()) {
            DialogUtils.showModernDialog(this, "Error", "Data NIPPOS hilang. Silakan login ulang.", false) { finish() }
            return
        }

        // A factory is needed because AuthViewModel takes a constructor argument; it returns
        // AuthViewModel whatever modelClass is asked for.
        val factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                return AuthViewModel(sessionManager) as T
            }
        }
        viewModel = androidx.lifecycle.ViewModelProvider(this, factory)[AuthViewModel::class.java]

        val etOtpCode = findViewById<EditText>(R.id.etOtpCode)
        val btnVerify = findViewById<Button>(R.id.btnVerify)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvBackToLogin = findViewById<TextView>(R.id.tvBackToLogin)
        val tvTimer = findViewById<TextView>(R.id.tvTimer)

        // Start the OTP expiry countdown
        startTimer(tvTimer, btnVerify)

        tvBackToLogin.setOnClickListener { finish() }

        btnVerify.setOnClickListener {
            val otpCode = etOtpCode.text.toString().trim()
            // Only length is checked after trimming, so "123456" is sent and "12345" shows the
            // warning.
            if (otpCode.length == 6) {
                viewModel.verifyOtp(nippos, otpCode)
            } else {
                DialogUtils.showModernDialog(this, "Peringatan", "Kode OTP harus 6 digit!", false)
            }
        }

        // Collection lasts as long as the activity's lifecycleScope, so state changes are handled
        // until the activity is destroyed.
        lifecycleScope.launch {
            viewModel.authState.collect { state ->
                when (state) {
                    is AuthState.Loading -> {
                        btnVerify.text = ""
                        btnVerify.isEnabled = false
                        progressBar.visibility = View.VISIBLE
                    }
                    is AuthState.Success -> {
                        countDownTimer?.cancel() // Stop timer on success
                        // The button stays disabled behind this dialog, and resetState runs only
                        // after the user confirms, just before navigating away.
                        DialogUtils.showModernDialog(this@OtpActivity, "OTP Valid", "Silakan arahkan wajah Anda ke kamera untuk verifikasi.", true) {
                            viewModel.resetState()
                            startActivity(Intent(this@OtpActivity, FaceVerifActivity::class.java))
                            finish()
                        }
                    }
                    is AuthState.Error -> {
                        DialogUtils.showModernDialog(this@OtpActivity, "Gagal", state.message, false)
                        // Reset happens right after the dialog opens, not when it is dismissed.
                        viewModel.resetState()
                    }
                    is AuthState.Idle -> {
                        btnVerify.text = "VERIFIKASI & LOGIN"
                        btnVerify.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                    is AuthState.RequiresOtp -> Unit
                }
            }
        }
    }

    private fun startTimer(tvTimer: TextView, btnVerify: Button) {
        // 600,000 milliseconds = 10 minutes
        countDownTimer = object : CountDownTimer(600000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For 125,000 ms left, totalSeconds is 125, giving 2 minutes and 5 seconds, shown
                // as "02:05".
                val totalSeconds = millisUntilFinished / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                tvTimer.text = String.format("Waktu tersisa: %02d:%02d", minutes, seconds)
            }

            // Reached only if the code was not accepted first, since the success path cancels the
            // timer.
            override fun onFinish() {
                tvTimer.text = "Kode OTP telah kadaluarsa."
                tvTimer.setTextColor(Color.RED)

                btnVerify.isEnabled = false
                btnVerify.alpha = 0.5f

                DialogUtils.showModernDialog(this@OtpActivity, "Kadaluarsa", "Waktu OTP habis. Silakan login ulang untuk mendapatkan OTP baru.", false) {
                    finish()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops tick callbacks from updating views of a destroyed activity; the timer
        // is still null if onCreate returned early.
        countDownTimer?.cancel()
    }
}
