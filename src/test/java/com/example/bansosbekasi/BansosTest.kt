package com.example.bansosbekasi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backendstub.BackendServer
import com.google.mlkit.common.sdkinternal.MlKitContext
import devicestub.FakeAndroidKeyStore
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The host of every job test: the device keystore stand-in, WorkManager as the merged manifest
 * would start it, the granted permissions, and a fresh backend stand-in that ApiConfig points at.
 */
@RunWith(RobolectricTestRunner::class)
abstract class BansosTest {

    lateinit var server: BackendServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUpHost() {
        FakeAndroidKeyStore.install()
        server = BackendServer.start()
        System.setProperty("bansos.api.url", server.apiUrl)
        TestWorkManager.init(app)
        // ML Kit's context, as its init provider sets it up on a device (once per process)
        MlKitContext.initializeIfNeeded(app)
        GmsStatics.reset()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, BOUND_DEVICE)
    }

    @After
    fun tearDownHost() {
        server.stop()
    }

    /** Lets the main looper and the network run until cond holds. */
    fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Logs the bound officer in through the app's own AuthViewModel. */
    fun login(nippos: String = "990011", password: String = "rahasia123"): SessionManager {
        val session = SessionManager(app)
        val vm = AuthViewModel(session)
        vm.login(nippos, password, BOUND_DEVICE)
        waitUntil { vm.authState.value is AuthState.Success }
        return session
    }

    /** A photo file for uploads: the face photo of the test data. */
    fun fotoWajah(name: String = "foto.png"): java.io.File {
        val file = java.io.File(app.cacheDir, name)
        javaClass.getResourceAsStream("/astronaut.png")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /** Pays a KPM out through the app's TransaksiViewModel. */
    fun bayar(session: SessionManager, nokpm: String) {
        val vm = TransaksiViewModel(session)
        fun teks(s: String) = s.toRequestBody("text/plain".toMediaTypeOrNull())
        fun foto(part: String) = MultipartBody.Part.createFormData(part, "$part.png", fotoWajah().asRequestBody("image/png".toMediaTypeOrNull()))
        vm.kirimPenyaluran(teks(nokpm), teks(""), teks("-6.2"), teks("106.9"), teks("Penerima Bersangkutan"), foto("fotokpm"), foto("fotoktp"), null)
        waitUntil { vm.transaksiState.value is TransaksiState.Success }
    }

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for a showing dialog of DialogUtils with this title and returns it. */
    fun dialog(title: String): Dialog {
        waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvDialogTitle)?.text == title }
        return ShadowDialog.getLatestDialog()
    }

    fun Dialog.message(): String = findViewById<TextView>(R.id.tvDialogMessage).text.toString()
    fun Dialog.ok() = findViewById<Button>(R.id.btnDialogOk).performClick()

    companion object {
        const val BOUND_DEVICE = "device-budi-01"
    }
}
