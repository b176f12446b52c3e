/*
 * Shows the login redirecting to PermissionActivity while the camera, location and media
 * permissions are denied. The permission screen then asks for all four, lists the ones still
 * denied, sends the user to app settings, and returns to login once all are granted on resume.
 */
package com.example.bansosbekasi

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PermissionTest : BansosTest() {

    @Test
    fun withoutPermissionsTheLoginAsksForThemAndReturnsOnceGranted() {
        val izin = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES)
        shadowOf(app).denyPermissions(*izin)
        val login = start(LoginActivity::class.java)
        assertEquals(PermissionActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)

        val controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.btnGrantPermission).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(izin.toList(), request.requestedPermissions.toList())
        // Results are given in request order: camera and media granted, both location permissions
        // denied. The shadow grant keeps later permission checks consistent with these results.
        val hasil = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, hasil)
        assertTrue(activity.findViewById<TextView>(R.id.tvPermissionDesc).text.contains("ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION"))
        activity.findViewById<Button>(R.id.btnGrantPermission).performClick()
        // With permissions still missing, the second tap opens the app's settings page instead of
        // asking again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).grantPermissions(*izin)
        // Granting in the shadow does not notify the activity, so the check runs when the screen
        // resumes.
        controller.pause().resume()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
