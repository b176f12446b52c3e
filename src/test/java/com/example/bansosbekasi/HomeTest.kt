/*
 * Checks the home screen after login: today's totals, the officer card, the unread badge, the
 * queued gallery sync, menu navigation, logout, the idle timeout and the forced logout on a newer
 * server version. The last test runs RemoteGalleryWorker directly with hand-built
 * WorkerParameters, to show that a second run leaves the saved photos untouched.
 */
package com.example.bansosbekasi

import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : BansosTest() {

    @Test
    fun homeShowsTodaysTotalsTheOfficerAndTheUnreadBadgeAndStartsTheGallerySync() {
        val session = login()
        // One payout is recorded first, so the totals show one KPM and its 600,000 amount.
        bayar(session, "KPM3275001")
        val home = start(MainActivity::class.java)
        val tvTotalUang = home.findViewById<TextView>(R.id.tvTotalUang)
        waitUntil { tvTotalUang.text == "Rp 600.000,00" }
        assertEquals("1", home.findViewById<TextView>(R.id.tvTotalKpm).text)
        assertEquals("Budi Santoso", home.findViewById<TextView>(R.id.tvNamaPetugas).text)
        assertEquals("NIPPOS: 990011 budi.santoso@posindonesia.co.id", home.findViewById<TextView>(R.id.tvNippos).text)
        assertEquals("KCU Bekasi", home.findViewById<TextView>(R.id.tvKantor).text)

        val badge = home.findViewById<TextView>(R.id.tvNotifBadge)
        waitUntil { badge.visibility == View.VISIBLE }
        assertEquals("2", badge.text)
        // Reading the chats through a separate HelpdeskViewModel marks the messages read on the
        // server. The badge must then hide with no action taken on the home screen.
        val helpdesk = HelpdeskViewModel(session)
        helpdesk.fetchChats()
        waitUntil(8000) { badge.visibility == View.GONE }

        // The sync is registered as unique work under this name, so exactly one entry, in the
        // ENQUEUED state, is expected.
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoSyncRemoteGallery").get()
        assertEquals(WorkInfo.State.ENQUEUED, sync.single().state)
        // the version check of the home screen syncs the server's PIN
        waitUntil { session.fetchUserPin() == "864200" }
    }

    @Test
    fun everyMenuOpensItsScreen() {
        login()
        val home = start(MainActivity::class.java)
        val menus = mapOf(
            R.id.menuPenyaluran to InputManualActivity::class.java, R.id.menuTracking to TrackingActivity::class.java,
            R.id.menuLaporan to LaporanActivity::class.java, R.id.menuPusatBantuan to HelpdeskActivity::class.java,
            R.id.menuPanduan to PanduanActivity::class.java, R.id.menuSerahTerima to ReceivingActivity::class.java,
            R.id.menuFotoKegiatan to DokumentasiActivity::class.java, R.id.menuGalleryDokumentasi to RiwayatDokumentasiActivity::class.java,
            R.id.fabScanBarcode to ScannerActivity::class.java, R.id.frameNotif to HelpdeskActivity::class.java,
            R.id.navDashboardPersonal to DashboardActivity::class.java, R.id.navProfileNew to ProfileActivity::class.java
        )
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // screen opened by the click just made.
        for ((id, screen) in menus) {
            home.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(home).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToLogin() {
        val session = login()
        val home = start(MainActivity::class.java)
        home.findViewById<LinearLayout>(R.id.navLogout).performClick()
        // Logout runs only after the confirmation dialog is accepted.
        dialog("Konfirmasi Logout").ok()
        waitUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertFalse(session.isUserLoggedIn())
    }

    @Test
    fun threeIdleHoursLogTheOfficerOut() {
        val session = login()
        val home = start(MainActivity::class.java)
        // Advances the main looper clock by three hours and runs every delayed task due in that
        // span, so the idle timer fires without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofHours(3))
        assertFalse(session.isUserLoggedIn())
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The AUTO_LOGOUT extra makes the login screen explain that the session ended, as
        // LoginTest checks.
        assertTrue(next.getBooleanExtra("AUTO_LOGOUT", false))
    }

    @Test
    fun aNewerServerVersionLogsTheOfficerOutFromHome() {
        val session = login()
        // Sets the seeded server version code to 6, which this test treats as newer than the
        // installed app.
        server.seed.getAsJsonObject("versi").addProperty("version_code", 6)
        val home = start(MainActivity::class.java)
        waitUntil { !session.isUserLoggedIn() }
        waitUntil { shadowOf(home).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
    }

    @Test
    fun theGalleryWorkerSavesEachServerPhotoOnce() {
        val session = login()
        val upload = ApiConfig.getApiService()
        val token = "Bearer ${session.fetchAuthToken()}"
        // Two distinct file names under the foto_kegiatan[] array field give the worker two server
        // photos to download.
        val fotos = (1..2).map { MultipartBody.Part.createFormData("foto_kegiatan[]", "k$it.png", fotoWajah().asRequestBody()) }
        kotlinx.coroutines.runBlocking {
            assertTrue(upload.uploadDokumentasi(token, "T1-2026".toRequestBody(), "327501".toRequestBody(),
                "Sosialisasi".toRequestBody(), fotos).isSuccessful)
        }
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BansosBekasi")
        // The WorkerParameters constructor is restricted library API, hence the suppression.
        @Suppress("RestrictedApi")
        fun jalankan() {
            // Synchronous executors keep the work on the test thread. The two updaters return
            // futures that never complete; doWork is awaited directly and no progress or
            // foreground call is expected.
            val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1,
                SynchronousExecutor(), WorkManagerTaskExecutor(SynchronousExecutor()), WorkerFactory.getDefaultWorkerFactory(),
                { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
            assertEquals(ListenableWorker.Result.success(), kotlinx.coroutines.runBlocking { RemoteGalleryWorker(app, params).doWork() })
        }
        jalankan()
        // Records each file's name and modification time after the first run; two uploads must
        // give two files.
        val saved = folder.listFiles()!!.associate { it.name to it.lastModified() }
        assertEquals(2, saved.size)
        // Sleeping a little over a second ensures a rewritten file would get a later timestamp,
        // even on file systems that store times in whole seconds.
        Thread.sleep(1100)
        jalankan()
        // Equal maps mean the second run added, removed or rewrote no file.
        assertEquals(saved, folder.listFiles()!!.associate { it.name to it.lastModified() })
    }
}
