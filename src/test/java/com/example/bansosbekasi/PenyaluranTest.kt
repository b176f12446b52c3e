/*
 * Covers the payout flow. It checks a KPM number by typing or scanning, opens the form, takes and
 * vets the KPM and KTP photos, sends the payout and reads a non-matching NFC card. Photos are
 * faked by copying a prepared image to the path the form chose and returning OK to its camera
 * request, and the server seed is read afterwards to confirm what was recorded.
 */
package com.example.bansosbekasi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PenyaluranTest : BansosTest() {

    private fun InputManualActivity.cek(nokpm: String) {
        findViewById<EditText>(R.id.etNokpm).setText(nokpm)
        findViewById<Button>(R.id.btnCekKpm).performClick()
    }

    /**
     * Runs the check, accepts the valid dialog and starts the form with exactly the intent the
     * check screen sent, so the form gets the KPM data the way the app passes it.
     */
    private fun bukaForm(nokpm: String): FormPenyaluranActivity {
        val cek = start(InputManualActivity::class.java)
        cek.cek(nokpm)
        dialog("KPM Valid!").ok()
        return start(FormPenyaluranActivity::class.java, shadowOf(cek).nextStartedActivity)
    }

    /** Takes a photo for a slot of the form: the camera app writes the image, then returns OK. */
    private fun FormPenyaluranActivity.foto(tombol: Int, gambar: File) {
        findViewById<LinearLayout>(tombol).performClick()
        val camera = shadowOf(this).nextStartedActivityForResult
        // currentPhotoPath is set by the click above, so the copy must come after the click and
        // before the result.
        gambar.copyTo(File(currentPhotoPath), overwrite = true)
        shadowOf(this).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    /**
     * Builds a white 600x400 JPEG with ten lines of text and no face. It serves as a page that
     * face detection should refuse and as a KTP image.
     */
    private fun halamanTeks(): File {
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { textSize = 28f }
        for (i in 0 until 10) canvas.drawText("Surat keterangan penerima bantuan baris $i", 20f, 40f + i * 36, paint)
        return File(app.cacheDir, "teks.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    @Test
    fun anUnpaidKpmOpensTheFormWithItsData() {
        login()
        val form = bukaForm("KPM3275001")
        assertEquals("Sri Wahyuni", form.findViewById<TextView>(R.id.tvNamaKpm).text)
        assertEquals("3275014501800001", form.findViewById<TextView>(R.id.tvNikKpm).text)
        assertEquals("Jl. Mawar No. 12, RT 003 / RW 007, Kel. Margahayu, Kec. BEKASI TIMUR", form.findViewById<TextView>(R.id.tvAlamatKpm).text)
        assertEquals("Rp 600.000,00", form.findViewById<TextView>(R.id.tvNominalKpm).text)
    }

    @Test
    fun paidUnknownAndEmptyNumbersAreRefusedAndAScanRunsTheCheck() {
        login()
        val cek = start(InputManualActivity::class.java)
        cek.cek("KPM3275004")
        // A paid KPM is refused with its stored payment time, and the dialog is dismissed before
        // the next check.
        dialog("Peringatan Sistem").run { assertEquals("KPM KPM3275004 sudah dibayarkan pada 2026-12-01 09:30:00.", message()); ok() }
        cek.cek("KPM0000000")
        assertEquals("Nomor KPM KPM0000000 tidak ditemukan.", dialog("Peringatan Sistem").message())
        // Whitespace-only input counts as empty.
        cek.cek("  ")
        assertEquals("No KPM harus diisi!", dialog("Peringatan").message())

        cek.findViewById<ImageButton>(R.id.btnScanKpm).performClick()
        val scan = shadowOf(cek).nextStartedActivityForResult
        assertEquals(ScannerTrackingActivity::class.java.name, scan.intent.component?.className)
        // The scanner result fills the field and runs the check at once, with no tap on the check
        // button.
        shadowOf(cek).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "KPM3275002"))
        assertEquals("KPM3275002", cek.findViewById<EditText>(R.id.etNokpm).text.toString())
        assertTrue(dialog("KPM Valid!").message().contains("Nama: Ahmad Fauzi"))
    }

    @Test
    fun photosAreCheckedWatermarkedAndThePayoutIsRecorded() {
        login()
        val form = bukaForm("KPM3275001")
        form.findViewById<Button>(R.id.btnKirimPenyaluran).performClick()
        // Sending is refused while both photos are missing.
        assertEquals("Foto KPM dan Foto KTP wajib dilampirkan sebelum mengirim!", dialog("Lampiran Kurang").message())

        form.foto(R.id.btnFotoKpm, halamanTeks())
        dialog("Wajah Tidak Terdeteksi").ok()
        // The text page has no face, so the KPM photo slot stays empty.
        assertEquals(null, form.fileFotoKpm)

        form.foto(R.id.btnFotoKpm, fotoWajah())
        waitUntil { form.fileFotoKpm != null }
        assertEquals(View.VISIBLE, form.cardResultKpm.visibility)
        // OCR is switched off so the text page is accepted as the KTP photo without recognition.
        form.swOcr.isChecked = false
        form.foto(R.id.btnFotoKtp, halamanTeks())
        waitUntil { form.fileFotoKtp != null }
        // the watermark box darkens the bottom of the white page
        val ktp = android.graphics.BitmapFactory.decodeFile(form.fileFotoKtp!!.absolutePath)
        // The sample sits 12 px above the bottom edge in the middle of the image. A plain white
        // page gives red 255, so a value under 200 shows the box was drawn.
        assertTrue(Color.red(ktp.getPixel(ktp.width / 2, ktp.height - 12)) < 200)

        form.findViewById<Button>(R.id.btnKirimPenyaluran).performClick()
        dialog("Penyaluran Sukses!").ok()
        // The payout is checked in the server's seed data, where the KPM record now carries the
        // paid status, the recipient and a photo path.
        val kpm = server.seed.getAsJsonArray("kpm").map { it.asJsonObject }.first { it["nokpm"].asString == "KPM3275001" }
        assertEquals("terbayar", kpm["status"].asString)
        assertEquals("Penerima Bersangkutan", kpm["penerima"].asString)
        assertNotNull(kpm["fotokpm"].asString)
        assertEquals(MainActivity::class.java.name, shadowOf(form).nextStartedActivity.component?.className)
    }

    @Test
    fun anNfcTagWithoutIsoDepIsNotMatchedToTheKpmAndKeepsTheOcr() {
        login()
        val cek = start(InputManualActivity::class.java)
        cek.cek("KPM3275001")
        dialog("KPM Valid!").ok()
        // The controller is kept so a new intent can be delivered to the running form, as the
        // system does for a discovered tag.
        val controller = Robolectric.buildActivity(FormPenyaluranActivity::class.java, shadowOf(cek).nextStartedActivity).setup()
        val nfcA = Bundle().apply { putShort("sak", 0); putByteArray("atqa", byteArrayOf(0x44, 0)) }
        // createMockTag is reached by reflection. The tag's only tech entry carries the nfcA
        // extras, so the card offers no IsoDep.
        val tag = Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java, Array<Bundle>::class.java,
            Long::class.java).invoke(null, byteArrayOf(0x04, 0xA1.toByte(), 0x0B, 0x7F), intArrayOf(1), arrayOf(nfcA), 0L) as Tag
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        val form = controller.get()
        // The dialog reports the card's id bytes in hex.
        assertTrue(dialog("Kartu Tidak Sesuai").message().contains("UID: 04A10B7F"))
        // A mismatched card leaves the OCR switch on and sets no manual override.
        assertTrue(form.swOcr.isChecked)
        assertFalse(form.isManualOcrOverride)
    }
}
