/*
 * Runs ML Kit Latin text recognition on a bitmap and treats it as a KTP when the lowercased text
 * holds any of several KTP field labels; recognition errors yield false.
 */
package com.example.bansosbekasi

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.tasks.await

suspend fun prosesOcrKtp(bitmap: Bitmap): Boolean {
    return try {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val image = InputImage.fromBitmap(bitmap, 0)
        val result = recognizer.use { it.process(image).await() }
        // Lowercasing makes the label match case-insensitive, so "NIK" or "Nama" also match.
        val fullText = result.text.lowercase()
        // The image counts as a KTP if any typical KTP field label is found
        fullText.contains("provinsi") || fullText.contains("nik") || fullText.contains("nama") || fullText.contains("lahir") || fullText.contains("gol. darah")
    } catch (e: Exception) { false }
}
