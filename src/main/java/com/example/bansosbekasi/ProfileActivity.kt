/*
 * Shows the logged-in user's name, ID and photo from SessionManager, and lets the user pick a new
 * photo and change their password, then sends both to the server as one multipart request. A
 * picked image goes through getFileFromUri, which copies it into the cache, and then through
 * compressImage on the IO dispatcher; the result is stored in selectedPhotoFile. Tapping save
 * validates the password fields and calls saveProfileToServer, which attaches selectedPhotoFile
 * only if it is set. If save is tapped before compression has finished, the request carries no
 * photo. On success the session is updated and the screen closes.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class ProfileActivity : BaseActivity() {

    /**
     * Stays null until a compression succeeds; a failed compression keeps whatever file was there
     * before.
     */
    var selectedPhotoFile: File? = null
    private lateinit var ivProfileLarge: ImageView
    private lateinit var sessionManager: SessionManager

    /**
     * GetContent returns a null uri when the picker is cancelled, so nothing changes then. The
     * preview shows the raw uri at once, before the image has been processed.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Removes the orange tint set on the placeholder, which would otherwise colour the
            // chosen photo.
            ivProfileLarge.clearColorFilter()
            Glide.with(this).load(uri).circleCrop().into(ivProfileLarge)

            // The content uri is copied to a real file because BitmapFactory.decodeFile needs a
            // path. If the copy fails, no upload file is prepared, although the preview is already
            // shown.
            val originalFile = getFileFromUri(uri)
            if (originalFile != null) {

                DialogUtils.showModernDialog(this, "Informasi", "Sedang memproses gambar profil Anda...", isSuccess = true)

                // Any exception from compressImage, such as an image it cannot decode, is shown in
                // a dialog instead of crashing the activity.
                lifecycleScope.launch {
                    try {
                        selectedPhotoFile = compressImage(originalFile)
                    } catch (e: Exception) {
                        DialogUtils.showModernDialog(this@ProfileActivity, "Gagal", "Gagal memproses foto: ${e.message}", false)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        sessionManager = SessionManager(this)
        ivProfileLarge = findViewById(R.id.ivProfileLarge)
        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        val tvProfileName = findViewById<TextView>(R.id.tvProfileName)
        val tvProfileNippos = findViewById<TextView>(R.id.tvProfileNippos)
        val etOldPassword = findViewById<EditText>(R.id.etOldPassword)
        val etNewPassword = findViewById<EditText>(R.id.etNewPassword)
        val etConfirmPassword = findViewById<EditText>(R.id.etConfirmPassword)
        val btnSaveProfile = findViewById<AppCompatButton>(R.id.btnSaveProfile)
        val frameEditPhoto = findViewById<FrameLayout>(R.id.frameEditPhoto)
        val btnGoToSettings = findViewById<LinearLayout>(R.id.btnGoToSettings)

        btnBack.setOnClickListener { finish() }

        tvProfileName.text = sessionManager.fetchUserName()
        tvProfileNippos.text = sessionManager.fetchUserNippos()

        val savedPath = sessionManager.fetchUserPhoto()

        val finalPhotoUrl = if (savedPath.isNullOrEmpty()) {
            null
        } else if (savedPath.startsWith("http")) {
            savedPath
        } else {
            val baseUrl = "https://app.example/"

            // With this base URL neither replace changes anything; they only remove an "api"
            // segment when one is present.
            var baseClean = baseUrl.replace("api/", "").replace("api", "")

            val pathClean = if (savedPath.startsWith("/")) savedPath.substring(1) else savedPath

            "$baseClean$pathClean"
        }
        // Disk caching and memory caching are both skipped, and a time-based signature is added,
        // so the image is fetched again on every visit. A photo replaced on the server under the
        // same URL therefore still appears.
        if (finalPhotoUrl != null) {
            ivProfileLarge.clearColorFilter()
            Glide.with(this)
                .load(finalPhotoUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .signature(ObjectKey(System.currentTimeMillis().toString()))
                .circleCrop()
                .into(ivProfileLarge)
        } else {
            // Used when the session has no photo path; the tint is removed again once a photo is
            // chosen.
            ivProfileLarge.setImageResource(android.R.drawable.ic_menu_myplaces)
            // Kasi warna oranye biar rapi
            ivProfileLarge.setColorFilter(Color.parseColor("#F97316"))
        }

        frameEditPhoto.setOnClickListener {
            galleryLauncher.launch("image/*")
        }

        btnSaveProfile.setOnClickListener {
            val nama = tvProfileName.text.toString()
            val oldPass = etOldPassword.text.toString()
            val newPass = etNewPassword.text.toString()
            val confirmPass = etConfirmPassword.text.toString()

            // The checks run only when a new password is typed, so a name-only or photo-only save
            // skips them. Example: new "abc12" with confirm "abc12" passes the match check but
            // fails the length check (5 < 6). The old password is not checked here.
            if (newPass.isNotEmpty() && newPass != confirmPass) {
                DialogUtils.showModernDialog(this, "Peringatan", "Konfirmasi password tidak cocok!", isSuccess = false)
                return@setOnClickListener
            }
            if (newPass.isNotEmpty() && newPass.length < 6) {
                DialogUtils.showModernDialog(this, "Peringatan", "Password baru minimal 6 karakter!", isSuccess = false)
                return@setOnClickListener
            }

            // Panggil API Update
            btnSaveProfile.text = "Sedang Menyimpan..."
            // Disabling the button blocks duplicate submissions; the finally block in
            // saveProfileToServer turns it back on.
            btnSaveProfile.isEnabled = false

            saveProfileToServer(nama, oldPass, newPass, confirmPass, btnSaveProfile)
        }

        btnGoToSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    /**
     * Empty password fields become null parts instead of empty strings.
     */
    private fun saveProfileToServer(nama: String, oldP: String, newP: String, confP: String, btn: AppCompatButton) {
        lifecycleScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val nameBody = nama.toRequestBody("text/plain".toMediaTypeOrNull())
                val oldBody = if (oldP.isNotEmpty()) oldP.toRequestBody("text/plain".toMediaTypeOrNull()) else null
                val newBody = if (newP.isNotEmpty()) newP.toRequestBody("text/plain".toMediaTypeOrNull()) else null
                val confBody = if (confP.isNotEmpty()) confP.toRequestBody("text/plain".toMediaTypeOrNull()) else null

                var photoPart: MultipartBody.Part? = null
                // photoPart is a var so it can be assigned inside the let lambda.
                selectedPhotoFile?.let { file ->
                    val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    photoPart = MultipartBody.Part.createFormData("foto", file.name, requestFile)
                }

                val response = ApiConfig.getApiService().updateProfile(token, nameBody, oldBody, newBody, confBody, photoPart)

                // Success requires both a 2xx status and a non-null body.
                if (response.isSuccessful && response.body() != null) {
                    // ==========================================
                    // SUKSES! API BERHASIL UPDATE
                    // ==========================================
                    val user = response.body()!!.user
                    // A null user or foto is saved as a null photo path.
                    val photoPathFromServer = user?.foto

                    // Only the name and photo change; email, ID and office are read back from the
                    // session and stored unchanged.
                    sessionManager.saveUserData(
                        nama,
                        sessionManager.fetchUserEmail(),
                        sessionManager.fetchUserNippos(),
                        sessionManager.fetchUserKantor(),
                        photoPathFromServer
                    )

                    DialogUtils.showModernDialog(
                        this@ProfileActivity,
                        "Berhasil",
                        "Profil Anda telah berhasil diperbarui!",
                        isSuccess = true,
                        {
                            // The activity closes only when the dialog's callback runs, so the
                            // user sees the confirmation first.
                            finish()
                        }
                    )

                } else {
                    // ==========================================
                    // ERROR DARI SERVER
                    // ==========================================
                    val errorBody = response.errorBody()?.string()
                    // The default message is replaced by the error body's "message" field when the
                    // body parses as JSON and has that field; otherwise the default is kept.
                    var pesanAsli = "Gagal simpan! Terjadi kesalahan di server."
                    if (errorBody != null) {
                        try {
                            val jsonError = JSONObject(errorBody)
                            if (jsonError.has("message")) {
                                pesanAsli = jsonError.getString("message")
                            }
                        } catch (e: Exception) { /* Biarin pake pesan default */ }
                    }

                    // Munculin dialog error dengan pesan dari server
                    DialogUtils.showModernDialog(this@ProfileActivity, "Gagal Perbarui", pesanAsli, false)
                }
            } catch (e: Exception) {
                // Catches network failures and any other exception thrown while building or
                // sending the request.
                DialogUtils.showModernDialog(this@ProfileActivity, "Sistem Error", "Terjadi kesalahan: ${e.message}", false)
            } finally {
                // Runs on every outcome, including success, so the button is restored even while
                // the closing dialog is showing.
                btn.text = "Simpan Perubahan"
                btn.isEnabled = true
            }
        }
    }

    /**
     * Starts at quality 60 and lowers it by 5 per pass until the output is at most 500000 bytes.
     * Because the value is lowered after each compress, the passes use 60, 55, … 10; after the
     * pass at 10 the value becomes 5, which fails "> 5" and ends the loop. If quality 60 already
     * gives 450000 bytes, only one pass runs.
     */
    suspend fun compressImage(file: File): File = withContext(Dispatchers.IO) {
        // decodeFile gives null for content it cannot decode.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: throw Exception("Gagal membaca gambar.")

        var compressQuality = 60

        var streamLength: Int
        // The same stream is reset at the start of each pass, so after the loop it holds exactly
        // the bytes of the last attempt.
        val bmpStream = ByteArrayOutputStream()

        do {
            bmpStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, bmpStream)
            val bmpPicByteArray = bmpStream.toByteArray()
            streamLength = bmpPicByteArray.size
            compressQuality -= 5

        } while (streamLength > 500000 && compressQuality > 5)

        // createTempFile gives each call a new file name in the cache directory, so earlier
        // results are not overwritten.
        val compressedFile = File.createTempFile("compressed_profil_", ".jpg", cacheDir)
        FileOutputStream(compressedFile).use { fos ->
            fos.write(bmpStream.toByteArray())
            fos.flush()
        }

        return@withContext compressedFile
    }

    private fun getFileFromUri(uri: Uri): File? {
        return try {
            // If openInputStream returns null, the copy is skipped and an empty file is returned.
            // compressImage then cannot decode it and throws.
            val inputStream = contentResolver.openInputStream(uri)
            val file = File.createTempFile("raw_profil_", ".jpg", cacheDir)
            FileOutputStream(file).use { outputStream -> inputStream?.use { it.copyTo(outputStream) } }
            file
        } catch (e: Exception) { null }
    }
}
