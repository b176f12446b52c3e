/*
 * Exercises the login screen. A known device logs in and opens home; failures show the server or
 * local message; remember-me refills the NIPPOS; an auto-logout intent and the helper links show
 * their dialogs; and a new device goes through OTP and then face upload. Each flow submits through
 * the masuk helper and then checks dialogs, started intents and SessionManager.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : BansosTest() {

    /**
     * Fills both fields and taps login in one step, so every test submits the same way.
     */
    private fun LoginActivity.masuk(nippos: String, password: String) {
        findViewById<EditText>(R.id.etNippos).setText(nippos)
        findViewById<EditText>(R.id.etPassword).setText(password)
        findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun loginOnTheBoundDeviceStoresTheSessionAndOpensHome() {
        val activity = start(LoginActivity::class.java)
        activity.masuk("990011", "rahasia123")
        dialog("Login Berhasil").ok()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val session = SessionManager(app)
        assertTrue(session.isUserLoggedIn())
        assertEquals("Budi Santoso", session.fetchUserName())
        assertEquals("KCU Bekasi", session.fetchUserKantor())
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndEmptyFieldsSendNothing() {
        val activity = start(LoginActivity::class.java)
        activity.masuk("990011", "salah")
        assertEquals("NIPPOS atau Password salah.", dialog("Gagal Masuk").message())

        activity.masuk("", "rahasia123")
        assertEquals("NIPPOS dan Password tidak boleh kosong!", dialog("Peringatan").message())
        // The view model never leaves Idle, which shows that empty input is rejected before any
        // request is made.
        assertTrue(activity.viewModel.authState.value is AuthState.Idle)
        assertTrue(!SessionManager(app).isUserLoggedIn())
    }

    @Test
    fun rememberMeRefillsTheNipposOnTheNextStart() {
        val first = start(LoginActivity::class.java)
        // Remember-me is turned on before a failed attempt, and the NIPPOS must still be kept for
        // the next start.
        first.findViewById<LinearLayout>(R.id.layoutIngatSaya).performClick()
        first.masuk("990011", "salah")
        dialog("Gagal Masuk")

        val next = start(LoginActivity::class.java)
        assertEquals("990011", next.findViewById<EditText>(R.id.etNippos).text.toString())
    }

    @Test
    fun aLoggedInOfficerGoesStraightHomeAndTheScreenHelpersWork() {
        val loggedOut = start(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("AUTO_LOGOUT", true))
        dialog("Sesi Berakhir").ok()
        loggedOut.findViewById<ImageView>(R.id.ivTogglePassword).performClick()
        val password = loggedOut.findViewById<EditText>(R.id.etPassword)
        // One tap switches the password field to a visible text input type.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        loggedOut.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        dialog("Lupa Password")

        // With a stored session, a fresh login screen forwards to home and finishes itself.
        login()
        val activity = start(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNewDeviceNeedsTheOtpThenTheFaceVerification() {
        val login = start(LoginActivity::class.java)
        login.masuk("990022", "siti2024")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val otpIntent = shadowOf(login).nextStartedActivity
        assertEquals(OtpActivity::class.java.name, otpIntent.component?.className)
        assertEquals("990022", otpIntent.getStringExtra("NIPPOS"))

        val otp = start(OtpActivity::class.java, otpIntent)
        // Reads the OTP the server sent from the last word of the server's final log line.
        val kode = server.log.last().substringAfterLast(' ')
        // Picks a code that cannot match: if the real code is 000000, 111111 is used instead.
        otp.findViewById<EditText>(R.id.etOtpCode).setText(if (kode == "000000") "111111" else "000000")
        otp.findViewById<Button>(R.id.btnVerify).performClick()
        assertEquals("Kode OTP salah atau kadaluarsa.", dialog("Gagal").message())

        otp.findViewById<EditText>(R.id.etOtpCode).setText(kode)
        otp.findViewById<Button>(R.id.btnVerify).performClick()
        dialog("OTP Valid").ok()
        assertEquals(FaceVerifActivity::class.java.name, shadowOf(otp).nextStartedActivity.component?.className)
        val session = SessionManager(app)
        // The session already holds the officer's data once the OTP is accepted, before face
        // verification.
        assertEquals("Siti Aminah", session.fetchUserName())

        val vm = AuthViewModel(session)
        vm.uploadFaceVerification(fotoWajah())
        waitUntil { vm.authState.value is AuthState.Success }
        // The stored photo URL points under the server's files path, which is the API URL with its
        // trailing api/ replaced by files/.
        assertTrue(session.fetchUserPhoto()!!.startsWith(server.apiUrl.removeSuffix("api/") + "files/"))
    }
}
