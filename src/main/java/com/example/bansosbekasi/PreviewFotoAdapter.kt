package com.example.bansosbekasi

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Shows bitmaps for preview. Deletion is left to the caller, which must change the list and notify
 * this adapter.
 */
class PreviewFotoAdapter(
    private val listBitmap: List<Bitmap>,
    private val onDeleteClick: (Int) -> Unit
) : RecyclerView.Adapter<PreviewFotoAdapter.ViewHolder>() {

    // ViewHolder: Jembatan ke komponen di item_preview_foto.xml
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPreview: ImageView = view.findViewById(R.id.ivPreview)
        val btnHapusFoto: FloatingActionButton = view.findViewById(R.id.btnHapusFoto)
    }

    // Membuat Tampilan (Layout XML)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_preview_foto, parent, false)
        return ViewHolder(view)
    }

    // Menempelkan Gambar dan Tombol
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val foto = listBitmap[position]

        // Pasang gambar
        holder.ivPreview.setImageBitmap(foto)

        // Pasang fungsi tombol hapus (Jika ditekan, beri tahu ke Activity)
        holder.btnHapusFoto.setOnClickListener {
            // Passes the index into listBitmap; nothing is removed here.
            onDeleteClick(position)
        }
    }

    // Menghitung Jumlah Data
    override fun getItemCount(): Int {
        return listBitmap.size
    }
}
