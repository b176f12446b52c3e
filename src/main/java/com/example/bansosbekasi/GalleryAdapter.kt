/*
 * Shows gallery thumbnails in a RecyclerView, puts a border on the selected one and reports taps
 * with the row's index and item. Each bind downloads the thumbnail on an IO coroutine and posts it
 * to the view on the main thread. The ImageView tag lets a late download be dropped when the row
 * now shows another item. Selection is kept in each item's isSelected flag; updateSelection
 * rewrites those flags and then rebinds every row.
 */
package com.example.bansosbekasi

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter changes isSelected on the GalleryItem objects it was given, so the caller's objects
 * see the same selection.
 */
class GalleryAdapter(
    private var items: List<GalleryItem>,
    private val onThumbnailClick: (index: Int, item: GalleryItem) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>() {

    inner class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivThumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        private val viewSelectedBorder: View = itemView.findViewById(R.id.viewSelectedBorder)

        fun bind(item: GalleryItem, position: Int) {
            // 1. Tampilkan atau Sembunyikan Border berdasarkan Status Aktif
            viewSelectedBorder.visibility = if (item.isSelected) View.VISIBLE else View.GONE

            // 2. Load Thumbnail. A recycled row loses the other item's thumbnail, and a late
            // download only lands if the row still shows its URL.
            if (ivThumbnail.tag != item.url) ivThumbnail.setImageDrawable(null)
            ivThumbnail.tag = item.url
            // Every bind starts a new download, including rebinds of an unchanged row; the tag
            // check decides which result is shown.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                     val ipServer = "app-server.example"
                     val fixUrl = item.url.replace("localhost:8000", ipServer).replace("127.0.0.1:8000", ipServer)

                    val bitmap = URL(fixUrl).openStream().use { BitmapFactory.decodeStream(it) }
                    withContext(Dispatchers.Main) {
                        // Views may only be changed on the main thread, and the bitmap is set only
                        // if the row still shows this URL.
                        if (ivThumbnail.tag == item.url) ivThumbnail.setImageBitmap(bitmap)
                    }
                } catch (e: Exception) {
                    // Abaikan
                }
            }

            // 3. Listener Klik
            itemView.setOnClickListener { onThumbnailClick(position, item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_thumbnail, parent, false)
        return GalleryViewHolder(view)
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Fungsi untuk memperbarui posisi mana yang sedang "Eviden Aktif"
     */
    fun updateSelection(selectedIndex: Int) {
        // Only the item at selectedIndex ends up selected; an index outside the list clears every
        // border.
        for (i in items.indices) {
            items[i].isSelected = (i == selectedIndex)
        }
        // Rebinding every row does not blank the thumbnails, because each tag already equals its
        // URL; each image is downloaded again.
        notifyDataSetChanged()
    }
}
