/*
 * Shows one photo full-screen with zoom, together with its district name, time and description
 * taken from Intent extras. onCreate binds the views, fills the texts with fallbacks for missing
 * extras, and loads the image URL into the PhotoView with Glide. It also wires a button that turns
 * the image in 90-degree steps, keeping the angle in a field so that successive taps add up.
 */
package com.example.bansosbekasi

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.chrisbanes.photoview.PhotoView

class DetailFotoActivity : AppCompatActivity() {

    /**
     * Angle in degrees; it is always 0, 90, 180 or 270 after each tap.
     */
    private var currentRotation = 0f
    /**
     * Assigned in onCreate before the rotate listener can ever run.
     */
    private lateinit var photoViewZoom: PhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_foto)

        val toolbar = findViewById<Toolbar>(R.id.toolbarDetail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        photoViewZoom = findViewById(R.id.photoViewZoom)
        val tvDetailKecamatan: TextView = findViewById(R.id.tvDetailKecamatan)
        val tvDetailWaktu: TextView = findViewById(R.id.tvDetailWaktu)
        val tvDetailKeterangan: TextView = findViewById(R.id.tvDetailKeterangan)
        val btnRotate: ImageView = findViewById(R.id.btnRotate)

        // Ambil data dari Intent
        val urlFoto = intent.getStringExtra("URL_FOTO")
        val namaKec = intent.getStringExtra("NAMA_KEC")
        val waktu = intent.getStringExtra("WAKTU")
        val keterangan = intent.getStringExtra("KETERANGAN")

        // Missing extras fall back to fixed text.
        tvDetailKecamatan.text = namaKec ?: "Kecamatan Tidak Diketahui"
        tvDetailWaktu.text = waktu ?: "-"

        // Tampilkan keterangan secara rapi di TextView
        if (keterangan.isNullOrEmpty()) {
            tvDetailKeterangan.text = "Tidak ada keterangan tambahan."
        } else {
            tvDetailKeterangan.text = keterangan
        }

        // Memuat foto
        if (!urlFoto.isNullOrEmpty()) {
            Glide.with(this)
                .load(urlFoto)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_card_rounded_navy)
                .error(android.R.drawable.ic_menu_report_image)
                .into(photoViewZoom)
        }

        //Rotate
        btnRotate.setOnClickListener {
            // Menambah sudut rotasi saat tombol diklik
            currentRotation += 90f

            // Jika sudah mencapai 360 derajat, kembalikan ke 0 agar bersih
            if (currentRotation == 360f) {
                currentRotation = 0f
            }

            // Terapkan rotasi
            photoViewZoom.rotation = currentRotation
        }
    }
}
