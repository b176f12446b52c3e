/*
 * Runs the home dashboard for field officers. onCreate sets up the edge-to-edge window, the
 * session, the view models, the map, the background gallery sync and every click handler, then
 * starts three coroutines that redraw the UI from flows: daily totals, the unread-chat badge and
 * logout. onResume reloads the header, refreshes the totals and restarts chat polling. When the
 * map is ready, onMapReady places the officer's marker, which addCustomUserMarker builds from an
 * inflated layout rendered to a bitmap. The shared SessionManager supplies the name, photo and
 * theme, and is built before anything that reads it.
 */
package com.example.bansosbekasi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

/**
 * Silences warnings such as those raised by the older window and system UI visibility calls used
 * in onCreate.
 */
@Suppress(
    "DEPRECATION",
    "KotlinConstantConditions",
    "RemoveRedundantCallsOfConversionMethods"
)
class MainActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady, and read only through code that onMapReady starts, so it is
     * never touched before the map exists.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var scrollView: NestedScrollView

    private lateinit var dashboardViewModel: DashboardViewModel
    private lateinit var viewModel: MainViewModel

    /**
     * Bound in onCreate before the dashboard collector starts, so that collector can write to them
     * safely.
     */
    lateinit var tvTotalKpm: TextView
    lateinit var tvTotalUang: TextView

    // Badge Notifikasi
    lateinit var tvNotifBadge: TextView
    /**
     * Tinted and shown or hidden only by the unread-count collector in onCreate.
     */
    lateinit var ivNotifBell: ImageView

    /**
     * Built first in onCreate because the view model factories, the header, the theme spinner and
     * the map marker all read from it.
     */
    lateinit var sessionManager: SessionManager
    private lateinit var ivProfile: ImageView

    /**
     * The window flags are set before setContentView, and every view is bound before the flow
     * collectors launch, so the first emitted state always finds its TextViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- 1. SESUAIKAN STATUS BAR (EDGE-TO-EDGE & TRANSPARAN) ---
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // LAYOUT_FULLSCREEN lets the layout draw behind the status bar, and LAYOUT_STABLE
            // keeps the reported insets from changing as the bars change.
            decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
            statusBarColor = Color.TRANSPARENT
        }
        setContentView(R.layout.activity_main)

        // --- 2. INISIALISASI SESSION MANAGER & GPS ---
        sessionManager = SessionManager(this)
        // Only used in onMapReady to read the last known position.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // --- 3. AKTIFKAN RADAR POLLING PESAN GLOBAL ---
        ChatNotifier.startGlobalPolling(applicationContext, sessionManager)

        // --- 4. BIND VIEW VIEW ---
        scrollView = findViewById(R.id.scrollView)
        ivProfile = findViewById(R.id.ivProfile)
        tvTotalKpm = findViewById(R.id.tvTotalKpm)
        tvTotalUang = findViewById(R.id.tvTotalUang)

        // Binding Badge Notifikasi
        tvNotifBadge = findViewById(R.id.tvNotifBadge)
        ivNotifBell = findViewById(R.id.ivNotifBell)

        // --- 5. INISIALISASI VIEWMODEL ---
        val factoryDashboard = object : ViewModelProvider.Factory {
            // Ignores modelClass and always builds a DashboardViewModel with the session. The
            // unchecked cast holds only because this factory is requested with
            // DashboardViewModel::class.java.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return DashboardViewModel(sessionManager) as T
            }
        }
        dashboardViewModel = ViewModelProvider(this, factoryDashboard)[DashboardViewModel::class.java]

        val factoryMain = object : ViewModelProvider.Factory {
            // Same pattern as above: it always returns a MainViewModel, so it must only be used
            // for that class.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MainViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factoryMain)[MainViewModel::class.java]

        // --- 6. LOAD GOOGLE MAPS ---
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapLive) as SupportMapFragment
        // The map arrives asynchronously in onMapReady on this activity. The cast just above
        // throws if mapLive is missing or is not a SupportMapFragment.
        mapFragment.getMapAsync(this)

        // MULAI SINKRONISASI AUTO OTOMATIS SETIAP 15 MENIT DI LATAR BELAKANG
        startRemoteGalleryAutoSync()

        // --- 7. NAVIGASI BAWAH ---
        findViewById<LinearLayout>(R.id.navMainUtama).setOnClickListener {
            // Tapping the home tab scrolls to the top and also triggers a fresh fetch of the daily
            // recap.
            scrollView.smoothScrollTo(0, 0)
            dashboardViewModel.fetchRekapHarian()
        }

        findViewById<LinearLayout>(R.id.navDashboardPersonal).setOnClickListener {
            startActivity(Intent(this, DashboardActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.navProfileNew).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.navLogout).setOnClickListener {
            // Logout runs only after the user confirms. The navigation to login happens later, in
            // the logoutState collector, not here.
            DialogUtils.showConfirmationDialog(
                activity = this,
                title = "Konfirmasi Logout",
                message = "Apakah Anda yakin ingin keluar dari aplikasi ini",
                positiveText = "Ya, Keluar",
                negativeText = "Batal",
                onConfirm = { viewModel.logout() }
            )
        }

        // --- 8. CARDVIEW MENU UTAMA ---
        findViewById<CardView>(R.id.menuPenyaluran).setOnClickListener {
            startActivity(Intent(this, InputManualActivity::class.java))
        }

        findViewById<CardView>(R.id.menuTracking).setOnClickListener {
            startActivity(Intent(this, TrackingActivity::class.java))
        }

        findViewById<CardView>(R.id.menuLaporan).setOnClickListener {
            startActivity(Intent(this, LaporanActivity::class.java))
        }

        findViewById<CardView>(R.id.menuPusatBantuan).setOnClickListener {
            startActivity(Intent(this, HelpdeskActivity::class.java))
        }

        findViewById<CardView>(R.id.menuPanduan).setOnClickListener {
            startActivity(Intent(this, PanduanActivity::class.java))
        }

        findViewById<CardView>(R.id.menuSerahTerima).setOnClickListener {
            startActivity(Intent(this, ReceivingActivity::class.java))
        }

        findViewById<CardView>(R.id.menuFotoKegiatan).setOnClickListener {
            startActivity(Intent(this, DokumentasiActivity::class.java))
        }

        findViewById<CardView>(R.id.menuGalleryDokumentasi).setOnClickListener {
            startActivity(Intent(this, RiwayatDokumentasiActivity::class.java))
        }

        // --- 9. FAB & AREA BELL ---
        findViewById<FloatingActionButton>(R.id.fabScanBarcode).setOnClickListener {
            startActivity(Intent(this, ScannerActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.frameNotif).setOnClickListener {
            // Arahkan ke HelpdeskActivity
            startActivity(Intent(this, HelpdeskActivity::class.java))
        }

        // --- 10. SPINNER TEMA ---
        setupThemeDropdown()

        // --- 11. AMATI DATA DASHBOARD & NOTIFIKASI REALTIME ---
        lifecycleScope.launch {
            // Runs in lifecycleScope without a lifecycle gate, so it keeps collecting until the
            // activity is destroyed. Success fills both totals, Error opens a copyable error
            // dialog, and any other state leaves the views unchanged.
            dashboardViewModel.dashboardState.collect { state ->
                when (state) {
                    is DashboardState.Success -> {
                        tvTotalKpm.text = state.totalKpm.toString()
                        val formatUang = NumberFormat.getCurrencyInstance(Locale("id", "ID")).format(state.totalUang)
                        // Adds a space after the currency symbol. For example, a formatted value
                        // of "Rp1.500.000" becomes "Rp 1.500.000".
                        tvTotalUang.text = formatUang.replace("Rp", "Rp ")
                    }
                    is DashboardState.Error -> {
                        DialogUtils.showErrorWithCopyDialog(
                            activity = this@MainActivity,
                            title = "Sistem Error Terdeteksi",
                            errorMessage = state.message
                        )
                    }
                    else -> Unit
                }
            }
        }

        // Radar Pemantau Angka Pesan yang Belum Dibaca di Ikon Bel
        lifecycleScope.launch {
            // A count above zero shows the number and turns the bell to the active tint. Zero or
            // less hides the badge and returns the bell to the passive tint.
            ChatNotifier.unreadCountState.collect { unreadCount ->
                if (unreadCount > 0) {
                    tvNotifBadge.text = unreadCount.toString()
                    tvNotifBadge.visibility = View.VISIBLE
                    // Nyalakan warna ikon Bel Oranye Aktif
                    ivNotifBell.setColorFilter(Color.parseColor("#F97316"))
                } else {
                    tvNotifBadge.visibility = View.GONE
                    // Kembalikan warna ikon Bel Abu-abu Pasif
                    ivNotifBell.setColorFilter(Color.parseColor("#94A3B8"))
                }
            }
        }

        lifecycleScope.launch {
            // Only Success reacts: it opens LoginActivity and finishes this screen, so Back does
            // not return to the dashboard.
            viewModel.logoutState.collect { state ->
                if (state is LogoutState.Success) {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                    finish()
                }
            }
        }

        // onResume runs right after onCreate and calls this again, so on first launch the header
        // is loaded twice.
        loadHeaderProfileData()
    }

    /**
     * Schedules RemoteGalleryWorker every 15 minutes, the shortest interval WorkManager allows for
     * periodic work, and only while a network connection is present. With KEEP, an existing job
     * under the same unique name is left as it is, so each new onCreate does not reset the
     * schedule.
     */
    private fun startRemoteGalleryAutoSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncRequest = PeriodicWorkRequest.Builder(
            RemoteGalleryWorker::class.java,
            15, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "AutoSyncRemoteGallery",
            ExistingPeriodicWorkPolicy.KEEP,
            syncRequest
        )
    }

    /**
     * Position 0 means dark and position 1 means light. The first selection comes from the saved
     * setting, and a real change saves the new mode and rebuilds the activity.
     */
    private fun setupThemeDropdown() {
        val spTheme = findViewById<Spinner>(R.id.spThemeToggle)
        val themes = arrayOf("Dark Mode", "Light Mode")

        val adapter = ArrayAdapter(this, R.layout.item_spinner_selected, themes)
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
        spTheme.adapter = adapter

        if (sessionManager.isDarkMode()) {
            spTheme.setSelection(0)
        } else {
            spTheme.setSelection(1)
        }

        // The spinner fires onItemSelected once for the initial setSelection and layout. This flag
        // swallows that first call so the screen does not restart at startup.
        var isFirstSelection = true
        spTheme.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isFirstSelection) {
                    isFirstSelection = false
                    return
                }

                val targetIsDark = (position == 0)
                // Acts only when the choice differs from the saved mode. This also stops the
                // rebuilt activity from restarting itself again.
                if (targetIsDark != sessionManager.isDarkMode()) {
                    sessionManager.setDarkMode(targetIsDark)
                    val intent = Intent(this@MainActivity, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK discards the current back stack, so only
                    // one freshly created MainActivity remains after the theme switch.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Fills the name, the NIPPOS-and-email line and the office from the session. It then turns the
     * stored photo path into a full URL, or null when the path is null or empty.
     */
    private fun loadHeaderProfileData() {
        findViewById<TextView>(R.id.tvNamaPetugas).text = sessionManager.fetchUserName()
        findViewById<TextView>(R.id.tvNippos).text = "NIPPOS: ${sessionManager.fetchUserNippos()} ${sessionManager.fetchUserEmail()}"
        findViewById<TextView>(R.id.tvKantor).text = sessionManager.fetchUserKantor()

        var photoPath = sessionManager.fetchUserPhoto()
        if (!photoPath.isNullOrEmpty()) {
            // An "http" prefix is kept as given. Any other path is joined to the base with one
            // leading slash removed, so "/foto/a.jpg" becomes base + "foto/a.jpg".
            photoPath = if (photoPath.startsWith("http")) {
                photoPath
            } else {
                // Removes "api/" and then any remaining "api" from the base string before the path
                // is appended.
                val baseUrl = "https://app.example/".replace("api/", "").replace("api", "")
                val path = if (photoPath.startsWith("/")) photoPath.substring(1) else photoPath
                baseUrl + path
            }
        } else {
            photoPath = null
        }

        if (photoPath != null) {
            // Clears the tint that the no-photo branch may have applied on an earlier call.
            // Otherwise the loaded photo would be drawn tinted.
            ivProfile.clearColorFilter()
            // Both caches are off and the signature is the current time, so every call downloads
            // the image again and a new photo stored at the same URL still appears. It shows the
            // placeholder while loading and the generic icon if loading fails.
            Glide.with(this)
                .load(photoPath)
                .placeholder(R.drawable.bg_logo_inner)
                .error(android.R.drawable.ic_menu_myplaces)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .signature(ObjectKey(System.currentTimeMillis().toString()))
                .circleCrop()
                .into(ivProfile)
        } else {
            // With no photo, shows the generic person icon with the active tint.
            ivProfile.setImageResource(android.R.drawable.ic_menu_myplaces)
            ivProfile.setColorFilter(Color.parseColor("#F97316"))
        }
    }

    /**
     * Runs on every return to the screen. It checks for updates, reloads the header in case the
     * profile changed, refreshes the totals and makes sure chat polling is running.
     */
    override fun onResume() {
        super.onResume()
        UpdateManager.periksaPembaruan(this, isFromMainActivity = true, sessionManager = sessionManager)
        loadHeaderProfileData()
        dashboardViewModel.fetchRekapHarian()
        // Pastikan poller tetap berjalan memantau chat begitu layar aktif
        ChatNotifier.startGlobalPolling(applicationContext, sessionManager)
    }

    /**
     * Hides the map toolbar and zoom buttons. With location permission it shows the user's
     * position; without permission it shows a fixed city marker at zoom 13.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.uiSettings.isMapToolbarEnabled = false
        mMap.uiSettings.isZoomControlsEnabled = false

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            // Enabling the my-location layer needs the fine-location permission, which is why it
            // sits inside the check.
            mMap.isMyLocationEnabled = true
            // lastLocation can be null, for example when no fix has been cached yet. In that case
            // the camera only moves to the fixed city point at zoom 13 and no marker is added. A
            // real fix gets the custom marker at street-level zoom 18.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    val currentLatLng = LatLng(location.latitude, location.longitude)
                    addCustomUserMarker(currentLatLng)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 18f))
                } else {
                    val bekasiPos = LatLng(-6.2349, 106.9896)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bekasiPos, 13f))
                }
            }
        } else {
            val bekasiPos = LatLng(-6.2349, 106.9896)
            mMap.addMarker(MarkerOptions().position(bekasiPos).title("Kota Bekasi"))
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bekasiPos, 13f))
        }
    }

    /**
     * Inflates the marker layout without a parent, sets the name and profile image, then
     * rasterizes it into a marker icon. The marker is added only after the image is final, because
     * the bitmap is a one-time snapshot.
     */
    private fun addCustomUserMarker(latLng: LatLng) {
        val userName = sessionManager.fetchUserName()
        val photoPath = sessionManager.fetchUserPhoto()

        val markerView = LayoutInflater.from(this).inflate(R.layout.layout_custom_marker, null)
        val tvName = markerView.findViewById<TextView>(R.id.tvMarkerName)
        val ivProfileMarker = markerView.findViewById<ImageView>(R.id.ivMarkerProfile)

        tvName.text = userName

        // Resolves the photo URL the same way as loadHeaderProfileData, and yields null when the
        // path is null or empty.
        val fullPhotoUrl = if (!photoPath.isNullOrEmpty()) {
            if (photoPath.startsWith("http")) {
                photoPath
            } else {
                val baseUrl = "https://app.example/".replace("api/", "").replace("api", "")
                val path = if (photoPath.startsWith("/")) photoPath.substring(1) else photoPath
                baseUrl + path
            }
        } else {
            null
        }

        // Local helper that captures markerView, latLng and userName. Each call snapshots the
        // current look of the view and adds a new marker to the map.
        fun renderMarkerToMap() {
            val bitmapMarker = createBitmapFromView(markerView)
            mMap.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapMarker))
                    .title(userName)
            )
        }

        // Loads the photo as a bitmap rather than into a view, because markerView is never
        // attached to a window and could not show an async load. Caching is off, as in the header.
        if (fullPhotoUrl != null) {
            Glide.with(this)
                .asBitmap()
                .load(fullPhotoUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .signature(ObjectKey(System.currentTimeMillis().toString()))
                .circleCrop()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        ivProfileMarker.setImageBitmap(resource)
                        // Called after the photo is set, so the snapshot includes the circular
                        // profile image.
                        renderMarkerToMap()
                    }

                    // Nothing to release, because the bitmap has already been copied into the
                    // marker icon.
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    // On a failed load the icon falls back to the tinted generic image, and the
                    // marker is still placed.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        ivProfileMarker.setImageResource(android.R.drawable.ic_menu_myplaces)
                        ivProfileMarker.setColorFilter(Color.parseColor("#F97316"))
                        renderMarkerToMap()
                    }
                })
        } else {
            // With no photo, draws the fallback right away, so the marker appears without waiting
            // for a network load.
            ivProfileMarker.setImageResource(android.R.drawable.ic_menu_myplaces)
            ivProfileMarker.setColorFilter(Color.parseColor("#F97316"))
            renderMarkerToMap()
        }
    }

    /**
     * The view is detached, so it has to be measured and laid out by hand before drawing. Passing
     * UNSPECIFIED as the whole spec means measure with no limit, so the view takes its natural
     * size. A view that measures 0 wide or high would make createBitmap throw.
     */
    private fun createBitmapFromView(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // ARGB_8888 keeps an alpha channel, so areas outside the circle crop stay transparent on
        // the map.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
