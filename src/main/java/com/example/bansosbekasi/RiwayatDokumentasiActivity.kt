/*
 * Shows the user's uploaded documentation photos in a two-column grid, where each photo can be
 * opened in a detail screen or deleted after confirmation. onCreate sets up the views and an
 * adapter that shares listData, then calls loadRiwayat. loadRiwayat fetches the list on an IO
 * coroutine and replaces listData on the main thread, and the refresh button and swipe gesture
 * call it again. hapusFoto asks the server to delete one item and, only on success, removes that
 * position from listData locally. Every request sends the session token prefixed with "Bearer ".
 */
package com.example.bansosbekasi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RiwayatDokumentasiActivity : AppCompatActivity() {

    private lateinit var rvRiwayat: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var overlayLoading: FrameLayout
    private lateinit var sessionManager: SessionManager
    private lateinit var apiService: ApiService

    /**
     * The adapter receives this same list instance, so it is changed in place (clear, addAll,
     * removeAt) rather than reassigned, and each change is followed by an adapter notify call on
     * the main thread.
     */
    private val listData = mutableListOf<DokumentasiItem>()
    private lateinit var adapter: RiwayatFotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These window flags let the layout draw behind a transparent status bar.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        setContentView(R.layout.activity_riwayat_dokumentasi)

        sessionManager = SessionManager(this)
        apiService = ApiConfig.getApiService()

        val toolbar: Toolbar = findViewById(R.id.toolbarRiwayat)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        rvRiwayat = findViewById(R.id.rvRiwayat)
        swipeRefresh = findViewById(R.id.swipeRefreshRiwayat)
        overlayLoading = findViewById(R.id.overlayLoadingRiwayat)

        rvRiwayat.layoutManager = GridLayoutManager(this, 2)

        // Setup Adapter (termasuk aksi hapus)
        adapter = RiwayatFotoAdapter(
            listData,
            onFotoClick = { item ->
                val intent = Intent(this, DetailFotoActivity::class.java)
                intent.putExtra("URL_FOTO", item.url_foto)
                intent.putExtra("NAMA_KEC", item.kecamatan?.nama_kec ?: "Tidak diketahui")
                intent.putExtra("WAKTU", item.created_at)
                intent.putExtra("KETERANGAN", item.keterangan ?: "")
                startActivity(intent)
            },
            onHapusClick = { item, position ->
                DialogUtils.showConfirmationDialog(
                    activity = this,
                    title = "Hapus Foto",
                    message = "Yakin ingin menghapus foto kegiatan ini secara permanen?",
                    positiveText = "Hapus",
                    negativeText = "Batal"
                ) {
                    // Runs only when the user confirms, and passes the adapter position captured
                    // at click time.
                    hapusFoto(item.id, position)
                }
            }
        )
        rvRiwayat.adapter = adapter

        val btnRefresh: MaterialButton = findViewById(R.id.btnRefreshRiwayat)

        btnRefresh.setOnClickListener {
            loadRiwayat()
        }

        swipeRefresh.setOnRefreshListener {
            loadRiwayat()
        }

        loadRiwayat()
    }

    private fun loadRiwayat() {
        // The spinner is also turned on for button-triggered loads, and both the success and error
        // paths turn it off.
        swipeRefresh.isRefreshing = true
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                // An empty params map sends no filters, so the full history is requested.
                val response = apiService.getRiwayatDokumentasi(token = token, params = emptyMap())

                // Views and the adapter's list are touched only after switching back to the main
                // thread.
                withContext(Dispatchers.Main) {
                    swipeRefresh.isRefreshing = false
                    // A successful status with a null body falls to the else branch, so the toast
                    // shows e.g. "Gagal mengambil data: 200".
                    if (response.isSuccessful && response.body() != null) {
                        listData.clear()
                        listData.addAll(response.body()!!.data)
                        // A whole-set notify is used because every item may have changed after
                        // clear and addAll.
                        adapter.notifyDataSetChanged()

                        if (listData.isEmpty()) {
                            Toast.makeText(this@RiwayatDokumentasiActivity, "Belum ada foto yang diupload.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@RiwayatDokumentasiActivity, "Gagal mengambil data: ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request lands here, and listData keeps whatever it showed
                // before.
                withContext(Dispatchers.Main) {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this@RiwayatDokumentasiActivity, "Error Koneksi: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun hapusFoto(id: Int, position: Int) {
        // The overlay stays visible until the request finishes, and both the response and
        // exception paths hide it.
        overlayLoading.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = apiService.hapusDokumentasi(token = token, id = id)

                withContext(Dispatchers.Main) {
                    overlayLoading.visibility = View.GONE
                    // Only a successful status removes the row, and a failed delete leaves the
                    // list unchanged.
                    if (response.isSuccessful) {
                        // Hapus dari list lokal tanpa perlu reload ulang dari server
                        listData.removeAt(position)
                        // Only the removed row is animated, and later rows shift up by one:
                        // removing position 1 from four items moves old items 2 and 3 to positions
                        // 1 and 2.
                        adapter.notifyItemRemoved(position)
                        Toast.makeText(this@RiwayatDokumentasiActivity, "Foto berhasil dihapus", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@RiwayatDokumentasiActivity, "Gagal menghapus: ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // The overlay is hidden here as well, so a connection error does not leave the
                    // screen blocked.
                    overlayLoading.visibility = View.GONE
                    Toast.makeText(this@RiwayatDokumentasiActivity, "Error Koneksi: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
