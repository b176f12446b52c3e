/*
 * Builds every dialog through buatDialog, which inflates dialog_custom, fills the title and
 * message, sizes the window, and returns null for a finishing or destroyed activity. Each public
 * method then sets the icon and buttons and calls show. Dialogs cannot be cancelled, so a button
 * is the only way to close them, and callbacks run only from those buttons.
 */
package com.example.bansosbekasi

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/**
 * The app's dialogs, all on the dark navy card of dialog_custom. None is shown for an activity that
 * is finishing or destroyed, since network callbacks can arrive after the screen is gone.
 */
object DialogUtils {

    fun showModernDialog(
        context: Context,
        title: String,
        message: String,
        isSuccess: Boolean,
        onDismiss: (() -> Unit)? = null
    ) {
        // A null result means the screen is gone, so nothing is shown and the callback never runs.
        val dialog = buatDialog(context, title, message) ?: return
        // One tint marks success and another marks failure, and it is applied to both the icon and
        // its glow.
        val warna = Color.parseColor(if (isSuccess) "#10B981" else "#F97316")
        dialog.findViewById<ImageView>(R.id.ivDialogIcon).apply {
            setImageResource(if (isSuccess) com.google.android.material.R.drawable.ic_mtrl_chip_checked_black else android.R.drawable.ic_dialog_alert)
            imageTintList = ColorStateList.valueOf(warna)
        }
        dialog.findViewById<View>(R.id.dialogIconGlow).backgroundTintList = ColorStateList.valueOf(warna)
        // The dialog is dismissed before the callback runs, so the callback can safely finish the
        // activity or open another dialog.
        dialog.findViewById<Button>(R.id.btnDialogOk).setOnClickListener {
            dialog.dismiss()
            onDismiss?.invoke()
        }
        dialog.show()
    }

    fun showConfirmationDialog(
        activity: Activity,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String,
        onConfirm: () -> Unit
    ) {
        // Only the positive button calls onConfirm. The negative one just closes the dialog.
        val dialog = buatDialog(activity, title, message) ?: return
        dialog.findViewById<ImageView>(R.id.ivDialogIcon).setImageResource(android.R.drawable.ic_dialog_info)
        dialog.findViewById<Button>(R.id.btnDialogOk).apply {
            text = positiveText
            setOnClickListener {
                dialog.dismiss()
                onConfirm()
            }
        }
        dialog.findViewById<Button>(R.id.btnDialogCancel).apply {
            text = negativeText
            visibility = View.VISIBLE
            setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }

    fun showErrorWithCopyDialog(activity: Activity, title: String, errorMessage: String) {
        val dialog = buatDialog(activity, title, errorMessage) ?: return
        dialog.findViewById<ImageView>(R.id.ivDialogIcon).setImageResource(android.R.drawable.ic_dialog_alert)
        // Error text is often long and multi-line, so it is aligned to the start instead of using
        // the layout's alignment.
        dialog.findViewById<TextView>(R.id.tvDialogMessage).textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        dialog.findViewById<Button>(R.id.btnDialogCancel).apply {
            text = "Salin Error"
            visibility = View.VISIBLE
            // Copying does not close the dialog, so the user can still read the error and close it
            // with Tutup.
            setOnClickListener {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(title, errorMessage))
                Toast.makeText(activity, "Pesan error disalin", Toast.LENGTH_SHORT).show()
            }
        }
        dialog.findViewById<Button>(R.id.btnDialogOk).apply {
            text = "Tutup"
            setOnClickListener { dialog.dismiss() }
        }
        dialog.show()
    }

    private fun buatDialog(context: Context, title: String, message: String): Dialog? {
        // For a non-Activity context this check is skipped and the dialog is always built.
        if (context is Activity && (context.isFinishing || context.isDestroyed)) return null
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_custom)
        // Because of this, back presses and outside taps do nothing, and onDismiss fires only from
        // the OK button.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog takes 88% of the screen width; for example, 1080 px × 0.88 = 950.4, which is
        // truncated to 950 px.
        dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.88).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.tvDialogTitle).text = title
        dialog.findViewById<TextView>(R.id.tvDialogMessage).text = message
        return dialog
    }
}
