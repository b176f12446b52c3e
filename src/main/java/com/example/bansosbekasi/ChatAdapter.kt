/*
 * Shows chat messages in a RecyclerView in which each row holds both an admin bubble and a petugas
 * bubble, and bind shows only one of them. An attachment URL is downloaded and decoded on a
 * background thread, then set on the visible bubble's image only if that view still carries the
 * same URL in its tag. Tapping an attachment passes its URL to the onImageClick callback supplied
 * by the caller.
 */
package com.example.bansosbekasi

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatAdapter(
    private var chatList: List<ChatItem>,
    private val onImageClick: (String) -> Unit
) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /**
     * Replaces the whole list and reports a full change, so every visible row is bound again with
     * no diffing.
     */
    fun updateData(newList: List<ChatItem>) {
        this.chatList = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(chatList[position])
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // --- ELEMEN UI ADMIN ---
        private val layoutAdmin: LinearLayout = itemView.findViewById(R.id.layoutAdmin)
        private val tvMsgAdmin: TextView = itemView.findViewById(R.id.tvMsgAdmin)
        private val tvTimeAdmin: TextView = itemView.findViewById(R.id.tvTimeAdmin)
        private val ivAttachmentAdmin: ImageView = itemView.findViewById(R.id.ivAttachmentAdmin)

        // --- ELEMEN UI PETUGAS ---
        private val layoutPetugas: LinearLayout = itemView.findViewById(R.id.layoutPetugas)
        private val tvMsgPetugas: TextView = itemView.findViewById(R.id.tvMsgPetugas)
        private val tvTimePetugas: TextView = itemView.findViewById(R.id.tvTimePetugas)
        private val ivAttachmentPetugas: ImageView = itemView.findViewById(R.id.ivAttachmentPetugas)

        fun bind(item: ChatItem) {
            // Only the exact string "petugas" selects the officer bubble; any other value shows
            // the admin bubble.
            if (item.senderType == "petugas") {
                // Tampilkan Bubble Petugas
                layoutPetugas.visibility = View.VISIBLE
                layoutAdmin.visibility = View.GONE

                tvMsgPetugas.text = item.message
                // A null or empty message hides the text view, so an image-only message shows just
                // its attachment.
                tvMsgPetugas.visibility = if (item.message.isNullOrEmpty()) View.GONE else View.VISIBLE
                // tanggal and waktu are joined with a comma and a space, so "x" and "y" give "x,
                // y".
                tvTimePetugas.text = "${item.tanggal}, ${item.waktu}"

                handleAttachment(item.attachment, ivAttachmentPetugas)

            } else {
                // Tampilkan Bubble Admin
                layoutAdmin.visibility = View.VISIBLE
                layoutPetugas.visibility = View.GONE

                tvMsgAdmin.text = item.message
                tvMsgAdmin.visibility = if (item.message.isNullOrEmpty()) View.GONE else View.VISIBLE
                tvTimeAdmin.text = "${item.tanggal}, ${item.waktu}"

                handleAttachment(item.attachment, ivAttachmentAdmin)
            }
        }

        private fun handleAttachment(url: String?, imageView: ImageView) {
            // Because rows are recycled, the image view must be hidden here or a previous
            // message's picture would stay visible.
            if (url.isNullOrEmpty()) {
                imageView.visibility = View.GONE
            } else {
                imageView.visibility = View.VISIBLE
                // Clearing the tint lets the downloaded picture show in its own colors.
                imageView.imageTintList = null
                // A recycled view keeps the last image it showed: that one is cleared when the URL
                // changes, and a late download only lands if the view still shows its URL.
                if (imageView.tag != url) imageView.setImageResource(android.R.drawable.ic_menu_gallery)
                imageView.tag = url

                // --- IMAGE LOADING ---
                CoroutineScope(Dispatchers.IO).launch {
                    // Any failure while opening or decoding is caught and ignored, so the
                    // placeholder or the previous image stays.
                    try {
                        // Alamat lokal diganti ke host server
                        val finalUrl = url.replace("localhost:8000", "chat-server.example")
                            .replace("127.0.0.1:8000", "chat-server.example")

                        val bitmap = URL(finalUrl).openStream().use { BitmapFactory.decodeStream(it) }
                        withContext(Dispatchers.Main) {
                            // The check compares against the original url and not finalUrl,
                            // because the tag was set to the original before the download started.
                            if (imageView.tag == url) imageView.setImageBitmap(bitmap)
                        }
                    } catch (e: Exception) {
                        // Gagal load, gambar dibiarkan
                    }
                }

                imageView.setOnClickListener {
                    // The callback receives the original URL, not the rewritten one.
                    onImageClick(url)
                }
            }
        }
    }
}
