/*
 * Streams front-camera frames to an analyzer on the main thread. The analyzer rotates each frame
 * upright and runs face detection on it. When a face is found, ImageCapture writes a JPEG to the
 * cache, and the view model uploads it. The view model's authState then drives the screen: a
 * status text while uploading, a task-clearing jump to MainActivity on success, or an error
 * dialog. The sedangProses flag gates the pipeline so only one frame is handled at a time. It is
 * cleared when no face is found, when capture fails, or when the error dialog is closed. The
 * camera permission request must be registered in onCreate.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

/**
 * Face check after OTP: once the front camera sees a face, a photo is taken and uploaded, then
 * the home screen opens.
 */
class FaceVerifActivity : AppCompatActivity() {

    private lateinit var viewModel: AuthViewModel
    private lateinit var tvFaceStatus: TextView
    /**
     * It is built with the activity and bound together with the analysis use case, so takePicture
     * uses the same open front camera.
     */
    private val imageCapture = ImageCapture.Builder().build()
    /**
     * This is read and written only on the main thread, since the analyzer uses the main executor
     * and lifecycleScope runs on Main, so no locking is needed.
     */
    private var sedangProses = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_verif)
        tvFaceStatus = findViewById(R.id.tvFaceStatus)

        val sessionManager = SessionManager(this)
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AuthViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory)[AuthViewModel::class.java]

        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { proxy ->
            if (sedangProses) {
                // Every frame must be closed. With KEEP_ONLY_LATEST, an unclosed frame stops any
                // newer frame from being delivered.
                proxy.close()
                return@setAnalyzer
            }
            sedangProses = true
            // Frames come as the sensor sees them; the detector needs them turned upright.
            val frame = proxy.toBitmap()
            // For example, rotationDegrees 90 turns a 640×480 frame into a 480×640 upright bitmap.
            val putar = Matrix().apply { postRotate(proxy.imageInfo.rotationDegrees.toFloat()) }
            val bitmap = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, putar, true)
            // The frame can be closed here because its pixels are already copied into the bitmap,
            // which the suspending detector uses after the frame is released.
            proxy.close()
            lifecycleScope.launch {
                // On a face, the flag stays set through capture and upload. With no face, it is
                // cleared so the next frame is examined.
                if (prosesDeteksiWajah(bitmap)) ambilFotoWajah() else sedangProses = false
            }
        }
        denganIzinKamera {
            ikatKamera(findViewById<PreviewView>(R.id.viewFinder), CameraSelector.DEFAULT_FRONT_CAMERA, analysis, imageCapture)
        }

        lifecycleScope.launch {
            viewModel.authState.collect { state ->
                when (state) {
                    is AuthState.Loading -> tvFaceStatus.text = "Wajah terdeteksi, mengunggah foto..."
                    is AuthState.Success -> {
                        val intent = Intent(this@FaceVerifActivity, MainActivity::class.java)
                        // Clearing the task means Back from MainActivity cannot return to this
                        // screen.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                    is AuthState.Error -> {
                        DialogUtils.showModernDialog(this@FaceVerifActivity, "Verifikasi Gagal", state.message, false) {
                            // Clearing the flag after resetting the state lets the analyzer start
                            // looking for faces again.
                            viewModel.resetState()
                            sedangProses = false
                        }
                    }
                    else -> tvFaceStatus.text = "Posisikan wajah Anda di dalam bingkai"
                }
            }
        }
    }

    private fun ambilFotoWajah() {
        // A timestamp name keeps each attempt in its own file.
        val file = File(cacheDir, "wajah_${System.currentTimeMillis()}.jpg")
        imageCapture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The flag stays set while the upload runs, so no second capture starts.
                    viewModel.uploadFaceVerification(file)
                }

                override fun onError(exception: ImageCaptureException) {
                    // The flag is cleared so the next frame with a face triggers a new capture.
                    sedangProses = false
                    tvFaceStatus.text = "Gagal mengambil foto, coba lagi."
                }
            }
        )
    }
}
