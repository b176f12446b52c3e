/*
 * Checks the server's version endpoint on a background coroutine, optionally stores a PIN sent by
 * the server, and reacts when the server's version code is higher than the installed one. Called
 * from the main activity with a session, it clears the session and restarts at LoginActivity;
 * otherwise it shows a mandatory update dialog. Confirming that dialog opens a non-cancelable
 * progress dialog and downloads the APK into the app's external Downloads folder. The APK's
 * package name and signatures are then checked against the installed app before it goes to the
 * system installer through FileProvider. UI work always switches to the main thread and first
 * checks that the activity is still alive.
 */
package com.example.bansosbekasi

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object UpdateManager {

    // Cek versi ke server, sinkronkan PIN bila dikirim, lalu paksa update bila versi lokal usang
    fun periksaPembaruan(activity: Activity, isFromMainActivity: Boolean = false, sessionManager: SessionManager? = null) {
        // Returns before any request when the activity is already closing; the same check is
        // repeated on the main thread later, because the request can outlive the activity.
        if (activity.isFinishing || activity.isDestroyed) return

        // The scope is not bound to the activity lifecycle, so the coroutine keeps running after
        // the activity is gone; that is why every UI step rechecks isFinishing and isDestroyed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("UpdateManager", "--> Memulai Request Cek Versi ke: https://server.example/api/cek-versi")

                val response = ApiConfig.apiService.cekVersi()
                Log.d("UpdateManager", "<-- Response Code: ${response.code()}")

                if (response.isSuccessful) {
                    // A null body becomes an empty string, which skips parsing at the isNotEmpty
                    // check below.
                    val rawBody = response.body()?.string() ?: ""
                    // The PIN is masked so it never reaches the device log.
                    Log.d("UpdateManager", "Raw JSON dari Server: ${rawBody.replace(Regex("(\"pin\"\\s*:\\s*)(\"[^\"]*\"|\\d+)"), "$1\"***\"")}")

                    if (rawBody.isNotEmpty()) {
                        val jsonResponse = JSONObject(rawBody)
                        val status = jsonResponse.optString("status", "")

                        if (status == "success") {
                            // Accepts both a nested shape, {"status":"success","data":{...}}, and
                            // a flat one where version_code, apk_url and pin sit at the root.
                            val dataObj = if (jsonResponse.has("data")) {
                                jsonResponse.getJSONObject("data")
                            } else {
                                jsonResponse
                            }

                            // A missing version_code gives -1, which is lower than any positive
                            // installed code, so no update is forced.
                            val serverVersionCode = dataObj.optInt("version_code", -1)
                            // An empty apk_url is passed through unchanged and is only used if the
                            // user confirms the download.
                            val apkUrl = dataObj.optString("apk_url", "")

                            // An update is forced only when the server code is strictly greater
                            // than the installed version code.
                            val currentVersionCode = PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0))

                            Log.e("CEK_VERSI_BANSOS", "Server: $serverVersionCode | Local HP: $currentVersionCode")

                            // Sinkronisasi PIN: cari di dalam data, kalau tidak ada cari di root JSON
                            val newPin = if (dataObj.has("pin")) {
                                // org.json's getString also returns a numeric pin in its string
                                // form, so both "1234" and 1234 are saved as text.
                                dataObj.getString("pin")
                            } else if (jsonResponse.has("pin")) {
                                jsonResponse.getString("pin")
                            } else null

                            // Without a session manager the PIN is read but discarded.
                            if (newPin != null && sessionManager != null) {
                                Log.d("UpdateManager", "PIN Ditemukan & Disinkronkan")
                                sessionManager.saveUserPin(newPin)
                            }

                            // Example: server 12 and local 11 take the update path; server 11 and
                            // local 11 only log.
                            if (serverVersionCode > currentVersionCode) {
                                withContext(Dispatchers.Main) {
                                    if (!activity.isFinishing && !activity.isDestroyed) {
                                        // This branch logs the user out instead of showing the
                                        // dialog, so the update is presumably handled once the
                                        // other caller runs this check again.
                                        if (isFromMainActivity && sessionManager != null) {
                                            Log.d("UpdateManager", "Versi USANG! Logout paksa petugas...")
                                            sessionManager.clearSession()
                                            val intent = Intent(activity, LoginActivity::class.java)
                                            // CLEAR_TASK with NEW_TASK removes every activity in
                                            // the task, so Back cannot return to the cleared
                                            // session.
                                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            activity.startActivity(intent)
                                        } else {
                                            Log.d("UpdateManager", "Munculkan Dialog Update Wajib!")
                                            tampilkanDialogUpdate(activity, apkUrl)
                                        }
                                    }
                                }
                            } else {
                                Log.d("UpdateManager", "Versi aman. Tidak perlu update.")
                            }
                        } else {
                            Log.w("UpdateManager", "Server merespon success=false atau status tidak dikenal.")
                        }
                    } else {
                        Log.e("UpdateManager", "Response body kosong!")
                    }
                } else {
                    Log.e("UpdateManager", "Gagal Request (Non-200): ${response.errorBody()?.string()}")
                }
            } catch (e: Exception) {
                Log.e("UpdateManager", "CRASH saat cek versi: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    private fun tampilkanDialogUpdate(activity: Activity, apkUrl: String) {
        // Only the confirm action is wired here; the negative button's behaviour is whatever
        // DialogUtils does with negativeText.
        DialogUtils.showConfirmationDialog(
            activity = activity,
            title = "Pembaruan Wajib Tersedia!",
            message = "Versi aplikasi Anda sudah usang. Untuk alasan keamanan dan kelancaran sinkronisasi data, Anda wajib mengunduh versi terbaru sekarang.",
            positiveText = "Unduh Sekarang",
            negativeText = "Keluar Aplikasi",
            onConfirm = { jalankanProsesDownload(activity, apkUrl) }
        )
    }

    private fun jalankanProsesDownload(activity: Activity, apkUrl: String) {
        // The progress layout is built in code; the padding and margins are raw pixels, not dp.
        val progressView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 60)
            gravity = Gravity.CENTER
        }

        val tvStatus = TextView(activity).apply {
            text = "Mengunduh pembaruan..."
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1E293B"))
        }
        progressView.addView(tvStatus)

        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 60)
            params.topMargin = 30
            layoutParams = params
        }
        progressView.addView(progressBar)

        val tvPersentase = TextView(activity).apply {
            text = "0%"
            textSize = 14f
            setTextColor(Color.parseColor("#F97316"))
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.topMargin = 10
            layoutParams = params
        }
        progressView.addView(tvPersentase)

        // Not cancelable, so Back and outside taps cannot close it; only the success or failure
        // path below dismisses it.
        val dialog = AlertDialog.Builder(activity)
            .setView(progressView)
            .setCancelable(false)
            .create()
        dialog.show()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = java.net.URL(apkUrl)
                val connection = url.openConnection() as java.net.HttpURLConnection
                // The connect timeout is 15 s and the read timeout is 20 s; a timeout throws and
                // ends in the failure dialog.
                connection.connectTimeout = 15000
                connection.readTimeout = 20000
                connection.connect()

                // Any status other than 200 is turned into an exception so it reaches the same
                // failure dialog.
                if (connection.responseCode != java.net.HttpURLConnection.HTTP_OK) {
                    throw Exception("Server mengembalikan kode: ${connection.responseCode}")
                }

                // contentLength is -1 when the server sends no length; progress then stays at 0%
                // until the download finishes.
                val fileLength = connection.contentLength
                val input = java.io.BufferedInputStream(url.openStream())
                // The fixed file name means FileOutputStream overwrites any earlier download in
                // this app-specific folder.
                val outputFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BansosBekasi_Update.apk")
                val output = FileOutputStream(outputFile)

                val data = ByteArray(1024)
                var total: Long = 0
                var count: Int

                while (input.read(data).also { count = it } != -1) {
                    total += count
                    if (fileLength > 0) {
                        // total is a Long, so total * 100 cannot overflow an Int. Example: 512000
                        // of 1024000 bytes gives 50.
                        val progress = ((total * 100) / fileLength).toInt()
                        // This switches to the main thread once per 1 KB chunk read.
                        withContext(Dispatchers.Main) {
                            progressBar.progress = progress
                            tvPersentase.text = "$progress%"
                        }
                    }
                    output.write(data, 0, count)
                }

                output.flush()
                output.close()
                input.close()

                // A file that cannot be parsed, or that has another package name or other
                // signatures, is deleted and reported as a failed download.
                if (!apkCocokDenganAplikasi(activity, outputFile)) {
                    outputFile.delete()
                    throw Exception("Berkas pembaruan tidak sesuai dengan aplikasi terpasang")
                }

                // Install is launched only after the file is fully written and closed.
                withContext(Dispatchers.Main) {
                    // The activity may be gone by now (left or rotated): its dialog is not touched then.
                    if (activity.isFinishing || activity.isDestroyed) return@withContext
                    dialog.dismiss()
                    installApk(activity, outputFile)
                }

            } catch (e: Exception) {
                Log.e("UpdateError", "Download Gagal: ${e.message}")
                withContext(Dispatchers.Main) {
                    if (activity.isFinishing || activity.isDestroyed) return@withContext
                    dialog.dismiss()
                    DialogUtils.showModernDialog(
                        activity,
                        "Gagal Mengunduh",
                        "Terjadi kesalahan jaringan. Silakan tutup dan buka kembali aplikasi.",
                        isSuccess = false
                    )
                }
            }
        }
    }

    // Pastikan APK unduhan memiliki nama paket dan tanda tangan yang sama dengan aplikasi terpasang
    @Suppress("DEPRECATION")
    private fun apkCocokDenganAplikasi(activity: Activity, apkFile: File): Boolean {
        // Any exception while reading either package counts as a mismatch.
        return try {
            val pm = activity.packageManager
            // GET_SIGNATURES is deprecated, hence the suppression; a null result means the archive
            // could not be parsed.
            val arsip = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return false
            if (arsip.packageName != activity.packageName) return false
            val terpasang = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            // Comparing sets ignores the order of signatures. The isNotEmpty check stops two empty
            // sets from counting as a match.
            val sigArsip = arsip.signatures?.toSet().orEmpty()
            val sigTerpasang = terpasang.signatures?.toSet().orEmpty()
            sigArsip.isNotEmpty() && sigArsip == sigTerpasang
        } catch (e: Exception) {
            Log.e("UpdateError", "Verifikasi APK gagal: ${e.message}")
            false
        }
    }

    private fun installApk(activity: Activity, apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // getUriForFile throws if no provider with this authority exists or the file lies
            // outside its configured paths; that exception lands in the catch below.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "com.example.bansosbekasi.provider",
                apkFile
            )
            // The read grant lets the package installer open the content URI without storage
            // permissions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK starts the installer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("InstallError", "Gagal Install: ${e.message}")
            // This dialog is shown without the activity-alive check used elsewhere; it is reached
            // only from the main-thread block that already checked.
            DialogUtils.showModernDialog(
                activity,
                "Gagal Install",
                "Sistem Android memblokir instalasi. Pastikan izin 'Install Aplikasi Tidak Dikenal' aktif.",
                isSuccess = false
            )
        }
    }
}
