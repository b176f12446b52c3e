/*
 * Runs a distribution form for one recipient passed in as JSON. It collects photos, a GPS position
 * and an optional NFC card check, then uploads them as a multipart request. onCreate decodes the
 * recipient, wires the views, starts a location lookup and reports NFC support; each camera button
 * records a slot in currentClick before opening the camera, and a successful capture goes to
 * prosesHasilKamera. Tag taps arrive through foreground dispatch, which onResume enables and
 * onPause disables, and a successful check sets the NFC flags and turns the OCR switch off.
 * Submitting needs the KPM and KTP files, and the outcome returns through the ViewModel's
 * transaksiState, which is collected in the activity's lifecycle scope.
 */
package com.example.bansosbekasi

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.location.Geocoder
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.text.NumberFormat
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

class FormPenyaluranActivity : BaseActivity() {
    private lateinit var spPenerima: Spinner

    var currentClick = 0 // 1: KPM, 2: KTP, 3: LAIN
    /**
     * Absolute path of the latest temp file handed to the camera; each bukaKameraHD call
     * overwrites it, so only the most recent capture's path is kept.
     */
    var currentPhotoPath: String = ""

    /**
     * Null means no photo is attached; the send button refuses to submit while fileFotoKpm or
     * fileFotoKtp is null, while fileFotoLain may stay null.
     */
    var fileFotoKpm: File? = null
    var fileFotoKtp: File? = null
    var fileFotoLain: File? = null

    lateinit var ivResultKpm: ImageView
    lateinit var ivResultKtp: ImageView
    lateinit var ivResultLain: ImageView
    lateinit var cardResultKpm: CardView
    lateinit var cardResultKtp: CardView
    lateinit var cardResultLain: CardView
    lateinit var btnDeleteKpm: ImageButton
    lateinit var btnDeleteKtp: ImageButton
    lateinit var btnDeleteLain: ImageButton

    lateinit var sessionManager: SessionManager
    lateinit var loadingOverlay: FrameLayout
    lateinit var swOcr: Switch

    /**
     * Both stay 0.0 until a last-known location arrives and are sent as they are, so a missing fix
     * uploads 0.0 coordinates.
     */
    var currentLat = 0.0
    var currentLon = 0.0
    /**
     * Placeholder until the geocoder runs; dapatkanLokasiGPS replaces it with the first address
     * line or one of two fallback texts.
     */
    var currentAddressRealtime = "Mengambil lokasi..."

    var isManualOcrOverride = false // Tandai true jika kartu terverifikasi lewat NFC

    // Variabel Global di dalam FormPenyaluranActivity
    private var nfcAdapter: NfcAdapter? = null
    private var isNfcVerified = false // Bendera penanda apakah kartu sudah diperiksa
    private lateinit var tvNfcStatus: TextView // UI untuk menampilkan status NFC

    private lateinit var viewModel: TransaksiViewModel

    /**
     * Registered when the activity is constructed, as the Activity Result API requires
     * registration before the activity starts; only RESULT_OK continues, so a cancelled capture
     * leaves the photo slots as they were.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            lifecycleScope.launch {
                prosesHasilKamera()
            }
        }
    }

    /**
     * Set only when the KPM_DATA extra is present; when it is missing, the UI, location and NFC
     * setup are all skipped.
     */
    lateinit var kpmData: KpmData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_penyaluran)

        sessionManager = SessionManager(this)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // The custom factory lets the ViewModel receive sessionManager; ViewModelProvider creates
        // it once and returns the same instance for this activity across configuration changes.
        val factory = object: ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return TransaksiViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory).get(TransaksiViewModel::class.java)

        // A missing extra shows an error dialog whose callback finishes the activity.
        val jsonKpm = intent.getStringExtra("KPM_DATA")
        if (jsonKpm != null) {
            kpmData = Gson().fromJson(jsonKpm, KpmData::class.java)

            inisialisasiUI()
            dapatkanLokasiGPS()
            cekNfcHardware()
        } else {
            DialogUtils.showModernDialog(this, "Kesalahan", "Data KPM tidak ditemukan!", false) { finish() }
        }
    }

    private fun inisialisasiUI(){
        findViewById<TextView>(R.id.tvNamaKpm).text = kpmData.nama
        findViewById<TextView>(R.id.tvNikKpm).text = kpmData.nik.toString()

        // Blank or null RT/RW values print as "-", e.g. rt null and rw "05" give "RT - / RW 05".
        val rt = if (kpmData.rt.isNullOrEmpty()) "-" else kpmData.rt
        val rw = if (kpmData.rw.isNullOrEmpty()) "-" else kpmData.rw

        // alamat umum
        findViewById<TextView>(R.id.tvAlamatKpm).text = kpmData.alamat+", RT "+rt+" / RW "+rw+", Kel. "+kpmData.namaKel+", Kec. "+kpmData.namaKec

        // Indonesian currency format; the replace puts a space after every "Rp", e.g.
        // "Rp300.000,00" becomes "Rp 300.000,00".
        val style = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        findViewById<TextView>(R.id.tvNominalKpm).text = style.format(kpmData.besaruang).replace("Rp", "Rp ")

        // The selected label text itself is what kirimDataKeServer sends as the recipient type.
        val listPenerima = arrayOf("Penerima Bersangkutan", "Anggota Keluarga (Satu KK)", "Waris (Kematian)", "Pendamping Sosial")
        spPenerima = findViewById(R.id.spPenerima)
        spPenerima.adapter = ArrayAdapter(this, R.layout.item_spinner_dropdown, listPenerima)

        ivResultKpm = findViewById(R.id.ivResultKpm)
        ivResultKtp = findViewById(R.id.ivResultKtp)
        ivResultLain = findViewById(R.id.ivResultLain)
        cardResultKpm = findViewById(R.id.cardResultKpm)
        cardResultKtp = findViewById(R.id.cardResultKtp)
        cardResultLain = findViewById(R.id.cardResultLain)
        btnDeleteKpm = findViewById(R.id.btnDeleteKpm)
        btnDeleteKtp = findViewById(R.id.btnDeleteKtp)
        btnDeleteLain = findViewById(R.id.btnDeleteLain)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        swOcr = findViewById(R.id.swOcrKtp)
        tvNfcStatus = findViewById(R.id.tvNfcStatus)
        // The switch starts from the saved session preference; a later NFC verification forces it
        // off.
        swOcr.isChecked = sessionManager.isOcrEnabled()

        // Tombol Foto
        findViewById<LinearLayout>(R.id.btnFotoKpm).setOnClickListener {

            // Each photo button sets its slot immediately before bukaKameraHD; hapusFoto uses the
            // same 1–3 codes.
            currentClick = 1
            bukaKameraHD()
        }
        findViewById<LinearLayout>(R.id.btnFotoKtp).setOnClickListener {

            currentClick = 2
            bukaKameraHD()
        }
        findViewById<LinearLayout>(R.id.btnFotoLain).setOnClickListener {

            currentClick = 3
            bukaKameraHD()
        }

        // Listener untuk Preview, Hapus, dan Back
        cardResultKpm.setOnClickListener { tampilkanPreview(fileFotoKpm) }
        cardResultKtp.setOnClickListener { tampilkanPreview(fileFotoKtp) }
        cardResultLain.setOnClickListener { tampilkanPreview(fileFotoLain) }
        btnDeleteKpm.setOnClickListener { hapusFoto(1) }
        btnDeleteKtp.setOnClickListener { hapusFoto(2) }
        btnDeleteLain.setOnClickListener { hapusFoto(3) }

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        // kirimDataKeServer dereferences both mandatory files with !!, so it must only run after
        // this check.
        findViewById<Button>(R.id.btnKirimPenyaluran).setOnClickListener {
            if (fileFotoKpm == null || fileFotoKtp == null) {
                DialogUtils.showModernDialog(this, "Lampiran Kurang", "Foto KPM dan Foto KTP wajib dilampirkan sebelum mengirim!", false)
            } else {
                kirimDataKeServer()
            }
        }

        // Collection runs in the activity's lifecycleScope, which cancels it when the activity is
        // destroyed; TransaksiStateCollector handles each emitted state.
        lifecycleScope.launch {
            viewModel.transaksiState.collect(TransaksiStateCollector(this@FormPenyaluranActivity));
        }
    }

    /**
     * Three cases: with no adapter the status turns red; an adapter that is switched off gets a
     * tap handler that opens NFC settings; an enabled adapter leaves the layout's status text
     * untouched.
     */
    private fun cekNfcHardware() {
        if (nfcAdapter == null) {
            tvNfcStatus.text = "• Perangkat tidak mendukung NFC"
            tvNfcStatus.setTextColor(Color.parseColor("#EF4444"))
        } else if (!nfcAdapter!!.isEnabled) {
            tvNfcStatus.text = "• NFC Nonaktif (Klik untuk aktifkan)"
            tvNfcStatus.setOnClickListener {
                startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // SINGLE_TOP makes the dispatched tag intent reach this running instance through
        // onNewIntent instead of starting a new one; FLAG_MUTABLE lets the NFC service add the tag
        // extras to the PendingIntent.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        // Only ACTION_TAG_DISCOVERED is filtered and no tech lists are given; on devices without
        // NFC the null adapter turns the call into a no-op.
        val filters = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, filters, null)
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch must be disabled before the activity leaves the foreground; pairing
        // it with onResume keeps it active only while the form is visible.
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // The checks run in order: a readable card number is compared with the NIK; failing that,
        // an IsoDep tag is accepted as an e-KTP by its UID; any other tag is rejected and its UID
        // is shown.
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_TECH_DISCOVERED) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            tag?.let {
                val cardNumber = tryReadCardNumber(it)
                if (cardNumber != null) {
                    // VALIDASI MATCH/COCOK: Bandingkan dengan NIK KPM
                    if (cardNumber.contains(kpmData.nik) || kpmData.nik.contains(cardNumber)) {
                        verifikasiNfcBerhasil("e-Money Terverifikasi", cardNumber)
                    } else {
                        DialogUtils.showModernDialog(this, "Kartu Tidak Sesuai", "Nomor kartu (${cardNumber}) tidak cocok dengan NIK Penerima (${kpmData.nik}). Pastikan menggunakan kartu yang benar.", false)
                    }
                } else {
                    // This branch is also reached when an IsoDep card fails the SELECT or READ
                    // step, since tryReadCardNumber returns null in those cases too.
                    val techList = tag.techList.toList()
                    if (techList.contains(IsoDep::class.java.name)) {
                        // Each UID byte becomes two uppercase hex digits, e.g. bytes 0x04 and 0xA1
                        // give "04A1".
                        val uid = tag.id.joinToString("") { "%02X".format(it) }
                        verifikasiNfcBerhasil("e-KTP Terdeteksi", "CHIP-ID: $uid")
                    } else {
                        val uid = tag.id.joinToString("") { "%02X".format(it) }
                        DialogUtils.showModernDialog(this, "Kartu Tidak Sesuai", "Kartu NFC (UID: $uid) bukan e-KTP atau e-money, sehingga tidak dapat dicocokkan dengan NIK Penerima (${kpmData.nik}).", false)
                    }
                }
            }
        }
    }

    // Fungsi Penunjang Verifikasi
    private fun verifikasiNfcBerhasil(statusText: String, detailId: String) {
        // Both verification flags are set only here, and nothing in this class resets them, so
        // they stay true for the rest of this activity instance.
        isNfcVerified = true

        // KUNCI OPSIONAL OCR: Karena sudah lewat NFC, OCR dianggap tervalidasi dan dimatikan otomatis
        isManualOcrOverride = true
        swOcr.isChecked = false

        tvNfcStatus.text = "$statusText\n($detailId)"
        tvNfcStatus.setTextColor(Color.parseColor("#10B981"))
        Toast.makeText(this, "$statusText Berhasil!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns 16 uppercase hex characters built from the first 8 data bytes. It returns null when
     * the tag lacks IsoDep, the SELECT status is not success, the reply is short, or any exception
     * occurs.
     */
    private fun tryReadCardNumber(tag: Tag): String? {
        // IsoDep.get returns null for tags without ISO-DEP support, which ends the read at once.
        var isoDep: IsoDep? = IsoDep.get(tag) ?: return null
        var result: String? = null
        try {
            isoDep?.connect()
            // Timeout in milliseconds for each transceive, set after connect.
            isoDep?.timeout = 2000

            // Kirim perintah APDU (ISO 7816-4): SELECT aplikasi kartu lewat AID
            val selectCommand = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01)
            // Early returns inside the try still pass through finally, so the connection is closed
            // on every path.
            val selectResponse = isoDep?.transceive(selectCommand) ?: return null

            // The last two bytes of an APDU response are the status word, and 0x90 0x00 means
            // success under ISO 7816-4.
            if (selectResponse.size >= 2 && selectResponse[selectResponse.size - 2] == 0x90.toByte() && selectResponse[selectResponse.size - 1] == 0x00.toByte()) {
                // READ BINARY: 8 byte nomor kartu dari offset 0
                val readCommand = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x08)
                val readResponse = isoDep?.transceive(readCommand) ?: return null

                // Ten bytes means the 8 requested data bytes plus the 2-byte status word; a
                // shorter reply leaves result null.
                if (readResponse.size >= 10) {
                    result = StringBuilder().apply {
                        for (i in 0 until 8) {
                            append(String.format("%02X", readResponse[i]))
                        }
                    }.toString()
                }
            }
        } catch (_: Exception) {
            // Abaikan kegagalan pembacaan kartu
        } finally {
            // Errors from close are swallowed so they cannot replace a result that has already
            // been computed.
            try {
                isoDep?.close()
            } catch (_: Exception) {
            }
        }
        return result
    }

    private fun dapatkanLokasiGPS() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Either fine or coarse permission is enough. No permission request is made here, so
        // without either one the coordinates and address keep their defaults.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // lastLocation gives a cached fix and may be null, in which case nothing changes.
            fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) {
                    currentLat = loc.latitude
                    currentLon = loc.longitude

                    // Tembak Geocoder untuk cetak nama jalan otomatis (lewat jaringan, jadi di luar main thread)
                    lifecycleScope.launch(Dispatchers.IO) { try {
                        // Asks for at most one address. An empty or null list gives the first
                        // fallback text, and any exception gives the weak-signal text; every
                        // result is written from the IO thread.
                        val geocoder = Geocoder(this@FormPenyaluranActivity, Locale.getDefault())
                        val addressList = geocoder.getFromLocation(currentLat, currentLon, 1)
                        if (!addressList.isNullOrEmpty()) {
                            val address = addressList[0]

                            val jalan: String = address.getAddressLine(0)

                            currentAddressRealtime = jalan
                        } else {
                            // Fallback jika API Geocoder gagal melacak titik koordinat spesifik
                            currentAddressRealtime = "Lokasi GPS Terkunci"
                        }
                    } catch (_: Exception) {
                        currentAddressRealtime = "Lokasi GPS Terkunci (Sinyal Lemah)"
                    } }
                }
            }
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    @Suppress("DEPRECATION")
    private fun bukaKameraHD() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // createTempFile adds a random part after the timestamp prefix, so two shots in the same
        // second still get separate files. Any exception from creating the file, building the URI
        // or launching the camera is shown in an error dialog.
        try {
            // 1. Siapkan tempat sementara untuk menyimpan hasil objek asli HD
            val photoFile = File.createTempFile(
                "JPEG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + "_",
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )

            // 2. Simpan lokasinya agar nanti bisa decode hasil kompresinya
            currentPhotoPath = photoFile.absolutePath

            // 3. Bungkus dengan provider resmi Android agar aman dari crash
            val photoURI: Uri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.provider",
                photoFile
            )

            // 4. Suruh aplikasi kamera bawaan menyimpan langsung ke alamat ini dengan resolusi asli
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            // The camera app writes to the given URI; this method returns without waiting for the
            // result.
            cameraLauncher.launch(cameraIntent)
        } catch (ex: Exception) {
            DialogUtils.showModernDialog(this, "Error Kamera", "Gagal membuka kamera: ${ex.message}", false)
        }
    }

    /**
     * Runs prosesDeteksiWajah on the Default dispatcher, which suits CPU-bound work, and returns
     * its Boolean to the suspended caller.
     */
    suspend fun jalankanDeteksiWajah(bitmap: Bitmap): Boolean = withContext(Dispatchers.Default) {
        return@withContext prosesDeteksiWajah(bitmap)
    }

    /**
     * Same pattern as above, for prosesOcrKtp.
     */
    suspend fun jalankanOcrKtp(bitmap: Bitmap): Boolean = withContext(Dispatchers.Default) {
        return@withContext prosesOcrKtp(bitmap)
    }

    /**
     * Decodes the file at full resolution and applies its EXIF rotation; returns null when the
     * file cannot be decoded.
     */
    fun decodeAndRotateImage(path: String): Bitmap? {
        return try {
            val originalBitmap: Bitmap? = BitmapFactory.decodeFile(path)
            if (originalBitmap == null) return null

            val ei = ExifInterface(path)
            // Only 90, 180 and 270 degree rotations are handled; flips, transposes and UNDEFINED
            // keep the identity matrix, so the image comes back unrotated.
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                }
            }

            // The bitmap is drawn through the matrix, so after a 90 degree turn a 4000x3000 image
            // comes back as 3000x4000.
            Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)
        } catch (e: Exception) {
            Log.e("DecodeImage", "Gagal decode/rotate: ${e.message}")
            // Fallback: Jika rotasi gagal, kembalikan bitmap asli tanpa rotasi daripada aplikasi mati total (crash)
            try {
                // The second attempt decodes again without EXIF handling, so the caller gets
                // either an unrotated bitmap or null.
                BitmapFactory.decodeFile(path)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Unknown tipe values do nothing; clearing the KPM or KTP slot makes the send button's check
     * block submission again.
     */
    private fun hapusFoto(tipe: Int) {
        when (tipe) {
            1 -> { fileFotoKpm?.delete(); fileFotoKpm = null; cardResultKpm.visibility = View.GONE; btnDeleteKpm.visibility = View.GONE }
            2 -> { fileFotoKtp?.delete(); fileFotoKtp = null; cardResultKtp.visibility = View.GONE; btnDeleteKtp.visibility = View.GONE }
            3 -> { fileFotoLain?.delete(); fileFotoLain = null; cardResultLain.visibility = View.GONE; btnDeleteLain.visibility = View.GONE }
        }
    }

    /**
     * Decodes the whole file at full size on the calling thread, which for card taps is the main
     * thread, each time, with no EXIF rotation.
     */
    private fun tampilkanPreview(file: File?) {
        if (file == null) return

        // Buka dialog fullscreen
        val previewDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        previewDialog.setContentView(R.layout.dialog_preview_foto)

        val photoView = previewDialog.findViewById<PhotoView>(R.id.photoView)
        val btnClose = previewDialog.findViewById<ImageButton>(R.id.btnClosePreview)

        photoView.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        btnClose.setOnClickListener { previewDialog.dismiss() }

        previewDialog.show()
    }

    /**
     * Saves the watermarked copy on the IO dispatcher and passes the File or null from
     * simpanFotoWatermark straight back.
     */
    suspend fun prosesWatermark(originalBitmap: Bitmap): File? = withContext(Dispatchers.IO) {
        return@withContext simpanFotoWatermark(originalBitmap)
    }

    /**
     * This is a blocking network read, so it must be called off the main thread; a null or empty
     * URL, a network error or undecodable data all give null.
     */
    fun downloadBitmap(urlString: String?): Bitmap? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        return try {
            val url = URL(urlString)
            url.openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e("Watermark", "Gagal download logo dari URL: $urlString, Error: ${e.message}")
            null
        }
    }

    // ----------------------- KIRIM DATA KE SERVER -----------------------------------------

    private fun kirimDataKeServer() {
        // selectedItem is one of the four labels set in inisialisasiUI and is sent word for word.
        val jenisPenerima = spPenerima.selectedItem.toString()

        val rbNokpm = kpmData.nokpm.toRequestBody("text/plain".toMediaTypeOrNull())
        // The description field is always sent empty.
        val rbKeterangan = "".toRequestBody("text/plain".toMediaTypeOrNull())
        // Coordinates are sent via Double.toString, e.g. -6.2383 becomes "-6.2383", or 0.0 when no
        // fix arrived.
        val rbLat = currentLat.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val rbLon = currentLon.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val rbPenerima = jenisPenerima.toRequestBody("text/plain".toMediaTypeOrNull())

        // File Wajib
        val partKpm = MultipartBody.Part.createFormData("fotokpm", fileFotoKpm!!.name, fileFotoKpm!!.asRequestBody("image/jpeg".toMediaTypeOrNull()))
        // The !! on both mandatory files relies on the send button's null check. fotokpm, fotoktp
        // and fotopendukung are the form field names sent, and the optional part stays null when
        // no extra photo is attached.
        val partKtp = MultipartBody.Part.createFormData("fotoktp", fileFotoKtp!!.name, fileFotoKtp!!.asRequestBody("image/jpeg".toMediaTypeOrNull()))

        // File Opsional
        val partLain = fileFotoLain?.let { MultipartBody.Part.createFormData("fotopendukung", it.name, it.asRequestBody("image/jpeg".toMediaTypeOrNull())) }

        // Panggil ViewModel
        viewModel.kirimPenyaluran(rbNokpm, rbKeterangan, rbLat, rbLon, rbPenerima, partKpm, partKtp, partLain)
    }

    // --- FUNGSI DIALOG SUKSES ---
    fun tampilkanDialogSelesai() {
        // The callback opens MainActivity with CLEAR_TOP, which removes the activities above an
        // existing MainActivity in the task, and then finishes this form.
        DialogUtils.showModernDialog(this, "Penyaluran Sukses!", "Data KPM dan Foto Watermark telah terkunci di Database Pusat.", true) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }
    }

    /**
     * Shows msg in a dialog with no callback, so the form stays open with its photos still
     * attached.
     */
    fun tampilkanDialogError(msg:String){
        DialogUtils.showModernDialog(this, "Peringatan Sistem", msg , false)
    }

}
