// Stand-in for ML Kit face detection (com.google.mlkit.vision.face), which no registry serves:
// just the names the app calls. The detection itself is handed on to OpenCV's Haar cascade.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.global.opencv_core.CV_8UC1
import org.bytedeco.opencv.global.opencv_imgproc.equalizeHist
import org.bytedeco.opencv.opencv_core.Mat
import org.bytedeco.opencv.opencv_core.RectVector
import org.bytedeco.opencv.opencv_core.Size
import org.bytedeco.opencv.opencv_objdetect.CascadeClassifier

/** A face found in the image, with its bounds in image pixels. */
class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun build() = FaceDetectorOptions(performanceMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) : java.io.Closeable {

    /** Holds nothing of its own: the cascade is shared by all detectors. */
    override fun close() {}

    /**
     * Runs at once on the calling thread and returns an already complete Task, unlike ML Kit,
     * which detects in the background; errors become a failed Task.
     */
    fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(detect(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun detect(image: InputImage): List<Face> {
        // Only bitmap-backed images work here; ML Kit also accepts media images and byte buffers.
        val bitmap = image.bitmapInternal ?: throw IllegalArgumentException("only bitmap images are supported")
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val gray = ByteArray(w * h) { i ->
            val p = argb[i]
            ((((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000).toByte()
        }
        val mat = Mat(h, w, CV_8UC1, BytePointer(*gray))
        equalizeHist(mat, mat)
        val found = RectVector()
        // The options' performance mode is not used here.
        cascade.detectMultiScale(mat, found, 1.1, 3, 0, Size(30, 30), Size())
        return (0 until found.size().toInt()).map {
            val r = found.get(it.toLong())
            Face(Rect(r.x(), r.y(), r.x() + r.width(), r.y() + r.height()))
        }
    }

    private companion object {
        val cascade: CascadeClassifier by lazy {
            Loader.load(org.bytedeco.opencv.global.opencv_objdetect::class.java)
            val path = "/org/bytedeco/opencv/${Loader.getPlatform()}/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"
            val file = File.createTempFile("haarcascade_frontalface", ".xml")
            file.deleteOnExit()
            Loader::class.java.getResourceAsStream(path)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            CascadeClassifier(file.absolutePath)
        }
    }
}
