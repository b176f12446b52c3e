/*
 * Shows each DokumentasiItem as a row with its photo, kecamatan name and created_at text, and
 * passes taps back to the caller through two callbacks. Glide loads the photo from url_foto,
 * caching it on disk and showing a placeholder or error icon. A photo tap sends the item. A delete
 * tap sends the item with the row's current position. The adapter only reads listData, so the
 * caller handling a delete has to change the list and notify the adapter.
 */
package com.example.bansosbekasi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.floatingactionbutton.FloatingActionButton

class RiwayatFotoAdapter(
    private val listData: List<DokumentasiItem>,
    private val onFotoClick: (DokumentasiItem) -> Unit,
    private val onHapusClick: (DokumentasiItem, Int) -> Unit
) : RecyclerView.Adapter<RiwayatFotoAdapter.ViewHolder>() {

    /**
     * Finds the four child views once per inflated row, so rebinding a recycled row does not
     * search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivRiwayatFoto: ImageView = view.findViewById(R.id.ivRiwayatFoto)
        val tvRiwayatKecamatan: TextView = view.findViewById(R.id.tvRiwayatKecamatan)
        val tvRiwayatWaktu: TextView = view.findViewById(R.id.tvRiwayatWaktu)
        val btnHapusRiwayat: FloatingActionButton = view.findViewById(R.id.btnHapusRiwayat)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent is passed so that the item layout's size attributes apply, while attachToRoot
        // is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_riwayat_foto, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listData[position]

        // Memanggil relasi object kecamatan secara aman
        holder.tvRiwayatKecamatan.text = item.kecamatan?.nama_kec ?: "Kecamatan Tidak Diketahui"
        // The created_at string is shown exactly as stored, with no date formatting.
        holder.tvRiwayatWaktu.text = item.created_at

        // Memuat gambar dari URL foto dengan Glide
        Glide.with(holder.itemView.context)
            .load(item.url_foto)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.bg_card_rounded_navy)
            .error(android.R.drawable.ic_menu_report_image)
            .into(holder.ivRiwayatFoto)

        // Klik pada foto
        holder.ivRiwayatFoto.setOnClickListener {
            // The item is captured at bind time, so a tap reports whatever item this row last
            // showed.
            onFotoClick(item)
        }

        // Klik tombol hapus
        holder.btnHapusRiwayat.setOnClickListener {
            // Rows below a removed one are not rebound, so the current position is read on click.
            onHapusClick(item, holder.bindingAdapterPosition)
        }
    }

    /**
     * The count comes from listData's size, so changes to the list only show up after the adapter
     * is notified.
     */
    override fun getItemCount() = listData.size
}
