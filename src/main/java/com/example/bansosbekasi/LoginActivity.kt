/*
 * Decides where the app starts and runs the login form. Without the camera, location and image or
 * storage permissions it hands off to PermissionActivity, and with a logged-in session it goes
 * straight to MainActivity. Otherwise it builds an AuthViewModel over the same SessionManager,
 * wires the form listeners and collects authState in lifecycleScope. The login button only
 * validates input and calls viewModel.login, and every result arrives through that flow to drive
 * the button, progress bar, dialogs and navigation. Each handled Success, RequiresOtp or Error
 * state is followed by resetState.
 */
package com.example.bansosbekasi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned only after the permission and session checks pass, so on the two early-return paths
     * it stays uninitialized and must not be read.
     */
    lateinit var viewModel: AuthViewModel

    /**
     * Not saved across recreation, so the eye toggle always starts from the hidden state when the
     * activity is created.
     */
    private var isPasswordVisible = false
    /**
     * In-memory copy of the remember-me choice: loaded at startup, flipped by the row click, and
     * written back only when the login button passes validation.
     */
    private var isRememberMeChecked = false
    
    /**
     * The same instance is passed into the ViewModel factory, so the activity and AuthViewModel
     * read and write one session store.
     */
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Jika izin belum lengkap, lempar ke PermissionActivity tanpa memuat UI berat
        if (!hasRequiredPermissions()) {
            // The return below skips setContentView, so no views, listeners or ViewModel exist on
            // this path.
            val intent = Intent(this, PermissionActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        sessionManager = SessionManager(this)

        // Inisialisasi pengecekan pembaruan aplikasi otomatis
        UpdateManager.periksaPembaruan(this)

        // 2. Tampilkan Pesan Peringatan Auto-Logout jika baru saja ter-logout otomatis
        if (intent.getBooleanExtra("AUTO_LOGOUT", false)) {
            // Shown only when the launching intent carries AUTO_LOGOUT set to true; a missing
            // extra reads as false, so normal launches skip it.
            DialogUtils.showModernDialog(
                context = this,
                title = "Sesi Berakhir",
                message = "Anda telah otomatis keluar karena tidak ada aktivitas selama 15 menit. Silakan login kembali.",
                isSuccess = false
            )
        }

        // Jika sudah login, langsung pindah ke dashboard
        if (sessionManager.isUserLoggedIn()) {
            // Returning here avoids building the ViewModel and form for an activity that has just
            // called finish.
            moveToMainActivity()
            return
        }

        // 3. Inisialisasi ViewModel manual menggunakan SessionManager
        val factory = object : ViewModelProvider.Factory {
            // Needed because AuthViewModel takes a SessionManager argument; modelClass is ignored
            // and an AuthViewModel is always returned, so this factory only fits that class.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AuthViewModel(sessionManager) as T
            }
        }
        // ViewModelProvider keeps the instance in the activity's ViewModelStore across
        // configuration changes, so a recreated activity gets the existing AuthViewModel instead
        // of calling the factory again.
        viewModel = ViewModelProvider(this, factory)[AuthViewModel::class.java]

        // Jalankan Animasi Memukau di awal
        jalankanAnimasiMemukau()

        // Inisialisasi Views
        val etNippos = findViewById<EditText>(R.id.etNippos)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val ivTogglePassword = findViewById<ImageView>(R.id.ivTogglePassword)
        val layoutIngatSaya = findViewById<LinearLayout>(R.id.layoutIngatSaya)
        val ivCheckmark = findViewById<ImageView>(R.id.ivCheckmark)
        val tvForgotPassword = findViewById<TextView>(R.id.tvForgotPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // Ambil ANDROID_ID sebagai ID perangkat (fallback jika tidak tersedia)
        val deviceImei = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?: "UNKNOWN-DEVICE"

        // 4. Muat Status "Ingat Saya" dari session preferences saat startup
        isRememberMeChecked = sessionManager.isRememberMeChecked()
        // The checkmark is set in both branches, so its visibility always matches the stored flag
        // whatever the layout default is.
        if (isRememberMeChecked) {
            etNippos.setText(sessionManager.getSavedNippos())
            ivCheckmark.visibility = View.VISIBLE
        } else {
            ivCheckmark.visibility = View.GONE
        }

        // Aksi Klik Opsi "Ingat Saya"
        layoutIngatSaya.setOnClickListener {
            // Only the in-memory flag changes; leaving without a valid login attempt keeps the
            // previously stored choice.
            isRememberMeChecked = !isRememberMeChecked
            if (isRememberMeChecked) {
                ivCheckmark.visibility = View.VISIBLE
            } else {
                ivCheckmark.visibility = View.GONE
            }
        }

        // Sistem Mata Password
        ivTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                // The variation flag must be combined with TYPE_CLASS_TEXT, because a variation
                // alone does not name an input class.
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                ivTogglePassword.setColorFilter(Color.parseColor("#F97316"))
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                ivTogglePassword.setColorFilter(Color.parseColor("#475569"))
            }
            // Puts the cursor after the last character after the input type change, for example at
            // index 8 for an 8-character password.
            etPassword.setSelection(etPassword.text.length)
        }

        tvForgotPassword.setOnClickListener {
            DialogUtils.showModernDialog(
                context = this,
                title = "Lupa Password",
                message = "Silahkan hubungi tim IT atau Admin untuk mereset password Anda.",
                isSuccess = false
            )
        }

        // Aksi Tombol Login Utama
        btnLogin.setOnClickListener {
            val nippos = etNippos.text.toString().trim()
            // Both values are trimmed, so whitespace-only input counts as empty and surrounding
            // spaces in a password are never sent.
            val password = etPassword.text.toString().trim()

            // Validation ends the click here, before the remember-me choice is saved or any
            // request starts.
            if (nippos.isEmpty() || password.isEmpty()) {
                DialogUtils.showModernDialog(
                    context = this,
                    title = "Peringatan",
                    message = "NIPPOS dan Password tidak boleh kosong!",
                    isSuccess = false
                )
                return@setOnClickListener
            }

            // 5. Simpan info "Ingat Saya" sebelum eksekusi API
            sessionManager.saveRememberMe(isRememberMeChecked, nippos)

            // The result comes back only through authState, and the remember-me setting saved
            // above stays written even if this attempt fails.
            viewModel.login(nippos, password, deviceImei)
        }

        // Pantau State dari ViewModel
        lifecycleScope.launch {
            // collect suspends for as long as the flow emits, so this coroutine lives until
            // lifecycleScope is cancelled when the activity is destroyed.
            viewModel.authState.collect { state ->
                when (state) {
                    is AuthState.Idle -> {
                        btnLogin.text = "MASUK SEKARANG"
                        btnLogin.isEnabled = true
                        progressBar.visibility = View.GONE
                    }
                    is AuthState.Loading -> {
                        // The label is blanked so the progress bar shows in its place, and
                        // disabling the button blocks repeat taps while the request runs.
                        btnLogin.text = ""
                        btnLogin.isEnabled = false
                        progressBar.visibility = View.VISIBLE
                    }
                    is AuthState.Success -> {
                        DialogUtils.showModernDialog(
                            context = this@LoginActivity,
                            title = "Login Berhasil",
                            message = state.message,
                            isSuccess = true
                        ) {
                            // Reset and navigation run inside the callback passed to the dialog,
                            // not right after it is shown.
                            viewModel.resetState()
                            moveToMainActivity()
                        }
                    }
                    is AuthState.RequiresOtp -> {
                        // Reset happens before OtpActivity starts, and LoginActivity is not
                        // finished, so it stays beneath OtpActivity in the back stack.
                        viewModel.resetState()
                        val intent = Intent(this@LoginActivity, OtpActivity::class.java).apply {
                            putExtra("NIPPOS", state.nippos)
                        }
                        startActivity(intent)
                    }
                    is AuthState.Error -> {
                        DialogUtils.showModernDialog(
                            context = this@LoginActivity,
                            title = "Gagal Masuk",
                            message = state.message,
                            isSuccess = false
                        )
                        // Unlike Success, reset is called right after the dialog is shown, not
                        // from a dialog callback.
                        viewModel.resetState()
                    }
                }
            }
        }
    }

    private fun moveToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the login screen from the back stack, so pressing back in MainActivity
        // does not return to it.
        finish()
    }

    private fun hasRequiredPermissions(): Boolean {
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // From API 33 (TIRAMISU) image access uses READ_MEDIA_IMAGES, so only the permission that
        // matches the running version is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // True only when all four are granted; for example, three granted with coarse location
        // denied gives false and sends the user to PermissionActivity.
        return permissions.all { 
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED 
        }
    }

    /**
     * Staggers the entrance with postDelayed: header at once, logo at 300 ms, card at 500 ms and
     * footer at 800 ms, while both glow views pulse.
     */
    private fun jalankanAnimasiMemukau() {
        val vGlowOrange = findViewById<View>(R.id.vGlowOrange)
        val vGlowBlue = findViewById<View>(R.id.vGlowBlue)
        val layoutHeader = findViewById<LinearLayout>(R.id.layoutHeader)
        val frameLogo = findViewById<View>(R.id.frameLogo)
        val cardLogin = findViewById<View>(R.id.cardLogin)
        val layoutFooterInfo = findViewById<LinearLayout>(R.id.layoutFooterInfo)

        val animFadeDown = AnimationUtils.loadAnimation(this, R.anim.anim_fade_down)
        val animFadeUp = AnimationUtils.loadAnimation(this, R.anim.anim_fade_up)
        val animScaleIn = AnimationUtils.loadAnimation(this, R.anim.anim_scale_in)
        val animPulse = AnimationUtils.loadAnimation(this, R.anim.anim_pulse_glow)

        // Jalankan denyut/pendaran latar belakang
        vGlowOrange.startAnimation(animPulse)
        // Both glow views share one Animation object, so their pulses run on a single timeline.
        vGlowBlue.startAnimation(animPulse)

        // Animasi kemunculan Header & Logo
        layoutHeader.startAnimation(animFadeDown)
        frameLogo.postDelayed({ frameLogo.startAnimation(animScaleIn) }, 300)

        // Penjadwalan Card Login melayang dari bawah
        cardLogin.postDelayed({
            // Made visible only when its delayed runnable runs, so until then its visibility comes
            // from the layout.
            cardLogin.visibility = View.VISIBLE
            cardLogin.startAnimation(animFadeUp)
        }, 500)

        // Penjadwalan Footer Text melayang dari bawah
        layoutFooterInfo.postDelayed({
            layoutFooterInfo.visibility = View.VISIBLE
            layoutFooterInfo.startAnimation(animFadeUp)
        }, 800)
    }
}
