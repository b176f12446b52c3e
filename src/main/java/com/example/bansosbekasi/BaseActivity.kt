/*
 * Applies the saved dark-mode choice and runs an inactivity logout timer for every activity that
 * extends this class. Resuming the screen or any user touch cancels the pending timer and starts a
 * new three-hour one. When it fires and the user is still logged in, the session is cleared and
 * the login screen opens on a fresh task with an AUTO_LOGOUT flag.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

abstract class BaseActivity : AppCompatActivity() {

    private lateinit var baseSessionManager: SessionManager

    companion object {
        /**
         * These live in the companion object, so every subclass shares one handler and one pending
         * runnable; resetting on any screen replaces the timer set by another.
         */
        private val logoutHandler = Handler(Looper.getMainLooper())
        private var logoutRunnable: Runnable? = null

        // --- SETTING DURASI ---
        private const val TIMEOUT_IN_MILLIS = 3 * 60 * 60 * 1000L // 3 Jam
        // ----------------------
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        baseSessionManager = SessionManager(this)

        // Done before super.onCreate so the night mode is already set when AppCompat builds this
        // activity.
        if (baseSessionManager.isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        resetLogoutTimer()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        resetLogoutTimer()
    }

    private fun resetLogoutTimer() {
        // Removing the old runnable keeps exactly one countdown pending; without it each touch
        // would queue another logout.
        logoutRunnable?.let { logoutHandler.removeCallbacks(it) }

        logoutRunnable = Runnable {
            // Cek apakah user masih login sebelum logout otomatis
            if (baseSessionManager.isUserLoggedIn()) {
                performAutoLogout()
            }
        }

        // 3 * 60 * 60 * 1000 = 10,800,000 ms of inactivity before the check runs.
        logoutHandler.postDelayed(logoutRunnable!!, TIMEOUT_IN_MILLIS)
    }

    private fun performAutoLogout() {
        // 1. Hapus sesi
        baseSessionManager.clearSession()

        // 2. Pindah ke Halaman Login
        val intent = Intent(this, LoginActivity::class.java)

        // Flag ini menghapus semua halaman sebelumnya (history)
        // Agar user tidak bisa tekan 'Back' untuk kembali ke halaman sebelumnya
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Tandai bahwa logout terjadi otomatis
        intent.putExtra("AUTO_LOGOUT", true)

        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
