package com.example.bansosbekasi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class DashboardProfileSettingsTest : BansosTest() {

    @Test
    fun theDashboardShowsTodaysTotalsAndOnePointPerDayAndPerGap() {
        val session = login()
        listOf("KPM3275001", "KPM3275002", "KPM3275003").forEach { bayar(session, it) }
        val dash = start(DashboardActivity::class.java)
        waitUntil { dash.findViewById<TextView>(R.id.tvDashTotalKpm).text == "3" }
        assertEquals("Rp 1.600.000,00", dash.findViewById<TextView>(R.id.tvDashTotalUang).text)
        assertEquals(2, dash.findViewById<LineChart>(R.id.chartTrendHarian).data!!.dataSets[0].entries.size)
        assertEquals(2, dash.findViewById<LineChart>(R.id.chartKecepatanLayanan).data!!.dataSets[0].entries.size)
    }

    private fun ProfileActivity.simpan(lama: String, baru: String, konfirmasi: String) {
        findViewById<EditText>(R.id.etOldPassword).setText(lama)
        findViewById<EditText>(R.id.etNewPassword).setText(baru)
        findViewById<EditText>(R.id.etConfirmPassword).setText(konfirmasi)
        findViewById<AppCompatButton>(R.id.btnSaveProfile).performClick()
    }

    @Test
    fun theProfileSavesANewPhotoAndChecksPasswords() {
        val session = login()
        val profil = start(ProfileActivity::class.java)
        profil.simpan("rahasia123", "barupass", "lainpass")
        assertEquals("Konfirmasi password tidak cocok!", dialog("Peringatan").message())
        profil.simpan("rahasia123", "abc", "abc")
        assertEquals("Password baru minimal 6 karakter!", dialog("Peringatan").message())
        profil.simpan("keliru", "barupass", "barupass")
        assertEquals("Password lama salah.", dialog("Gagal Perbarui").message())

        profil.findViewById<FrameLayout>(R.id.frameEditPhoto).performClick()
        val pick = shadowOf(profil).nextStartedActivityForResult
        shadowOf(profil).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fotoWajah())))
        waitUntil { profil.selectedPhotoFile != null }
        val bukanGambar = java.io.File(app.cacheDir, "catatan.txt").apply { writeText("bukan gambar") }
        profil.findViewById<FrameLayout>(R.id.frameEditPhoto).performClick()
        shadowOf(profil).receiveResult(shadowOf(profil).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bukanGambar)))
        assertEquals("Gagal memproses foto: Gagal membaca gambar.", dialog("Gagal").message())
        profil.simpan("", "", "")
        dialog("Berhasil")
        val foto = server.seed.getAsJsonArray("petugas").map { it.asJsonObject }.first { it["nippos"].asString == "990011" }["foto"].asString
        assertTrue(foto.startsWith("http://127.0.0.1:"))
        assertEquals(foto, session.fetchUserPhoto())
    }

    private fun masukkanPin(pin: String) {
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun cari(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cari(g.getChildAt(it)) } }
        cari(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
    }

    @Test
    fun settingsChangeOnlyWithTheServersPin() {
        val session = login()
        val settings = start(SettingsActivity::class.java)
        UpdateManager.periksaPembaruan(settings, sessionManager = session)
        waitUntil { session.fetchUserPin() == "864200" }
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("864200") })
        val ocr = settings.findViewById<Switch>(R.id.swGlobalOcr)

        ocr.performClick()
        masukkanPin("246810")
        assertTrue(ocr.isChecked && session.isOcrEnabled())
        ocr.performClick()
        masukkanPin("864200")
        assertFalse(ocr.isChecked || session.isOcrEnabled())
    }

    @Test
    fun aMandatoryUpdateRefusesADownloadThatIsNotThisApp() {
        server.seed.getAsJsonObject("versi").addProperty("version_code", 7)
        val login = start(LoginActivity::class.java)
        dialog("Pembaruan Wajib Tersedia!").ok()
        dialog("Gagal Mengunduh")
        assertFalse(java.io.File(login.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "BansosBekasi_Update.apk").exists())

        // the installed version is read from the app itself, so an updated app is not asked again
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 7
        start(LoginActivity::class.java)
        waitUntil { ShadowLog.getLogsForTag("UpdateManager").any { it.msg == "Versi aman. Tidak perlu update." } }
    }

    @Test
    fun theGuideFiltersAndExpands() {
        val panduan = start(PanduanActivity::class.java)
        val rv = panduan.findViewById<RecyclerView>(R.id.rvPanduan)
        val cari = panduan.findViewById<EditText>(R.id.etSearchPanduan)
        cari.setText("NFC")
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, rv.adapter!!.itemCount)
        val entri = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Verifikasi NFC (e-KTP)", entri.findViewById<TextView>(R.id.tvTitlePanduan).text)
        entri.findViewById<View>(R.id.layoutHeaderItem).performClick()
        waitUntil { rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.layoutDescPanduan)?.visibility == View.VISIBLE }
        cari.setText("")
        assertEquals(13, rv.adapter!!.itemCount)
    }
}
