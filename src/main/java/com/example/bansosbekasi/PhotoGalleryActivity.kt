/*
 * Shows a full-screen gallery of photos whose URLs and titles arrive as two parallel lists in the
 * launching Intent. onCreate pairs the lists by index into GalleryItem entries and marks the first
 * one as selected. It then builds a horizontal thumbnail strip whose clicks move the selection and
 * call tampilkanFotoUtama. That method sets the title, resets the rotation, downloads and decodes
 * the image on the IO dispatcher, and returns to the main thread to show either the bitmap or an
 * error dialog. The rotate button and the loader share currentRotation, so a newly shown photo
 * always starts upright.
 */
package com.example.bansosbekasi

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoGalleryActivity : BaseActivity() {

    private lateinit var pvMainGallery: PhotoView
    private lateinit var rvGalleryThumbnails: RecyclerView
    private lateinit var tvGalleryTitle: TextView
    private lateinit var pbGalleryLoading: ProgressBar

    // Array dinamis untuk menyimpan URL dan Judul foto yang dikirim lewat Intent
    private val galleryItems = mutableListOf<GalleryItem>()
    private lateinit var adapter: GalleryAdapter
    /**
     * Only ever holds 0, 90, 180 or 270, because the rotate button wraps at 360 and every photo
     * change sets it back to 0.
     */
    private var currentRotation = 0f // Status sudut putaran saat ini

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_gallery)

        // 1. Hubungkan view dari layout
        pvMainGallery = findViewById(R.id.pvMainGallery)
        rvGalleryThumbnails = findViewById(R.id.rvGalleryThumbnails)
        tvGalleryTitle = findViewById(R.id.tvGalleryTitle)
        pbGalleryLoading = findViewById(R.id.pbGalleryLoading)

        // 2. Tombol aksi
        val btnCloseGallery = findViewById<ImageButton>(R.id.btnCloseGallery)
        val btnRotateGallery = findViewById<ImageButton>(R.id.btnRotateGallery)

        // 3. Fungsi Tombol Close
        btnCloseGallery.setOnClickListener {
            finish() // Menutup galeri
        }

        // 4. Fungsi Tombol Rotate (Memutar 90 derajat setiap diklik)
        btnRotateGallery.setOnClickListener {
            currentRotation += 90f
            // For example, at 270 a click gives 360, which becomes 0 before it is applied, so the
            // stored angle never reaches 360.
            if (currentRotation >= 360f) currentRotation = 0f // Reset ke normal jika sudah putaran penuh
            pvMainGallery.setRotationTo(currentRotation)
        }

        // 5. Tangkap data array dari Intent
        val urlArray = intent.getStringArrayListExtra("EXTRA_URLS")
        val titleArray = intent.getStringArrayListExtra("EXTRA_TITLES")

        // Both lists must exist and have the same length because titles are matched to URLs by
        // index; otherwise the dialog's callback closes the activity.
        if (urlArray != null && titleArray != null && urlArray.size == titleArray.size) {
            for (i in urlArray.indices) {
                // Otomatis highlight index pertama (0)
                galleryItems.add(GalleryItem(urlArray[i], titleArray[i], i == 0))
            }

            // The lambda refers to adapter, which this same statement assigns; it runs only on
            // later thumbnail clicks, after the assignment is done.
            adapter = GalleryAdapter(galleryItems) { position, item ->
                // A. Update status pilihan di thumbnail
                adapter.updateSelection(position)
                // B. Tampilkan foto utama
                tampilkanFotoUtama(item.url, item.title)
            }
            rvGalleryThumbnails.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rvGalleryThumbnails.adapter = adapter

            // Mulai load foto pertama saat galeri dibuka
            if (galleryItems.isNotEmpty()) {
                tampilkanFotoUtama(galleryItems[0].url, galleryItems[0].title)
            }

        } else {
            DialogUtils.showModernDialog(this, "Kesalahan", "Data foto tidak valid", false) { finish() }
        }
    }

    private fun tampilkanFotoUtama(urlFoto: String, judul: String) {
        tvGalleryTitle.text = judul
        pbGalleryLoading.visibility = View.VISIBLE

        // Reset rotasi ke 0 derajat setiap kali foto diganti
        currentRotation = 0f
        pvMainGallery.setRotationTo(currentRotation)

        // The download runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val ipServer = "photos.example"
                val finalUrl = urlFoto.replace("localhost:8000", ipServer).replace("127.0.0.1:8000", ipServer)
                // use closes the stream after decoding, even if decoding throws.
                val bitmap = java.net.URL(finalUrl).openStream().use { BitmapFactory.decodeStream(it) }

                // Views may only be changed on the main thread, so the result is switched back
                // before it is shown.
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    pvMainGallery.setImageBitmap(bitmap)
                    pbGalleryLoading.visibility = View.GONE
                }
            } catch (e: Exception) {
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    pbGalleryLoading.visibility = View.GONE
                    DialogUtils.showModernDialog(this@PhotoGalleryActivity, "Gagal Muat", "Gagal memuat foto dari server", false)
                }
            }
        }
    }
}
