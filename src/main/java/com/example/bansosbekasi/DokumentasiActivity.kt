/*
 * Lets a user pick a Tahap and a Kecamatan, collect photos from the camera or gallery, stamp each
 * one with a watermark, and upload them all in one multipart request. onCreate sets up the views
 * and listeners, asks for location and camera permission, and loads the Tahap and Provinsi lists.
 * Choosing a Provinsi and then a Kabkota each triggers a fetch that fills the next dropdown and
 * clears the choices below it. Each image is processed on an IO coroutine and added to
 * listWatermarkedBitmap, the buffer shared by the preview adapter, the photo count text and
 * uploadDokumentasi. Capture and upload stay blocked until both a Tahap code and a Kecamatan code
 * are set.
 */
package com.example.bansosbekasi

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class DokumentasiActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var apiService: ApiService
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stays 0.0 until the fused provider returns a non-null last location, so watermarks made
     * before that show "0.0, 0.0".
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0

    /**
     * TakePicture reports only a boolean, so the MediaStore URI made in openCamera is kept here
     * for the result callback to read.
     */
    private var tempCameraUri: Uri? = null

    private lateinit var actvTahap: AutoCompleteTextView
    private lateinit var actvProvinsi: AutoCompleteTextView
    private lateinit var actvKabkota: AutoCompleteTextView
    private lateinit var actvKecamatan: AutoCompleteTextView
    private lateinit var etKeterangan: TextInputEditText

    private lateinit var btnAmbilKamera: MaterialButton
    private lateinit var btnAmbilGaleri: MaterialButton
    private lateinit var btnUpload: MaterialButton

    private lateinit var tvInfoFoto: TextView
    private lateinit var rvPreviewFoto: RecyclerView
    lateinit var adapterFoto: PreviewFotoAdapter

    private lateinit var overlayLoading: FrameLayout
    private lateinit var tvLoadingMessage: TextView

    /**
     * These hold the most recently fetched master data, so a name picked in a dropdown can be
     * mapped back to its code.
     */
    private var listTahap: List<MasterTahap> = emptyList()
    private var listProvinsi: List<MasterProvinsi> = emptyList()
    private var listKabkota: List<MasterKabkota> = emptyList()
    private var listKecamatan: List<MasterKecamatan> = emptyList()

    /**
     * An empty string means nothing has been chosen yet; the camera, gallery and upload checks all
     * test for it.
     */
    private var selectedKodeTahap: String = ""
    private var selectedKodeKec: String = ""
    /**
     * Printed on the "Lokasi:" watermark line, so "-" is what appears when no Kecamatan is chosen.
     */
    private var namaKecamatanTerpilih: String = "-"

    // Buffer untuk menampung banyak foto
    val listWatermarkedBitmap = mutableListOf<Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full edge-to-edge
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Together with the transparent status bar below, this lets the layout draw behind the
        // status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_dokumentasi)

        sessionManager = SessionManager(this)
        apiService = ApiConfig.getApiService()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        initViews()
        setupListeners()
        requestAppPermissions()

        fetchMasterTahap()
        fetchMasterProvinsi()
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbarDokumentasi)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        actvTahap = findViewById(R.id.actvTahap)
        actvProvinsi = findViewById(R.id.actvProvinsi)
        actvKabkota = findViewById(R.id.actvKabkota)
        actvKecamatan = findViewById(R.id.actvKecamatan)
        etKeterangan = findViewById(R.id.etKeterangan)

        btnAmbilKamera = findViewById(R.id.btnAmbilKamera)
        btnAmbilGaleri = findViewById(R.id.btnAmbilGaleri)
        btnUpload = findViewById(R.id.btnUpload)

        tvInfoFoto = findViewById(R.id.tvInfoFoto)
        rvPreviewFoto = findViewById(R.id.rvPreviewFoto)
        overlayLoading = findViewById(R.id.overlayLoading)
        tvLoadingMessage = findViewById(R.id.tvLoadingMessage)

        val btnKeRiwayat = findViewById<ImageView>(R.id.btnKeRiwayat)
        btnKeRiwayat.setOnClickListener {
            val intent = Intent(this, RiwayatDokumentasiActivity::class.java)
            startActivity(intent)
        }

        // The removal callback takes the position of the deleted preview, removes that bitmap from
        // the shared buffer, notifies the adapter and refreshes the count text.
        adapterFoto = PreviewFotoAdapter(listWatermarkedBitmap) { pos ->
            listWatermarkedBitmap.removeAt(pos)
            adapterFoto.notifyItemRemoved(pos)
            updateFotoInfo()
        }
        rvPreviewFoto.adapter = adapterFoto
    }

    private fun setupListeners() {
        // Each dropdown opens its full list on tap or focus, so the user does not have to type
        // first to see any options.
        actvTahap.setOnClickListener { actvTahap.showDropDown() }
        actvTahap.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) actvTahap.showDropDown() }

        actvProvinsi.setOnClickListener { actvProvinsi.showDropDown() }
        actvProvinsi.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) actvProvinsi.showDropDown() }

        actvKabkota.setOnClickListener { actvKabkota.showDropDown() }
        actvKabkota.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) actvKabkota.showDropDown() }

        actvKecamatan.setOnClickListener { actvKecamatan.showDropDown() }
        actvKecamatan.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) actvKecamatan.showDropDown() }

        // The adapter holds only display names, so the code is found by matching the name; if two
        // entries share a name, find returns the first one.
        actvTahap.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.getItemAtPosition(position) as String
            val selectedItem = listTahap.find { it.nama_tahap == selectedName }
            selectedItem?.let { selectedKodeTahap = it.kode_tahap }
        }

        actvProvinsi.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.getItemAtPosition(position) as String
            val selectedProv = listProvinsi.find { it.nama_prov == selectedName }
            selectedProv?.let {
                // Changing Provinsi clears the Kabkota and Kecamatan text and the Kecamatan code,
                // so a code from the old Provinsi cannot stay selected.
                actvKabkota.text.clear(); actvKecamatan.text.clear()
                selectedKodeKec = ""; namaKecamatanTerpilih = "-"
                fetchMasterKabkota(it.kode_prov)
            }
        }

        actvKabkota.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.getItemAtPosition(position) as String
            val selectedKabkota = listKabkota.find { it.nama_kabkota == selectedName }
            selectedKabkota?.let {
                // Changing Kabkota resets only the Kecamatan level before loading that Kabkota's
                // Kecamatan list.
                actvKecamatan.text.clear(); selectedKodeKec = ""; namaKecamatanTerpilih = "-"
                fetchMasterKecamatan(it.kode_kabkota)
            }
        }

        actvKecamatan.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.getItemAtPosition(position) as String
            val selectedKec = listKecamatan.find { it.nama_kec == selectedName }
            selectedKec?.let {
                selectedKodeKec = it.kode_kec
                namaKecamatanTerpilih = it.nama_kec
            }
        }

        btnAmbilKamera.setOnClickListener {
            // Both codes must be set before a capture, because the watermark uses the Kecamatan
            // name as soon as processing starts.
            if (selectedKodeKec.isNotEmpty() && selectedKodeTahap.isNotEmpty()) {
                openCamera()
            } else {
                Toast.makeText(this, "Pilih Tahap dan Kecamatan terlebih dahulu!", Toast.LENGTH_SHORT).show()
            }
        }

        btnAmbilGaleri.setOnClickListener {
            if (selectedKodeKec.isNotEmpty() && selectedKodeTahap.isNotEmpty()) {
                galleryLauncher.launch("image/*")
            } else {
                Toast.makeText(this, "Pilih Tahap dan Kecamatan terlebih dahulu!", Toast.LENGTH_SHORT).show()
            }
        }

        btnUpload.setOnClickListener { uploadDokumentasi() }
    }

    /**
     * Called after every add, remove or clear of the buffer so the text always shows the current
     * photo count.
     */
    fun updateFotoInfo() {
        if (listWatermarkedBitmap.isEmpty()) {
            tvInfoFoto.text = "Belum ada foto terpilih (Bisa pilih/ambil lebih dari satu)."
        } else {
            tvInfoFoto.text = "Total ${listWatermarkedBitmap.size} foto siap di-upload."
        }
    }

    private fun requestAppPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )
        // Asks for all three permissions at once; the callback loads a location if either location
        // permission is granted, whatever happens to CAMERA.
        requestPermissionsLauncher.launch(permissions.toTypedArray())
    }

    /**
     * Registered as a property initializer so registration runs while the activity is constructed,
     * because Activity Result launchers must be registered before the activity reaches STARTED.
     */
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            getLastLocation()
        }
    }

    private fun getLastLocation() {
        // The lint-required permission check is repeated here because the launcher callback is not
        // the only way this could be reached.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation returns a cached fix that can be null, for example on a device with no
            // recent location; in that case the fields keep their earlier values.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    currentLat = location.latitude
                    currentLng = location.longitude
                }
            }
        }
    }

    private fun openCamera() {
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "Dokumentasi_${System.currentTimeMillis()}")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        // A MediaStore row is inserted first so the camera app has a target URI to write the
        // full-size JPEG to.
        tempCameraUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        // If the insert returns null the camera is not launched at all and no message is shown.
        tempCameraUri?.let { cameraLauncher.launch(it) }
    }

    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && tempCameraUri != null) {
            // The watermark is built from the Kecamatan name and coordinates current when
            // processing runs, not when the shutter was pressed.
            processImageAndAddToList(tempCameraUri!!)
        }
    }

    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) uris.forEach { uri -> processImageAndAddToList(uri) }
    }

    private fun processImageAndAddToList(imageUri: Uri) {
        showLoading("Menerapkan Watermark & Kompresi...")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val inputStream = contentResolver.openInputStream(imageUri)
                // decodeStream returns null for unreadable or non-image data, which falls through
                // to the exception below and is reported as a toast.
                val originalBitmap = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()

                if (originalBitmap != null) {
                    // Skala gambar agar sisi terpanjang menjadi 1280px
                    val maxDim = 1280
                    // The longer side is set to 1280 and the other side keeps the aspect ratio:
                    // 4000x3000 gives ratio 1.333 and height 1280/1.333 = 960, giving 1280x960;
                    // 3000x4000 gives 960x1280. Smaller images are enlarged to the same size, and
                    // a square goes through the else branch to become 1280x1280.
                    val ratio = originalBitmap.width.toFloat() / originalBitmap.height
                    var newWidth = maxDim
                    var newHeight = maxDim
                    if (originalBitmap.width > originalBitmap.height) {
                        newHeight = (maxDim / ratio).toInt()
                    } else {
                        newWidth = (maxDim * ratio).toInt()
                    }
                    val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)

                    // The scaled bitmap may be immutable, and Canvas needs a mutable ARGB_8888
                    // copy to draw on.
                    val mutableBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    val canvas = Canvas(mutableBitmap)

                    val paint = Paint().apply {
                        color = Color.WHITE
                        textSize = 28f
                        // The black shadow keeps the white text readable on light parts of the
                        // photo.
                        setShadowLayer(4f, 2f, 2f, Color.BLACK)
                        isAntiAlias = true
                    }

                    // The Indonesian locale makes the weekday and month names appear in
                    // Indonesian.
                    val sdf = SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss", Locale("id", "ID"))
                    val waktuSekarang = sdf.format(Date())
                    val namaPetugas = sessionManager.fetchUserName() ?: "Petugas"

                    val watermarkLines = listOf(
                        "Lokasi: $namaKecamatanTerpilih",
                        "Koordinat: $currentLat, $currentLng",
                        "Waktu: $waktuSekarang",
                        "Petugas: $namaPetugas"
                    )

                    // Kotak latar belakang watermark agar teks jelas
                    val bgPaint = Paint().apply {
                        color = Color.parseColor("#80000000") // Transparan Hitam 50%
                        style = Paint.Style.FILL
                    }

                    // The background box is made as wide as the longest watermark line, plus 10px
                    // of padding on each side.
                    val maxLineWidth = watermarkLines.maxOf { paint.measureText(it) }

                    val startX = 20f
                    // Lines are 40px apart and the block sits 20px above the bottom edge. For a
                    // 960px-high image with 4 lines, startY = 960 - 160 - 20 = 780, so the
                    // baselines fall at 780, 820, 860 and 900, and the box spans from 745 to 950.
                    var startY = mutableBitmap.height - watermarkLines.size * 40f - 20f

                    val bgRect = Rect(
                        (startX - 10f).toInt(),
                        (startY - 35f).toInt(),
                        (startX + maxLineWidth + 10f).toInt(),
                        mutableBitmap.height - 10
                    )
                    canvas.drawRect(bgRect, bgPaint)

                    for (garis in watermarkLines) {
                        canvas.drawText(garis, startX, startY, paint)
                        startY += 40f
                    }

                    val outputStream = ByteArrayOutputStream()
                    var quality = 90
                    // The loop below can encode at most 8 times, at 90, 80 and down to 20, and
                    // stops at 20 even if the result is still larger than 512000 bytes.
                    mutableBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

                    // Turunkan kualitas sampai ukuran file maksimal 500KB (kualitas minimal 20)
                    while (outputStream.toByteArray().size > 512000 && quality > 20) {
                        outputStream.reset()
                        quality -= 10
                        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                    }

                    // The compressed bytes are decoded back into a bitmap, so the buffer holds the
                    // JPEG-degraded image rather than the sharper original.
                    val finalBitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.toByteArray().size)

                    // The buffer, the adapter and the views are only changed on the main thread.
                    withContext(Dispatchers.Main) {
                        hideLoading()
                        listWatermarkedBitmap.add(finalBitmap)
                        adapterFoto.notifyItemInserted(listWatermarkedBitmap.size - 1)
                        updateFotoInfo()
                    }
                } else {
                    throw Exception("Gagal membaca gambar.")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideLoading()
                    Toast.makeText(this@DokumentasiActivity, "Gagal memproses foto: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun uploadDokumentasi() {
        // This repeats the selection check from the capture buttons and also requires at least one
        // buffered photo.
        if (selectedKodeTahap.isEmpty() || selectedKodeKec.isEmpty() || listWatermarkedBitmap.isEmpty()) {
            Toast.makeText(this, "Tahap, Kecamatan, dan minimal 1 Foto wajib diisi!", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading("Mengunggah Data ke Server...")

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The same "Bearer" header format is used by every API call in this class.
                val token = "Bearer ${sessionManager.fetchAuthToken()}"

                val rbTahap = selectedKodeTahap.toRequestBody("text/plain".toMediaTypeOrNull())
                val rbKec = selectedKodeKec.toRequestBody("text/plain".toMediaTypeOrNull())
                // Keterangan is optional and is sent as an empty part when left blank.
                val rbKet = etKeterangan.text.toString().toRequestBody("text/plain".toMediaTypeOrNull())

                val listPart = mutableListOf<MultipartBody.Part>()

                // Atasi multiple upload ke server dengan membuat form data bernama 'foto_kegiatan[]'
                listWatermarkedBitmap.forEachIndexed { index, bmp ->
                    val file = File(cacheDir, "upload_dok_${System.currentTimeMillis()}_$index.jpg")
                    // The stored bitmap is re-encoded here, so the same 500 KB limit (quality 90 down
                    // to 20) is applied again to the bytes that are sent.
                    val bytes = ByteArrayOutputStream(); var quality = 100
                    // Quality is reduced by 10 before each encode, so the first try is at 90.
                    do { bytes.reset(); quality -= 10; bmp.compress(Bitmap.CompressFormat.JPEG, quality, bytes) } while (bytes.size() > 512000 && quality > 20)
                    // The request body streams from this file, so the bytes have to be fully
                    // written before the upload call is made.
                    FileOutputStream(file).use { fos -> bytes.writeTo(fos) }
                    val rbFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                    // Every photo goes under the same array-style field name, so the server
                    // receives them as one list.
                    listPart.add(MultipartBody.Part.createFormData("foto_kegiatan[]", file.name, rbFile))
                }

                // A non-2xx reply arrives as an unsuccessful response, while network or parsing
                // failures throw into the catch below.
                val response = apiService.uploadDokumentasi(
                    token = token,
                    kodeTahap = rbTahap,
                    kodeKec = rbKec,
                    keterangan = rbKet,
                    fotoKegiatan = listPart
                )

                withContext(Dispatchers.Main) {
                    hideLoading()

                    // The dialog cannot be dismissed except through OK, so the form reset and the
                    // move to the history screen always happen together.
                    if (response.isSuccessful) {
                        AlertDialog.Builder(this@DokumentasiActivity)
                            .setTitle("Berhasil")
                            .setMessage(response.body()?.message ?: "Dokumentasi berhasil disimpan.")
                            .setPositiveButton("OK") { dialog, _ ->
                                dialog.dismiss()

                                etKeterangan.text?.clear()
                                listWatermarkedBitmap.clear()
                                // The whole list was cleared, so the adapter is refreshed in full
                                // rather than item by item.
                                adapterFoto.notifyDataSetChanged()
                                actvTahap.text.clear()
                                actvKecamatan.text.clear()

                                selectedKodeTahap = ""
                                selectedKodeKec = ""

                                updateFotoInfo()

                                startActivity(Intent(this@DokumentasiActivity, RiwayatDokumentasiActivity::class.java))
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        // The HTTP status code is shown so failures can be told apart.
                        Toast.makeText(this@DokumentasiActivity, "Gagal kirim server. Error: ${response.code()}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideLoading()
                    Toast.makeText(this@DokumentasiActivity, "Koneksi Bermasalah", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun fetchMasterTahap() {
        // Runs on the main lifecycle scope, so the adapter can be set straight away, and the
        // request is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = apiService.getTahap(token = token)
                if (response.isSuccessful && response.body() != null) {
                    // Replacing the list also changes which entries the Tahap item listener can
                    // match against.
                    listTahap = response.body()!!.data
                    val namaTahap = listTahap.map { it.nama_tahap }
                    actvTahap.setAdapter(ArrayAdapter(this@DokumentasiActivity, R.layout.item_dropdown_navy, namaTahap))
                }
            } catch (e: Exception) {
                // Failures are only logged, so the dropdown stays empty without any message to the
                // user.
                e.printStackTrace()
            }
        }
    }

    private fun fetchMasterProvinsi() {
        lifecycleScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = apiService.getProvinsi(token = token)
                if (response.isSuccessful && response.body() != null) {
                    listProvinsi = response.body()!!.data
                    val namaProv = listProvinsi.map { it.nama_prov }
                    actvProvinsi.setAdapter(ArrayAdapter(this@DokumentasiActivity, R.layout.item_dropdown_navy, namaProv))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Replaces listKabkota with the rows for the given Provinsi code, which is sent in the request
     * map under "kode_prov".
     */
    private fun fetchMasterKabkota(kode_prov: String) {
        lifecycleScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = apiService.getKabkota(token = token, request = mapOf("kode_prov" to kode_prov))
                if (response.isSuccessful && response.body() != null) {
                    listKabkota = response.body()!!.data
                    val namaKabkota = listKabkota.map { it.nama_kabkota }
                    actvKabkota.setAdapter(ArrayAdapter(this@DokumentasiActivity, R.layout.item_dropdown_navy, namaKabkota))
                    // The new list opens right away so the user can keep going down the chain
                    // without tapping again.
                    actvKabkota.showDropDown()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Works like fetchMasterKabkota one level lower, keyed by "kode_kabkota".
     */
    private fun fetchMasterKecamatan(kode_kabkota: String) {
        lifecycleScope.launch {
            try {
                val token = "Bearer ${sessionManager.fetchAuthToken()}"
                val response = apiService.getKecamatan(token = token, request = mapOf("kode_kabkota" to kode_kabkota))
                if (response.isSuccessful && response.body() != null) {
                    // Replacing listKecamatan here is what lets the Kecamatan listener find a code
                    // for the new names.
                    listKecamatan = response.body()!!.data
                    val namaKec = listKecamatan.map { it.nama_kec }
                    actvKecamatan.setAdapter(ArrayAdapter(this@DokumentasiActivity, R.layout.item_dropdown_navy, namaKec))
                    actvKecamatan.showDropDown()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The same overlay is used for image processing and uploading; only the message changes.
     */
    private fun showLoading(message: String) {
        tvLoadingMessage.text = message
        overlayLoading.visibility = View.VISIBLE
    }

    /**
     * Public because the processing and upload coroutines call it from their main-thread blocks on
     * both the success and the failure paths.
     */
    fun hideLoading() {
        overlayLoading.visibility = View.GONE
    }
}
