package com.example.bansosbekasi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DokumentasiTest : BansosTest() {

    private fun AutoCompleteTextView.daftar() = (0 until (adapter?.count ?: 0)).map { adapter.getItem(it).toString() }

    /** Picks an entry of an exposed dropdown as a tap on its list does. */
    private fun AutoCompleteTextView.pilih(nama: String) {
        waitUntil { nama in daftar() }
        val posisi = daftar().indexOf(nama)
        setText(nama, false)
        onItemClickListener.onItemClick(ListView(context).also { it.adapter = adapter }, null, posisi, posisi.toLong())
    }

    private fun DokumentasiActivity.ambilGaleri(nama: String = "foto.png") {
        findViewById<MaterialButton>(R.id.btnAmbilGaleri).performClick()
        val pick = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fotoWajah(nama))))
    }

    @Test
    fun theRegionCascadeGuardsThePhotoButtons() {
        login()
        val dok = start(DokumentasiActivity::class.java)
        val tahap = dok.findViewById<AutoCompleteTextView>(R.id.actvTahap)
        val provinsi = dok.findViewById<AutoCompleteTextView>(R.id.actvProvinsi)
        val kabkota = dok.findViewById<AutoCompleteTextView>(R.id.actvKabkota)
        val kecamatan = dok.findViewById<AutoCompleteTextView>(R.id.actvKecamatan)
        waitUntil { tahap.daftar().size == 2 && provinsi.daftar() == listOf("JAWA BARAT", "DKI JAKARTA") }

        provinsi.pilih("JAWA BARAT")
        kabkota.pilih("KOTA BEKASI")
        assertEquals(listOf("KOTA BEKASI", "KABUPATEN BEKASI"), kabkota.daftar())
        kecamatan.pilih("BEKASI TIMUR")
        assertEquals(listOf("BEKASI TIMUR", "BEKASI BARAT"), kecamatan.daftar())
        dok.findViewById<MaterialButton>(R.id.btnAmbilKamera).performClick()
        assertEquals("Pilih Tahap dan Kecamatan terlebih dahulu!", ShadowToast.getTextOfLatestToast())

        tahap.pilih("Tahap 1 Tahun 2026")
        provinsi.pilih("DKI JAKARTA")
        assertEquals("", kabkota.text.toString() + kecamatan.text.toString())
        waitUntil { kabkota.daftar() == listOf("KOTA JAKARTA TIMUR") }
        ShadowToast.reset()
        dok.findViewById<MaterialButton>(R.id.btnAmbilGaleri).performClick()
        assertEquals("Pilih Tahap dan Kecamatan terlebih dahulu!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun photosAreWatermarkedUploadedListedDeletedAndShown() {
        login()
        val dok = start(DokumentasiActivity::class.java)
        val info = dok.findViewById<TextView>(R.id.tvInfoFoto)
        dok.findViewById<AutoCompleteTextView>(R.id.actvTahap).pilih("Tahap 1 Tahun 2026")
        dok.findViewById<AutoCompleteTextView>(R.id.actvProvinsi).pilih("JAWA BARAT")
        dok.findViewById<AutoCompleteTextView>(R.id.actvKabkota).pilih("KOTA BEKASI")
        dok.findViewById<AutoCompleteTextView>(R.id.actvKecamatan).pilih("BEKASI BARAT")
        dok.findViewById<MaterialButton>(R.id.btnUpload).performClick()
        assertEquals("Tahap, Kecamatan, dan minimal 1 Foto wajib diisi!", ShadowToast.getTextOfLatestToast())

        dok.ambilGaleri()
        waitUntil { info.text == "Total 1 foto siap di-upload." }
        // scaled to 1280 px on its longer side and compressed with its watermark
        assertEquals(1280, dok.listWatermarkedBitmap[0].width)
        val preview = dok.findViewById<RecyclerView>(R.id.rvPreviewFoto)
        waitUntil { preview.findViewHolderForAdapterPosition(0) != null }
        preview.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<FloatingActionButton>(R.id.btnHapusFoto).performClick()
        assertEquals("Belum ada foto terpilih (Bisa pilih/ambil lebih dari satu).", info.text)

        // a file each, as each is still being read while the next is picked
        repeat(3) { dok.ambilGaleri("galeri$it.png") }
        waitUntil { info.text == "Total 3 foto siap di-upload." }
        dok.findViewById<TextView>(R.id.etKeterangan).text = "Penyaluran di balai warga"
        dok.findViewById<MaterialButton>(R.id.btnUpload).performClick()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(dok).peekNextStartedActivity() != null }
        assertEquals(RiwayatDokumentasiActivity::class.java.name, shadowOf(dok).nextStartedActivity.component?.className)

        val galeri = start(RiwayatDokumentasiActivity::class.java)
        val rv = galeri.findViewById<RecyclerView>(R.id.rvRiwayat)
        waitUntil { rv.adapter!!.itemCount == 3 && rv.findViewHolderForAdapterPosition(2) != null }
        assertEquals("BEKASI BARAT", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvRiwayatKecamatan).text)

        // two deletes in a row, the second on a row that moved up without a rebind
        for ((posisi, sisaBaris) in listOf(0 to 2, 1 to 1)) {
            rv.findViewHolderForAdapterPosition(posisi)!!.itemView.findViewById<FloatingActionButton>(R.id.btnHapusRiwayat).performClick()
            dialog("Hapus Foto").ok()
            waitUntil { rv.adapter!!.itemCount == sisaBaris && rv.findViewHolderForAdapterPosition(0) != null }
        }
        val sisa = kotlinx.coroutines.runBlocking {
            ApiConfig.apiService.getRiwayatDokumentasi("Bearer ${SessionManager(app).fetchAuthToken()}", emptyMap()).body()!!.data }
        assertEquals(1, sisa.size)

        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.ivRiwayatFoto).performClick()
        assertEquals(sisa[0].url_foto, shadowOf(galeri).peekNextStartedActivity().getStringExtra("URL_FOTO"))
        val detail = start(DetailFotoActivity::class.java, shadowOf(galeri).nextStartedActivity)
        assertEquals("BEKASI BARAT", detail.findViewById<TextView>(R.id.tvDetailKecamatan).text)
        assertEquals(sisa[0].created_at, detail.findViewById<TextView>(R.id.tvDetailWaktu).text)
        assertEquals("Penyaluran di balai warga", detail.findViewById<TextView>(R.id.tvDetailKeterangan).text)
    }
}
