/*
 * Renders RiwayatItem rows for a RecyclerView, each showing the name, nokpm, date, a
 * Rupiah-formatted amount and a status badge. Taps are reported through the onItemClick callback
 * given at construction. updateData replaces the whole list, which forces a full rebind instead of
 * per-item diffing.
 */
package com.example.bansosbekasi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

class LaporanAdapter(private var listRiwayat: List<RiwayatItem>,
    private val onItemClick: (RiwayatItem) -> Unit) : RecyclerView.Adapter<LaporanAdapter.RiwayatViewHolder>() {

    /**
     * Stores the given list reference. notifyDataSetChanged makes RecyclerView rebind every
     * visible row, because no changed positions are reported.
     */
    fun updateData(newList: List<RiwayatItem>) {
        listRiwayat = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RiwayatViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets item_riwayat's layout params apply.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_riwayat, parent, false)
        return RiwayatViewHolder(view)
    }

    override fun onBindViewHolder(holder: RiwayatViewHolder, position: Int) {
        val item = listRiwayat[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = listRiwayat.size

    inner class RiwayatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvNama: TextView = itemView.findViewById(R.id.tvRiwayatNama)
        private val tvNokpm: TextView = itemView.findViewById(R.id.tvRiwayatNokpm)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvRiwayatStatus)
        private val tvTanggal: TextView = itemView.findViewById(R.id.tvRiwayatTanggal)
        private val tvNominal: TextView = itemView.findViewById(R.id.tvRiwayatNominal)

        fun bind(item: RiwayatItem) {
            tvNama.text = item.nama
            tvNokpm.text = item.nokpm
            tvTanggal.text = item.tanggal

            // Format nominal menjadi mata uang Rupiah (Rp)
            val formatRupiah = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
            tvNominal.text = formatRupiah.format(item.besaruang).replace("Rp", "Rp ")

            // Logika warna status badge
            if (item.status == "terbayar") {
                tvStatus.text = "TERBAYAR"
                tvStatus.setBackgroundResource(R.drawable.bg_badge_orange)
            } else {
                tvStatus.text = "GAGAL SALUR"
                tvStatus.setBackgroundResource(R.drawable.bg_badge_orange)
            }
            // The listener captures the item from this bind, so a recycled holder reports the row
            // it currently displays.
            itemView.setOnClickListener {            onItemClick(item)  } }
    }
}
