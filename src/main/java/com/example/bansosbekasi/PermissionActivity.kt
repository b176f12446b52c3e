/*
 * Requests the camera, location and image-reading permissions with one system prompt. It opens
 * LoginActivity once every permission is granted, either from the prompt's callback or from
 * onResume. When any are refused, the callback names them and rewires the button to open the app's
 * settings page. onResume then catches a return from settings with all permissions on.
 */
package com.example.bansosbekasi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Asks for the permissions LoginActivity needs, then goes back to the login screen. Refused ones
 * are named, and the button then opens the app's settings page.
 */
class PermissionActivity : AppCompatActivity() {

    /**
     * The image permission depends on the API level: READ_MEDIA_IMAGES from API 33, and
     * READ_EXTERNAL_STORAGE below that.
     */
    private val izinDiperlukan = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
    )

    private lateinit var tvPermissionDesc: TextView
    private lateinit var btnGrantPermission: Button

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { hasil ->
        val ditolak = izinDiperlukan.filter { hasil[it] != true && !sudahDiberikan(it) }
        if (ditolak.isEmpty()) {
            bukaLogin()
        } else {
            // Only the last dotted segment is shown, so android.permission.CAMERA appears as
            // CAMERA.
            tvPermissionDesc.text = "Izin berikut ditolak: ${ditolak.joinToString { it.substringAfterLast('.') }}.\n" +
                "Aktifkan melalui halaman Pengaturan aplikasi agar aplikasi dapat digunakan."
            btnGrantPermission.text = "BUKA PENGATURAN"
            // This replaces the original listener, so the button no longer asks again; it opens
            // the settings page instead.
            btnGrantPermission.setOnClickListener {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        tvPermissionDesc = findViewById(R.id.tvPermissionDesc)
        btnGrantPermission = findViewById(R.id.btnGrantPermission)
        btnGrantPermission.setOnClickListener { permissionLauncher.launch(izinDiperlukan) }
    }

    /**
     * onResume also runs on first open, so a user who already granted everything goes straight to
     * login.
     */
    override fun onResume() {
        super.onResume()
        // Kembali dari halaman Pengaturan dengan semua izin aktif
        if (izinDiperlukan.all { sudahDiberikan(it) }) bukaLogin()
    }

    private fun sudahDiberikan(izin: String) =
        ContextCompat.checkSelfPermission(this, izin) == PackageManager.PERMISSION_GRANTED

    private fun bukaLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing keeps Back on the login screen from returning here.
        finish()
    }
}
