/*
 * Processes a freshly taken photo for one of three form slots chosen by currentClick. It decodes
 * and rotates the file at currentPhotoPath, then rejects a slot-1 photo without a face or a slot-2
 * photo without KTP text. It then watermarks the photo, stores the file and shows its preview. The
 * loading overlay stays visible while this runs and is hidden before each return.
 */
package com.example.bansosbekasi

import android.graphics.BitmapFactory
import android.view.View

suspend fun FormPenyaluranActivity.prosesHasilKamera() {
    loadingOverlay.visibility = View.VISIBLE
    val bitmapAsli = decodeAndRotateImage(currentPhotoPath)
    if (bitmapAsli != null) {
        // Face checking applies only to the KPM slot, and only while the session setting enables
        // it.
        if (currentClick == 1 && sessionManager.isFaceDetectEnabled()) {
            val adaWajah = jalankanDeteksiWajah(bitmapAsli)
            if (!adaWajah) {
                loadingOverlay.visibility = View.GONE
                DialogUtils.showModernDialog(this, "Wajah Tidak Terdeteksi", "Foto KPM wajib memperlihatkan wajah penerima dengan jelas. Silakan foto ulang.", false)
                return
            }
        }
        // The KTP check is skipped when the OCR switch is off or the manual override is set.
        if (currentClick == 2 && swOcr.isChecked && !isManualOcrOverride) {
            val isKtp = jalankanOcrKtp(bitmapAsli)
            if (!isKtp) {
                loadingOverlay.visibility = View.GONE
                DialogUtils.showModernDialog(this, "Bukan KTP", "Gambar tidak terdeteksi sebagai KTP. Silakan foto ulang dengan posisi tegak dan jelas atau matikan OCR jika KTP rusak.", false)
                return
            }
        }
        val watermarkedFile = prosesWatermark(bitmapAsli)
        if (watermarkedFile != null) {
            when (currentClick) {
                1 -> { fileFotoKpm = watermarkedFile; ivResultKpm.setImageBitmap(BitmapFactory.decodeFile(watermarkedFile.absolutePath)); cardResultKpm.visibility = View.VISIBLE; btnDeleteKpm.visibility = View.VISIBLE }
                2 -> { fileFotoKtp = watermarkedFile; ivResultKtp.setImageBitmap(BitmapFactory.decodeFile(watermarkedFile.absolutePath)); cardResultKtp.visibility = View.VISIBLE; btnDeleteKtp.visibility = View.VISIBLE }
                3 -> { fileFotoLain = watermarkedFile; ivResultLain.setImageBitmap(BitmapFactory.decodeFile(watermarkedFile.absolutePath)); cardResultLain.visibility = View.VISIBLE; btnDeleteLain.visibility = View.VISIBLE }
            }
        } else { DialogUtils.showModernDialog(this, "Peringatan", "Gagal memproses watermark.", false) }
    } else { DialogUtils.showModernDialog(this, "Peringatan", "Gagal membaca foto HD.", false) }
    // Also reached after either warning dialog, so the overlay is hidden on those paths too.
    loadingOverlay.visibility = View.GONE
}
