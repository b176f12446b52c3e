/*
 * Keeps the logged-in user's session, profile fields, feature toggles and remembered login ID in
 * one encrypted preferences store, all addressed through the string keys in the companion object.
 * Login code writes everything with saveAuthSession, saveUserData later refreshes only the profile
 * fields, and the fetch methods read them back with fixed fallbacks. Writes use apply(), so they
 * reach memory at once and disk in the background. clearSession wipes the store on logout but
 * carries the remember-me state over and puts both feature toggles back on.
 */
package com.example.bansosbekasi

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionManager(context: Context) {

    /**
     * Master key used to encrypt the store below; it is built with the AES-256-GCM scheme.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Entry names are encrypted with AES-256-SIV, which is deterministic, so the same key string
     * always finds its entry again. Values are encrypted with AES-256-GCM. Every read and write in
     * this class goes through this instance.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "BansosSessionSecure", // Nama db keamanan
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    companion object {
        const val USER_TOKEN = "user_token"
        const val USER_NIPPOS = "user_nippos"
        const val USER_NAMA = "user_nama"
        const val USER_EMAIL = "user_email"
        const val USER_ROLE = "user_role"
        const val USER_KODE_KANTOR = "user_kode_kantor"
        const val USER_NAMA_KANTOR = "user_nama_kantor"
        const val IS_OCR_ENABLED = "is_ocr_enabled"
        const val IS_FACE_DETECT_ENABLED = "is_face_detect_enabled"
        const val IS_REMEMBERED = "is_remembered"
        const val SAVED_NIPPOS = "saved_nippos"
        const val USER_PIN = "user_pin"
        const val USER_PHOTO = "user_photo"
        const val IS_DARK_MODE = "is_dark_mode"
    }

    fun saveAuthSession(
        token: String,
        nippos: String,
        nama: String,
        email: String,
        role: String,
        kodeKantor: String,
        namaKantor: String,
        photo: String?,
        pin: String?
    ) {
        val editor = prefs.edit()
        editor.putString(USER_TOKEN, token)
        editor.putString(USER_NIPPOS, nippos)
        editor.putString(USER_NAMA, nama)
        editor.putString(USER_EMAIL, email)
        editor.putString(USER_ROLE, role)
        editor.putString(USER_KODE_KANTOR, kodeKantor)
        editor.putString(USER_NAMA_KANTOR, namaKantor)
        // A null pin is written as null, which the SharedPreferences editor treats as removing the
        // key, so fetchUserPin() then returns null.
        editor.putString(USER_PIN, pin)
        // A missing photo is stored as "", so fetchUserPhoto() returns "" rather than null after
        // any save.
        editor.putString(USER_PHOTO, photo ?: "")
        editor.apply()
    }

    /**
     * Updates only the profile fields. Token, role, office code and PIN keep their values, so the
     * user stays logged in.
     */
    fun saveUserData(name: String, email: String, nippos: String, kantor: String, photo: String?) {
        prefs.edit().apply {
            putString(USER_NAMA, name)
            putString(USER_EMAIL, email)
            putString(USER_NIPPOS, nippos)
            putString(USER_NAMA_KANTOR, kantor)
            putString(USER_PHOTO, photo ?: "")
            apply()
        }
    }


    fun fetchAuthToken(): String? = prefs.getString(USER_TOKEN, null)
    /**
     * Only checks that a token key exists. An empty-string token still counts as logged in.
     */
    fun isUserLoggedIn(): Boolean = fetchAuthToken() != null

    /**
     * These getters never return null. A missing key gives the placeholder text, and the elvis
     * operator covers a stored null.
     */
    fun fetchUserName(): String = prefs.getString(USER_NAMA, "Petugas Pos") ?: "Petugas Pos"
    fun fetchUserEmail(): String = prefs.getString(USER_EMAIL, "Email") ?: "Email"
    fun fetchUserNippos(): String = prefs.getString(USER_NIPPOS, "-") ?: "-"
    fun fetchUserKantor(): String = prefs.getString(USER_NAMA_KANTOR, "KANTOR PUSAT") ?: "KANTOR PUSAT"
    fun fetchUserPhoto(): String? = prefs.getString(USER_PHOTO, null)

    fun clearSession() {
        // Both values are read before the editor clears the store, because clear() would erase
        // them.
        val wasRemembered = isRememberMeChecked()
        val savedNippos = getSavedNippos()

        val editor = prefs.edit()
        // The editor applies clear() before the puts in the same commit, whatever order the calls
        // are made in, so the values below survive.
        editor.clear()
        if (wasRemembered) {
            editor.putBoolean(IS_REMEMBERED, true)
            editor.putString(SAVED_NIPPOS, savedNippos)
        }
        // After a logout both toggles are on again and dark mode is off, since its key is gone and
        // it falls back to false.
        editor.putBoolean(IS_OCR_ENABLED, true)
        editor.putBoolean(IS_FACE_DETECT_ENABLED, true)
        editor.apply()
    }

    fun saveSettingsOcr(enabled: Boolean) = prefs.edit().putBoolean(IS_OCR_ENABLED, enabled).apply()
    fun isOcrEnabled(): Boolean = prefs.getBoolean(IS_OCR_ENABLED, true)

    fun saveSettingsFace(enabled: Boolean) = prefs.edit().putBoolean(IS_FACE_DETECT_ENABLED, enabled).apply()
    fun isFaceDetectEnabled(): Boolean = prefs.getBoolean(IS_FACE_DETECT_ENABLED, true)
    fun isDarkMode(): Boolean = prefs.getBoolean(IS_DARK_MODE, false)
    fun setDarkMode(enabled: Boolean) = prefs.edit().putBoolean(IS_DARK_MODE, enabled).apply()
    /**
     * Unchecking removes the saved ID, so getSavedNippos() then returns "".
     */
    fun saveRememberMe(isChecked: Boolean, nippos: String) {
        val editor = prefs.edit()
        editor.putBoolean(IS_REMEMBERED, isChecked)
        if (isChecked) {
            editor.putString(SAVED_NIPPOS, nippos)
        } else {
            editor.remove(SAVED_NIPPOS)
        }
        editor.apply()
    }

    fun isRememberMeChecked(): Boolean = prefs.getBoolean(IS_REMEMBERED, false)

    fun getSavedNippos(): String = prefs.getString(SAVED_NIPPOS, "") ?: ""
    fun fetchUserPin(): String? = prefs.getString(USER_PIN, null)
    fun saveUserPin(pin: String) = prefs.edit().putString(USER_PIN, pin).apply()
}
