/*
 * Checks KPM tracking, the payout history list and the photo gallery. Tracking and history both
 * open PhotoGalleryActivity with parallel EXTRA_URLS and EXTRA_TITLES lists, KPM photo first. The
 * gallery test feeds the same lists to cover loading, switching, rotation, recycled thumbnails and
 * a malformed intent.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.graphics.Matrix
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrackingHistoryGalleryTest : BansosTest() {

    private fun TrackingActivity.cari(nokpm: String) {
        findViewById<EditText>(R.id.etSearchNokpm).setText(nokpm)
        findViewById<ImageButton>(R.id.btnCariTracking).performClick()
    }

    @Test
    fun trackingShowsTheStatusAndOpensThePhotosInOrder() {
        bayar(login(), "KPM3275001")
        val tracking = start(TrackingActivity::class.java)
        val status = tracking.findViewById<TextView>(R.id.tvTrackStatus)
        val dokumen = tracking.findViewById<Button>(R.id.btnLihatDokumen)

        tracking.cari("KPM3275001")
        waitUntil { status.text == "SUKSES TERBAYAR" }
        assertEquals("Sri Wahyuni", tracking.findViewById<TextView>(R.id.tvTrackNama).text)
        assertEquals("Rp 600.000,00", tracking.findViewById<TextView>(R.id.tvTrackNominal).text)
        assertEquals(View.VISIBLE, dokumen.visibility)
        dokumen.performClick()
        val galeri = shadowOf(tracking).nextStartedActivity
        val kpm = server.seed.getAsJsonArray("kpm").map { it.asJsonObject }.first { it["nokpm"].asString == "KPM3275001" }
        // URLs come from the server's record of the paid KPM, in the same order as the titles
        // below.
        assertEquals(listOf(kpm["fotokpm"].asString, kpm["fotoktp"].asString), galeri.getStringArrayListExtra("EXTRA_URLS"))
        assertEquals(listOf("Foto Penerima Bantuan", "Foto Identitas KTP"), galeri.getStringArrayListExtra("EXTRA_TITLES"))

        tracking.cari("KPM3275002")
        waitUntil { status.text == "BELUM DISALURKAN" }
        // An unpaid KPM has no documents, so the button is hidden.
        assertEquals(View.GONE, dokumen.visibility)
        tracking.cari("KPM9999999")
        assertEquals("Data KPM KPM9999999 tidak ditemukan.", dialog("Gagal Cari").message())
        tracking.cari("")
        assertEquals("Masukkan Nomor KPM terlebih dahulu!", dialog("Gagal Cari").message())
    }

    @Test
    fun historyListsTodaysPayoutsAndOpensTheirPhotos() {
        val session = login()
        val kosong = start(LaporanActivity::class.java)
        // Before any payout today, the history shows its empty message.
        waitUntil { kosong.findViewById<TextView>(R.id.tvDataKosong).visibility == View.VISIBLE }

        bayar(session, "KPM3275003")
        // A new activity is started so the list is loaded after the payout.
        val laporan = start(LaporanActivity::class.java)
        val rv = laporan.findViewById<RecyclerView>(R.id.rvLaporan)
        waitUntil { rv.adapter!!.itemCount == 1 && rv.findViewHolderForAdapterPosition(0) != null }
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Rohimah", row.findViewById<TextView>(R.id.tvRiwayatNama).text)
        assertEquals("TERBAYAR", row.findViewById<TextView>(R.id.tvRiwayatStatus).text)
        assertEquals("Rp 400.000,00", row.findViewById<TextView>(R.id.tvRiwayatNominal).text)
        row.performClick()
        // Tapping a row opens the gallery with both of its photos.
        assertEquals(2, shadowOf(laporan).nextStartedActivity.getStringArrayListExtra("EXTRA_URLS")!!.size)
    }

    @Test
    fun theGalleryLoadsSwitchesAndRotatesPhotos() {
        bayar(login(), "KPM3275001")
        val kpm = server.seed.getAsJsonArray("kpm").map { it.asJsonObject }.first { it["nokpm"].asString == "KPM3275001" }
        val intent = Intent(app, PhotoGalleryActivity::class.java)
            .putStringArrayListExtra("EXTRA_URLS", arrayListOf(kpm["fotokpm"].asString, kpm["fotoktp"].asString))
            .putStringArrayListExtra("EXTRA_TITLES", arrayListOf("Foto Penerima Bantuan", "Foto Identitas KTP"))
        val galeri = start(PhotoGalleryActivity::class.java, intent)
        val foto = galeri.findViewById<PhotoView>(R.id.pvMainGallery)
        val loading = galeri.findViewById<ProgressBar>(R.id.pbGalleryLoading)
        waitUntil { loading.visibility == View.GONE }
        assertNotNull(foto.drawable)
        assertEquals("Foto Penerima Bantuan", galeri.findViewById<TextView>(R.id.tvGalleryTitle).text)

        val thumbs = galeri.findViewById<RecyclerView>(R.id.rvGalleryThumbnails)
        // The thumbnail at position 1 must be bound before it can be clicked.
        waitUntil { thumbs.findViewHolderForAdapterPosition(1) != null }
        thumbs.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Foto Identitas KTP", galeri.findViewById<TextView>(R.id.tvGalleryTitle).text)
        // Switching starts a new load, so the test waits for it to finish before rotating.
        waitUntil { loading.visibility == View.GONE }

        galeri.findViewById<ImageButton>(R.id.btnRotateGallery).performClick()
        val m = FloatArray(9).also { foto.imageMatrix.getValues(it) }
        // The check expects a quarter turn. That leaves cos 90°, about 0, in the scale slot and
        // ±sin 90° times the scale in the skew slot, so a near-zero MSCALE_X with a nonzero
        // MSKEW_X shows the rotation.
        assertTrue(Math.abs(m[Matrix.MSCALE_X]) < 1e-3 && m[Matrix.MSKEW_X] != 0f)

        // a recycled thumbnail row drops the other photo, and that photo's late download does not land there
        val adapter = GalleryAdapter(listOf(GalleryItem(kpm["fotokpm"].asString, "A"), GalleryItem("file:///tidak-ada.png", "B"))) { _, _ -> }
        val holder = adapter.onCreateViewHolder(thumbs, 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // About a second of polling in 20 ms steps, during which the thumbnail must stay empty.
        repeat(50) {
            waitUntil { true }
            Thread.sleep(20)
            assertNull(holder.ivThumbnail.drawable)
        }

        // A single URL with no titles list is reported with an error dialog.
        val rusak = Intent(app, PhotoGalleryActivity::class.java).putStringArrayListExtra("EXTRA_URLS", arrayListOf("a"))
        start(PhotoGalleryActivity::class.java, rusak)
        dialog("Kesalahan").ok()
    }
}
