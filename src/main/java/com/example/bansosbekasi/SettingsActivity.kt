/*
 * Shows the OCR and face-detection switches loaded from SessionManager and saves a change only
 * after the user enters the PIN stored for the session. A tap first flips the switch back, then
 * opens a password dialog. The new state is applied and saved only from that dialog's success
 * callback, so the switch and the stored setting stay in step.
 */
package com.example.bansosbekasi

import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class SettingsActivity : BaseActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var swOcr: Switch
    private lateinit var swFace: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        sessionManager = SessionManager(this)
        swOcr = findViewById(R.id.swGlobalOcr)
        swFace = findViewById(R.id.swGlobalFace)

        swOcr.isChecked = sessionManager.isOcrEnabled()
        swFace.isChecked = sessionManager.isFaceDetectEnabled()

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        swOcr.setOnClickListener {
            val targetState = swOcr.isChecked
            // Switch has already toggled by the time the click listener runs. Reverting it keeps
            // the old state visible if the dialog is cancelled or the PIN is wrong. Example: OCR
            // on, tap → isChecked false → targetState false → reset to true until verified.
            swOcr.isChecked = !targetState

            // Runs later, from the dialog button, not during this click.
            showPasswordDialog {
                swOcr.isChecked = targetState
                sessionManager.saveSettingsOcr(targetState)
                Toast.makeText(this, "Setting OCR Berhasil Diubah", Toast.LENGTH_SHORT).show()
            }
        }

        swFace.setOnClickListener {
            val targetState = swFace.isChecked
            swFace.isChecked = !targetState

            showPasswordDialog {
                swFace.isChecked = targetState
                sessionManager.saveSettingsFace(targetState)
                Toast.makeText(this, "Setting Wajah Berhasil Diubah", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showPasswordDialog(onSuccess: () -> Unit) {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        AlertDialog.Builder(this)
            .setTitle("Verifikasi Password")
            .setMessage("Masukkan password otoritas untuk mengubah konfigurasi sistem:")
            .setView(input)
            .setPositiveButton("Konfirmasi") { _, _ ->
                val pass = input.text.toString()
                // Only the PIN stored for the logged-in user is accepted
                val serverPin = sessionManager.fetchUserPin()
                // When no PIN is stored (null or ""), every entry is rejected, so neither setting
                // can be changed.
                if (!serverPin.isNullOrEmpty() && pass == serverPin) {
                    onSuccess()
                } else {
                    Toast.makeText(this, "Password Salah!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Batal") { dialog, _ -> dialog.cancel() }
            .show()
    }
}
