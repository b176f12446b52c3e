/*
 * Shows the helpdesk conversation. History is fetched once in onCreate, and polling runs only
 * between onResume and onPause. Each emission of the view model's state either shows the loading
 * bar, replaces the adapter's list, or shows an error dialog. The chosen attachment is kept as a
 * cache File in selectedImageFile. The gallery callback sets it, the send button reads it, and
 * hapusLampiran clears it. Tapping an attachment opens PhotoGalleryActivity with one URL and one
 * title.
 */
package com.example.bansosbekasi

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.launch

/**
 * Helpdesk chat with the IT admin: history, polling every 3 seconds while shown, and sending text
 * and/or one image.
 */
class HelpdeskActivity : BaseActivity() {

    private lateinit var viewModel: HelpdeskViewModel
    private lateinit var adapter: ChatAdapter
    private lateinit var frameImagePreview: FrameLayout
    private lateinit var ivPreviewSelected: ImageView
    /**
     * A null value means no image is attached; a send then needs non-blank text.
     */
    private var selectedImageFile: File? = null

    /**
     * It is registered as a field initializer, so it exists before the activity starts, as the
     * activity result API requires.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // Gambar disalin ke berkas agar bisa dikirim sebagai lampiran
            val file = File(cacheDir, "chat_${System.currentTimeMillis()}.jpg")
            // The content URI is copied into a real file under cacheDir so it can be sent as a
            // multipart file.
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            selectedImageFile = file
            ivPreviewSelected.setImageURI(Uri.fromFile(file))
            frameImagePreview.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_helpdesk)

        val sessionManager = SessionManager(this)
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return HelpdeskViewModel(sessionManager) as T
            }
        }
        viewModel = ViewModelProvider(this, factory)[HelpdeskViewModel::class.java]

        val rvChat = findViewById<RecyclerView>(R.id.rvChat)
        val pbChatLoading = findViewById<ProgressBar>(R.id.pbChatLoading)
        val etMessage = findViewById<EditText>(R.id.etMessage)
        frameImagePreview = findViewById(R.id.frameImagePreview)
        ivPreviewSelected = findViewById(R.id.ivPreviewSelected)

        adapter = ChatAdapter(emptyList()) { url ->
            val intent = Intent(this, PhotoGalleryActivity::class.java)
            intent.putStringArrayListExtra("EXTRA_URLS", arrayListOf(url))
            intent.putStringArrayListExtra("EXTRA_TITLES", arrayListOf("Lampiran Chat"))
            startActivity(intent)
        }
        // stackFromEnd anchors the list to the bottom, so a short conversation sits next to the
        // input field.
        rvChat.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvChat.adapter = adapter

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnAttachImage).setOnClickListener { galleryLauncher.launch("image/*") }
        findViewById<ImageButton>(R.id.btnCancelImage).setOnClickListener { hapusLampiran() }

        findViewById<ImageButton>(R.id.btnSendChat).setOnClickListener {
            val pesan = etMessage.text.toString().trim()
            // Because of trim, a message of only spaces with no image counts as empty.
            if (pesan.isEmpty() && selectedImageFile == null) {
                DialogUtils.showModernDialog(this, "Peringatan", "Tulis pesan atau pilih gambar terlebih dahulu!", false)
                return@setOnClickListener
            }
            // The view model receives the File reference before hapusLampiran clears the field, so
            // clearing the input right away does not affect the message being sent.
            viewModel.sendMessage(pesan, selectedImageFile)
            etMessage.text.clear()
            hapusLampiran()
        }

        lifecycleScope.launch {
            viewModel.state.collect { state ->
                pbChatLoading.visibility = if (state is HelpdeskState.Loading) View.VISIBLE else View.GONE
                when (state) {
                    is HelpdeskState.SuccessLoad -> {
                        adapter.updateData(state.data)
                        // For example, 12 messages scroll to position 11, the newest one.
                        if (state.data.isNotEmpty()) rvChat.scrollToPosition(state.data.size - 1)
                    }
                    is HelpdeskState.Error -> DialogUtils.showModernDialog(this@HelpdeskActivity, "Gagal", state.message, false)
                    else -> Unit
                }
            }
        }

        viewModel.fetchChats()
    }

    override fun onResume() {
        super.onResume()
        // Polling restarts whenever the screen comes back into view.
        viewModel.startPolling()
    }

    override fun onPause() {
        super.onPause()
        // Polling stops as soon as the screen leaves the foreground.
        viewModel.stopPolling()
    }

    private fun hapusLampiran() {
        selectedImageFile = null
        ivPreviewSelected.setImageDrawable(null)
        frameImagePreview.visibility = View.GONE
    }
}
