/*
 * Shows a searchable accordion list of help entries. setupData fills fullList once in onCreate,
 * and the adapter is then built from a copy of it. Each edit in the search field runs filterData,
 * which scans fullList and hands the matches to the adapter. Tapping an entry's header flips
 * isExpanded on that PanduanItem object and redraws its row. The adapter's lists hold the same
 * objects as fullList, so an open entry stays open after the search text changes.
 */
package com.example.bansosbekasi

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PanduanActivity : BaseActivity() {

    private lateinit var rvPanduan: RecyclerView
    private lateinit var adapter: PanduanAdapter
    /**
     * Master list, filled only by setupData. filterData reads it but never changes it, so clearing
     * the search shows every entry again.
     */
    private val fullList = ArrayList<PanduanItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent status bar with content drawn behind it
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The layout flags below place content from the very top of the screen, behind the
        // transparent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_panduan)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }

        // This must run before the adapter is built below, because the adapter copies fullList at
        // that point. Filling the list later would show an empty list until the first search.
        setupData()

        rvPanduan = findViewById(R.id.rvPanduan)
        // toMutableList gives the adapter its own list, but the PanduanItem objects in it are the
        // same ones held in fullList.
        adapter = PanduanAdapter(fullList.toMutableList())
        rvPanduan.layoutManager = LinearLayoutManager(this)
        rvPanduan.adapter = adapter

        val etSearch = findViewById<EditText>(R.id.etSearchPanduan)
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs after every edit. An empty query matches every item, because
                // contains("") is true, so erasing the text brings back the full list.
                filterData(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupData() {
        fullList.add(PanduanItem("AKSES", "Cara Login", "Buka aplikasi, masukkan NIPPOS dan Password Anda. Gunakan fitur 'Ingat Saya' agar tidak perlu mengetik ulang setiap kali masuk."))
        fullList.add(PanduanItem("KEAMANAN", "Otomatis Keluar (Auto-Logout)", "Demi keamanan data, aplikasi akan otomatis logout jika tidak ada aktivitas selama 15 menit. Timer akan direset setiap kali Anda berinteraksi dengan aplikasi."))
        fullList.add(PanduanItem("PENYALURAN", "Verifikasi NFC (e-KTP)", "Tempelkan e-KTP ke belakang HP. Jika chip terbaca, status menjadi 'NFC Verified'. Jika yang ditempel kartu e-money, sistem akan mencocokkan nomor kartu dengan NIK KPM untuk validasi."))
        fullList.add(PanduanItem("PENYALURAN", "Validasi Wajah KPM", "Saat mengambil foto KPM, AI akan mendeteksi keberadaan wajah. Pastikan wajah penerima terlihat jelas agar foto dapat diproses (kecuali fitur ini dinonaktifkan di pengaturan)."))
        fullList.add(PanduanItem("PENYALURAN", "Proses Penyaluran (Manual)", "Pilih menu Penyaluran, masukkan nomor KPM (Barcode), klik 'Cek Status'. Jika valid, isi form penerima dan lampirkan foto yang diminta."))
        fullList.add(PanduanItem("PENYALURAN", "Proses Penyaluran (Scan Barcode)", "Pada menu Penyaluran, klik ikon kamera di sisi kanan kotak input. Arahkan kamera ke barcode KPM. Data akan otomatis terisi dan divalidasi."))

        fullList.add(PanduanItem("ADMINISTRASI", "Serah Terima Kwitansi (Receiving)", "Menu ini digunakan untuk serah terima fisik kwitansi. Klik tombol 'Scan' (Ikon Kamera), lalu arahkan ke barcode kwitansi. Data akan otomatis tersimpan dan masuk ke rekapitulasi wilayah secara real-time."))
        fullList.add(PanduanItem("SISTEM", "Pengaturan OCR & Wajah", "Di menu Profil > Pengaturan Sistem, Anda bisa mengaktifkan atau menonaktifkan validasi OCR KTP dan Deteksi Wajah KPM. Perubahan pengaturan wajib menggunakan password otoritas."))
        fullList.add(PanduanItem("INFORMASI", "Tracking Status KPM", "Gunakan menu Tracking untuk melihat status pembayaran KPM. Anda bisa mencari berdasarkan nomor KPM atau scan barcode untuk mengetahui apakah sudah dibayar atau belum."))

        fullList.add(PanduanItem("INFORMASI", "Notifikasi Pesan Baru", "Aplikasi akan menampilkan badge (angka) pada menu Pusat Bantuan jika ada pesan masuk dari IT Support. Pastikan Anda rajin mengecek jika ada kendala yang sedang ditangani."))
        fullList.add(PanduanItem("LAPORAN", "Melihat Riwayat Harian", "Menu Laporan menyajikan daftar penyaluran yang telah Anda lakukan. Gunakan filter tanggal untuk mencari data pada hari tertentu."))
        fullList.add(PanduanItem("BANTUAN", "Pusat Bantuan (Helpdesk)", "Jika terjadi kendala teknis, buka menu Pusat Bantuan. Anda bisa mengirim pesan teks atau foto kendala langsung ke tim IT Support."))
        fullList.add(PanduanItem("PROFIL", "Update Foto & Password", "Klik menu Profil untuk mengganti foto atau mengubah kata sandi Anda. Pastikan password baru minimal 6 karakter demi keamanan akun."))
    }

    /**
     * Goes through fullList in order, so matches keep their original order. For example, "nfc"
     * matches the title "Verifikasi NFC (e-KTP)" because case is ignored.
     */
    private fun filterData(query: String) {
        val filtered = ArrayList<PanduanItem>()
        for (item in fullList) {
            // The second argument is ignoreCase. An item matches if the query appears in any one
            // of the three text fields.
            if (item.title.contains(query, true) ||
                item.category.contains(query, true) ||
                item.description.contains(query, true)) {
                filtered.add(item)
            }
        }
        adapter.updateList(filtered)
    }

    inner class PanduanAdapter(private var items: List<PanduanItem>) :
        RecyclerView.Adapter<PanduanAdapter.ViewHolder>() {

        fun updateList(newList: List<PanduanItem>) {
            // Replaces the whole list and redraws every row, since no per-item change is worked
            // out.
            items = newList.toMutableList()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_panduan, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Uppercasing only changes what is shown. Search still checks the original category
            // text, ignoring case.
            holder.tvCategory.text = item.category.uppercase()
            holder.tvTitle.text = item.title
            holder.tvDesc.text = item.description

            // Logika Expand/Collapse Akordeon
            holder.layoutDesc.visibility = if (item.isExpanded) View.VISIBLE else View.GONE
            // A 180-degree turn flips the arrow while the description is shown. At 0 it points in
            // the collapsed direction.
            holder.ivArrow.rotation = if (item.isExpanded) 180f else 0f

            // A new listener is set on each bind and replaces the old one, so it always refers to
            // the item bound here.
            holder.layoutHeader.setOnClickListener {
                // This changes the shared PanduanItem object, so the new state outlasts later
                // filtering and rebinds.
                item.isExpanded = !item.isExpanded
                // Rebinds only this row, which applies the visibility and arrow rotation set
                // above.
                notifyItemChanged(position)
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the row's child views once, when the row is inflated, so binding does not
         * search for them again.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvCategory: TextView = itemView.findViewById(R.id.tvCategoryPanduan)
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitlePanduan)
            val tvDesc: TextView = itemView.findViewById(R.id.tvDescPanduan)
            val layoutHeader: LinearLayout = itemView.findViewById(R.id.layoutHeaderItem)
            val layoutDesc: LinearLayout = itemView.findViewById(R.id.layoutDescPanduan)
            val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)
        }
    }
}
