/*
 * Drives the helpdesk chat screen against the test server. Opening the screen clears the unread
 * count, which is read straight from the API; an empty send is refused; and a text message and a
 * picked image each add an officer row. A standalone ChatAdapter holder is then bound twice, to
 * check that a recycled row never shows the earlier item's image.
 */
package com.example.bansosbekasi

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HelpdeskTest : BansosTest() {

    /**
     * Calls getUnreadCount directly with the stored token, outside any screen, so the count
     * reflects only server state. body()!! makes the test fail if the body is empty.
     */
    private fun unread(session: SessionManager) =
        runBlocking { ApiConfig.apiService.getUnreadCount("Bearer ${session.fetchAuthToken()}").body()!!.unread }

    /**
     * Rows appear only after the adapter updates and layout runs, so this waits until a holder is
     * bound at position i and then returns that row's view.
     */
    private fun RecyclerView.row(i: Int): View {
        waitUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun theChatShowsTheConversationAndSendsTextAndImages() {
        val session = login()
        assertEquals(2, unread(session))
        val chat = start(HelpdeskActivity::class.java)
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        waitUntil { rv.adapter!!.itemCount == 2 }
        // Loading the conversation marks the waiting messages read: the count is 2 before opening
        // and 0 once both rows are shown.
        assertEquals(0, unread(session))
        assertEquals(View.VISIBLE, rv.row(0).findViewById<View>(R.id.layoutAdmin).visibility)
        assertEquals("Selamat datang di Pusat Bantuan Bansos Bekasi.", rv.row(0).findViewById<TextView>(R.id.tvMsgAdmin).text)

        chat.findViewById<ImageButton>(R.id.btnSendChat).performClick()
        assertEquals("Tulis pesan atau pilih gambar terlebih dahulu!", dialog("Peringatan").message())

        chat.findViewById<EditText>(R.id.etMessage).setText("Printer kwitansi rusak")
        chat.findViewById<ImageButton>(R.id.btnSendChat).performClick()
        waitUntil { rv.adapter!!.itemCount == 3 }
        val terkirim = rv.row(2)
        assertEquals(View.VISIBLE, terkirim.findViewById<View>(R.id.layoutPetugas).visibility)
        assertEquals("Printer kwitansi rusak", terkirim.findViewById<TextView>(R.id.tvMsgPetugas).text)
        // A successful send empties the input field.
        assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())

        chat.findViewById<ImageButton>(R.id.btnAttachImage).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        // Answers the picker request with a local file Uri, as a gallery app would, so the preview
        // frame becomes visible before sending.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(fotoWajah())))
        assertEquals(View.VISIBLE, chat.findViewById<FrameLayout>(R.id.frameImagePreview).visibility)
        chat.findViewById<ImageButton>(R.id.btnSendChat).performClick()
        waitUntil { rv.adapter!!.itemCount == 4 }
        // An image-only message shows the attachment view and hides the text view, and the preview
        // frame closes after sending.
        assertEquals(View.VISIBLE, rv.row(3).findViewById<View>(R.id.ivAttachmentPetugas).visibility)
        assertEquals(View.GONE, rv.row(3).findViewById<View>(R.id.tvMsgPetugas).visibility)
        assertEquals(View.GONE, chat.findViewById<FrameLayout>(R.id.frameImagePreview).visibility)

        // a recycled row drops the other message's image, and that image's late download does not land there
        val foto = fotoWajah()
        // Item 0 points at a readable photo and item 1 at a file that does not exist, so only a
        // late load from item 0 could put a bitmap in the view.
        val adapter = ChatAdapter(listOf(ChatItem("admin", null, "t", "w", Uri.fromFile(foto).toString()), ChatItem("admin", null, "t", "w", "file:///tidak-ada.png"))) {}
        val holder = adapter.onCreateViewHolder(rv, 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        val lampiran = holder.itemView.findViewById<ImageView>(R.id.ivAttachmentAdmin)
        val gambarLama = BitmapFactory.decodeFile(foto.absolutePath)
        // Fifty rounds of 20 ms give any pending load about a second. sameAs compares pixels, and
        // a null or non-bitmap drawable counts as a pass.
        repeat(50) {
            waitUntil { true }
            Thread.sleep(20)
            assertFalse((lampiran.drawable as? BitmapDrawable)?.bitmap?.sameAs(gambarLama) == true)
        }
    }
}
