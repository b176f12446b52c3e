package com.example.bansosbekasi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as its host does: the launcher intent of the package opens LoginActivity, with
 * the backend stand-in running; a screenshot of the screen is saved as target/login-screen.png.
 */
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class AppStart : BansosTest() {

    @Test
    fun theLauncherOpensTheLoginScreen() {
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        // the login card appears after its staged animations
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardLogin).visibility)
        assertEquals("MASUK SEKARANG", activity.findViewById<Button>(R.id.btnLogin).text)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/login-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
