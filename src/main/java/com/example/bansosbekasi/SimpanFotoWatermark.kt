/*
 * Stamps a transaction photo with a watermark and saves it as a JPEG in the activity's cache
 * directory, working on the IO dispatcher. It copies the bitmap and draws a translucent rounded
 * box near the bottom. The box holds the date, coordinates, a word-wrapped address, kpmData's
 * nama, nik and formatted besaruang, and the officer's name and number from sessionManager. Two
 * logos from kpmData are then downloaded through downloadBitmap and drawn in the top corners. Any
 * exception is logged and gives null instead of a file.
 */
package com.example.bansosbekasi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FormPenyaluranActivity.simpanFotoWatermark(originalBitmap: Bitmap): File? = withContext(Dispatchers.IO) {
    try {
        val width = originalBitmap.width
        val height = originalBitmap.height

        // A mutable copy is needed because Canvas can only draw on a mutable bitmap, and the
        // caller's bitmap stays unchanged.
        val resultBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(resultBitmap)

        // Ukuran font sekitar 1.5% dari tinggi foto
        val textSize = height * 0.015f
        // For a photo 4000 px high, the text size is 60 px and the padding is 90 px.
        val padding = textSize * 1.5f

        // 1. SETUP CAT UKUR (hanya untuk mengukur lebar teks alamat)
        val paintMeasure = Paint().apply {
            this.textSize = textSize
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }

        // 2. SETUP CAT ISI (Putih)
        val paintTextDraw = Paint().apply {
            color = Color.WHITE
            this.textSize = textSize
            isAntiAlias = true
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            setShadowLayer(4f, 2f, 2f, Color.BLACK) // Bayangan
        }

        // --- 3. SUSUN DATA TEKS ---
        val teksInfo = ArrayList<String>()

        val sdfTanggal = SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault())
        val tanggalFormat = sdfTanggal.format(Date())
        teksInfo.add("Tanggal : $tanggalFormat")

        teksInfo.add("Lokasi  : $currentLat, $currentLon")

        // The box is inset by one padding on each side, and the text starts a further padding in,
        // so for a 3000 px wide photo the limit is 3000 - 360 = 2640 px.
        val maxWidthAlamat = width - (padding * 4)
        val labelAlamat = "Alamat  : "
        val fullAlamat = labelAlamat + currentAddressRealtime

        if (paintMeasure.measureText(fullAlamat) > maxWidthAlamat) {
            val words = currentAddressRealtime.split(" ")
            var currentLine = StringBuilder(labelAlamat)

            for (word in words) {
                // Words are added while the measured line still fits. When a word does not fit,
                // the line is stored and a new one starts with ten spaces, matching the length of
                // the label. A single word wider than the limit still gets a line of its own.
                if (paintMeasure.measureText(currentLine.toString() + word + " ") <= maxWidthAlamat) {
                    currentLine.append("$word ")
                } else {
                    teksInfo.add(currentLine.toString())
                    currentLine = StringBuilder("          $word ")
                }
            }
            if (currentLine.isNotEmpty()) teksInfo.add(currentLine.toString())
        } else {
            teksInfo.add(fullAlamat)
        }

        val formatRp = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        teksInfo.add("KPM     : ${kpmData.nama} (${kpmData.nik})")
        // The replace adds a space after the currency symbol that the Indonesian currency format
        // puts out.
        teksInfo.add("Nominal : ${formatRp.format(kpmData.besaruang).replace("Rp", "Rp ")}")

        val namaPetugas = sessionManager.fetchUserName()
        val nipPetugas = sessionManager.fetchUserNippos()
        teksInfo.add("Petugas : $namaPetugas ($nipPetugas)")

        // --- 4. GAMBAR KOTAK HITAM TRANSPARAN ---
        val paintBg = Paint().apply {
            color = Color.parseColor("#80000000")
            style = Paint.Style.FILL
        }

        // With 7 lines, a 60 px text size and 90 px padding, 7 × 60 × 1.5 + 180 = 810. On a 4000
        // px photo, startY is 4000 - 810 - 90 = 3100, and the box reaches 3910.
        val totalHeightNeeded = (teksInfo.size * textSize * 1.5f) + (padding * 2)
        val startY = height - totalHeightNeeded - padding
        canvas.drawRoundRect(padding, startY, width - padding, height - padding.toFloat(), 16f, 16f, paintBg)

        // --- 5. GAMBAR TEKS ---
        var currentY = startY + padding + textSize
        for (line in teksInfo) {
            canvas.drawText(line, padding * 2, currentY, paintTextDraw)

            currentY += textSize * 1.5f
        }

        // --- 6. GAMBAR LOGO ---
        val ipServer = "app-server.example"
        val rawUrlMitra = kpmData.logoMitra
        val rawUrlPerusahaan = kpmData.logoPerusahaan
        val urlMitra = rawUrlMitra?.replace("localhost:8000", ipServer)?.replace("127.0.0.1:8000", ipServer)
        val urlPerusahaan = rawUrlPerusahaan?.replace("localhost:8000", ipServer)?.replace("127.0.0.1:8000", ipServer)

        // Logos are 8% of the photo's height and keep their aspect ratio: a 200×100 logo on a 4000
        // px photo becomes 640×320.
        val logoBaseHeight = height * 0.08f
        val bitmapMitra = downloadBitmap(urlMitra)
        val bitmapPerusahaan = downloadBitmap(urlPerusahaan)

        if (bitmapMitra != null) {
            val ratioM = bitmapMitra.width.toFloat() / bitmapMitra.height.toFloat()
            val finalWM = (logoBaseHeight * ratioM).toInt()
            val scaledM = Bitmap.createScaledBitmap(bitmapMitra, finalWM, logoBaseHeight.toInt(), true)
            canvas.drawBitmap(scaledM, padding, padding, null)
        }

        if (bitmapPerusahaan != null) {
            val ratioP = bitmapPerusahaan.width.toFloat() / bitmapPerusahaan.height.toFloat()
            val finalWP = (logoBaseHeight * ratioP).toInt()
            val scaledP = Bitmap.createScaledBitmap(bitmapPerusahaan, finalWP, logoBaseHeight.toInt(), true)

            // The right logo's right edge lines up with the right padding, matching the left
            // logo's inset.
            val positionX = width - padding - finalWP
            canvas.drawBitmap(scaledP, positionX, padding, null)
        }

        // The millisecond timestamp gives each save its own file name.
        val file = File(cacheDir, "trx_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.flush()
        }

        file

    } catch (e: Exception) {
        // Any failure, including failed downloads that throw, ends here: the error is logged and
        // null tells the caller that no file was written.
        Log.e("Watermark", "Gagal total proses watermark: ${e.message}")
        null
    }
}
