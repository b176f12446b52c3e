/*
 * Reports whether ML Kit's fast face detector finds at least one face in the bitmap, read with
 * zero rotation; any exception during detection yields false.
 */
package com.example.bansosbekasi

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.tasks.await

suspend fun prosesDeteksiWajah(bitmap: Bitmap): Boolean {
    return try {
        val options = FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).build()
        val detector = FaceDetection.getClient(options)
        val image = InputImage.fromBitmap(bitmap, 0)
        // use closes the detector once the awaited result returns.
        detector.use { it.process(image).await().isNotEmpty() }
    } catch (e: Exception) { false }
}
