package com.example.bansosbekasi

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Runs onGranted once the camera may be used, asking for the permission first when it is missing.
 * Must be called from onCreate, before the activity is started.
 */
fun AppCompatActivity.denganIzinKamera(onGranted: () -> Unit) {
    val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onGranted()
        else DialogUtils.showModernDialog(this, "Izin Kamera", "Akses kamera dibutuhkan untuk fitur ini.", false) { finish() }
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) onGranted()
    else launcher.launch(Manifest.permission.CAMERA)
}

/**
 * Binds a preview in previewView plus the given use cases to this activity's lifecycle.
 */
fun AppCompatActivity.ikatKamera(previewView: PreviewView, selector: CameraSelector, vararg useCases: UseCase) {
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
        try {
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val provider = future.get()
            provider.unbindAll()
            provider.bindToLifecycle(this, selector, preview, *useCases)
        } catch (e: Exception) {
            DialogUtils.showModernDialog(this, "Kamera Error", "Gagal membuka kamera: ${e.message}", false) { finish() }
        }
    }, ContextCompat.getMainExecutor(this))
}

/**
 * Back camera with ML Kit barcode analysis; onKode gets every code read, on the main thread.
 */
@OptIn(ExperimentalGetImage::class)
fun AppCompatActivity.mulaiScanBarcode(previewView: PreviewView, onKode: (String) -> Unit) {
    val scanner = BarcodeScanning.getClient()
    val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    analysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { proxy ->
        val media = proxy.image
        if (media == null) {
            proxy.close()
            return@setAnalyzer
        }
        scanner.process(InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { codes -> codes.firstNotNullOfOrNull { it.rawValue }?.let(onKode) }
            .addOnCompleteListener { proxy.close() }
    }
    ikatKamera(previewView, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
}
